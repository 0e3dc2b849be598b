/*
 * Helps sync locally stored user-activity rows to a remote server. Rows are read through the MIS
 * database DAOs and turned into column maps, each keyed by an MD5 of the product key and serial
 * plus row fields. The class writes summary and object files, appends JSON summary lines and reads
 * them back as Summary objects, and posts a JSON handshake and multipart uploads. Instance methods
 * need the ReadToMe instance for resources, shared preferences and database access.
 * getRecordsFromNOnwards leaves its last row in a static field that getLastRowMap exposes to any
 * caller.
 */
package com.dalnevo.mis.utils;

import android.content.Context;
import android.util.Log;

import com.dalnevo.mis.entity.Summary;
import com.dalnevo.mis.sync.SchedulerTask;
import com.dalnevo.readtome.R;
import com.dalnevo.readtome.database.MisDatabaseUtility;
import com.dalnevo.readtome.database.entities.MisSyncEvent;
import com.dalnevo.readtome.database.entities.MisUserActivity;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.dalnevo.utilities.crypto.MD5;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import org.json.JSONObject;

public class MisUtils {
    /**
     * Shared by all instances; stays null until getRecordsFromNOnwards finds at least one row, and
     * keeps the previous value when a later query returns none.
     */
    private static Map lastRowMap=null;

    /**
     * Supplies the application context, string resources and preferences; only insertMisSyncEvent
     * checks it for null, so the other instance methods throw if it is null.
     */
    ReadToMe readToMe;
    /**
     * disableHtmlEscaping changes only what this instance writes; within this class it is used
     * just to parse summary lines and handshake replies.
     */
    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    public enum statusConstant{
        ALREADY_SYNC,CLIENT_MATCH,CLIENT_NOT_MATCH,NEW,OFFLINE,ONLINE,SERVER_MATCH,SERVER_NOT_MATCH
    }

    public MisUtils( ReadToMe readToMe)
    {
        this.readToMe=readToMe;
    }


    public void insertMisSyncEvent(Date date)
    {


        if(readToMe!=null && date!=null) {
            // Stores the current clock time as text with this pattern, for example "2000-01-31
            // 13:05:09", through the sync-event DAO.
            SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date todaysDate = new Date();
            String todaysDateStr = simpleDateFormat.format(todaysDate);
            Log.v("MISSYNC","Inserting Last sync date : "+todaysDateStr);
            MisSyncEvent misSyncEvent = new MisSyncEvent(todaysDateStr);
            //I don't need to return it, I just need to insert it.
            MisDatabaseUtility.getMISDatabase(readToMe.getApplicationContext()).misSyncEventDAO().insertAll(misSyncEvent);
        }

    }



    public void  scheduler()
    {
        // The period comes from a string resource and must parse as a long, otherwise
        // NumberFormatException is thrown before the timer exists.
        Long period = Long.parseLong(readToMe.getApplicationContext().getString(R.string.misSchedulerPeriod));
        SchedulerTask schedulerTask = new SchedulerTask(readToMe);
        // A daemon timer thread does not keep the process alive; the first run starts after
        // 60*1000 = 60000 ms, then repeats every period ms at a fixed rate.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(schedulerTask,60*1000,period);

    }

