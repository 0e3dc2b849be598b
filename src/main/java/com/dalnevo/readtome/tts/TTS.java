/*
 * Wraps the Acapela text-to-speech engine for the reading screen. It licenses and loads a voice,
 * turns page text into the exact string the engine speaks, and passes the engine's word and
 * end-of-audio events on to JavaScript in the activity's web view. The expected order is
 * construction, then initTTS (which registers the voices directory and records the voice quality),
 * then setSpeechRate with a level string, then speak; stop, pause and shutdown act on the running
 * engine. A level string chooses an engine rate, an optional pause tag placed after each word and,
 * for an "hq-ref" voice, one of two case-insensitive word tables that speak applies token by
 * token. The spoken string and a running word index are kept in fields so that the spans reported
 * in ttsevents can be cut back out and numbered for highlighting, and every web view call is
 * posted through the activity's runOnUiThread.
 */
package com.dalnevo.readtome.tts;

import android.content.Context;
import android.util.Log;

import com.acapelagroup.android.tts.acattsandroid;
import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.EHWebView;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides the parameters needed to initialize TTS engines
 * and to query the installation of voices on the device.
 */
public class TTS implements acattsandroid.iTTSEventsCallback {
    /**
     * Application context, used to read string resources such as the vendor name and error texts,
     * and handed to the engine when it is created.
     */
    private Context context;
    /**
     * Engine vendor name. The constructor and initTTS compare it with the acapela_tts_vendor
     * string resource, while every other method compares it, ignoring case, with the literal
     * "Acapela", so both have to agree for those methods to act.
     */
    private String vendor;
    /**
     * Engine instance. It is created only when the vendor matches in the constructor and is
     * otherwise left null.
     */
    private acattsandroid acatts;
    /**
     * Directories searched for installed voices. setVoicePath appends to it on each call; the
     * listing methods test only the first entry for existence but pass the whole list to the
     * engine.
     */
    private ArrayList<String> voicePath;
    /**
     * Voice loaded by initTTS. It also gates the replacement tables, which exist only for the name
     * "Deepa" compared ignoring case.
     */
    private String voiceName;
    /**
     * Quality value taken from the engine's voice info by printVoiceDetails. It stays null until
     * then, and setSpeechRate(String) calls equalsIgnoreCase on it, so initTTS has to have run
     * first.
     */
    private String voiceQuality;
    /**
     * Base directory under which setVoicePath creates and registers the "voices" folder.
     */
    private String internalStoragePath;
    /**
     * Exact string last handed to the engine, with replacements and pause tags included. ttsevents
     * cuts word spans out of this string, so it has to stay the same while that utterance is still
     * sending events.
     */
    private String textToSpeak;
    /**
     * Caller-supplied offset recorded by speak and setOffset and returned by getOffset; nothing in
     * this class calculates with it.
     */
    private int offset;
    /**
     * Page that receives the JavaScript calls. If it is null when an event arrives, it is fetched
     * again from the activity.
     */
    private EHWebView ehWebView;
    /**
     * Activity used to post web view work onto the UI thread and to fetch the web view again.
     */
    private ReadToMe activity;
    /**
     * Maps a whole token to what the engine should say instead. With
     * String.CASE_INSENSITIVE_ORDER, lookups ignore case but not punctuation: "Read" and "read"
     * share one entry, while "read," is a separate key.
     */
    private TreeMap<String, String> pronunciationReplacements;

    /**
     * When true, word events call the page's spell-or-pronounce highlighter instead of the normal
     * one, and the end-of-audio event does not tell the page to stop reading.
     */
    private boolean isSpellOrPronounce;
    /**
     * Number of real words highlighted so far in the current utterance. speak resets it to zero,
     * and it is passed to the page as the position of the word.
     */
    private int wordIndex = 0;
    /**
     * Engine rate chosen by the last setSpeechRate(String) call; 0 until that runs.
     */
    private float speakingRate = 0;
    /**
     * Engine pause markup appended after every word by speak, where empty means no pauses. For
     * level "-1" it holds \pau=750\ at runtime, with single backslashes.
     */
    private String pauseTag = "";

    /**
     * Only the Acapela vendor gets an engine, and it is created with this object as its event
     * callback, so its events arrive in ttsevents. No license is set and no voice is loaded here;
     * initTTS does both.
     */
    public TTS(ReadToMe activity, Context context, EHWebView ehWebView, String vendor, String voiceName, String internalStoragePath) {
        this.activity = activity;
        this.context = context;
        this.vendor = vendor;
        this.voiceName = voiceName;
        this.internalStoragePath = internalStoragePath;
        // Uses the resource string rather than the "Acapela" literal that the other methods check.
        if (this.vendor.equalsIgnoreCase(this.context.getString(R.string.acapela_tts_vendor))) {
            Log.v(this.toString(), "Using Acapela TTS.");
            acatts = new acattsandroid(this.context, this, null);
        }
        // offset and wordIndex start at zero, so a getOffset call before any speak returns 0.
        offset = 0;
        wordIndex = 0;
        this.ehWebView = ehWebView;
        // Starts empty; initTTS fills it through setVoicePath, and isDesiredVoiceAvailable fills
        // it on demand.
        voicePath = new ArrayList<>();
        Log.v(this.toString(), "Voice name: " + this.voiceName);
        // Starts as an empty case-insensitive table. It receives entries only after
        // setSpeechRate(String) sees an "hq-ref" voice, so until then speak sends every word
        // unchanged.
        pronunciationReplacements = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Initialize the TTS engine.
     */
    public int initTTS() {
        // Stays -1 for any vendor other than Acapela and when setLicense itself throws. An
        // exception later in the block is only logged, and the last code stored is returned, which
        // can then be 0.
        int initTTS = -1;
        try {
            if (vendor.equalsIgnoreCase(context.getString(R.string.acapela_tts_vendor))) {
                /* Acapela license credentials: user id, password and license text. */
                initTTS = acatts.setLicense(0L, 0L, "ACAPELA_LICENSE_PLACEHOLDER");
                // A zero from setLicense means success; only then is the voices directory
                // registered and the voice loaded. Any other code is logged and returned at once.
                if (initTTS == 0) {
                    // Registers <internalStoragePath>/voices, so the availability check and the
                    // voice info lookup below search that directory.
                    setVoicePath();
                    // A missing voice is only logged. Loading is still attempted, and its error
                    // code is what the caller sees.
                    if (!isDesiredVoiceAvailable(context.getString(R.string.acapela_indian_voice))) {
                        Log.e(this.toString(), "Deepa voice is not available. TBD.");
                    }
                    // Reads the voice info for "Deepa" and stores its "quality" entry in
                    // voiceQuality. setSpeechRate(String) and speak later compare that value with
                    // "hq-ref".
                    printVoiceDetails("Deepa");
                    // The mode string is passed to the engine's load call as written. A non-zero
                    // result is logged with the voice name and returned as the result of initTTS.
                    initTTS = acatts.load(voiceName, "MODE=prep_full");
                    if (initTTS != 0) {
                        Log.e(this.toString(), "Error in loading voice: " + voiceName + " with Error: " + initTTS);
                        return initTTS;
                    }
                } else {
                    Log.e(this.toString(), "Error in setting license: " + initTTS);
                    return initTTS;
                }
            }
        } catch (Exception e) {
            // Failures are written through CustomStackTrace and swallowed, so the caller learns of
            // them only through the returned code.
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        return initTTS;
    }

    /**
     * Logs the list of available voices.
     */
    public void printAvailableVoices() {
        // setVoicePath has to have run first; an unset or empty list only logs the voicePathNotSet
        // message.
        if (voicePath != null && !voicePath.isEmpty()) {
            // Only the first registered directory is tested for existence, even though every entry
            // is passed to the engine below.
            File voicesDirFile = new File(voicePath.get(0));
            Log.v("voicesDirFile", voicesDirFile.toString());
            if (voicesDirFile.exists()) {
                Log.v(this.toString(), "Yes. The voices directory exists.");
                // getVoicesList takes a String array, so the list is copied into an array of the
                // same size first.
                String[] voicesPathArray = new String[voicePath.size()];
                voicePath.toArray(voicesPathArray);
                // The names returned here are the ones isDesiredVoiceAvailable and
                // getVoicesVersion also search or look up.
                String[] voices = acatts.getVoicesList(voicesPathArray);
                Log.v(this.toString(), "Voices found:" + voices.length);
                if (voices.length > 0) {
                    for (int i = 0; i < voices.length; i++) {
                        Log.v(this.toString(), "Voices[" + i + "]: " + voices[i]);
                    }
                } else {
                    Log.e(this.toString(), "No voices found.");
                }
            } else {
                // A missing directory is logged with its path under the "Error: " tag, and no
                // engine call is made.
                Log.e("Error: ", voicesDirFile.toString());
            }
        } else {
            Log.e(this.toString(), context.getString(R.string.voicePathNotSet));
        }
    }

    /**
     * Logs details for the desired voice name and records its quality.
     *
     * @param desiredVoiceName Desired voice name.
     */
    public void printVoiceDetails(String desiredVoiceName) {
        try {
            // Holds the engine's key/value description of one voice.
            Map<String, String> desiredVoiceInfo;
            Log.v(this.toString(), "Publishing voice information.");
            // The engine is asked by voice name, so the voice has to be among those found in the
            // registered directories.
            desiredVoiceInfo = acatts.getVoiceInfo(desiredVoiceName);
            // A null or empty map leaves voiceQuality unchanged, which then stays null if this is
            // the first call.
            if (desiredVoiceInfo != null && !desiredVoiceInfo.isEmpty()) {
                for (Map.Entry<String, String> entry : desiredVoiceInfo.entrySet()) {
                    Log.v(this.toString(), entry.getKey() + " : " + entry.getValue());
                    // The key is matched ignoring case. If more than one key matches, the last one
                    // iterated wins, because each match overwrites voiceQuality.
                    if (entry.getKey().equalsIgnoreCase("quality")) {
                        setVoiceQuality(entry.getValue());
                    }
                }
            } else {
                Log.e("Error: ", "Voice Info is empty");
            }
        } catch (Exception e) {
            // An exception is logged and swallowed, and voiceQuality keeps its previous value.
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
    }

    /**
     * Return a list of voices (with version numbers) for user diagnostic information.
     *
     * @return List of voices and their version.
     */
    public Map<String, String> getVoicesVersion() {
        // Result map keyed by "<name>.<quality>". For example, a voice whose info has name "Deepa"
        // and quality "hq-ref" gives the key "Deepa.hq-ref", mapped to that voice's version entry.
        // It is empty if the path is unset, the directory is missing or no voices are found.
        Map<String, String> voiceVersion = new HashMap<>();
        // The same guards as printAvailableVoices: a registered path whose first entry exists on
        // disk.
        if (voicePath != null && !voicePath.isEmpty()) {
            File voicesDirFile = new File(voicePath.get(0));
            Log.v("voicesDirFile", voicesDirFile.toString());
            if (voicesDirFile.exists()) {
                Log.v(this.toString(), "Yes. The voices directory exists.");
                String[] voicesPathArray = new String[voicePath.size()];
                voicePath.toArray(voicesPathArray);
                String[] voices = acatts.getVoicesList(voicesPathArray);
                Log.v(this.toString(), "Voices found:" + voices.length);
                if (voices.length > 0) {
                    for (int i = 0; i < voices.length; i++) {
                        // Info is fetched separately for each listed voice; one that returns
                        // nothing is logged and skipped.
                        Map<String, String> voiceInfo = acatts.getVoiceInfo(voices[i]);
                        if (voiceInfo != null && !voiceInfo.isEmpty()) {
                            // These locals shadow the fields of the same names, so the fields
                            // voiceName and voiceQuality are not touched here. The empty strings
                            // mark values not yet seen.
                            String voiceName = "", voiceQuality="", voiceVersionNum="";
                            for (Map.Entry<String, String> entry : voiceInfo.entrySet()) {
                                // Keys are compared ignoring case; any other keys in the info are
                                // ignored.
                                if (entry.getKey().equalsIgnoreCase("name")) {
                                    Log.v(this.toString(), entry.getKey() + " : " + entry.getValue());
                                    voiceName = entry.getValue();
                                } else if (entry.getKey().equalsIgnoreCase("quality")) {
                                    Log.v(this.toString(), entry.getKey() + " : " + entry.getValue());
                                    voiceQuality = entry.getValue();
                                } else if (entry.getKey().equalsIgnoreCase("version")) {
                                    Log.v(this.toString(), entry.getKey() + " : " + entry.getValue());
                                    voiceVersionNum = entry.getValue();
                                }
                            }
                            // A voice is recorded only when all three values are present. Two
                            // voices with the same name and quality fall into one key, and the
                            // later one's version wins.
                            if (!voiceName.isEmpty() && !voiceQuality.isEmpty() && !voiceVersionNum.isEmpty()) {
                                voiceVersion.put(voiceName+"."+voiceQuality, voiceVersionNum);
                            }
                        } else {
                            Log.e("Error: ", "Voice Info is empty");
                        }
                    }
                } else {
                    Log.e(this.toString(), "No voices found.");
                }
            } else {
                Log.e("Error: ", voicesDirFile.toString());
            }
        } else {
            Log.e(this.toString(), context.getString(R.string.voicePathNotSet));
        }
        // Never null; callers get an empty map when nothing could be listed.
        return voiceVersion;
    }

    /**
     * Check if the desired voice is installed.
     *
     * @param voiceName Voice to look for.
     */
    public boolean isDesiredVoiceAvailable(String voiceName) {
        // Starts true and is cleared only when the engine's list holds neither the exact name nor
        // its lower-case form. For "Deepa", the entries "Deepa" and "deepa" match but "DEEPA" does
        // not.
        boolean desiredVoiceAvailable = true;
        Log.v("desiredVoice: ", voiceName);
        // Registers the default directory on demand, so this check also works when called before
        // initTTS.
        if (voicePath == null || voicePath.isEmpty()) {
            Log.e(this.toString(), "Voices path is not set.");
            setVoicePath();
        }
        // The engine receives every registered directory, not just the first.
        String[] voicesPathArray = new String[voicePath.size()];
        voicePath.toArray(voicesPathArray);
        String[] voices = acatts.getVoicesList(voicesPathArray);
        List<String> listOfVoices;
        // Wraps the array in a List so contains can be used for the two membership checks.
        listOfVoices = Arrays.asList(voices);
        if (!listOfVoices.contains(voiceName) && !listOfVoices.contains(voiceName.toLowerCase())) {
            Log.e(this.toString(), "Did not find " + voiceName + " in the list of voices.");
            desiredVoiceAvailable = false;
        }
        return desiredVoiceAvailable;
    }

    /**
     * Sets the storage path for voice data.
     */
    public void setVoicePath() {
        // For example, a base path of <base> gives <base>/voices, joined with the platform
        // separator.
        String fullVoicePath = internalStoragePath + File.separator + "voices";
        File voicesDir = new File(fullVoicePath);

        // The directory is created when it is missing, including any missing parents.
        if (!voicesDir.exists()) {
            Log.v(this.toString(), "Creating " + fullVoicePath + " for voices list.");
            // The result of mkdirs is not checked, and the path is added to the list whether or
            // not creation succeeded.
            voicesDir.mkdirs();
        }
        Log.v(this.toString(), "Full external path: " + fullVoicePath);
        // Appends rather than replaces, so each call adds another copy of the same path to
        // voicePath.
        voicePath.add(fullVoicePath);
        Log.v(this.toString(), "Added " + fullVoicePath + " to voices list.");
    }

    /**
     * speak calls this with its own offset argument, so the value reflects the latest utterance
     * unless set again later.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Lets the activity swap the page that later highlight, pause and stop calls go to.
     */
    public void setEhWebView(EHWebView ehWebView) {this.ehWebView = ehWebView; }

    /**
     * Check if TTS engine is speaking.
     */
    public boolean isSpeaking() {
        // false for any vendor other than Acapela, without touching the engine.
        boolean returnValue = false;
        if (vendor.equalsIgnoreCase("Acapela")) {
            returnValue = acatts.isSpeaking();
        }
        return returnValue;
    }

    /**
     * Pause the currently running TTS engine.
     */
    public void pause() {
        if (vendor.equalsIgnoreCase("Acapela")) {
            // The engine's pause code is only logged; the page is told to pause whatever the code
            // is.
            int returnStatus = acatts.pause();
            Log.v(this.toString(), "Return code: " + returnStatus);
            // The page is called on the UI thread, as WebView calls must be; the bridge calls this on its own.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ehWebView.loadUrl("javascript:ReadToMeApp.pauseReading()");
                }
            });
        }
    }

