/*
 * Runs an embedded NanoHTTPD server that serves the app's web interface from bundled assets and
 * answers JSON requests from that page using the MIS and content databases. The constructor reads
 * the port from a string resource, stores the activity and a preferences editor in static fields,
 * and starts listening. serve then routes each request by substring checks on the URI to a
 * handler. Most handlers build a byte stream and pass it through writeResponse, which buffers it
 * into a fixed-length response. The static saveUserActivity and loginActivity rely on those static
 * fields, so a server must be constructed before either is called.
 */
package com.dalnevo.readtome.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.database.DatabaseUtility;
import com.dalnevo.readtome.database.MisDatabaseUtility;
import com.dalnevo.readtome.database.entities.Dictionary;
import com.dalnevo.readtome.database.entities.MisSyncEvent;
import com.dalnevo.readtome.database.entities.MisUserActivity;
import com.dalnevo.readtome.database.entities.ModulePageQuestions;
import com.dalnevo.readtome.database.entities.ModulePageUserResponse;
import com.dalnevo.readtome.database.entities.PictureDictionary;
import com.dalnevo.readtome.database.entities.Syllabify;
import com.dalnevo.readtome.database.entities.TranslationData;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.Utility;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import org.apache.commons.io.IOUtils;

/**
 * HTTP front end for the reading screens; static state is shared by every instance, so the last
 * constructed server's context and preferences are the ones all static helpers use.
 */
public class ReadToMeServer extends NanoHTTPD {
    /**
     * Needed by the static saveUserActivity for WiFi lookup, preference keys and database access;
     * replaced each time the constructor runs.
     */
    private static ReadToMe context;
    private static SharedPreferencesEditor sharedPreferencesEditor;
    /**
     * Computed once at class load, so every activity row and workbook response written during this
     * process carries the same session id.
     */
    private static final String sessionId = Utility.getSessionId();
    private static final String androidOsInfo = Utility.getAndroidOsInfo();
    public static Gson gson = new Gson();
    public static Gson gsonUTF8 = new GsonBuilder().disableHtmlEscaping().create();

    private String internalStoragePath;
    private AssetManager assetManager;

    /**
     * Building the object also opens the listening socket, so the port resource must parse as an
     * integer and be free, or construction fails.
     */
    public ReadToMeServer(AssetManager assetManager, String internalStoragePath, ReadToMe context) throws IOException {
        super(Integer.parseInt(context.getString(R.string.portNo)));
        this.assetManager = assetManager;
        this.internalStoragePath = internalStoragePath;
        // The static fields are assigned before start() because request threads may call handlers
        // that read them as soon as the server is listening.
        ReadToMeServer.context = context;
        sharedPreferencesEditor = new SharedPreferencesEditor(context,context.getString(R.string.app_namespace),Context.MODE_PRIVATE);
        start();
    }