    public LinkedHashMap<String,Object>  getRecordsFromNOnwards(long nOnwards, Boolean firstRow)
    {
        LinkedHashMap<String,Object> reply = new LinkedHashMap<>();
        HashMap<String, Object> columnMap=null;
        String timeStampWithUniqueID="";

        try {
            List<MisUserActivity> misUserActivity=null;
            // When firstRow is true, nOnwards is ignored and only the first-row query is used.
            if(firstRow)
            {
                misUserActivity = MisDatabaseUtility.getMISDatabase(readToMe.getApplicationContext()).misUserActivityDAO().getFirstRowById();
            }
            else
            {
                misUserActivity = MisDatabaseUtility.getMISDatabase(readToMe.getApplicationContext()).misUserActivityDAO().getRecordesFromNOnwards(nOnwards);
            }
            // If the DAO returned null, size() throws, the catch logs it, and the caller gets an
            // empty map.
            if(misUserActivity.size()>0) {
                int size = misUserActivity.size();
                for (MisUserActivity m : misUserActivity) {
                    columnMap = new HashMap<>();
                    // For rows in list order, index reaches size-1 only on the final element; with
                    // three rows, the row at index 2 becomes lastRowMap.
                    int index = misUserActivity.indexOf(m);
                    columnMap.put("id", m.getId());
                    columnMap.put("APPL_SEQ_ID", m.getAppl_sql_id());
                    columnMap.put("USERNAME_SEQ_ID", m.getUserNameSeqId());
                    columnMap.put("SESSIONID", m.getSessionId());
                    columnMap.put("USERNAME", m.getUserName());
                    columnMap.put("TIMESTAMP", m.getTimeStamp());
                    columnMap.put("OS", m.getOs());
                    columnMap.put("BROWSER", m.getBrowser());
                    columnMap.put("IPADDRESS", m.getIpAddress());
                    columnMap.put("ACTIVITY", m.getActivity());
                    columnMap.put("DETAILS", m.getDetails());
                    columnMap.put("other", m.getOther());

                    // The key hashes "productKey-serial" with the row's id, activity and
                    // timestamp; two rows giving the same key collapse into one entry holding the
                    // later row's map.
                    timeStampWithUniqueID = MD5.getStringMD5(getProductKeyAndSerial() + m.getId() + m.getActivity() + m.getTimeStamp());
                    if(index==size-1)
                    {
                        // lastRowMap is the same HashMap object stored in reply, so the md5 that
                        // updateMapInfo adds to "other" is also visible through getLastRowMap.
                        lastRowMap= columnMap;
                    }
                    reply.put(timeStampWithUniqueID, columnMap);
                }
                // If an exception stops the loop early, this step is skipped and the partly filled
                // map is returned without md5 in "other".
                reply=updateMapInfo(reply);

            }
        }
        catch (Exception e)
        {
           e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        return reply;
    }

    public void updateRowIds(long id)
    {
        MisDatabaseUtility.getMISDatabase(readToMe.getApplicationContext()).misUserActivityDAO().updateIds(id);
    }

    public String getProductKeyAndSerial()
    {
        //gatProductKeyAndSerial String from sharedPrefrences and return String
        SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor(this.readToMe,this.readToMe.getString(R.string.app_namespace),Context.MODE_PRIVATE);

        // Joins the two stored preference values with a hyphen, for example key "K" and serial "S"
        // give "K-S".
        return String.format("%s-%s",sharedPreferencesEditor.getParameter(this.readToMe.getString(R.string.productKey)),sharedPreferencesEditor.getParameter(this.readToMe.getString(R.string.serialString)));
    }

    public  Boolean createSummeryFile(File summeryFile)
    {
        OutputStreamWriter outputStreamWriter = null;
        Boolean reply = false;

            FileOutputStream fileOutputStream = null;
        try {
            // Makes sure the MisSync folder under the app files directory exists; the file
            // actually opened is the one passed in.
            File myDir = new File(readToMe.getApplicationContext().getFilesDir(),
                    "MisSync");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            // Opening without append truncates any existing file to zero length, so this empties
            // the summary file; nothing is written to it.
            fileOutputStream = new FileOutputStream(summeryFile);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.flush();
                // True means only that the stream opened; IOException leaves it false.
                reply=true;

        }
        catch (IOException ioException)
        {
           ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
        }finally {
            if(fileOutputStream!=null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException iOException)
                {
                    iOException.printStackTrace(CustomStackTrace.getStackTraceWriter(iOException));
                }
            }
            if(outputStreamWriter!=null)
            {
                try
                {
                    outputStreamWriter.close();
                }
                catch (IOException iOException)
                {
                    iOException.printStackTrace(CustomStackTrace.getStackTraceWriter(iOException));
                }
            }
        }

       return reply;
    }

    public boolean isSummeryFileNotEmpty(File summeryFile)
    {
        // File.length returns 0 for a file that does not exist, so a missing file counts as empty.
        return summeryFile.length()>0 ? true : false;
    }

    public static Map getLastRowMap() {
        return lastRowMap;
    }

    public void writeObjectFile(Map map, File objectFile)
    {
        FileOutputStream fileOutputStream=null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // Overwrites objectFile with Java serialization of the map; the map and its contents
            // must be Serializable or the exception is logged and the file may be left partial.
            fileOutputStream = new FileOutputStream(objectFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(map);

        }catch (Exception e)
        {
          e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }finally {
            if(fileOutputStream!=null)
            {
                try
                {
                    fileOutputStream.close();
                }catch (IOException ioException)
                {
                    ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
                }
            }
            if(objectOutputStream!=null)
            {
                try
                {
                    objectOutputStream.close();
                }catch (IOException ioException)
                {
                    ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
                }
            }

        }

    }
    /**
     * The Summary constructor takes status before md5String and syncBy, unlike this method's
     * parameter order. Returns null if the constructor throws.
     */
    public static Summary getSummaryDetails(String productKey, String md5String, String syncBy, String status, long lastRowIds, Boolean  isForceUpdate)
    {
        Summary summery = null;

        try {
            summery = new Summary(productKey, status, md5String, syncBy, lastRowIds, isForceUpdate);
        }catch (Exception e)
        {
           e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }

        return summery;
    }

