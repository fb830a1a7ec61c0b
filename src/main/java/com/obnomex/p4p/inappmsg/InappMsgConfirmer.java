package com.obnomex.p4p.inappmsg;

import android.os.Handler;
import android.os.Looper;

/**
 * Confirms one message with the in-app message service from the main thread (where the confirm
 * task has to be started).
 */
class InappMsgConfirmer implements Runnable
{
    private final InappMessage mMessage;
    private boolean mCorruptedHtml;

    InappMsgConfirmer(InappMessage message)
    {
        mMessage = message;
    }

    /**
     * @param corruptedHtml true when the message's HTML content is missing, so the server sends
     *                      the message again
     */
    void start(boolean corruptedHtml)
    {
        mCorruptedHtml = corruptedHtml;
        new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run()
    {
        InappMsgService.get().confirmMessage(null, mMessage, mCorruptedHtml);
    }
}
