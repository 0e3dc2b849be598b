/*
 * Stand-in for the Acapela TTS engine (com.acapelagroup.android.tts.acattsandroid), a proprietary
 * engine that cannot be had here. Written from its one caller, com.dalnevo.readtome.tts.TTS, with
 * only the members TTS calls. It makes no sound: speak() walks the words of the text it is given
 * and reports them through the callback as TTS expects. setLicense always refuses (no key exists).
 */
package com.acapelagroup.android.tts;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class acattsandroid {

    /**
     * Receives the engine's events: 2 = word reached (param1 offset, param2 length in the text
     * given to speak), 7 = end of speech (param1 number of words reported).
     */
    public interface iTTSEventsCallback {
        void ttsevents(long lEvent, long lParam1, long lParam2, long lParam3, long lParam4);
    }

    private static final String VOICE_DESCRIPTOR = "voice.properties";
    private static final int ERROR_LICENSE_REFUSED = -1;
    private static final int ERROR_VOICE_NOT_FOUND = -2;

    private final Context context;
    private final iTTSEventsCallback callback;
    private final Set<String> voiceDirs = new LinkedHashSet<>();
    private float speechRate = 0;
    private volatile Thread speakingThread;

    /**
     * @param options unused by the stand-in (TTS passes null).
     */
    public acattsandroid(Context context, iTTSEventsCallback callback, Object options) {
        this.context = context;
        this.callback = callback;
    }

    /** Always refuses: there is no licence key, and the check stays in force. */
    public int setLicense(long userId, long password, String license) {
        return ERROR_LICENSE_REFUSED;
    }

    /** Names of the voice folders (subfolders holding voice.properties) in the given dirs. */
    public String[] getVoicesList(String[] dirs) {
        List<String> voices = new ArrayList<>();
        for (String dir : dirs) {
            voiceDirs.add(dir);
            File[] children = new File(dir).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (new File(child, VOICE_DESCRIPTOR).isFile() && !voices.contains(child.getName())) {
                    voices.add(child.getName());
                }
            }
        }
        return voices.toArray(new String[0]);
    }

    /** The voice's name, quality and version from its voice.properties; empty when not found. */
    public Map<String, String> getVoiceInfo(String name) {
        Map<String, String> info = new HashMap<>();
        File descriptor = findVoiceDescriptor(name);
        if (descriptor == null) {
            return info;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(descriptor)) {
            properties.load(in);
        } catch (IOException e) {
            return info;
        }
        for (String key : new String[]{"name", "quality", "version"}) {
            if (properties.getProperty(key) != null) {
                info.put(key, properties.getProperty(key));
            }
        }
        return info;
    }

    /** 0 when the voice is found, otherwise an error code. */
    public int load(String name, String mode) {
        return findVoiceDescriptor(name) != null ? 0 : ERROR_VOICE_NOT_FOUND;
    }

    /**
     * Returns at once; a thread reports event 2 for each word (maximal run of non-whitespace) of
     * exactly this text, then event 7. A speech already running is stopped first.
     */
    public synchronized int speak(final String text) {
        stop();
        final long delay = speechRate > 0 ? Math.max(20, Math.min(50, (long) (3000 / speechRate))) : 30;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long words = 0;
                int i = 0;
                while (i < text.length()) {
                    if (Character.isWhitespace(text.charAt(i))) {
                        i++;
                        continue;
                    }
                    int start = i;
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                        i++;
                    }
                    synchronized (acattsandroid.this) {
                        if (speakingThread != Thread.currentThread()) {
                            return;
                        }
                        callback.ttsevents(2, start, i - start, 0, 0);
                    }
                    words++;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                synchronized (acattsandroid.this) {
                    if (speakingThread != Thread.currentThread()) {
                        return;
                    }
                    speakingThread = null;
                }
                callback.ttsevents(7, words, 0, 0, 0);
            }
        });
        speakingThread = thread;
        thread.start();
        return 0;
    }

    public boolean isSpeaking() {
        return speakingThread != null;
    }

    /** Ends the speech; no further events are reported for it (TTS tells the page itself). */
    public int pause() {
        return stop();
    }

    /** Ends the speech; no further events are reported for it. */
    public synchronized int stop() {
        Thread thread = speakingThread;
        speakingThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        return 0;
    }

    public void setSpeechRate(float rate) {
        this.speechRate = rate;
    }

    public String getVersion() {
        return "1.0";
    }

    public void shutdown() {
        stop();
    }

    /** Searches the dirs seen by getVoicesList, then <files dir>/voices, for <dir>/<name>/voice.properties. */
    private File findVoiceDescriptor(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        List<String> dirs = new ArrayList<>(voiceDirs);
        if (context != null) {
            dirs.add(new File(context.getFilesDir(), "voices").getPath());
        }
        for (String dir : dirs) {
            File descriptor = new File(new File(dir, name), VOICE_DESCRIPTOR);
            if (descriptor.isFile()) {
                return descriptor;
            }
        }
        return null;
    }
}