    public static List<Summary> readSummaryData(File summeryFile)
    {
        List<Summary> summeryData = null;
        BufferedReader bufferedReader = null;

        try {

            summeryData = new LinkedList<>();
            // Expects one JSON Summary per line, as written by addToSummery; blank lines are
            // skipped.
            bufferedReader = new BufferedReader(new FileReader(summeryFile));
            String jsonLine = "";
            while ((jsonLine = bufferedReader.readLine()) != null) {
                if(!jsonLine.isEmpty()){
                    summeryData.add(gson.fromJson(jsonLine, Summary.class));
                }

            }
        }
        catch(Exception e)
        {
            // The list is created before the file is opened, so a missing file or bad line still
            // returns a non-null list holding whatever parsed before the failure.
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        finally {
            if(bufferedReader!=null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
                }
            }
        }
        return summeryData;
    }
    // Appends one line to the summary file.

    public static boolean addToSummery(File file,String inputTxt)
    {
        boolean reply=false;
        FileWriter fileWriter =null;
        // Null or empty input leaves the file untouched and returns false.
        if(inputTxt!=null && !inputTxt.isEmpty())
        {
            try {

                // Append mode creates the file if absent and adds to its end; the trailing newline
                // keeps each record on its own line for readSummaryData.
                fileWriter = new FileWriter(file, true);

                fileWriter.write(inputTxt + "\n");

                // Set once the write returns; a later failure in close does not change the result.
                reply=true;
                Log.v("MISSYNC","Input Text append successfully.");

            }catch (IOException ioException)
            {
                ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
            }
            finally {
                if(fileWriter!=null)
                {
                    try
                    {
                        fileWriter.close();
                    }
                    catch (IOException ioException)
                    {
                        ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
                    }

                }
            }
        }
        else
        {
            Log.v("MISSYNC","input Txt is null/empty.");
        }

      return reply;
    }