    /**
     * Set the speech rate for Acapela TTS.
     *
     * @param rateValue Speech rate passed directly to the engine.
     */
    public void setSpeechRate (float rateValue) {
        // This float overload passes the value straight to the engine. Unlike the String overload,
        // it leaves pauseTag, speakingRate and the replacement table as they are.
        if (vendor.equalsIgnoreCase("Acapela")) {
            acatts.setSpeechRate(rateValue);
        }
    }

    /**
     * Store the voice quality reported by the engine.
     *
     * @param voiceQuality Voice quality/type available on the device being used.
     */
    private void setVoiceQuality(String voiceQuality) {
        // Only printVoiceDetails calls this, with the value of the voice info's "quality" entry.
        this.voiceQuality = voiceQuality;
        Log.v(this.toString(), "Setting voice quality to: " + this.voiceQuality);
    }

    /**
     * Fetch the voice quality in use.
     * @return voice quality.
     */
    public String getVoiceQuality() {
        // null until printVoiceDetails finds a quality key; callers that compare it have to run
        // after initTTS.
        return this.voiceQuality;
    }

    /**
     * Returns TTS version - for diagnostic information.
     *
     * @return TTS version, or an empty string if unknown.
     */
    public String getTTSVersion() {
        // The empty default is returned for any vendor other than Acapela and when no engine was
        // created.
        String version = "";
        if (vendor.equalsIgnoreCase("Acapela")) {
            if (acatts != null) {
                version = acatts.getVersion();
            }
        }
        return version;
    }

    /**
     * Set the speech rate for Acapela TTS.
     *
     * @param value Speech rate from the rate setting dialog.
     */
    public void setSpeechRate (String value) {
        // Does nothing for any vendor other than Acapela, so the rate, pause tag and table stay as
        // they were.
        if (vendor.equalsIgnoreCase("Acapela")) {
            // For example, level "-2" gives rate 66.66 and duration "1000", so pauseTag becomes
            // \pau=1000\ and the engine is set to 66.66. Level "1" gives the same rate and no
            // pause tag.
            speakingRate = convertToTTSSpeakingRate(value);
            String duration = convertToTTSPauseDuration(value);
            // convertToTTSPauseDuration returns "0" for levels 0 to 2 and an empty string for
            // unknown levels; both clear the pause tag.
            if (duration.equalsIgnoreCase("0") || duration.isEmpty()) {
                pauseTag = "";
            } else {
                // The Java literal "\\pau=" is \pau= at runtime, so level "-3" gives \pau=1250\.
                // ttsevents looks for this \pau= text to skip the tags when they are reported as
                // words.
                pauseTag = "\\pau=" + duration + "\\";
            }
            // Any value containing a minus sign counts as negative, so "-3", "-2" and "-1" load
            // the negative table, and "0", "1", "2" and unknown levels without a minus load the
            // positive one.
            if (value.contains("-")) {
                // getVoiceQuality() has to be non-null here. Only an "hq-ref" voice reloads a
                // table; for any other quality, whatever the table last held stays in place, and
                // speak does not use it.
                if (getVoiceQuality().equalsIgnoreCase("hq-ref")) {
                    Log.v(this.toString(), "Negative speed. Will load pronunciationReplacements for negative speeds.");
                    loadPronunciationReplacements("negative");
                }
            } else {
                if (getVoiceQuality().equalsIgnoreCase("hq-ref")) {
                    Log.v(this.toString(), "Positive speed. Will load pronunciationReplacements for positive speeds.");
                    loadPronunciationReplacements("positive");
                }
            }
            // pauseTag is logged as the full markup, not the bare number.
            Log.v(this.toString(), "Setting speaking rate: " + speakingRate + " and a pause duration of: " + pauseTag);
            // The mapped rate is sent even when it is 0.0 because the level was unknown.
            acatts.setSpeechRate(speakingRate);
        }
    }

    /**
     * Convert the speed level to one supported by Acapela TTS.
     *
     * @param value Speed level.
     * @return Speed to be used with Acapela TTS.
     */
    private float convertToTTSSpeakingRate(String value) {
        // Levels come in pairs with the same rate: -3 and 0 give 61.11, -2 and 1 give 66.66, -1
        // and 2 give 72.22. The negative levels differ from their partners only through the pause
        // tag. Any other string keeps 0.0.
        float speakingRate = (float) 0.0;
        if (value.equalsIgnoreCase("-3")) {
            speakingRate = (float) 61.11;
        } else if (value.equalsIgnoreCase("-2")) {
            speakingRate = (float) 66.66;
        } else if (value.equalsIgnoreCase("-1")) {
            speakingRate = (float) 72.22;
        } else if (value.equalsIgnoreCase("0")) {
            speakingRate = (float) 61.11;
        } else if (value.equalsIgnoreCase("1")) {
            speakingRate = (float) 66.66;
        } else if (value.equalsIgnoreCase("2")) {
            speakingRate = (float) 72.22;
        }
        return speakingRate;
    }

