/*
 * Holds analytics events as a list of JSON objects persisted to the queue file as an int count
 * followed by each event's writeUTF string. Loading, adding, clearing and saving run as tasks on
 * the tracker executor, and the list is capped by dropping the oldest event. Sending works in two
 * steps that share batch and sentCount: takeBatch copies up to N events from the head, and
 * finishBatch either removes that many head events and saves, or keeps them for a retry.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue {


    protected P4PLifeTracker tracker;
    /**
     * List of JSONObject, set by the loadEvents task.
     */
    protected List events;

    /**
     * Non-null while a batch is outstanding; sentCount is how many head events it holds.
     */
    protected JSONArray batch;
    protected int sentCount;

    EventQueue(P4PLifeTracker lifeTracker) {
        tracker = lifeTracker;
        loadEvents();
    }

    /**
     * Any read or parse error returns an empty list, so a partly read file discards even the
     * events read before the error.
     */
    private List readQueue() {
        InputStream is = null;

        try {
            is = tracker.openInputStream(tracker.mInitParams.mQueueFile);

            DataInputStream dis = new DataInputStream(is);

            int n = dis.readInt();

            List queue = new LinkedList();

            for (int i = 0; i < n; i++) {
                String s = dis.readUTF();
                JSONObject event = new JSONObject(s);
                queue.add(event);
            }

            return queue;

        } catch (Throwable e) {
            tracker.log("loadQueue", e);
        } finally {
            try {
                is.close();
            } catch (Throwable ee) {
            }
        }

        // Reached only after an exception in the try block.
        return new LinkedList();
    }

    public void addEvent(final JSONObject event) {

        // Adding runs on the executor; the save is queued right after it.
        tracker.mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                events.add(event);
                // With a cap of 100, the 101st event removes index 0, the oldest one.
                if (events.size() > P4PLifeTracker.MAX_EVENT_QUEUE_SIZE) {
                    events.remove(0);
                }
            }
        });

        saveAsync();
    }

    /**
     * Rewrites the whole file from the current list: count first, then each event in order.
     */
    private void writeQueue() {
        OutputStream os = null;

        try {
            os = tracker.openOutputStream(tracker.mInitParams.mQueueFile);

            DataOutputStream dos = new DataOutputStream(os);

            dos.writeInt(events.size());

            for (JSONObject event : (List<JSONObject>) events) {
                String s = event.toString();
                dos.writeUTF(s);
            }

        } catch (Throwable e) {
            tracker.log("saveQueue.run", e);
        } finally {
            try {
                os.close();
            } catch (Throwable ee) {
            }
        }
    }

    public void loadEvents() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                events = readQueue();

            }
        });
    }

    /**
     * While a batch is outstanding every call returns that same batch and ignores the new limit,
     * so a failed send is retried with the same events.
     */
    public JSONArray takeBatch(int maxEventsPerRequest) {
        if (batch != null) {
            return batch;
        }

        batch = new JSONArray();

        // Example: limit 10 with 4 queued events gives 4.
        sentCount = Math.min(maxEventsPerRequest, events.size());

        int j = 0;

        for (Iterator it = events.iterator(); it.hasNext() && j < sentCount; j++) {
            Object o = it.next();

            batch.put(o);
        }

        // Records how many events were actually copied, which finishBatch then removes.
        sentCount = j;

        return batch;
    }

    public void clear() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The list is emptied and the file rewritten in the same task, so the two cannot
                // be separated by other queued tasks.
                events.clear();
                writeQueue();
            }
        });
    }

    public void saveAsync() {
        tracker.mExecutor.execute(new Runnable() {

            public void run() {
                writeQueue();
            }
        });
    }

    /**
     * On success the first sentCount events are removed; events added during the send sit at the
     * tail and stay queued.
     */
    public void finishBatch(boolean ok) {

        if (batch == null) {
            return;
        }

        //in case of success : remove "sent" count items from the beginning of the queue
        if (ok) {
            Iterator it = events.iterator();

            for (int i = 0; it.hasNext() && i < sentCount; i++) {
                it.next();
                it.remove();
            }

            saveAsync();
        }

        // Reset on both outcomes, so the next takeBatch builds a fresh batch from the current
        // head.
        batch = null;
        sentCount = 0;
    }

}