    public static  String getRandomString(int size)
    {
        String source="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder stringBuilder = new StringBuilder();
        // Each character is drawn uniformly by SecureRandom from the 62 letters and digits; size
        // 20 gives a 20-character string, and zero or a negative size gives "".
        Random random = new SecureRandom();
        char[] chars = source.toCharArray();
        char c;
        for(int i=0;i<size;i++)
        {
            c = chars[random.nextInt(chars.length)];
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    public boolean uploadObjFileOnServer(File file,Summary lastSummeryRowsDetails,Summary secondLastSummeryRowsDetails,String objFileName,final Boolean  isForceUpdate,
                                         final Integer numberOfRowsInObject)
    {

        Boolean reply=false;
        ReadToMe readToMe = this.readToMe;

        String misApiServerURL= readToMe.getApplicationContext().getString(R.string.misApiServerURL);
        Log.v("MISApiServer URL",misApiServerURL+"/savefile");
        // Uploads always go to the configured server base URL plus "/savefile".
        String requestURL = misApiServerURL+"/savefile";

        String charset = "UTF-8";
        // The checksum is computed from the file before sending, so the receiver can compare it
        // with the uploaded content.
        String md5CheckSum = MD5.calculateMD5(file);
        try {
            MultipartUtility multipart = new MultipartUtility(requestURL, charset);

            multipart.addFilePart("file", file);
            multipart.addFormField("fileName",objFileName);
            // A fresh random 20-character value is sent as the _csrf field on every upload.
            multipart.addFormField("_csrf", MisUtils.getRandomString(20));
            multipart.addFormField("isForceUpdate", isForceUpdate.toString());
            // Both Summary arguments, isForceUpdate and numberOfRowsInObject must be non-null; a
            // NullPointerException here is not caught, since only IOException is handled.
            multipart.addFormField("productKey", lastSummeryRowsDetails.getProductKey());
            multipart.addFormField("lastMd5String", lastSummeryRowsDetails.getMd5String());
            multipart.addFormField("secondLastMd5String", secondLastSummeryRowsDetails.getMd5String());
            multipart.addFormField("status", lastSummeryRowsDetails.getStatus());
            multipart.addFormField("md5CheckSum", md5CheckSum);
            multipart.addFormField("numberOfRowsInObject", numberOfRowsInObject.toString());
            // The reply lines are only logged; any completed request returns true whatever the
            // server answered.
            List<String> response = multipart.finish();
            Log.v("MISSYNC","SERVER REPLIED:");
            for	(String line:  response) {
                Log.v("MISSYNC", line);
            }
            reply=true;
        } catch (IOException ex) {
            System.err.println(ex);
            ex.printStackTrace();
        }

        return reply;
    }


    public Map apiHandShaking(String jsonPost)
    {
        ReadToMe readToMe = this.readToMe;
        String line="";
        String misApiServerURL= readToMe.getApplicationContext().getString(R.string.misApiServerURL);
        String misApiHandshakeURL= readToMe.getApplicationContext().getString(R.string.misApiHandshakeURL);
        BufferedReader reader=null;
        OutputStream dataout=null;
        Map returnMap=new HashMap();
        HttpURLConnection urlConnection = null;
        try {
            // The handshake endpoint is the server base URL with the handshake path appended
            // directly, so one of the two resources must supply the separating slash.
            URL url = new URL(misApiServerURL+misApiHandshakeURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            dataout = urlConnection.getOutputStream();
            // getBytes uses the platform default charset for the JSON body.
            dataout.write(jsonPost.getBytes());
            dataout.flush();
            // An error HTTP status makes getInputStream throw IOException, which ends up as an
            // ErrorMsg entry.
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer sb = new StringBuffer();

            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without newlines, which does not affect JSON parsing.
                sb.append(line);
            }
            // Parsing into a raw Map gives Gson's defaults, such as JSON numbers becoming Double
            // values.
            returnMap = gson.fromJson(sb.toString(), Map.class);
            Log.v("MISSYNC","Response from server "+ returnMap.toString());

        }catch( MalformedURLException malformedURLException )
        {
            // On failure the caller receives a map with a single ErrorMsg entry holding the
            // exception message.
            returnMap.clear();
            returnMap.put("ErrorMsg",malformedURLException.getMessage());
           malformedURLException.printStackTrace(CustomStackTrace.getStackTraceWriter(malformedURLException));
        }catch ( IOException iOException )
        {
            returnMap.clear();
            returnMap.put("ErrorMsg",iOException.getMessage());
           iOException.printStackTrace(CustomStackTrace.getStackTraceWriter(iOException));
        } finally {

            if(reader!=null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ioException) {
                    ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
                }
            }
            if(dataout!=null)
            {
                try
                {
                    dataout.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace(CustomStackTrace.getStackTraceWriter(ioException));
                }
            }
            if(urlConnection!=null)
            {
                urlConnection.disconnect();
            }
        }

        return returnMap;
    }

    /**
     * Returns the entries from the one whose key equals lastRowsDetails' md5String through to the
     * end, in the input map's iteration order; with keys A, B, C, D and md5String "B" the result
     * holds B, C and D. If that key is absent the result is empty.
     */
    public static Map checkMD5andInsert(Map mapMisUserAction,  Map lastRowsDetails) {
        Map subMap = new LinkedHashMap<>();
        if (mapMisUserAction.containsKey(lastRowsDetails.get("md5String"))) {
            boolean timeStampMatched=false;
            HashMap<String, Object> map=null;
            for(Object o : mapMisUserAction.keySet())
            {
                map=(HashMap) mapMisUserAction.get(o);
                // Once the matching key is seen, the flag stays true, so every later entry is
                // copied as well.
                if(o.toString().equals(lastRowsDetails.get("md5String")))
                    timeStampMatched=true;

                if(timeStampMatched)
                    subMap.put(o,map);
            }
        }

        return subMap;
    }

    /**
     * Adds each entry's own key as "md5" inside its "other" JSON text, editing the column maps in
     * place and returning the same map. For example, other {"a":1} under key k becomes
     * {"a":1,"md5":"k"}.
     */
    public static LinkedHashMap updateMapInfo(LinkedHashMap reply)
    {
        HashMap<String,Object> columnMap = null;

        for (Object key : reply.keySet())
        {
            try {
                columnMap = (HashMap<String,Object>) reply.get(key.toString());
                // A null or non-object "other" fails to parse; that entry is logged and left
                // unchanged while the loop continues with the rest.
                JSONObject jsonObject = new JSONObject(columnMap.get("other")+"");
                jsonObject.put("md5",key.toString());
                columnMap.put("other", jsonObject.toString());

            }catch (Exception e)
            {
              e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            }
        }

        return reply;
    }
}