    /**
     * Given a speed level, convert it into the pause duration used between words.
     *
     * @param value Speed level.
     * @return Pause duration to be used with Acapela TTS, or an empty string for unknown levels.
     */
    private String convertToTTSPauseDuration(String value) {
        // Only the negative levels get a pause, and it grows as the level drops: -1 gives "750",
        // -2 gives "1000", -3 gives "1250". Levels 0, 1 and 2 give "0", and anything else gives an
        // empty string.
        String pauseDuration = "0";
        if (value.equalsIgnoreCase("-3")) {
            pauseDuration = "1250";
        } else if (value.equalsIgnoreCase("-2")) {
            pauseDuration = "1000";
        } else if (value.equalsIgnoreCase("-1")) {
            pauseDuration = "750";
        } else if (value.equalsIgnoreCase("0")) {
            pauseDuration = "0";
        } else if (value.equalsIgnoreCase("1")) {
            pauseDuration = "0";
        } else if (value.equalsIgnoreCase("2")) {
            pauseDuration = "0";
        } else {
            pauseDuration = "";
        }
        return pauseDuration;
    }

    /**
     * Prepare the text word by word, applying pronunciation replacements and
     * adding a pause tag after each word when one is set, then speak it.
     *
     * @param textToSpeak Text to be spoken.
     * @param offset Offset value.
     */
    public void speak(String textToSpeak, int offset) {
        // Does nothing for any vendor other than Acapela, so textToSpeak, offset and wordIndex are
        // left as they were.
        if (vendor.equalsIgnoreCase("Acapela")) {
            // The two branches differ only in whether pauseTag follows each word and in their log
            // text; the replacement rule is the same.
            if (pauseTag == null || pauseTag.length() == 0) {
                // Splitting on runs of whitespace rejoins the text with single spaces. Leading
                // whitespace gives an empty first token, which becomes a lone leading space.
                String[] splitTextToSpeak = textToSpeak.split("\\s+");
                StringBuilder sb = new StringBuilder();
                for (String s : splitTextToSpeak) {
                    String replaceWord = s;
                    // Replacement needs a loaded table, the voice name "Deepa" and the quality
                    // "hq-ref". The table is filled only after setSpeechRate(String) has seen
                    // "hq-ref", so getVoiceQuality is non-null whenever it is reached here.
                    if (pronunciationReplacements != null && pronunciationReplacements.size() > 0 &&
                            voiceName.equalsIgnoreCase("Deepa") &&
                            getVoiceQuality().equalsIgnoreCase("hq-ref")) {
                        Log.v(this.toString(), "Replacing for Deepa + speeds.");
                        // Lookup is by whole token, punctuation and quotes included, ignoring
                        // case. "Competition" matches the key "competition", but "competition."
                        // would need an entry of its own.
                        if (pronunciationReplacements.containsKey(s)) {
                            Log.v(this.toString(), "Replacing " + s + " with " + pronunciationReplacements.get(s));
                            // Replacements stay single tokens in most entries, so the spoken word
                            // count normally matches the page's.
                            replaceWord = pronunciationReplacements.get(s);
                        } else {
                            Log.v(this.toString(), "No entry found for " + s);
                        }
                    }
                    // Every token, replaced or not, gets one trailing space, so the stored string
                    // always ends with a space.
                    sb.append(replaceWord + " ");
                }
                this.textToSpeak = sb.toString();
            } else {
                // The same tokenising as the branch above, so the word count is the same with and
                // without pauses.
                String[] splitTextToSpeak = textToSpeak.split("\\s+");
                StringBuilder sb = new StringBuilder();
                for (String s : splitTextToSpeak) {
                    String replaceWord = s;
                    if (pronunciationReplacements != null && pronunciationReplacements.size() > 0 &&
                            voiceName.equalsIgnoreCase("Deepa") &&
                            getVoiceQuality().equalsIgnoreCase("hq-ref")) {
                        Log.v(this.toString(), "Replacing for Deepa.");
                        if (pronunciationReplacements.containsKey(s)) {
                            Log.v(this.toString(), "Replacing " + s + " with " + pronunciationReplacements.get(s));
                            replaceWord = pronunciationReplacements.get(s);
                        } else {
                            Log.v(this.toString(), "No entry found for " + s);
                        }
                    }
                    // For example, "Read a book." with pauseTag \pau=750\ and the negative table
                    // becomes: read" \pau=750\ uu \pau=750\ book, \pau=750\ followed by a space.
                    // The tag is its own token, so ttsevents can recognise and skip it.
                    sb.append(replaceWord + " " + pauseTag + " ");
                }
                // Stored in the field because ttsevents cuts word spans out of this exact string.
                this.textToSpeak = sb.toString();
                Log.v(this.toString(), "Text to speak: " + this.textToSpeak);
            }
            Log.v(this.toString(), "Speaking the text: " + this.textToSpeak);
            // The offset is only recorded for getOffset; the spoken text is built from the whole
            // string regardless of it.
            setOffset(offset);
            // Resetting before the engine call makes the first real word of this utterance arrive
            // at the page with index 0.
            wordIndex = 0;
            // The engine receives the rewritten text, not the caller's; its return code is only
            // logged.
            int returnStatus = acatts.speak(this.textToSpeak);
            Log.v(this.toString(), "Return code: " + returnStatus);
        }
    }

    /**
     * Stop the currently running TTS engine.
     */
    public void stop() {
        if (vendor.equalsIgnoreCase("Acapela")) {
            // Stops the engine only. The page is not called here; event 7 in ttsevents is what
            // tells it to stop reading.
            acatts.stop();
        }
    }

    /**
     * Method to shutdown the TTS Engine.
     */
    public void shutdown() {
        if (vendor.equalsIgnoreCase("Acapela")) {
            // Shuts down the engine and then empties the replacement table. A later speak skips
            // replacement until setSpeechRate(String) loads a table again.
            acatts.shutdown();
            if (pronunciationReplacements != null) {
                pronunciationReplacements.clear();
            }
        }
    }

    /**
     * Returns the value last given to speak or setOffset, or 0 if neither has run.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * The rate chosen by the last setSpeechRate(String) call; the float overload does not update
     * it.
     */
    public float getSpeakingRate() { return speakingRate; }

    /**
     * Returns the full pause markup, for example \pau=1000\ for level -2, or an empty string, not
     * the bare duration.
     */
    public String getPauseDuration () { return pauseTag; }

    public boolean isSpellOrPronounce() {
        return isSpellOrPronounce;
    }

    /**
     * Read by ttsevents when the engine's events arrive, so it decides which page function
     * highlights words and whether the end of audio stops reading.
     */
    public void setSpellOrPronounce(boolean spellOrPronounce) {
        isSpellOrPronounce = spellOrPronounce;
    }