    //save login activity
    public static void loginActivity(){
        // Records a "Logged In" row through the same path as browser-reported activities, so it
        // picks up the same IP, user and session fields.
        Map<String,String> loginSessionMap = new HashMap<>();
        loginSessionMap.put("activity","Logged In");
        saveUserActivity(loginSessionMap);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // A raw map, so values are cast to String; the readEhBooks branch also adds entries to it
        // before handing it on.
        Map parms = session.getParms();

        File file = null;
        // Never set to true here, so writeFileDataOnResponse opens the asset whenever a file and
        // MIME type are set.
        Boolean skipFile = false;
        String mimeType = "text/html";

        if( uri.contains("/js") ){
            // Asset paths are built relative to the assets root, so "path=app.js" opens the asset
            // "js/app.js".
            file = new File("js", (String)parms.get("path"));
            mimeType = "application/javascript";
        }else if( uri.contains("/readtome") ){
           // With no books installed the reader page is replaced by a message page, while the URI
           // stays the same.
           if( context.isBooksAvailable() ) {
               Log.v(toString(), "You have content. Loading readtome");
               file = new File("index.html");
           }else{
               Log.v(toString(), "Loading content screen instead");
               file = new File("select_book_msg.html");
           }
        }else if( uri.contains("/downloadAdditionalContent") ){
            file = new File("download_additional_content.html");
        }
        else if( uri.contains("/loginScreen") ){
            file = new File("login.html");
        }
        else if( uri.contains("/readEhBooks") ){
             // All of these are read from the query; pageInstruction is compared with equals, so a
             // request without it throws before any activity is saved.
             String chapterNo = (String)parms.get("chapterNo");
             String voiceName = (String)parms.get("voiceName");
             String pageNo = (String)parms.get("pageNo");
             String ehBookPath = (String)parms.get("ehBookPath");
             String speed = (String)parms.get("speed");
             String pageInstruction = (String)parms.get("pageInstruction");
             String logDetails = "Chapter No = "+chapterNo+",pageNo = "+pageNo+",EH Book Path = "+ehBookPath+",Speed = "+speed;
             Map<String,String> otherJson = new HashMap<String,String>();
             otherJson.put("VOICE_NAME",voiceName);
             String activity = "Page Turned";
             // Only the exact value "Load Module" changes the logged activity; any other
             // instruction is logged as "Page Turned".
             if( pageInstruction.equals("Load Module") ) {
                 activity = pageInstruction;
             }
             // The page request is logged before the page data is built, and saveUserActivity adds
             // its own keys to this same map, which readEHBookData then reads only for its five
             // book parameters.
             parms.put("activity",activity);
             parms.put("details",logDetails.toString());
             // The voice name travels as a JSON string under "other"; saveUserActivity parses it
             // back and adds time zone and product key.
             parms.put("other",gson.toJson(otherJson));
             saveUserActivity(parms);
             return readEHBookData("application/json", parms);
        }
        else if( uri.contains("/ehBookImage") ){
            return getEhBookImage(parms);
        }
        else if( uri.contains("/css") ){
            file = new File("css", (String)parms.get("path"));
            mimeType = "text/css";
        }
        else if( uri.equals("/favicon.ico") ){
            file = new File("img", (String)parms.get("path"));
            mimeType = "image/x-icon";
        }
        else if( uri.contains("/img") ){
            // Only type=svg selects SVG; any other or missing type is served as PNG from the same
            // img folder.
            if( parms.get("type") != null && ((String)(parms.get("type"))).equals("svg") ) {
                mimeType = "image/svg+xml";
            }else {
                mimeType = "image/png";
            }
            file = new File("img", (String)parms.get("path"));
        }
        else if( uri.contains("/getContent") ){
            // The stored product key fills the placeholder in the content URL format, and the
            // remote body is relayed as text/html.
            String productKey = sharedPreferencesEditor.getParameter(context.getString(R.string.productKey));
            String updatedContentURL = String.format(context.getString(R.string.contentURL), productKey);
            return getResponseFromServer(updatedContentURL);
        }
        else if( uri.contains("/getTrainingVideoURL") ){
            return getResponseFromServer(context.getString(R.string.getTrainingVideoURL));
        }
        else if( uri.contains("/loadLibrary") ){
            return getStudyMaterialJson("application/json");
        }
        else if( uri.contains("/deleteContent") ){
            return getJsonForEhBookDelete("application/json");
        }
        else if( uri.contains("/wordFeatures") ){
            return getWordFeaturesJson("application/json", parms);
        }
        else if( uri.contains("/fonts") ){
            // The extension checks are separate ifs, so a later match overrides an earlier one,
            // and "x.woff2" gets the woff type because it contains ".woff"; a path matching none
            // keeps text/html.
            String fontPath = (String)parms.get("path");
            if( fontPath.contains(".ttf") ){
                mimeType = "font/ttf";
            }
            if( fontPath.contains(".otf") ){
                mimeType = "font/opentype";
            }
            if( fontPath.contains(".woff") ){
                mimeType = "application/font-woff";
            }
            if( fontPath.contains(".eot") ){
                mimeType = "application/vnd.ms-fontobject";
            }
            file = new File("fonts", (String)parms.get("path"));
        }
        else if( uri.contains("/saveUserActivity") ){
           return saveUserActivity(parms);
        }
        else if( uri.contains("/saveWorkbookResponse") ){
            return saveWorkbookResponse("application/json", parms);
        }
        else if( uri.contains("/fetchWorkBookData") ){
            return fetchWorkbookResponse("application/json", parms);
        }
        else if( uri.contains("/getLastSyncEvent") ){
            return getLastSyncEvent("application/json");
        }
        else{
            // file stays null, so no asset is opened and writeResponse receives a null stream and
            // returns a null response.
            Log.v(this.toString(), "Request Path Not Found:"+uri+" : "+(String)parms.get("path"));
            file = null;
        }
        return writeFileDataOnResponse(mimeType, file, skipFile);
    }

