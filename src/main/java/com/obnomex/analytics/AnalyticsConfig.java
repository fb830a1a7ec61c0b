/*
 * Keeps the analytics configuration as one JSON object that is read from a local file when the
 * object is built and then, unless tracking is off, refreshed from a server URL on the tracker's
 * executor. A download is used only on HTTP 200; it is stamped with the download time and written
 * back to the file with save. isUpToDate, isValid and isReady judge the stored copy by the age of
 * that stamp. The value getters read config directly, so they expect config to be non-null.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class AnalyticsConfig {

    protected P4PLifeTracker tracker;
    /**
     * Parsed configuration; stays null until load or a successful download sets it, and a download
     * replaces it whole rather than editing it.
     */
    protected JSONObject config;

    AnalyticsConfig(P4PLifeTracker lifeTracker) {
        tracker = lifeTracker;
        // The file is read synchronously first, so the background task can find a fresh stored
        // copy through isUpToDate and skip the download.
        load();
        loadFromServer();
    }

    public boolean isUpToDate() {
        // Age is the tracker timestamp minus the stored download stamp, in the tracker timestamp's
        // unit; with no stamp the default 0 makes the age the full current timestamp. Example:
        // timestamp 1000, stamp 400, age 600, up to date only if the limit is above 600.
        return config!=null && tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0)<P4PLifeTracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS ;
    }

    public boolean isValid() {
        // Same age rule with the validity limit; isReady builds on this check.
        return config!=null && tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0)<P4PLifeTracker.VALID_MAX_CONFIG_AGE_SECONDS;
    }

    public int getMaxEventsPerRequest() {
        return config.optInt("maxEventsPerRequest", 10);
    }

    public long getMinRequestIntervalSeconds(){
        return config.optLong("minRequestIntervalSeconds", 10);
    }

    public String getUrl() {
        // optString returns an empty string when the key is missing, which isReady treats as not
        // ready.
        return config.optString("url");
    }

    /**
     * Reads back the single writeUTF string written by save; a missing file or bad JSON is logged
     * and config keeps its previous value.
     */
    void load() {
        InputStream is = null;

        try {
            is = tracker.openInputStream(tracker.mInitParams.mCfgFile);

            DataInputStream di = new DataInputStream(is);

            String s = di.readUTF();

            config = new JSONObject(s);

            di.close();

        } catch (Throwable e) {
            tracker.log("Config.load()", e);
        } finally {
            try {
                is.close();
            } catch (Throwable ee) {
            }
        }
    }


    void loadFromServer() {
        if (TrackingManager.get().trackingIsOFF()) {
            return;
        }

        // The freshness check and the HTTP call run on the executor, not on the caller's thread.
        tracker.mExecutor.execute(new Runnable() {

            @Override
            public void run() {


                try {
                    // Checked inside the task, so it sees whatever config holds when the task
                    // runs.
                    if (isUpToDate()) {
                        return;
                    }

                    OkHttpClient client = tracker.getHttpClient();

                    Request.Builder reqBuilder = new Request.Builder();
                    reqBuilder.url(tracker.mInitParams.mConfigUrl);
                    String customUserAgent =  tracker.mInitParams.mCustomUserAgent;
                    // The header is set only when a custom agent is configured; otherwise the
                    // client's default is sent.
                    if(customUserAgent!=null)
                    {
                        reqBuilder.header("User-Agent", customUserAgent);
                    }

                    Request req = reqBuilder.build();
                    Response resp = client.newCall(req).execute();

                    int code = resp.code();

                    resp.headers().getDate("Last-Modified");

                    String s = resp.body().string();

                    // Any other status leaves both config and the file unchanged.
                    if (code == 200) {
                        JSONObject newConfig = new JSONObject(s);

                        // set the current time as download time
                        newConfig.put("cfgDownloadTimestamp", tracker.getTimestamp());

                        // The stamp is added before the swap and the save, so the next age check
                        // and the file after a restart both measure age from this download.
                        config = newConfig;

                        save();
                    }

                } catch (Throwable e) {
                    tracker.log("Config.loadFromServer.run()", e);
                }
            }
        });
    }

    /**
     * writeUTF stores a two-byte length prefix, so a config whose encoded form exceeds 65535 bytes
     * throws; the error is logged like any other failure.
     */
    void save() {
        OutputStream os = null;

        try {
            os = tracker.openOutputStream(tracker.mInitParams.mCfgFile);

            DataOutputStream dos = new DataOutputStream(os);

            String s = config.toString();

            dos.writeUTF(s);
            dos.flush();
            dos.close();

        } catch (Throwable e) {
            tracker.log("Config.save()", e);
        } finally {
            try {
                os.close();
            } catch (Throwable ee) {
            }
        }
    }

    public boolean isReady(){
        String url = getUrl();
        // Ready needs a valid copy and a non-empty url; a valid copy with no url key still returns
        // false.
        return isValid()&&(url!=null)&&(url.length()>0);
    }
}