    /*
    Callback from the Acapela engine.
    Event 2: a word has been reached; it is highlighted in the web view.
    Event 7: playing of the audio has ended; reading is stopped in the web view.
    */
    @Override
    public void ttsevents(long lEvent, long lParam1, long lParam2, long lParam3, long lParam4) {
        // The code takes lParam1 as the start offset into textToSpeak and lParam2 as the span
        // length. With the spoken string from the example in speak, start 0 and length 5 gives
        // read", and start 6 and length 9 gives the tag \pau=750\.
        if (lEvent == 2L) {
            final int start = (int) lParam1;
            final int end = (int) (lParam1 + lParam2);
            // trim removes surrounding whitespace, so a span that includes a neighbouring space
            // still compares and quotes as the bare word.
            final String word = textToSpeak.substring(start, end).trim();
            Log.v(this.toString(), "Word index: " + wordIndex +
                    " and word seen: " + textToSpeak.substring(start, end));
            // The page work is posted through runOnUiThread, so wordIndex is read and advanced
            // inside the posted runnable and not at the moment the event arrives.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Spans holding the pause markup are skipped and do not advance wordIndex, so
                    // pauses never shift the page's word numbering.
                    if (!word.contains("\\pau=")) {
                        // A word needs a letter or digit, so a span of only whitespace is never
                        // highlighted; nor is a lone "'s".
                        boolean isWord = false;
                        for (char c : word.toCharArray()) {
                            if (Character.isLetterOrDigit(c)) {
                                isWord = true;
                                break;
                            }
                        }
                        // equalsIgnoreCase means "'S" is dropped as well.
                        if (word.equalsIgnoreCase("'s")) {
                            isWord = false;
                        }
                        if (isWord) {
                            // The web view is fetched again from the activity when the field is
                            // null, and the fetched one is kept for later events.
                            if (ehWebView == null) {
                                Log.e(this.toString(), "WebView is null???");
                                ehWebView = activity.getEHWebView();
                            }
                            if (isSpellOrPronounce) {
                                // JSONObject.quote wraps the word in double quotes and
                                // backslash-escapes quotes and backslashes, so the word read"
                                // becomes "read\"" and cannot end the JavaScript string early.
                                ehWebView.loadUrl("javascript:ReadToMeApp.searchAndHighlightSpellOrPronounce("
                                        + wordIndex + ", " + JSONObject.quote(word) + ")");
                            } else {
                                // The page receives the spoken form of the word, so a replaced
                                // token arrives as its replacement. With the positive table, for
                                // example, "18" reaches the page as "eighteen".
                                ehWebView.loadUrl("javascript:ReadToMeApp.searchAndHighlight(" + wordIndex + ", " + JSONObject.quote(word) + ")");
                            }
                            // Incremented only after a highlight call, so the index counts real
                            // words in the order their runnables run.
                            wordIndex++;
                        }
                    }
                }
            });
        } else if (lEvent == 7L) {
            // Event 7 logs lParam1 as an index and lParam2 as the count of samples played.
            Log.v(this.toString(), "End of playing audio. Index: " + lParam1 + " and total samples played: " + lParam2);
            // In spell-or-pronounce mode the page is not told to stop when the audio ends.
            if (!isSpellOrPronounce()) {
                //Send an update to the activity on its main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same fallback as for word events: the web view is fetched from the
                        // activity and kept.
                        if (ehWebView == null) {
                            ehWebView = activity.getEHWebView();
                        }
                        ehWebView.loadUrl("javascript:ReadToMeApp.stopReading()");
                    }
                });
            }
        }
    }

    /**
     * Walks the tree depth-first and logs the absolute path of every directory and file under the
     * given one.
     */
    private void getAllFilesOfDir(File directory) {
        Log.d("List of Directory: ", directory.getAbsolutePath() + "\n");
        // listFiles returns null for a path that is not a directory or when an I/O error occurs,
        // and that branch then simply ends.
        File[] fList = directory.listFiles();
        if (fList != null) {
            for (File file : fList) {
                if (file != null) {
                    if (file.isDirectory()) {
                        getAllFilesOfDir(file);
                    } else {
                        Log.d("File: ", file.getAbsolutePath() + "\n");
                    }
                }
            }
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory.
     */
    public static void recursiveDelete(File fileOrDirectory) {
        // A missing path is a no-op, which also ends the recursion for entries removed in the
        // meantime.
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                recursiveDelete(child);
            }
        }
        // The boolean from delete is ignored, so a file that cannot be removed leaves its parent
        // directories in place without any report.
        fileOrDirectory.delete();
    }

    /**
     * Load the treemap with values from the list of values.
     */
    private void loadPronunciationReplacements (String speed) {
        // Without a voice name the table is left exactly as it was, and only an error is logged.
        if (voiceName == null || voiceName.length() == 0) {
            Log.e(this.toString(), "Voice not known.");
        } else {
            // Clearing first keeps the two tables from mixing. Switching from negative to positive
            // removes negative-only keys such as "both".
            if (pronunciationReplacements != null && pronunciationReplacements.size() > 0) {
                pronunciationReplacements.clear();
            }
            // A speed other than "negative" or "positive", or a voice other than "Deepa", leaves
            // the table empty after the clear.
            if (speed.equalsIgnoreCase("negative")) {
                if (voiceName.equalsIgnoreCase("Deepa")) {
                    Log.v(this.toString(), "Loading pronunciation replacements for Deepa.");
                    // A null check before filling; the constructor already creates the table, and
                    // shutdown only clears it.
                    if (pronunciationReplacements == null) {
                        pronunciationReplacements = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    }
                    // Keys are whole tokens as speak splits them, with punctuation and quotes
                    // included. A later put for the same key, compared ignoring case, replaces the
                    // earlier value, so "competition" ends up as "compition," from the entry
                    // further down.
                    pronunciationReplacements.put("competition", "competition,");
                    pronunciationReplacements.put("nirrmull", "nir-amull");
                    // The token with a trailing period is a key of its own, separate from
                    // "nirrmull", and keeps its period in the replacement.
                    pronunciationReplacements.put("nirrmull.", "nir-amull.");
                    pronunciationReplacements.put("listen.", "listen,");
                    // The same key is put again further down this table with "pwunsara.", and that
                    // later value is the one speak uses.
                    pronunciationReplacements.put("Pun-surra.", "pwunsara,");
                    pronunciationReplacements.put("Mill-un", "mill-unn.");
                    pronunciationReplacements.put("replacing", "ripp-lacing!");
                    pronunciationReplacements.put("raassee.", "raa-c.");
                    pronunciationReplacements.put("cahsooni", "cahsooni,");
                    pronunciationReplacements.put("Kalpa.", "ckalpa.");
                    // A key that starts with a double quote matches only tokens carrying that
                    // opening quote; this replacement drops the quote.
                    pronunciationReplacements.put("\"amodh,", "uumodh,");
                    pronunciationReplacements.put("Russ-e", "Russ-e.");
                    pronunciationReplacements.put("nessall", "nessall.");
                    pronunciationReplacements.put("Din-oo", "thee-noo,");
                    pronunciationReplacements.put("daass-erni.", "daass-erni,");
                    // "Nethu!" and "\"nethu!" below are separate keys because the leading quote is
                    // part of the token, although both give "Nethu.".
                    pronunciationReplacements.put("Nethu!", "Nethu.");
                    pronunciationReplacements.put("\"Meen-oo.", "mee-noo?");
                    pronunciationReplacements.put("\"nethu!", "Nethu.");
                    pronunciationReplacements.put("\"Kalpa.", "ckalpa.");
                    pronunciationReplacements.put("Ro-win.", "Roe-win.");
                    // A replacement may add punctuation in front, so the engine receives ",rotee."
                    // for the token "rotee.".
                    pronunciationReplacements.put("rotee.", ",rotee.");
                    pronunciationReplacements.put("Vid-yala-ya.", "widh-yarlay,");
                    pronunciationReplacements.put("We-a", "We-uhh");
                    pronunciationReplacements.put("Sandeni,", "Sen-they-nee,");
                    // Keys that begin with a period match only tokens that begin with one, such as
                    // text where a period is separated from the word before it by a space.
                    pronunciationReplacements.put(".dha-sun?", ",dah-sun?");
                    pronunciationReplacements.put("Chandi.", "chanh-thee.");
                    pronunciationReplacements.put("\"Bin-du.", "\"Bin-du,");
                    pronunciationReplacements.put("Bin-dooh", "\"Bin-du,");
                    pronunciationReplacements.put("raa-ga-ma", "raa-ga-ma.");
                    pronunciationReplacements.put("raasyneez", "raasyneez,");
                    pronunciationReplacements.put(".ha-dayaa,", ".hudayaa,");
                    pronunciationReplacements.put("\"Deepa-verlly,", "thee-paah-verlly,");
                    pronunciationReplacements.put("Nuvaz.", "na-vase.");
                    pronunciationReplacements.put("Dha-surn.", ",dah-sun?");
                    pronunciationReplacements.put("Nuvaz!", "na-vase.");
                    pronunciationReplacements.put("Nuvaz:", "na-vase.");
                    pronunciationReplacements.put("\"Deepa-verlly.", "thee-paah-verlly,");
                    pronunciationReplacements.put("milk-rice,", "milk-rice.");
                    pronunciationReplacements.put("daass-ern?", ",dah-sun?");
                    pronunciationReplacements.put("Nuvaz,", "na-vase.");
                    pronunciationReplacements.put("jhataka", "jaah-terka,");
                    pronunciationReplacements.put("Thai-pong-ul.", "thaayee-pong-gull?");
                    pronunciationReplacements.put("nessall's", "nessall's.");
                    pronunciationReplacements.put("Warooni:", "warnooni.");
                    pronunciationReplacements.put("lah-doo.", "lud-doo,");
                    pronunciationReplacements.put("nessall,", "nessall.");
                    pronunciationReplacements.put("\"Na-vaz,", "na-vase.");
                    pronunciationReplacements.put("Warooni.", "warnooni.");
                    pronunciationReplacements.put("\"vee-jayah", "vee-jaya");
                    pronunciationReplacements.put("Jai-soo-ree-ya.", "jaya-soo-ree-ya.");
                    pronunciationReplacements.put("oodoo-waa-kaa.", "oodoo-waa-kha.");
                    pronunciationReplacements.put("metres.", "metres,");
                    pronunciationReplacements.put("Sun-ga-kara,", "\"Sun-ga-kara.");
                    // The trailing semicolon is part of the key, so only the token written with
                    // ".;" matches.
                    pronunciationReplacements.put("Jaya-soo-ree-ya.;", "jaya-soo-ree-ya.");
                    pronunciationReplacements.put("S-Jai-soo-ree-ya.;", "s-jaya-soo-ree-ya.");
                    pronunciationReplacements.put("dematagoda.", "damatogoda\".");
                    pronunciationReplacements.put("Silva,", "silvah.");
                    pronunciationReplacements.put("Raa-men", "Raa-men\"");
                    pronunciationReplacements.put("Jai-wer-dana-pura", "jai-wer-thana-pura");
                    // Case is ignored only when matching keys; the replacement is sent exactly as
                    // written, here in capitals.
                    pronunciationReplacements.put("oo-roo-very-gay", "OO-ROO-VERY-GAY.");
                    pronunciationReplacements.put("Millaz-o.", "mill-az-o.");
                    pronunciationReplacements.put("Amaaris", "um-r-is");
                    pronunciationReplacements.put("ma-thuur-a\"", "ma-thuur-uu");
                    pronunciationReplacements.put("Moo-ggalana.", "moo-gga-lana.");
                    pronunciationReplacements.put("Moo-ggalana's.", "moo-gga-lana's.");
                    // Hyphenated keys match the whole hyphenated token, since speak splits only on
                    // whitespace.
                    pronunciationReplacements.put("Su-gaatha-dhasa", "su-gaatha-daas-uh.");
                    pronunciationReplacements.put("kannun-ga-raa.", "Kann-an-ga-rra.");
                    pronunciationReplacements.put("Ponumbalam", "ponum-berlum.");
                    pronunciationReplacements.put("siri-maavo", "siri-maa-vo\"");
                    pronunciationReplacements.put("Brahma-dha-tta", "brahma-dhut-uh");
                    pronunciationReplacements.put("Parwatee.", "par-watee.");
                    pronunciationReplacements.put("\"mur-dhoo", "merdhoo.");
                    pronunciationReplacements.put("\"mur-dhoo,", "merdhoo.");
                    pronunciationReplacements.put("Mur-dhoo's", "merdhooz.");
                    pronunciationReplacements.put("\"mur-dhoo.", "merdhoo.");
                    pronunciationReplacements.put("Nas-roodin", "nus-roodin");
                    pronunciationReplacements.put("Nand-e-mitra,", "nund-e-mitra,");
                    pronunciationReplacements.put("Nand-e-mitra", "nund-e-mitra");
                    pronunciationReplacements.put("Nand-e-mitra.", "nund-e-mitra,");
                    pronunciationReplacements.put("Kadoll's", "kaah-doll's");
                    pronunciationReplacements.put("c-tah.", "c-taah.");
                    pronunciationReplacements.put("c-tah", "c-taah");
                    pronunciationReplacements.put("Raavena's.", "raahwena's.");
                    pronunciationReplacements.put("Koe-ffo.", "co-foe.");
                    pronunciationReplacements.put("recite", "wrecite.");
                    pronunciationReplacements.put("Su-p-p.", "Su-p-p,");
                    pronunciationReplacements.put("uh-maya", "uh-maya.");
                    pronunciationReplacements.put("un-common.", "uncommon,");
                    pronunciationReplacements.put("un-do,", "undo,");
                    pronunciationReplacements.put("un-lucky,", "unlucky,");
                    pronunciationReplacements.put("uu-rule.", "ah-rule.");
                    pronunciationReplacements.put("Paa-na-dhu-rra,", "paan-uh-dhu-rra,");
                    pronunciationReplacements.put("Vijayaba.", "vijayabah.");
                    pronunciationReplacements.put("nip-oon.", "nipoon.");
                    pronunciationReplacements.put("Nirmalli", "neer-mulli.");
                    pronunciationReplacements.put("nishaadh-ini", "nisaadh-ini");
                    pronunciationReplacements.put("Luckshitha.", "luck-shithuu.");
                    pronunciationReplacements.put("Nico-li.", "nee-co-li");
                    pronunciationReplacements.put("razeek.", "ruuzeek.");
                    pronunciationReplacements.put("Gaja-maan", "gujah-maan.");
                    pronunciationReplacements.put("Baig.", "baygh,");
                    pronunciationReplacements.put("Ish-ark.", "Ish-ark");
                    pronunciationReplacements.put("pun-surra", "pwunsara");
                    pronunciationReplacements.put("Jhayana", "jha-yearn-uh.");
                    pronunciationReplacements.put("he-maa-yaa.", "he-ma-ya.");
                    pronunciationReplacements.put("Raaj-ern", "raaj-en");
                    pronunciationReplacements.put("Rajan's.", "Raaj-en's.");
                    pronunciationReplacements.put("\"Merdool", "mah-dool");
                    pronunciationReplacements.put("\"Sun-ga-kara", "\"Sun-ga-kara.");
                    pronunciationReplacements.put("Kannun-gaa-raa,", "Kann-an-ga-rra.");
                    pronunciationReplacements.put("\"Pramodh", "pramodh.");
                    pronunciationReplacements.put("killi-noe-chchi,", "killi-noe-chchi.");
                    pronunciationReplacements.put("Nilaawaarey", "nillawaar-eye");
                    pronunciationReplacements.put("saadhu-goo-du,", "saadhu-goo-du,");
                    pronunciationReplacements.put("\"paneyaram.", "pun-yaar-um.");
                    pronunciationReplacements.put("re-creational", "recreational");
                    pronunciationReplacements.put("They-a", "they-uhh");
                    pronunciationReplacements.put("They-a.", "they-uhh.");
                    pronunciationReplacements.put("up-ostrophe's.", "up-os-truff-ease.");
                    pronunciationReplacements.put("up-reciate", "upree-she-ate.");
                    pronunciationReplacements.put("way-a", "way-uhh");
                    pronunciationReplacements.put("kaas-yappa,", "kaash-yappa.");
                    pronunciationReplacements.put(".Kern-tah-kaa", "cunn-tuck-ah");
                    pronunciationReplacements.put("padha-yaathrei.", "padha-yaathree.");
                    pronunciationReplacements.put("Mennah", "men-eay.");
                    pronunciationReplacements.put("Hetoor", "he-toor");
                    pronunciationReplacements.put("Vishal.", "vishal,");
                    pronunciationReplacements.put("Nazeer.", "nah-zeer,");
                    pronunciationReplacements.put("cannot", "can-not");
                    // "both" matches "Both" and "BOTH" as well, because the table ignores case.
                    // Each of them becomes "Both.".
                    pronunciationReplacements.put("both", "Both.");
                    // Whole-token matching means "liv" changes only the token "liv" and never
                    // "live" or "lives".
                    pronunciationReplacements.put("liv", "live");
                    pronunciationReplacements.put("ja-ragoo-a", "ja-ragoo-aah");
                    pronunciationReplacements.put("maturity,", "muchyourity.");
                    pronunciationReplacements.put("length.", "length,");
                    pronunciationReplacements.put("letters.", "letters,");
                    pronunciationReplacements.put("complaints", "complaints.");
                    pronunciationReplacements.put("concept", "corncept,");
                    pronunciationReplacements.put("Pinn-a-vall-a.", "pinn-a-vall-uh.");
                    pronunciationReplacements.put("Recently,", "Recently.");
                    pronunciationReplacements.put("Themiya", "Theh-miya");
                    pronunciationReplacements.put("wants", "wants.");
                    pronunciationReplacements.put("Amitha.", "umeeta.");
                    pronunciationReplacements.put("Kaag-oo.", "caagoo.");
                    pronunciationReplacements.put("Kaag-oo", "caagoo.");
                    pronunciationReplacements.put("Marudha-maram", "Marudha-marrum");
                    pronunciationReplacements.put("Pur-nee.", "Poo-rnee.");
                    // This put replaces the value for "Pun-surra." set near the top of the table.
                    pronunciationReplacements.put("Pun-surra.", "pwunsara.");
                    pronunciationReplacements.put("Pur-rni.", "Poo-rnee.");
                    pronunciationReplacements.put("Pur-nee", "Poo-rnee.");
                    pronunciationReplacements.put("Sahsharntha", "Sahsharntha\"");
                    pronunciationReplacements.put(".saah-vithree.", ".saah-vithree,");
                    pronunciationReplacements.put("Sahsharntha.", "Sahsharntha\",");
                    pronunciationReplacements.put("\"though-sah", "though-sah.");
                    pronunciationReplacements.put("Huu-smerl", "huu-smull.");
                    pronunciationReplacements.put("Huu-smerl.", "huu-smull.");
                    pronunciationReplacements.put("Huu-sini", "huu-sini.");
                    pronunciationReplacements.put("\"nessall", "nessall.");
                    pronunciationReplacements.put("Rungoli.", "rungoli,");
                    pronunciationReplacements.put("Avissawella.", "aah-vvissaa-way-lla.");
                    pronunciationReplacements.put("Per-sindh-oo.", "pus-indh-oo.");
                    pronunciationReplacements.put("Paa-yaa-sum", "pa-yaa-sum,");
                    pronunciationReplacements.put("Dengue", "dengue,");
                    pronunciationReplacements.put("Vihaanga", "vihaanga,");
                    pronunciationReplacements.put("Mugll-keama", "mug-illkeama");
                    pronunciationReplacements.put("Sa-marakoo-un,", "Sa-marakoo-ern,");
                    pronunciationReplacements.put("Puttalam,", "put-a-lim.");
                    // Adds a double quote after every bare "well" token in any case, but not after
                    // "well," or "well.".
                    pronunciationReplacements.put("well", "well\"");
                    pronunciationReplacements.put("room,", "room.");
                    pronunciationReplacements.put("prefect.", "prefect,");
                    pronunciationReplacements.put("shop", "shop.");
                    pronunciationReplacements.put("carrots.", "ckarrots.");
                    pronunciationReplacements.put("capsicum,", "capsicum.");
                    pronunciationReplacements.put("etc,.", "etc.,");
                    pronunciationReplacements.put("kovil,", "co-will.");
                    pronunciationReplacements.put("office.", "office,");
                    pronunciationReplacements.put("letter.", ".letter.");
                    pronunciationReplacements.put("Kumar", "Kumar,");
                    pronunciationReplacements.put("Nuvaz", "na-vase.");
                    pronunciationReplacements.put("book.", "book,");
                    pronunciationReplacements.put("food,", "food.");
                    pronunciationReplacements.put("food", "food.");
                    pronunciationReplacements.put("Dwarfs.", "dwarfs,");
                    pronunciationReplacements.put("Duck.", "duck,");
                    pronunciationReplacements.put("cokeys,", "coe-keys.");
                    pronunciationReplacements.put("\"Ramazaan.", "wram-a-zaan.");
                    pronunciationReplacements.put("Ramazaan.", "wram-a-zaan.");
                    pronunciationReplacements.put("Milaaddh-oon-Nub-e", "Milaaddh-oon-Nub-e.");
                    pronunciationReplacements.put("eid-ool-Ad-ha", "eid-ool-Ad-ha.");
                    pronunciationReplacements.put("cokeys.", "coe-keys.");
                    pronunciationReplacements.put("aluva.", "uh-luva.");
                    pronunciationReplacements.put("Ramazaan", "wram-a-zaan.");
                    pronunciationReplacements.put(".Ramazaan.", "wram-a-zaan.");
                    pronunciationReplacements.put("Ma-doo", "Ma-doo.");
                    pronunciationReplacements.put("vutlaapun.", "waat-alaapun?");
                    pronunciationReplacements.put("Ramazaan',", "wram-a-zaan.");
                    pronunciationReplacements.put("vuutlaapun.", "waat-alaapun?");
                    pronunciationReplacements.put("\"ckandu", "ckandu.");
                    pronunciationReplacements.put("umbagahawela", "umbagaa-hawela");
                    pronunciationReplacements.put("oodoo-wela", "oodoo-wela.");
                    pronunciationReplacements.put("\"Ner-yerna", "ner-yearn-uh.");
                    pronunciationReplacements.put("Miriswattaah.", "Miriswatta.");
                    pronunciationReplacements.put(".umballungoda.", ".umballungodah.");
                    pronunciationReplacements.put("mangosteen.", "mangusteen.");
                    pronunciationReplacements.put("hick-a-doer.", "hihkka-duwa.");
                    pronunciationReplacements.put("harbour,", "harbour.");
                    pronunciationReplacements.put("mangosteens,", "mangusteens.");
                    pronunciationReplacements.put("geer-e?", "gir-e.");
                    pronunciationReplacements.put("kern-kaason", "kern-kaas-earn");
                    pronunciationReplacements.put("daah-gaba", "daah-gabaa");
                    pronunciationReplacements.put("hick-a-doer", "hihkka-duwa");
                    pronunciationReplacements.put("Ruwaans?", "Ruwaans.");
                    pronunciationReplacements.put("\"qoo-soom?", "qoo-soom.");
                    pronunciationReplacements.put("ckandu,", "ckandu.");
                    pronunciationReplacements.put("\"ckandu,", "ckandu.");
                    pronunciationReplacements.put("kcot,", "cot,");
                    pronunciationReplacements.put("lisen.", "listen");
                    pronunciationReplacements.put("lisen,", "listen");
                    // The table ignores case, so "read" and "READ" also become read" here; "read,"
                    // is not matched.
                    pronunciationReplacements.put("Read", "read\"");
                    pronunciationReplacements.put("lady's.", "ladies.");
                    pronunciationReplacements.put("pencil's.", "pensils.");
                    pronunciationReplacements.put("Path-em.", "paatherm,");
                    pronunciationReplacements.put("goblet,", "goblet.");
                    pronunciationReplacements.put("same", "same.");
                    pronunciationReplacements.put("kcot.", "cot.");
                    pronunciationReplacements.put("Laavernya.", "Laah-vernyaa.");
                    pronunciationReplacements.put("mo-he-deen", "moe-he-deen");
                    pronunciationReplacements.put("No-na.", "nowna.");
                    pronunciationReplacements.put("you-a", "you-uhh");
                    pronunciationReplacements.put("tusker", "tusk-err.");
                    pronunciationReplacements.put(".kcomplete.", "complete");
                    pronunciationReplacements.put("against", "against.");
                    pronunciationReplacements.put("fasten", "fasten.");
                    pronunciationReplacements.put("many", "many.");
                    pronunciationReplacements.put("T-shirts", "T-shirts,");
                    pronunciationReplacements.put("can't?", "can't.");
                    pronunciationReplacements.put("circus", "circus.");
                    pronunciationReplacements.put("comparisons.", "cum-parizon.");
                    // This put replaces the earlier "competition," value, so the token
                    // "competition" is spoken as "compition,".
                    pronunciationReplacements.put("competition", "compition,");
                    pronunciationReplacements.put("compound", "cumpound");
                    pronunciationReplacements.put("hunsun-a.", "hunsun-ah.");
                    pronunciationReplacements.put("re-yooz", "re-yooz.");
                    pronunciationReplacements.put("Saum-ya", "Saum-ya,");
                    pronunciationReplacements.put("Saum-ya.", "Saum-ya,");
                    pronunciationReplacements.put("Saaveen", "saah-veen.");
                    // Maps the token to itself, so the engine receives it unchanged.
                    pronunciationReplacements.put("pwunsara", "pwunsara");
                    pronunciationReplacements.put("\"nirrmull", "nir-amull");
                    pronunciationReplacements.put("nirrmull's", "nir-amulls");
                    pronunciationReplacements.put("theyv-ah-numb-piya-teesa.", "theyv-ah-numb-pee-ya-teesa.");
                    pronunciationReplacements.put("you-a,", "you-uhh");
                    // Matches the single-letter token "a" or "A"; the positive table maps the same
                    // key to "a-" instead.
                    pronunciationReplacements.put("a", "uu");
                    pronunciationReplacements.put("Conjunctions.", "cunn-junctions.");
                    pronunciationReplacements.put(".respectful.", ".wriss-pectful.");
                    // Every standalone "of" in any case is sent as "off", while "of," and "of."
                    // are left alone.
                    pronunciationReplacements.put("of", "off");
                    pronunciationReplacements.put("Majesty,", "pmajesty.");
                    pronunciationReplacements.put("honor", "onor");
                    pronunciationReplacements.put("can't", "can't.");
                    pronunciationReplacements.put("un-countable", "unh-countable");
                    // "ppot." and "ppot" further down share the replacement ".pot.", so the
                    // trailing period does not change what is spoken.
                    pronunciationReplacements.put("ppot.", ".pot.");
                    pronunciationReplacements.put("buttercup", "butter-cup,");
                    pronunciationReplacements.put("asleep", ".asleep,");
                    pronunciationReplacements.put("No-kalikai", "no-cah-luck-eye.");
                    pronunciationReplacements.put("seethaa-werka", "see-tharve-werka,");
                    pronunciationReplacements.put("asthetic,", "s-thetic?");
                    pronunciationReplacements.put(".aavissaa-way-lla,", "aah-vvissaa-way-lla.");
                    pronunciationReplacements.put("Illuk-overth-a", "ill-ook-overth-uh.");
                    pronunciationReplacements.put("puwahkh-pitiya,", "perr-wack-pitiyo");
                    pronunciationReplacements.put("puwahkh-pitiya", "perr-wack-pitiyo");
                    pronunciationReplacements.put("arrangement", ".uh-rangement.");
                    pronunciationReplacements.put("glasses", ".glass-is.");
                    pronunciationReplacements.put("crystals,", "crystals.");
                    pronunciationReplacements.put("medical.", "medical,");
                    pronunciationReplacements.put("ultra", "ult-rah.");
                    pronunciationReplacements.put("various", ".various.");
                    pronunciationReplacements.put("chicken", "chickin.");
                    pronunciationReplacements.put("lisen", "Listen");
                    pronunciationReplacements.put("materials.", "materials,");
                    pronunciationReplacements.put("kent-a.", "ken-ta.");
                    pronunciationReplacements.put("about", "about.");
                    pronunciationReplacements.put("a (a is pronounced as ei)", "uu");
                    pronunciationReplacements.put(".Kent-a,", "ken-ta.");
                    pronunciationReplacements.put("respectful", ".wriss-pectful.");
                    pronunciationReplacements.put("things", "things.");
                    pronunciationReplacements.put(".unlock,", ".uunnh-lock,");
                    pronunciationReplacements.put("\"reflexive", "\"reflexive");
                    // An opening parenthesis is part of the token, so this key matches only
                    // "(comparative." written with it.
                    pronunciationReplacements.put("(comparative.", "comparative,");
                    pronunciationReplacements.put("Bingiriya", "bin-geeriya.");
                    pronunciationReplacements.put("combine", "cum-bine");
                    pronunciationReplacements.put("comes", "comes.");
                    pronunciationReplacements.put("common.", "common,");
                    pronunciationReplacements.put("Commonwealth", "Common-wealth");
                    pronunciationReplacements.put("community", "cummunity");
                    pronunciationReplacements.put("complex", "complex?");
                    // A separate key from "Conjunctions." above, since the period is part of the
                    // token, although both give the same replacement.
                    pronunciationReplacements.put("Conjunctions", "cunn-junctions.");
                    pronunciationReplacements.put("consideration.", "consideration?");
                    pronunciationReplacements.put("constant", "constant.");
                    pronunciationReplacements.put("contact:", "contact.");
                    pronunciationReplacements.put("Contractions.", "Cunntractions?");
                    pronunciationReplacements.put("contribute", ".contribute?");
                    pronunciationReplacements.put("Convention", "Convention?");
                    pronunciationReplacements.put("eaylee-a", "eliya.");
                    pronunciationReplacements.put("eaylee-a.", "eliya.");
                    pronunciationReplacements.put("elephants", ".elliphintz.");
                    pronunciationReplacements.put("Kohli", "co-alee");
                    pronunciationReplacements.put("ma-thuur-a.", "ma-thuur-uu");
                    pronunciationReplacements.put("Na-vaz,", "na-vase.");
                    pronunciationReplacements.put("Peradeniya.", "perry-dennia.");
                    pronunciationReplacements.put("Pu-bu-du", "Pu-bu-du,");
                    pronunciationReplacements.put("Pupoo-a", "Pupoo-ah.");
                    pronunciationReplacements.put("realized", ".realized.");
                    pronunciationReplacements.put("red", "red.");
                    pronunciationReplacements.put("red,", "red.");
                    pronunciationReplacements.put("remote", "remote.");
                    pronunciationReplacements.put("responsible.", "wriss-ponsible.");
                    pronunciationReplacements.put("cottin", "cotten");
                    pronunciationReplacements.put("spott.", ".sppot,");
                    // The negative table ends here. Entries for other voices or speeds are never
                    // added, so such voices keep an empty table.
                    pronunciationReplacements.put("ppot", ".pot.");
                }
            } else if (speed.equalsIgnoreCase("positive")) {
                // The positive table is also loaded only for "Deepa", under the same whole-token,
                // case-insensitive rules.
                if (voiceName.equalsIgnoreCase("Deepa")) {
                    Log.v(this.toString(), "Loading pronunciation replacements for Deepa.");
                    if (pronunciationReplacements == null) {
                        pronunciationReplacements = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    }
                    // Like the negative table, this key is put again further down and ends as
                    // "compition,".
                    pronunciationReplacements.put("competition", "competition,");
                    pronunciationReplacements.put("nirrmull", "nir-amull");
                    pronunciationReplacements.put("nirrmull.", "nir-amull.");
                    pronunciationReplacements.put(".kcomplete.", "complete");
                    // Replacements of this kind add a trailing double quote to the token, so the
                    // engine receives jaffna" for any casing of "jaffna".
                    pronunciationReplacements.put("jaffna", "jaffna\"");
                    // Replaced later in this table by "pwunsara." when the same key is put again.
                    pronunciationReplacements.put("Pun-surra.", "pwunsara,");
                    pronunciationReplacements.put("Mill-un", "mill-unn.");
                    pronunciationReplacements.put("ppot", ".pot.");
                    pronunciationReplacements.put("pupoo-a", "Pupoo-ah.");
                    pronunciationReplacements.put("ppot.", ".pot.");
                    pronunciationReplacements.put("listen.", "listen,");
                    // Matches only the bare token "go" in any case; "go," or "go." pass through
                    // unchanged.
                    pronunciationReplacements.put("go", "go\"");
                    pronunciationReplacements.put("Vid-yala-ya.", "widh-yarlay,");
                    pronunciationReplacements.put("We-a", "We-uhh");
                    pronunciationReplacements.put("Nuvaz.", "na-vase.");
                    pronunciationReplacements.put("Nuvaz!", "na-vase.");
                    pronunciationReplacements.put("Nuvaz:", "na-vase.");
                    pronunciationReplacements.put("Nuvaz,", "na-vase.");
                    pronunciationReplacements.put("\"Na-vaz,", "na-vase.");
                    pronunciationReplacements.put("Eetalla-pitiya", "Eetalla-pitiya\"");
                    pronunciationReplacements.put("\"vee-jayah", "vee-jaya");
                    pronunciationReplacements.put("oodoo-waa-kaa.", "oodoo-waa-kha.");
                    pronunciationReplacements.put("hello", "hello\"");
                    pronunciationReplacements.put("oova", "oov-uh");
                    pronunciationReplacements.put("Sun-ga-kara,", "\"Sun-ga-kara.");
                    pronunciationReplacements.put("Theh-naa-li", "theh-naal-e");
                    pronunciationReplacements.put("Raa-men", "Raa-men\"");
                    pronunciationReplacements.put("Amaaris", "um-r-is.");
                    pronunciationReplacements.put("Kadoll'", "kadoll\"");
                    pronunciationReplacements.put("Silva,", "silvah.");
                    pronunciationReplacements.put("Paa-na-dhu-rra,", "paan-uh-dhu-rra,");
                    pronunciationReplacements.put("Millaz-o.", "mill-az-o.");
                    pronunciationReplacements.put("oh-shadhi", "oh-shadhi\"");
                    pronunciationReplacements.put("Nilaawaarey", "nillawaar-eye\"");
                    pronunciationReplacements.put("ma-thuur-a\"", "ma-thuur-uu");
                    pronunciationReplacements.put("Moo-ggalana.", "moo-gga-lana.");
                    pronunciationReplacements.put("Moo-ggalana's.", "moo-gga-lana's.");
                    pronunciationReplacements.put("kannun-ga-raa.", "Kann-an-ga-rra.");
                    pronunciationReplacements.put("Ponumbalam", "ponum-berlum");
                    pronunciationReplacements.put("siri-maavo", "siri-maa-vo\"");
                    pronunciationReplacements.put("Theh-naa-li's", "theh-naal-e's");
                    pronunciationReplacements.put("Parwatee.", "par-watee.");
                    pronunciationReplacements.put("\"mur-dhoo", "merdhoo");
                    pronunciationReplacements.put("\"mur-dhoo,", "merdhoo.");
                    pronunciationReplacements.put("Mur-dhoo's", "merdhooz.");
                    pronunciationReplacements.put("\"mur-dhoo.", "merdhoo.");
                    pronunciationReplacements.put("Nas-roodin", "nus-roodin");
                    pronunciationReplacements.put("Nand-e-mitra,", "nund-e-mitra,");
                    pronunciationReplacements.put("Nand-e-mitra", "nund-e-mitra");
                    pronunciationReplacements.put("Nand-e-mitra.", "nund-e-mitra,");
                    pronunciationReplacements.put("c-tah.", "c-taah.");
                    pronunciationReplacements.put("c-tah", "c-taah");
                    pronunciationReplacements.put("Raavena's.", "raahwena's.");
                    pronunciationReplacements.put("\"tuum-asha", "tuum-asha\"");
                    pronunciationReplacements.put("Koe-ffo.", "co-foe.");
                    pronunciationReplacements.put("glasses", "glass-is");
                    pronunciationReplacements.put("Pu-bu-du", "Pu-bu-du,");
                    pronunciationReplacements.put("un-common.", "uncommon,");
                    pronunciationReplacements.put("un-do,", "undo,");
                    pronunciationReplacements.put("un-lucky,", "unlucky,");
                    pronunciationReplacements.put("Putta-laam.", "put-alarm.");
                    pronunciationReplacements.put("Baah-suru", "Baah-suru\"");
                    pronunciationReplacements.put("\"Kumar-e", "kumar-re");
                    // The replacement ends with a space, so the spoken string gets two spaces
                    // after this word once speak appends its own.
                    pronunciationReplacements.put("Ruslan.", "ruslin ");
                    pronunciationReplacements.put("Nirmalli", "neer-mulli.");
                    pronunciationReplacements.put("nishaadh-ini", "nisaadh-ini");
                    pronunciationReplacements.put("run-dima", "run-dima\"");
                    pronunciationReplacements.put("he-ma-ya", "he-ma-ya\"");
                    pronunciationReplacements.put("Luckshitha.", "luck-shithuu.");
                    pronunciationReplacements.put("razeek.", "ruuzeek.");
                    pronunciationReplacements.put("Gaja-maan", "gujah-maan");
                    pronunciationReplacements.put("Baig.", "baygh,");
                    pronunciationReplacements.put("pun-surra", "pwunsara");
                    pronunciationReplacements.put("he-maa-yaa.", "he-ma-ya\"");
                    pronunciationReplacements.put("Raaj-ern", "raaj-en");
                    pronunciationReplacements.put("Rajan's.", "Raaj-en's.");
                    pronunciationReplacements.put("Pair-work.", "Pair-work\".");
                    pronunciationReplacements.put("\"Merdool", "mah-dool");
                    pronunciationReplacements.put("\"Sun-ga-kara", "\"Sun-ga-kara.");
                    pronunciationReplacements.put("Kannun-gaa-raa,", "Kann-an-ga-rra.");
                    pronunciationReplacements.put("\"Pramodh", "pramodh.");
                    pronunciationReplacements.put("killi-noe-chchi,", "killi-noe-chchi.");
                    pronunciationReplacements.put("\"paneyaram.", "pun-yaar-um.");
                    pronunciationReplacements.put("re-creational", "recreational");
                    pronunciationReplacements.put("re-yooz", "reuse.");
                    pronunciationReplacements.put("Soo-gunya.", "Soo-gunya,");
                    pronunciationReplacements.put("They-a", "they-uhh");
                    pronunciationReplacements.put("They-a.", "they-uhh.");
                    pronunciationReplacements.put("up-ostrophe's.", "up-os-truff-ease.");
                    pronunciationReplacements.put("up-reciate", "upree-she-ate");
                    pronunciationReplacements.put("way-a", "way-uhh");
                    // The quotes on both sides are part of the key, so only a token written fully
                    // in quotes matches.
                    pronunciationReplacements.put("\"nirrmull\"", "nir-amull");
                    pronunciationReplacements.put("kaas-yappa,", "kaash-yappa.");
                    pronunciationReplacements.put(".Kern-tah-kaa", "kern-tuck-ah");
                    pronunciationReplacements.put("padha-yaathrei.", "padha-yaathree.");
                    pronunciationReplacements.put("skerndah", "skerndaah");
                    pronunciationReplacements.put("Mennah", "men-eay");
                    pronunciationReplacements.put("Chich-ain", "Chich-ain\"");
                    pronunciationReplacements.put("Hetoor", "he-toor");
                    pronunciationReplacements.put("Vishal.", "vishal,");
                    pronunciationReplacements.put("akern-day.", "ackern-day,");
                    pronunciationReplacements.put("bpee", "Pee");
                    pronunciationReplacements.put("Bye,", "By.");
                    pronunciationReplacements.put("command", "command\u201d");
                    pronunciationReplacements.put("fantasy", "Fantasy\u201d");
                    pronunciationReplacements.put("well", "well\"");
                    pronunciationReplacements.put("often", "Often\u201d");
                    pronunciationReplacements.put("passages,", "passages\".");
                    pronunciationReplacements.put("raw", "raw\u201d");
                    pronunciationReplacements.put("thanks!", "thanks,");
                    pronunciationReplacements.put("kent-a.", "ken-ta.");
                    // The same key as in the negative table, with a different value: "liv" becomes
                    // Live" at positive speeds and "live" at negative ones.
                    pronunciationReplacements.put("liv", "Live\"");
                    pronunciationReplacements.put("Pur-rni.", "Poo-rnee.");
                    pronunciationReplacements.put("Lunka", "lunka\"");
                    // Matches "do" and "Do" as whole tokens only, not "do," or "don't".
                    pronunciationReplacements.put("do", "do\"");
                    pronunciationReplacements.put("realized", ".realized.");
                    pronunciationReplacements.put("respected", "wrispected");
                    pronunciationReplacements.put("Themiya", "Theh-miya");
                    pronunciationReplacements.put("recent.", "recent,");
                    pronunciationReplacements.put("Amitha.", "umeeta.");
                    pronunciationReplacements.put("Jeev-a-ca", "jeev-ikka");
                    pronunciationReplacements.put("Jeev-a-caz", "jeev-ikaa's");
                    pronunciationReplacements.put("Jeev-a-ca.", "jeev-ikka.");
                    pronunciationReplacements.put("Marudha-maram", "Marudha-marrum");
                    pronunciationReplacements.put("leaped", "leaped\"");
                    pronunciationReplacements.put("Pur-nee.", "Poo-rnee.");
                    // This put replaces the earlier "pwunsara," value for "Pun-surra.".
                    pronunciationReplacements.put("Pun-surra.", "pwunsara.");
                    pronunciationReplacements.put("Pur-nee", "Poo-rnee.");
                    pronunciationReplacements.put("a-veech-e.", "aveech-e\",");
                    pronunciationReplacements.put("Sahsharntha", "Sahsharntha\"");
                    pronunciationReplacements.put(".saah-vithree.", "saah-vithree,");
                    pronunciationReplacements.put("Sahsharntha.", "Sahsharntha\",");
                    pronunciationReplacements.put("ludo.", "ludo,");
                    pronunciationReplacements.put("Rungoli.", "rungoli,");
                    pronunciationReplacements.put("Saynani", "saynaan-e\"");
                    pronunciationReplacements.put("Avissawella.", "aah-vvissaa-way-lla.");
                    pronunciationReplacements.put("Saynani.", "saynaan-e.");
                    pronunciationReplacements.put("naath-ah", "naath-ah\"");
                    pronunciationReplacements.put("Noov-ara", "noov-ara\"");
                    pronunciationReplacements.put("\"honoured.", "honoured\",");
                    pronunciationReplacements.put("Paa-yaa-sum", "pa-yaa-sum,");
                    pronunciationReplacements.put("Dengue", "dengue,");
                    pronunciationReplacements.put("Vihaanga", "vihaanga,");
                    pronunciationReplacements.put("Mugll-keama", "mug-illkeama");
                    pronunciationReplacements.put("Sa-marakoo-un,", "Sa-marakoo-ern.");
                    pronunciationReplacements.put("Puttalam,", "put-a-lim.");
                    pronunciationReplacements.put("room,", "room.");
                    pronunciationReplacements.put("cummputer", "computer");
                    pronunciationReplacements.put("prefect.", "prefect,");
                    pronunciationReplacements.put("kind", "kind\"");
                    pronunciationReplacements.put("Sing", "Sing.");
                    pronunciationReplacements.put("pineapple.", "pine-apple.");
                    pronunciationReplacements.put("carrots.", "ckarrots.");
                    pronunciationReplacements.put("capsicum,", "capsicum.");
                    pronunciationReplacements.put("biscuits.", "biscuit's,");
                    pronunciationReplacements.put("madam.", "madam,");
                    pronunciationReplacements.put("Find:", "find.");
                    pronunciationReplacements.put("etc,.", "etc.,");
                    pronunciationReplacements.put("Draw", "Draw\"");
                    pronunciationReplacements.put("Kumar", "Kumar,");
                    pronunciationReplacements.put("Nuvaz", "na-vase.");
                    pronunciationReplacements.put("notice", "notice\"");
                    pronunciationReplacements.put("Notice.", "notice,");
                    pronunciationReplacements.put("ninet-een.", "nineteen.");
                    pronunciationReplacements.put("maha", "maha.");
                    pronunciationReplacements.put("cokeys,", "coe-keys.");
                    pronunciationReplacements.put("\"Ramazaan.", "wram-a-zaan.");
                    pronunciationReplacements.put("Ramazaan.", "wram-a-zaan.");
                    pronunciationReplacements.put("Milaaddh-oon-Nub-e", "Milaaddh-oon-Nub-e.");
                    pronunciationReplacements.put("eid-ool-Ad-ha", "eid-ool-Ad-ha.");
                    pronunciationReplacements.put("pjingle", "jingle");
                    pronunciationReplacements.put("tie,", "tie.");
                    pronunciationReplacements.put("working", "working.");
                    pronunciationReplacements.put("cokeys.", "coe-keys.");
                    pronunciationReplacements.put("aluva.", "uh-luva.");
                    pronunciationReplacements.put("Christians.", "Christian's.");
                    pronunciationReplacements.put("jaggery", "jaggery.");
                    pronunciationReplacements.put("unit", ".unit");
                    // "It's." and "It's" further down are distinct keys; one only changes the
                    // period to a comma, the other becomes "its".
                    pronunciationReplacements.put("It's.", "It's,");
                    pronunciationReplacements.put("Kdescription", "description");
                    // Drops the trailing period from the token "we.", so the engine receives "we".
                    pronunciationReplacements.put("we.", "we");
                    pronunciationReplacements.put("aff", "off");
                    pronunciationReplacements.put("Ramazaan", "wram-a-zaan.");
                    pronunciationReplacements.put(".Ramazaan.", "wram-a-zaan.");
                    pronunciationReplacements.put("Ma-doo", "Ma-doo.");
                    pronunciationReplacements.put("vutlaapun.", "waat-alaapun?");
                    pronunciationReplacements.put("Ramazaan',", "wram-a-zaan.");
                    pronunciationReplacements.put("vuutlaapun.", "waat-alaapun?");
                    pronunciationReplacements.put("batalleya", "batalleya.");
                    pronunciationReplacements.put("umbagahawela", "umbagaa-hawela");
                    pronunciationReplacements.put("treatment.", "treatment,");
                    pronunciationReplacements.put("Stop,", "stop.");
                    pronunciationReplacements.put("o'clock.", "a-clock");
                    pronunciationReplacements.put("oodoo-wela", "oodoo-wela.");
                    pronunciationReplacements.put("\"Ner-yerna", "ner-yearn-uh.");
                    pronunciationReplacements.put("daarshi", "daarshe");
                    pronunciationReplacements.put("Miriswattaah.", "Miriswatta.");
                    pronunciationReplacements.put(".umballungoda.", ".umballungodah.");
                    pronunciationReplacements.put("hick-a-doer.", "hihkka-duwa.");
                    pronunciationReplacements.put("harbour,", "harbour.");
                    pronunciationReplacements.put("geer-e?", "gir-e.");
                    pronunciationReplacements.put("kern-kaason", "kern-kaas-earn");
                    pronunciationReplacements.put("daah-gaba", "daah-gabaa");
                    pronunciationReplacements.put("hick-a-doer", "hihkka-duwa");
                    pronunciationReplacements.put("Ruwaans?", "Ruwaans.");
                    pronunciationReplacements.put("\"qoo-soom?", "qoo-soom.");
                    pronunciationReplacements.put("kcot,", "cot,");
                    // A case-insensitive key, so "it's" and "IT'S" also become "its".
                    pronunciationReplacements.put("It's", "its");
                    pronunciationReplacements.put("lisen.", "listen.");
                    pronunciationReplacements.put("calendar", "calender");
                    pronunciationReplacements.put("class", "class\"");
                    pronunciationReplacements.put("Rectangle.", "rectangle.");
                    pronunciationReplacements.put(".pastel,", "pastel.");
                    pronunciationReplacements.put("lisen,", "listen.");
                    pronunciationReplacements.put("lady's.", "ladies.");
                    pronunciationReplacements.put("no", "no\"");
                    pronunciationReplacements.put("pencil's.", "pensils.");
                    pronunciationReplacements.put("Here,", "Here.");
                    pronunciationReplacements.put("Path-em.", "paatherm,");
                    pronunciationReplacements.put("big!", "big");
                    pronunciationReplacements.put("wooden.", "woodern.");
                    pronunciationReplacements.put("make.", "make");
                    pronunciationReplacements.put("goblet,", "goblet.");
                    pronunciationReplacements.put("Handle", "Handle\"");
                    pronunciationReplacements.put("list", "list\"");
                    pronunciationReplacements.put("kcot.", "cot.");
                    pronunciationReplacements.put("Laavernya.", "Laah-vernyaa.");
                    pronunciationReplacements.put("mo-he-deen", "moe-he-deen");
                    pronunciationReplacements.put("No-na.", "nowna.");
                    pronunciationReplacements.put("you-a", "you-uhh");
                    pronunciationReplacements.put("tusker", "tusk-err.");
                    // Maps the token to itself, unlike the negative table, which adds a period.
                    pronunciationReplacements.put("against", "against");
                    pronunciationReplacements.put("fasten", "fasten.");
                    pronunciationReplacements.put("T-shirts", "T-shirts,");
                    pronunciationReplacements.put("circus", "circus.");
                    pronunciationReplacements.put("scout", "scout.");
                    pronunciationReplacements.put("Hall,", "haul.");
                    pronunciationReplacements.put("chocolate.", "chocolate,");
                    pronunciationReplacements.put("arrived.", "arrived,");
                    pronunciationReplacements.put("spectacles", ".spectacles?");
                    pronunciationReplacements.put(".Muuralee.", ".muuralee.");
                    pronunciationReplacements.put("land", ".land.");
                    pronunciationReplacements.put("gum-uug-e.", "gum-uug-e,");
                    pronunciationReplacements.put("story", "story,");
                    // A separate key from ".kcomplete." at the top of this table; both become
                    // "complete".
                    pronunciationReplacements.put(".kcomplete", "complete");
                    pronunciationReplacements.put("brackets.", "bracketz,");
                    pronunciationReplacements.put("pencil", ".pencil.");
                    pronunciationReplacements.put("shop", "shop?");
                    pronunciationReplacements.put("comparisons.", "cum-parizon.");
                    pronunciationReplacements.put("competition", "compition,");
                    pronunciationReplacements.put("compound", "cumpound");
                    pronunciationReplacements.put("hunsun-a.", "hunsun-ah.");
                    pronunciationReplacements.put("noo-aan-a", "noo-aan-ah");
                    pronunciationReplacements.put("Saum-ya", "Saum-ya,");
                    pronunciationReplacements.put("Saum-ya.", "Saum-ya,");
                    pronunciationReplacements.put("Saaveen", "saah-veen.");
                    pronunciationReplacements.put("pwunsara", "pwunsara");
                    pronunciationReplacements.put("\"nirrmull", "nir-amull");
                    pronunciationReplacements.put("nirrmull's", "nir-amulls");
                    pronunciationReplacements.put("theyv-ah-numb-piya-teesa.", "theyv-ah-numb-pee-ya-teesa.");
                    pronunciationReplacements.put("ready.", "ready,");
                    pronunciationReplacements.put("mobile", "mobile.");
                    // Digits are matched as plain text, so only the exact token "18" is rewritten;
                    // "18," or "18." stay as they are.
                    pronunciationReplacements.put("18", "eighteen");
                    pronunciationReplacements.put("National", "national\"");
                    pronunciationReplacements.put("complaints", "complaints.");
                    pronunciationReplacements.put("concept", "corncept,");
                    pronunciationReplacements.put("you-a,", "you-uhh");
                    pronunciationReplacements.put(".respectful.", ".wriss-pectful.");
                    pronunciationReplacements.put("of", "off");
                    pronunciationReplacements.put("can't?", "can't.");
                    pronunciationReplacements.put("un-countable", "unh-countable");
                    pronunciationReplacements.put("buttercup;", "butter-cup,");
                    pronunciationReplacements.put("constructions.", "cunnstructions.");
                    pronunciationReplacements.put("courtesy", "courtesy.");
                    pronunciationReplacements.put("seethaa-werka", "see-tharve-werka,");
                    pronunciationReplacements.put("courtesy?", "courtesy.");
                    pronunciationReplacements.put(".aavissaa-way-lla,", "aah-vvissaa-way-lla.");
                    // Tokens are looked up exactly, so "attendants." and "attendants" further down
                    // are separate keys with different replacements.
                    pronunciationReplacements.put("attendants.", ".elliphintz.");
                    pronunciationReplacements.put("inoculants.", "inoculints.");
                    pronunciationReplacements.put("lisen", "listen\"");
                    pronunciationReplacements.put("spott.", ".sppot,");
                    pronunciationReplacements.put(".Kent-a,", ".ken-ta.");
                    pronunciationReplacements.put("respectful", ".wriss-pectful.");
                    pronunciationReplacements.put("ja-ragoo-a", "ja-ragoo-aah");
                    pronunciationReplacements.put("maturity,", ".maturity.");
                    pronunciationReplacements.put("two?", "two.");
                    pronunciationReplacements.put("Thumbeleena", "thum-ber-leena");
                    pronunciationReplacements.put("ttime.", "time.");
                    pronunciationReplacements.put("doors,", "doors.");
                    pronunciationReplacements.put("boarding,", ".boardingg.");
                    pronunciationReplacements.put("(Pre-boarding,", "pre-boardingg.");
                    pronunciationReplacements.put(".unlock,", ".uunnh-lock,");
                    pronunciationReplacements.put("\"reflexive", "\"reflexive,");
                    pronunciationReplacements.put("(comparative.", "comparative,");
                    pronunciationReplacements.put("Bingiriya", "bin-geeriya.");
                    pronunciationReplacements.put("comes", "comes.");
                    pronunciationReplacements.put("common.", "common,");
                    pronunciationReplacements.put("community", "cummunity");
                    pronunciationReplacements.put("consider", "consider.");
                    pronunciationReplacements.put("consideration.", "consideration?");
                    pronunciationReplacements.put("content", "cunn-tent.");
                    pronunciationReplacements.put("contraction.", "contraction?");
                    pronunciationReplacements.put("Contractions.", "Contractions?");
                    pronunciationReplacements.put("contribute", ".contribute?");
                    pronunciationReplacements.put("control.", "control?");
                    pronunciationReplacements.put("eaylee-a", "eliya.");
                    pronunciationReplacements.put("eaylee-a.", "eliya.");
                    pronunciationReplacements.put("Kohli", "co-alee");
                    pronunciationReplacements.put("ma-thuur-a.", "ma-thuur-uu");
                    pronunciationReplacements.put("Na-vaz,", "na-vase.");
                    pronunciationReplacements.put("Recently,", "Recently.");
                    // "read," and "Read" below are different keys because of the comma, although
                    // both add a double quote.
                    pronunciationReplacements.put("read,", "read\",");
                    // Maps the token to itself, so "ready," is sent unchanged.
                    pronunciationReplacements.put("ready,", "ready,");
                    pronunciationReplacements.put("Read", "read\"");
                    pronunciationReplacements.put("conserve", "conserve.");
                    pronunciationReplacements.put("collect", "collect.");
                    pronunciationReplacements.put("comparing", "comparing.");
                    pronunciationReplacements.put("attendants", "attendants.");
                    pronunciationReplacements.put("cottin", "cotten");
                    // The last entry: at positive speeds "a" is sent as "a-", while the negative
                    // table sends "uu".
                    pronunciationReplacements.put("a", "a-");
                }
            }
        }
    }
}
