package com.obnomex.p4p.inappmsg;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the in-app messages meant for this device from the service, keeps the ones not yet seen as
 * pending and confirms seen ones with the server. Confirmed messages go to the encrypted store.
 */
class InappMsgLibrary
{
    private final InappMsgStore mStore;
    private final String mServiceUri;
    private final String mConfirmUri;
    private int mInitialDelaySeconds;
    private final ArrayList<InappMessage> mPending = new ArrayList<InappMessage>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param storagePath         file of the encrypted store
     * @param key                 key of the store
     * @param serviceUri          url the messages are loaded from
     * @param confirmUri          url seen messages are confirmed at
     * @param storageExists       true when the store file exists and is read
     * @param initialDelaySeconds wait before the first load
     */
    InappMsgLibrary(String storagePath, byte[] key, String serviceUri, String confirmUri, boolean storageExists,
                    int initialDelaySeconds)
    {
        mStore = new InappMsgStore(storagePath, key);
        if (storageExists)
            mStore.load();
        mServiceUri = serviceUri;
        mConfirmUri = confirmUri;
        mInitialDelaySeconds = initialDelaySeconds;
    }

    /**
     * Confirmed messages followed by the pending ones.
     */
    ArrayList<InappMessage> getAllMessages()
    {
        ArrayList<InappMessage> ret = new ArrayList<InappMessage>(mStore.getMessages());
        synchronized (mPending)
        {
            for (InappMessage m : mPending)
                if (!ret.contains(m))
                    ret.add(m);
        }
        return ret;
    }

    /**
     * A copy of the messages loaded but not yet confirmed.
     */
    ArrayList<InappMessage> getPendingMessages()
    {
        ArrayList<InappMessage> ret = new ArrayList<InappMessage>();
        synchronized (mPending)
        {
            for (InappMessage m : mPending)
                if (!m.isConfirmed())
                    ret.add(m);
        }
        return ret;
    }

    /**
     * Must be called on the main thread.
     *
     * @param corruptedHtml true to have the server send the message again
     */
    void confirmMessage(InappMsgListener listener, String applicationId, String udid, InappMessage msg, boolean corruptedHtml)
    {
        new ConfirmMessageTask(mStore, listener, msg, mConfirmUri, corruptedHtml).execute((Object[]) new String[] { applicationId, udid });
    }

    /**
     * Sends the confirmations the server has not got yet (must be called on the main thread).
     */
    void syncConfirmedMessages(InappMsgListener listener, String applicationId, String udid)
    {
        for (InappMessage m : mStore.getMessages())
        {
            if (m.isConfirmed() && !m.isSync())
                new ConfirmMessageTask(mStore, listener, m, mConfirmUri, false).execute((Object[]) new String[] { applicationId, udid });
        }
    }

    /**
     * Loads the device's messages in the background. New HTML messages get their page downloaded,
     * coupon messages are redeemed. With useNotify the current activity shows the new messages.
     */
    void loadNewMessage(final InappMsgListener listener, final String applicationId, final String udid, final boolean useNotify)
    {
        final int delay;
        synchronized (this)
        {
            delay = mInitialDelaySeconds;
            mInitialDelaySeconds = 0;
        }
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (delay > 0)
                {
                    try
                    {
                        Thread.sleep(delay * 1000L);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                final List<InappMessage> loaded = load(applicationId, udid);
                if (loaded.isEmpty())
                    return;
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (InappMessage m : loaded)
                        {
                            if (InappMessage.TYPE_COUPON.equals(m.getType()))
                                new InappMessageCouponTask().executeOnP4PExecutor(m);
                        }
                        if (useNotify)
                        {
                            P4PActivity act = App.get().getCurrActivity();
                            if (act != null)
                                act.layoutShowNewInappMessages(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * @return the messages that are new to the pending list
     */
    private List<InappMessage> load(String applicationId, String udid)
    {
        List<InappMessage> added = new ArrayList<InappMessage>();
        try
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("applicationId", applicationId);
            params.put("udid", udid);
            params = (HashMap<String, String>) App.get().p4pInstanceParams().setupP4PHttpStdParams(params);
            HttpHelper.Response<String> res = HttpHelper.RequestPost(InappMsgService.createHttpClient(), mServiceUri, params);
            if (!res.httpOK())
                return added;

            JSONArray arr = new JSONArray(res.getContent());
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject json = arr.getJSONObject(i);
                InappMessage msg = new InappMessage(json.getInt("id"), json.optString("msg", ""),
                        json.optString("format", InappMessage.TYPE_PLAIN_TEXT),
                        json.optString("type", InappMessage.TYPE_PLAIN_TEXT), json);

                InappMessage stored = mStore.get(msg.getId());
                if (stored != null && stored.isConfirmed() && !stored.resend())
                    continue;
                synchronized (mPending)
                {
                    if (mPending.contains(msg))
                        continue;
                }

                if (InappMessage.TYPE_HTML.equals(msg.getType()))
                {
                    File target = new File(msg.getDownloadedHtmlMsgDir(), InappMessage.DOWNLOADED_HTML_FILENAME);
                    FilesUtil.downloadFileSync(msg.getMessgeText(), target, true);
                }

                synchronized (mPending)
                {
                    mPending.add(msg);
                }
                added.add(msg);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return added;
    }
}