    /**
     * Synchronized so concurrent request threads insert one activity at a time. It adds identity,
     * network and environment keys directly into the caller's map, so callers see those entries
     * afterwards.
     */
    public static synchronized Response saveUserActivity(Map<String,String> parms) {
        Log.v("input save act", parms.toString());
        // The loopback address is used only when no context has been stored; otherwise the WiFi
        // interface address is formatted as dotted decimal.
        String ipAddress = "127.0.0.1";
        if( context != null ) {
            WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
            ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        }
        String licenceKeyValue = sharedPreferencesEditor.getParameter(context.getString(R.string.licenceKey));
        String productKeyValue = sharedPreferencesEditor.getParameter(context.getString(R.string.productKey));
        String serialStringValue = sharedPreferencesEditor.getParameter(context.getString(R.string.serialString));

        // With product key "P", serial "S" and licence "L", userName is "P-S" and userNameSeqId is
        // "P-S_L".
        String userNameSeqId = productKeyValue+"-"+serialStringValue+"_"+licenceKeyValue;
        String userName = productKeyValue+"-"+serialStringValue;
        String os = androidOsInfo;
        // Falls back to a fixed label when the web view version is null or empty.
        String browser = (ReadToMe.ehwebviewVersion == null || ReadToMe.ehwebviewVersion.isEmpty() )?"android webview":ReadToMe.ehwebviewVersion;
        int applSeqId = 7;

        Map<String ,String> otherMap = new HashMap<>();
        // A blank or missing "other" leaves an empty map; otherwise it must be a JSON object, and
        // TIME_ZONE and PRODUCT_KEY then overwrite any same-named keys it held.
        if(parms.containsKey("other") && parms.get("other")!=null && !parms.get("other").trim().isEmpty()){
            otherMap = gson.fromJson(parms.get("other"), HashMap.class);
        }
        otherMap.put("TIME_ZONE", Utility.getTimeZone());
        otherMap.put("PRODUCT_KEY", productKeyValue);

        parms.put("ipAddress", ipAddress);
        // Stored as the string "7", the same constant saveModulePageResponse writes as its
        // application id.
        parms.put("appl_sql_id", ""+applSeqId);
        parms.put("userNameSeqId", userNameSeqId);
        parms.put("userName", userName);
        parms.put("sessionId", sessionId);
        parms.put("os", os);
        parms.put("browser", browser);
        parms.put("other", gson.toJson(otherMap));

        // The map is turned into JSON and then read back as the entity, so each key fills the
        // entity field Gson maps to that name and keys with no matching field are dropped.
        String misUserActivityJson = gsonUTF8.toJson(parms);
        // userNameSeqId carries the licence key, keep it out of the log
        Map<String,String> loggedParms = new HashMap<>(parms);
        loggedParms.remove("userNameSeqId");
        Log.i("UserActivity", loggedParms.toString());

        //Insert the activity into the MIS database
        MisUserActivity misUserActivity = gsonUTF8.fromJson(misUserActivityJson, MisUserActivity.class);
        // Clears any id that arrived through the request map, so the insert does not carry a
        // caller-chosen id.
        misUserActivity.setId(null);
        // Locale.US keeps the digits and separators fixed whatever the device locale; the time is
        // the device's local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String cStamp = dateFormat.format(new Date());
        misUserActivity.setTimeStamp(cStamp);

        MisDatabaseUtility misDB = MisDatabaseUtility.getMISDatabase(context);
        misDB.misUserActivityDAO().insertAll(misUserActivity);

        String activity = parms.get("activity");

        // Built by concatenation, so an activity of "Logged In" yields {"result":"Logged In
        // activity saved In db!"} and a missing activity yields "null activity saved In db!".
        String responseMsg = "{\"result\":\""+activity+" activity saved In db!\"}";
        InputStream stream = new ByteArrayInputStream(responseMsg.getBytes());
        return writeResponse(stream, "application/json");
    }

