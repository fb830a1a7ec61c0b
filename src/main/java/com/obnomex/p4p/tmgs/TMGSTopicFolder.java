package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * One topic of the topic monitor ("Themenagent"): a saved search phrase, kept on the server, with
 * the number of hits not seen yet. An inactive folder is left out of the topic monitor hits.
 */
public class TMGSTopicFolder {

    public static final String K_ID = "id";
    public static final String K_PHRASE = "phrase";
    public static final String K_NEW_HITS = "newHits";
    public static final String K_ACTIVE = "active";

    protected String mGsFolderId;
    protected String mPhrase;
    protected int mNewHitsCount;
    protected boolean mActive = true;

    /**
     * Reads exactly one JSON object; unknown keys are skipped. A folder without id or phrase is
     * rejected.
     */
    public TMGSTopicFolder(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(K_ID)) {
                mGsFolderId = reader.nextString();
            } else if (name.equals(K_PHRASE)) {
                mPhrase = reader.nextString();
            } else if (name.equals(K_NEW_HITS)) {
                mNewHitsCount = reader.nextInt();
            } else if (name.equals(K_ACTIVE)) {
                mActive = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (mGsFolderId == null || mPhrase == null)
            throw new IOException("topic folder without id or phrase");
    }

    /**
     * The phrase without wildcards and quotes, trimmed; e.g. "\"Olympia*\" " gives "Olympia".
     */
    public static String cleanPhrase(String phrase) {
        return phrase.replace("*", "").replace("\"", "").trim();
    }

    public String getCleanPhrase() {
        return cleanPhrase(mPhrase);
    }

    public String getGsFolderId() {
        return mGsFolderId;
    }

    public int getNewHitsCount() {
        return mNewHitsCount;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
