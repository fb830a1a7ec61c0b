package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.C;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encrypted history of the in-app messages the user has confirmed (seen), newest last, at most
 * C.INAPP_MESSAGE_MAX_HISTORY_SIZE of them.
 */
class InappMsgStore extends CryptedStorage
{
    private static final int MESSAGES_ID = 1;

    private final List<InappMessage> mMessages = new ArrayList<InappMessage>();

    InappMsgStore(String path, byte[] key)
    {
        super(path, key);
    }

    /**
     * Reads the stored history; false when there is none or it can't be read.
     */
    @Override
    public synchronized boolean load()
    {
        if (!super.load())
            return false;
        mMessages.clear();
        byte[] bin = getBin(MESSAGES_ID);
        if (bin == null)
            return true;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin));
            int n = in.readInt();
            for (int i = 0; i < n; i++)
                mMessages.add(new InappMessage(in));
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    @Override
    public synchronized boolean save()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(mMessages.size());
            for (InappMessage m : mMessages)
                m.writeTo(out);
            setBin(MESSAGES_ID, bos.toByteArray());
        }
        catch (Throwable t)
        {
            return false;
        }
        return super.save();
    }

    /**
     * Adds a message (or replaces the stored one with the same id); the oldest ones are dropped
     * beyond the history size.
     */
    synchronized void add(InappMessage msg)
    {
        mMessages.remove(msg);
        mMessages.add(msg);
        while (mMessages.size() > Math.max(1, C.INAPP_MESSAGE_MAX_HISTORY_SIZE))
            mMessages.remove(0);
    }

    synchronized boolean contains(InappMessage msg)
    {
        return mMessages.contains(msg);
    }

    synchronized InappMessage get(int id)
    {
        for (InappMessage m : mMessages)
            if (m.getId() == id)
                return m;
        return null;
    }

    /**
     * A copy of the history, newest last.
     */
    synchronized List<InappMessage> getMessages()
    {
        return new ArrayList<InappMessage>(mMessages);
    }
}