    /**
     * Reads the whole stream into memory so the length is known for a fixed-length response, then
     * closes the input in finally. A null stream or a read error returns null instead of a
     * response.
     */
    public static Response writeResponse(InputStream stream, String mimeType) {
        InputStream is = null;
        Response myResponse = null;
        try {
            if( stream != null ){
                byte[] bytes = Utility.getFileBytes(stream);
                is = new ByteArrayInputStream(bytes);
                myResponse = newFixedLengthResponse(Response.Status.OK, mimeType, is,
                        bytes.length);

            }
        }catch(Exception e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }finally {
            try {
                if( stream != null ){
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            }
        }
        return myResponse;
    }

    public Response getResponseFromServer(String url) {
        // Whatever the remote body holds, it is labelled text/html; a null stream from the fetch
        // leads to a null response.
        return writeResponse(Utility.getInputStreamFromURL(url), "text/html");
    }

    /**
     * Failing to open the asset gives a 404 with plain text; a null file or MIME type gives a null
     * stream and so a null response.
     */
    public Response writeFileDataOnResponse(String mimeType, File file, boolean skipFile) {
        InputStream is = null;
        try{
            if( file != null && mimeType != null ) {
                if( !skipFile ) {
                    is = assetManager.open(file.getPath());
                }
            }
        }catch( Exception ex ){
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        return writeResponse(is, mimeType);
    }

    /**
     * Packs the delete-screen HTML template and the installed-book list into one JSON object whose
     * two string fields keep their insertion order. If the template cannot be read, htmlContent is
     * an empty string and the book list is still sent.
     */
    public Response getJsonForEhBookDelete(String mimeType) {
        InputStream stream = null;
        try {
            // The book list is built from the "content" folder under the app's internal storage
            // path.
            String bookListJson = Utility.getStudyMaterial((new File(internalStoragePath,"content")).toString());
            Map<String,String> contentMap = new LinkedHashMap<String, String>();
            File file = new File("deleteContentBooks.html");
            InputStream is = null;
            String htmlContent = "";
            if( file != null && mimeType != null ) {
                try {
                    is = assetManager.open(file.getPath());
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(is, writer, "UTF-8");
                    htmlContent = writer.toString();
                } catch (Exception ex) {
                    ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
            contentMap.put("htmlContent", htmlContent);
            contentMap.put("jsonData", bookListJson);
            String contentMapJson = gson.toJson(contentMap);
            stream = new ByteArrayInputStream(contentMapJson.getBytes());
        } catch(Exception ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
        return writeResponse(stream, mimeType);
    }

    /**
     * Sends the installed-book list as JSON; if building it throws, the stream stays null and the
     * caller gets a null response.
     */
    public Response getStudyMaterialJson(String mimeType) {
        InputStream stream = null;
        try {
            String bookListJson = Utility.getStudyMaterial((new File(internalStoragePath,"content")).toString());
            stream = new ByteArrayInputStream(bookListJson.getBytes());
        } catch(Exception ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
        return writeResponse(stream, mimeType);
    }

    /**
     * Each parameter is converted with toString, so all five must be present; the "speed" value is
     * passed on as the word count.
     */
    public Response readEHBookData(String mimeType, Map parms) {
        String ehDirPath = parms.get("ehBookPath").toString();
        String chapterNo = parms.get("chapterNo").toString();
        String pageNo = parms.get("pageNo").toString();
        String voiceName = parms.get("voiceName").toString();
        String wordCount = parms.get("speed").toString();
        String readEhBookJsonData = Utility.getJsonData(ehDirPath,chapterNo,pageNo,voiceName,wordCount);
        return writeResponse(new ByteArrayInputStream(readEhBookJsonData.getBytes()), mimeType);
    }

    /**
     * The book path is read from "ehbookPath" with a lower-case b, unlike "ehBookPath" in the
     * readEhBooks route; the MIME type is derived from the image path.
     */
    public Response getEhBookImage(Map parms) {
        String imagePath = parms.get("imagePath").toString();
        String mimeType = Utility.GetMimeType(imagePath);
        String ehbookPath = parms.get("ehbookPath").toString();
        byte[] imgInByteArray = Utility.getImgInByteArray(ehbookPath,imagePath);
        return writeResponse(new ByteArrayInputStream(imgInByteArray), mimeType);
    }

    /**
     * Saves a learner's answers for a book page. The page's question row is looked up by book name
     * and page number and created if missing, and the answer is stored against that row's
     * pageTestId. The reply holds a single "Success" or "Error" key; a non-numeric pageNo throws
     * and yields the generic error.
     */
    public Response saveWorkbookResponse(String mimeType, Map<String, String> parms) {
        String jsonToReturn = null;
        Map<String, String> resultMap = new HashMap<>();
        String responseMsg = "response could not be inserted.";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String entryTime = dateFormat.format(new Date());
            String bookName = parms.get("bookName");
            int pageNo = Integer.valueOf(parms.get("pageNo"));
            String buttonEventType = parms.get("buttonEventType");
            String answerJson = parms.get("answerJson");
            String systemPath = parms.get("systemPath");
            String isGated = parms.get("isGated");
            // Only the first matching question row is used by saveModulePageResponse.
            List<ModulePageQuestions> moduleQuestionsList = MisDatabaseUtility.getMISDatabase(context).modulePageDAO().getModulePageQuestion(bookName, pageNo);
            if (moduleQuestionsList != null && !moduleQuestionsList.isEmpty()) {
                saveModulePageResponse(answerJson, moduleQuestionsList, entryTime);
                responseMsg = "response submitted.";
                resultMap.put("Success", responseMsg);
                Log.v("workbookresponse", "workbook response submitted.");
            } else {
                Log.v("workbookresponse", "mpq is null, inserting.");
                saveModulePageQuestion(bookName, systemPath, pageNo, buttonEventType, entryTime, isGated);
                // The insert does not hand back the new row, so it is queried again to obtain the
                // pageTestId the response must reference.
                moduleQuestionsList = MisDatabaseUtility.getMISDatabase(context).modulePageDAO().getModulePageQuestion(bookName, pageNo);
                if(moduleQuestionsList!=null && !moduleQuestionsList.isEmpty()) {
                    saveModulePageResponse(answerJson, moduleQuestionsList, entryTime);
                    responseMsg = "response submitted.";
                    resultMap.put("Success", responseMsg);
                    Log.v("workbookresponse", "workbook response submitted.");
                }else{
                    responseMsg = "could not insert question.";
                    resultMap.put("Error", responseMsg);
                    Log.v("workbookresponse", "could not insert question.");
                }
            }
        } catch(Exception ex) {
            responseMsg="there is something wrong.";
            resultMap.put("Error",responseMsg);
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
        jsonToReturn = gsonUTF8.toJson(resultMap);
        return  writeResponse(new ByteArrayInputStream(jsonToReturn.getBytes()), mimeType);
    }

    /**
     * Returns the latest stored answer for a book page, or an "Error" object when the page has no
     * question row, no response, or the lookup throws.
     */
    public Response fetchWorkbookResponse(String mimeType, Map<String, String> parms) {
        String jsonToReturn = null;
        Map<String, String> resultMap = new HashMap<>();
        String responseMsg = "No previous response found.";
        try {
            String bookName = parms.get("bookName");
            int pageNo = Integer.valueOf(parms.get("pageNo"));
            List<ModulePageQuestions> moduleQuestionsList = MisDatabaseUtility.getMISDatabase(context).modulePageDAO().getModulePageQuestion(bookName, pageNo);
            if (moduleQuestionsList != null && !moduleQuestionsList.isEmpty()) {
                // Uses the pageTestId of the first question row and the first row of the returned
                // response list.
                List<ModulePageUserResponse> moduleResponselist = MisDatabaseUtility.getMISDatabase(context).modulePageDAO().getLastModulePageUserResponse(moduleQuestionsList.get(0).getPageTestId());
                if(moduleResponselist!=null && !moduleResponselist.isEmpty()) {
                    // Serializing a String yields a quoted JSON string, so a stored {"a":1} is
                    // sent as "{\"a\":1}" and the client must parse the inner text again.
                    jsonToReturn = gsonUTF8.toJson(moduleResponselist.get(0).getAnswerJson());
                }else{
                    resultMap.put("Error",responseMsg);
                    jsonToReturn = gsonUTF8.toJson(resultMap);
                }
            } else {
                resultMap.put("Error",responseMsg);
                jsonToReturn = gsonUTF8.toJson(resultMap);
            }
        } catch(Exception ex) {
            responseMsg="there is something wrong.";
            resultMap.put("Error",responseMsg);
            jsonToReturn = gsonUTF8.toJson(resultMap);
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
        return writeResponse(new ByteArrayInputStream(jsonToReturn.getBytes()), mimeType);
    }

    private void saveModulePageQuestion(String bookName, String systemPath, int pageNo, String buttonEventType, String entryTime, String isGated) {
        ModulePageQuestions mpq = new ModulePageQuestions();
        mpq.setBookName(bookName);
        mpq.setSystemPath(systemPath);
        mpq.setPageNo(pageNo);
        mpq.setButtonEventType(buttonEventType);
        // resultPages holds the same page number as text, so page 12 stores "12".
        mpq.setResultPages(String.valueOf(pageNo));
        mpq.setEntryTime(entryTime);
        mpq.setIsGated(isGated);
        MisDatabaseUtility.getMISDatabase(context).modulePageDAO().insertQuestion(mpq);
    }

    /**
     * Each call inserts a new response row; earlier answers are kept, with pageResult 0 and
     * isDeleted "N", under this process's session id.
     */
    private void saveModulePageResponse(String answerJson, List<ModulePageQuestions> moduleQuestionsList, String entryTime) {
        ModulePageUserResponse mpur = new ModulePageUserResponse();
        mpur.setApplSeqId(7);
        mpur.setAnswerJson(answerJson);
        mpur.setPageTestId(moduleQuestionsList.get(0).getPageTestId());
        mpur.setSessionId(sessionId);
        mpur.setPageResult(0);
        mpur.setEntryTime(entryTime);
        mpur.setIsDeleted("N");
        MisDatabaseUtility.getMISDatabase(context).modulePageDAO().insertResponse(mpur);

    }

    /**
     * Reports the newest sync time with day and year swapped into day-month-year order while the
     * time part is unchanged. No rows, or an entry time that fails to parse, gives an empty
     * dateStr.
     */
    public Response getLastSyncEvent(String mimeType) {
        String jsonToReturn = null;
        Map<String,String> lastSyncEventMap = new HashMap<>();
        try {
            List<MisSyncEvent> misList = MisDatabaseUtility.getMISDatabase(context).misSyncEventDAO().getLastMisData();
            if(misList!=null && misList.size()>0){
                String entryTime = misList.get(0).getEntryTime();
                // These formatters use the device's default locale, unlike the Locale.US ones used
                // when writing timestamps.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(entryTime);
                lastSyncEventMap.put("dateStr", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(date));
            }else{
                lastSyncEventMap.put("dateStr", "");
            }
            jsonToReturn = gsonUTF8.toJson(lastSyncEventMap);
        } catch(Exception ex) {
            lastSyncEventMap.put("dateStr", "");
            jsonToReturn = gsonUTF8.toJson(lastSyncEventMap);
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
        return writeResponse(new ByteArrayInputStream(jsonToReturn.getBytes()), mimeType);
    }

    /**
     * Dispatches a word lookup on the mode parameter. An unknown mode maps to -1, matches no case
     * and returns the default "Word not found" object; a missing mode makes the string switch
     * throw, which is caught with the same result. Each mode also logs a user activity through
     * saveUserActivity.
     */
    public Response getWordFeaturesJson(String mimeType, Map<String, String> parms) {
        String jsonToReturn = "{\"error\":\"Word not found.\"}";
        try {
            String mode = parms.get("mode");
            //0 for dictionary
            //1 for translate
            //2 for pronounce
            //3 for picture dictionary
            int modeIndex = -1;
            String source = null;
            Syllabify syllabify = null;
            String language = null;
            String word = null;
            String translation = null;
            switch (mode) {
                case "dictionary": modeIndex = 0;  break;
                case "translate": modeIndex = 1;  break;
                case "pronounce": modeIndex = 2;  break;
                case "pictureDictionary": modeIndex = 3; break;
            }
            switch(modeIndex)
            {
                // The lookup is logged before the database query, so a word that is not found is
                // still recorded; the word is trimmed and lower-cased first.
                case 0:
                    String sourceLang = parms.get("sourceLang") ;
                    String dictSource = parms.get("dictionarySource");
                    word = parms.get("word").trim().toLowerCase();
                    parms.put("details", word);
                    parms.put("activity", "Dictionary lookup");
                    saveUserActivity(parms);
                    Dictionary md = DatabaseUtility.getDatabase(context).dictionaryDAO().findByDictionayWord(word, dictSource, sourceLang);
                    if( md != null ) {
                        jsonToReturn = md.toString();
                    }
                    break;
                // Unlike dictionary mode, the activity is saved after the lookup so its details
                // can include the meaning found.
                case 1:
                    language = parms.get("target") ;
                    word = parms.get("word").trim().toLowerCase();
                    String iso639Code = parms.get("language") ;
                    parms.put("activity", "Translate");
                    TranslationData translationData = DatabaseUtility.getDatabase(context).translationDAO().findTranslationByWordAndLanguage(word, iso639Code);
                    if( translationData != null ) {
                        jsonToReturn = translationData.toString();
                    }
                    // When nothing was found, jsonToReturn is still the default error object,
                    // which lacks a "translation" key, so the details record
                    // "translate_not_found".
                    Map<String,String> translationDetailsMap = gsonUTF8.fromJson(jsonToReturn, HashMap.class);
                    String parmDetails = "lang: "+language+"; word: "+word+"; meaning:";
                    if( translationDetailsMap.containsKey("translation")){
                        translation = translationDetailsMap.get("translation");
                    }else{
                        translation = "translate_not_found";
                    }
                    parms.put("details", parmDetails+translation);
                    saveUserActivity(parms);
                    break;
                case 2:
                    // Only trimmed, not lower-cased, so this lookup is case-sensitive with respect
                    // to the stored words.
                    word = parms.get("word").trim();
                    source = parms.get("source");
                    parms.put("activity", "Pronounce");
                    syllabify = DatabaseUtility.getDatabase(context).syllabifyDAO().findSyllabifyByWordAndSource(word, source);
                    if(syllabify == null){
                        // A missing entry is replaced by one built from the word itself, the
                        // source and a random id, so this mode answers with an entry for any word.
                        syllabify = new Syllabify(Utility.getRandomNumber(),word,word,source);
                    }
                    jsonToReturn = syllabify.toString();
                    Map<String,String> responseMap = gsonUTF8.fromJson(jsonToReturn, HashMap.class);
                    String syllable;
                    if(responseMap.containsKey("syllable")){
                        syllable = responseMap.get("syllable");
                    }else{
                        syllable = "syllable_not_found";
                    }
                    // Details read as the word and its syllable text separated by a space, for
                    // example "water " plus the stored syllable value.
                    parms.put("details", word+" "+syllable);
                    saveUserActivity(parms);
                    break;
                // Exact-word matches come first, followed by synonym matches; the two lists are
                // joined without removing duplicates.
                case 3:
                    mimeType = "application/json";
                    source = parms.get("pictureDictionarySource");
                    word = parms.get("word").trim();
                    parms.put("details", word.trim());
                    parms.put("activity", "Picture Dictionary");
                    saveUserActivity(parms);
                    List<PictureDictionary> picList = new ArrayList<>();
                    List<PictureDictionary> picListByWord = DatabaseUtility.getDatabase(context).pictureDictionaryDAO().getPictureDictionaryLisByWord(word, source);
                    List<PictureDictionary> picListFromSynonyms = DatabaseUtility.getDatabase(context).pictureDictionaryDAO().getPictureDictionaryLisByWordFromSynonyms(word, source);
                    picList.addAll(picListByWord);
                    picList.addAll(picListFromSynonyms);
                    if( ! picList.isEmpty()){
                        jsonToReturn = gson.toJson(picList);
                    }else{
                        // An empty combined list is reported as an "error" object rather than an
                        // empty array.
                        Map<String,String> picMap = new HashMap<String,String>();
                        picMap.put("error","No Result Found!");
                        jsonToReturn = gson.toJson(picMap);
                    }
                    break;
            }
        } catch(Exception ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }

        // Every path reaches this line with a non-null JSON string, so this endpoint always yields
        // a response body.
        return writeResponse(new ByteArrayInputStream(jsonToReturn.getBytes()), mimeType);
    }

}
