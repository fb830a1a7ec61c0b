/*
 * Sends one message confirmation to the in-app message server in the background and reports the
 * outcome to a listener on the UI thread. doInBackground hands the String parameters to
 * runConfirm, which POSTs the confirmation, updates the message's confirmed and sync flags, stores
 * and saves the message, and returns a ConfirmResult. onPostExecute passes that result to
 * notifyConfirmed. The store, listener, URL, message and resend flag are fixed by the constructor
 * and shared by both phases.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

 class ConfirmMessageTask extends AsyncTask {
    private InappMsgStore store;
    private InappMsgListener listener;
    private String url;
    private InappMessage message;
    private boolean resend;

    /**
     * Outcome of one confirmation attempt; error holds a fixed code or the server's error text and
     * stays null on success.
     */
    class ConfirmResult {
        private boolean success;
        private String error;

        void setSuccess(boolean success) {
            this.success = success;
        }

        boolean isSuccess() {
            return success;
        }

        void setError(String error) {
            this.error = error;
        }
    }

    /**
     * Expects params[0] to be the application id and params[1] the UDID; msgId comes from the
     * message and resend is sent as "1" only when set. The map returned by setupP4PHttpStdParams
     * is what gets posted.
     */
    protected ConfirmResult runConfirm(String... params) {
        ConfirmResult result = new ConfirmResult();
        try {
            HashMap<String, String> reqParams = new HashMap<String, String>();
            reqParams.put("applicationId", params[0]);
            reqParams.put("udid", params[1]);
            reqParams.put("msgId", "" + message.getId());
            if (resend)
                reqParams.put("resend", "1");
            reqParams = (HashMap<String, String>) App.get().p4pInstanceParams().setupP4PHttpStdParams(reqParams);
            HttpHelper.Response<String> serverRes = HttpHelper.RequestPost(InappMsgService.createHttpClient(), url, reqParams);
            // On an HTTP failure the message still counts as confirmed locally but unsynced, so it
            // can be synced again later.
            if (!serverRes.httpOK()) {
                result.setSuccess(false);
                result.setError("NETWORK_PROBLEM");
                message.setConfirmed(true);
                message.setSync(false);
            } else {
                // The reply must be a JSON array whose first object has "status"; once parsed, the
                // message is marked synced even when the status is not "ok", and that object's
                // "error" text becomes the result error.
                JSONArray jRes = new JSONArray(serverRes.getContent());
                JSONObject jRes1 = jRes.getJSONObject(0);
                message.setConfirmed(true);
                message.setSync(true);
                if (jRes1.getString("status").equalsIgnoreCase("ok")) {
                    result.setSuccess(true);
                } else {
                    result.setError(jRes1.getString("error"));
                    result.setSuccess(false);
                }
            }
            // Runs on both the HTTP-failure and parsed paths, so the flags set above are
            // persisted; an exception skips it and yields GENERAL_ERROR with no save.
            if (!store.contains(message))
                store.add(message);
            store.save();
        } catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
            return result;
        }
        return result;
    }

    protected void notifyConfirmed(ConfirmResult result) {
        if (listener != null) {
            // The second argument is true when the confirmation failed.
            listener.onInappMsgConfirmed(message, !result.isSuccess());
        }
    }

    ConfirmMessageTask(InappMsgStore store, InappMsgListener listener, InappMessage message, String confirmServerUri, boolean resend) {
        this.store = store;
        this.listener = listener;
        this.url = confirmServerUri;
        this.message = message;
        this.resend = resend;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runConfirm((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyConfirmed((ConfirmResult) result);
    }
}
