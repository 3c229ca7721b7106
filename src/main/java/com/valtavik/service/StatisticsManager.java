/*
 * Queues analytics events as JSON strings, mirrors the queue into a JSON array file in the app's
 * external files directory, and posts events to the configured statistics hosts. enqueueEvent
 * first calls init. On its first success, init reads the host list and file path from manifest
 * metadata, reloads queued messages from disk and starts sending. The event is then built by
 * buildEventJson, appended, saved and handed to pushMessage. All state is static and shared: the
 * queue, the file path, the hosts with their rotating index, a fallback session id, and sendTask,
 * which allows only one send at a time. HostSender tries the hosts in turn until one answers HTTP
 * 200.
 */
package com.valtavik.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.valtavik.utils.AppInfo;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.HashGenerator;
import com.valtavik.utils.Log;
import com.valtavik.utils.PlayerPrefs;
import com.valtavik.utils.UDID;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatisticsManager {
    /**
     * Non-null while a send is in flight; pushMessage starts nothing new until it is null again.
     */
    static AsyncTask<String, Void, Boolean> sendTask = null;
    /**
     * Queue of serialized event JSON strings, oldest first; saveMessages writes it whole to
     * logFilePath and loadMessages replaces it from that file.
     */
    private static final List<String> pendingMessages = new ArrayList<String>();
    private static String logFilePath;
    private static StatisticsManagerCallbacks callbacks;
    private static String sessionId;
    /**
     * Split on ';' from STATISTICS_HOSTS metadata by init; hostIndex below is the next host to try
     * and is advanced modulo hosts.length by HostSender.
     */
    private static String[] hosts;
    private static int hostIndex = 0;
    /**
     * Set only after init finishes loading; if init throws, it stays false and the next
     * enqueueEvent retries init.
     */
    private static boolean sessionInitialized = false;

    /**
     * Writes the current queue to disk without starting a send.
     */
    static void flushMessages() {
        saveMessages();
    }

    public interface StatisticsManagerCallbacks {
        String getSessionID();

        String getDefaultSessionID();
    }

    /**
     * The fallback is the current time in milliseconds, created once and kept until a callback
     * supplies a real id, which clears it.
     */
    private static void ensureSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * Uses the callback's id when callbacks are registered and a Unity activity exists, clearing
     * the fallback so a later fallback gets a fresh timestamp; if the callback throws or is
     * unavailable, the timestamp fallback is returned instead.
     */
    private static String getDefaultSessionId() {
        if (callbacks != null && UnityPlayer.currentActivity != null) {
            try {
                String defaultSessionId = callbacks.getDefaultSessionID();
                sessionId = null;
                return defaultSessionId;
            } catch (Throwable th) {
                ensureSessionId();
                return sessionId;
            }
        }
        ensureSessionId();
        return sessionId;
    }

    /**
     * Avoids repeating the maker: manufacturer "Acme" with model "X100" gives "Acme X100", but
     * model "acme X100" is returned as-is because the prefix test ignores case.
     */
    private static String getDeviceName() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        if (!model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Unlike getDefaultSessionId, both fallback paths return an empty string, though they still
     * ensure a timestamp exists for client_sid.
     */
    private static String getSessionId() {
        if (callbacks != null && UnityPlayer.currentActivity != null) {
            try {
                String sessionId = callbacks.getSessionID();
                StatisticsManager.sessionId = null;
                return sessionId;
            } catch (Throwable th) {
                ensureSessionId();
                return "";
            }
        }
        ensureSessionId();
        return "";
    }

    /**
     * These identifiers end up nested under params.device_ids in each event.
     */
    private static Map<String, String> collectDeviceIds(Context context) {
        Map<String, String> ids = new ArrayMap<String, String>();
        ids.put("magic", getMagic(context));
        ids.put("AndroidID", UDID.getAndroidId());
        ids.put("SerialID", UDID.getSerial());
        ids.put("UUID", UDID.getUUID());
        ids.put("googleAID", UDID.getEncryptedGoogleAID());
        return ids;
    }

    // Prefers the magic stored by a provider, then the locally saved one, else generates a new one
    private static String getMagic(Context context) {
        String[] providers;
        try {
            // A failure to read PROVIDER_URIS is logged and treated as having no providers, so the
            // locally stored value is used next.
            providers = HWUtils.getMetadataString(context, "PROVIDER_URIS", "").split(";");
        } catch (Exception e) {
            Log.e("StatisticsManager] failed to get providers' uris list : " + e.getMessage());
            providers = null;
        }
        try {
            if (providers != null && providers.length > 0) {
                String lastMagic = HWUtils.getLastMagic(providers);
                if (lastMagic != null) {
                    return lastMagic;
                }
            }
            // The stored magic is keyed by the MD5 of the Android ID; if none is stored, a new
            // "U_" value is made from SHA-1 of that hash plus 16 random hex characters and is not
            // saved here, so each such call yields a different value.
            String androidIdHash = HashGenerator.makeMD5Hash(UDID.getAndroidId());
            String storedMagic = PlayerPrefs.getString(context, "MAGIC_NUMBER_FOR_LOGIN_" + androidIdHash, null);
            return storedMagic != null ? storedMagic : "U_" + HashGenerator.makeSHA1Hash(androidIdHash + HashGenerator.randomHex(16));
        } catch (Exception e2) {
            // Any hash or prefs failure gives an empty magic rather than failing the whole event.
            Log.e("[StatisticsManager] failed get/create magic : " + e2.toString());
            return "";
        }
    }

    private static void loadMessages() {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder sb = new StringBuilder();
            bufferedReader = new BufferedReader(new FileReader(logFilePath));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append("\n");
            }
            // The queue is replaced only after the whole file parses, so a missing or corrupt file
            // leaves the in-memory messages untouched and is only logged.
            List<String> messages = new ArrayList<>();
            JSONArray savedMessages = new JSONArray(sb.toString());
            for (int i = 0; i < savedMessages.length(); i++) {
                messages.add(savedMessages.getString(i));
            }
            pendingMessages.clear();
            pendingMessages.addAll(messages);
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    Log.e("[StatisticsManager] failed to close messages file : " + e.getMessage());
                }
            }
        } catch (Exception e2) {
            Log.e("[StatisticsManager] failed to read messages file : " + e2.getMessage());
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e3) {
                    Log.e("[StatisticsManager] failed to close messages file : " + e3.getMessage());
                }
            }
        } catch (Throwable th) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e4) {
                    Log.e("[StatisticsManager] failed to close messages file : " + e4.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Registers the session-id source; init runs at once if a Unity activity is live, otherwise it
     * waits for the first event.
     */
    public static void initCallbacks(StatisticsManagerCallbacks statisticsManagerCallbacks) {
        callbacks = statisticsManagerCallbacks;
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            init(activity);
        }
    }

    /**
     * Rewrites the file with the full queue on every call, so after a successful write the file
     * matches pendingMessages exactly; write failures are only logged.
     */
    private static void saveMessages() {
        FileWriter fileWriter = null;
        try {
            JSONArray messages = new JSONArray(pendingMessages);
            fileWriter = new FileWriter(logFilePath);
            fileWriter.write(messages.toString());
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e) {
                    Log.e("[StatisticsManager] failed to close messages file : " + e.getMessage());
                }
            }
        } catch (Exception e2) {
            Log.e("[StatisticsManager] failed to write messages to disk : " + e2.getMessage());
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e3) {
                    Log.e("[StatisticsManager] failed to close messages file : " + e3.getMessage());
                }
            }
        } catch (Throwable th) {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e4) {
                    Log.e("[StatisticsManager] failed to close messages file : " + e4.getMessage());
                }
            }
            throw th;
        }
    }

    /**
     * Returns the live list, not a copy, so callers see and change the same queue the sender
     * reads.
     */
    static List<String> getMessages() {
        return pendingMessages;
    }

    /**
     * Does nothing if a send is running or index is past the end, including on an empty queue.
     */
    private static void pushMessage(int index) {
        if (sendTask == null && pendingMessages.size() > index) {
            String message = pendingMessages.get(index);
            Log.d("[StatisticsManager] trying to push event " + message);
            sendTask = new MessageSender(index).execute(message);
        }
    }

    static void reportPushEvent(Context context, String pushID, String channelID) {
        Map<String, String> eventParams = new ArrayMap<String, String>();
        eventParams.put("push_id", pushID);
        eventParams.put("channel_id", channelID);
        // Push and channel ids become the params of event type 2304.
        enqueueEvent(context, 2304, eventParams);
    }

    private static void enqueueEvent(Context context, int eventType, Map<String, String> params) {
        init(context);
        String message = buildEventJson(context, eventType, params);
        if (message != null) {
            // Persisted before any send attempt, so the message survives if the process ends
            // mid-send; pushMessage(0) then sends the oldest queued message, which may not be this
            // one.
            pendingMessages.add(message);
            saveMessages();
        }
        pushMessage(0);
    }

    private static void init(Context context) {
        if (!sessionInitialized) {
            try {
                hosts = HWUtils.getMetadataString(context, "STATISTICS_HOSTS", "").split(";");
                // If getExternalFilesDir returns null, the exception is caught below and init is
                // retried on the next event.
                logFilePath = new File(context.getExternalFilesDir(null).getAbsolutePath(), "StatisticManagerJava.json").getAbsolutePath();
                loadMessages();
                sessionInitialized = true;
                // Resumes sending messages left in the file from an earlier run.
                if (pendingMessages.size() > 0) {
                    pushMessage(0);
                }
            } catch (Exception e) {
                Log.e("[StatisticsManager] failed to init StatisticsManager : " + e.getMessage());
            }
        }
    }

    private static String buildEventJson(Context context, int eventType, Map<String, String> params) {
        try {
            UDID.initialize(context);
            String secretId = HWUtils.getMetadataString(context, "STATISTICS_SECRET_ID", "");
            String ppid = HWUtils.getMetadataString(context, "STATISTICS_PPID", "");
            String uid = PlayerPrefs.getString(context, "LAST_UID", "18446744073709551615");
            // The signature hashes uid, Unix time, event type and secret id joined without
            // separators; uid "7", time 1000, type 2304 and secret "s" hash the text "710002304s".
            // The secret itself is never put into the JSON.
            String signature = HashGenerator.makeMD5Hash(uid + HWUtils.getUnixTimeStamp() + eventType + secretId);
            JSONObject deviceIds = new JSONObject();
            Map<String, String> ids = collectDeviceIds(context);
            for (String key : ids.keySet()) {
                deviceIds.put(key, ids.get(key));
            }
            // time and client_time both come from the device clock in milliseconds; the final
            // replace undoes the escaping of '/' as "\/" that org.json applies.
            return new JSONObject().put("id", UUID.randomUUID().toString()).put("ppid", ppid).put("sig", signature).put("uid", uid).put("time", System.currentTimeMillis()).put("client_time", System.currentTimeMillis()).put("event_type", eventType).put("version", AppInfo.getVersion()).put("optional_uid", getDeviceName()).put("session_id", getSessionId()).put("client_sid", getDefaultSessionId()).put("bundle_id", context.getPackageName()).put("params", new JSONObject(params).put("device_ids", deviceIds)).toString().replace("\\/", "/");
        } catch (Exception e) {
            Log.e("[StatisticsManager] failed to build json : " + e.getMessage());
            return null;
        }
    }

    static class HostSender extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            String json = params[0];
            // Each call tries every host at most once, starting from the shared hostIndex.
            for (int i = 0; i < StatisticsManager.hosts.length; i++) {
                // Round-robin over the configured hosts
                String hostUrl = StatisticsManager.hosts[StatisticsManager.hostIndex];
                // The index advances before the attempt, so the next send starts at the following
                // host even after a success.
                StatisticsManager.hostIndex = (StatisticsManager.hostIndex + 1) % StatisticsManager.hosts.length;
                URL endpointUrl;
                try {
                    endpointUrl = new URL(String.format("%s/logs?project=unity-casino&type=client&status=prod", hostUrl));
                } catch (MalformedURLException e) {
                    Log.e("[StatisticsManager] failed to build url : " + e.getMessage());
                    continue;
                } 
                try {
                    HttpURLConnection conn = (HttpURLConnection) endpointUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "plain/text");
                    BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(json);
                    writer.close();
                    os.close();
                    int responseCode = conn.getResponseCode();
                    // Only HTTP 200 counts as delivered; other codes are logged and the next host
                    // is tried.
                    boolean sent = responseCode == HttpURLConnection.HTTP_OK;
                    conn.disconnect();
                    if (sent) {
                        return true;
                    }
                    Log.e(String.format("[StatisticsManager] failed to send data to host %s : responce code = %s", hostUrl, responseCode));
                } catch (Exception e) {
                    Log.e(String.format("[StatisticsManager] failed to send data to host %s : %s", hostUrl, e.getMessage()));
                } 
            }
            // Reached when every host failed, or when hosts is empty.
            return false;
        }
    }
}
