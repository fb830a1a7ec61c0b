package com.obnomex.p4p.inappmsg;

/**
 * Told when the confirmation of an in-app message has been sent to the server.
 */
public interface InappMsgListener
{
    /**
     * @param failed true when the server could not be told (the message is then confirmed
     *               locally and sent again with the next sync)
     */
    public void onInappMsgConfirmed(InappMessage msg, boolean failed);
}
