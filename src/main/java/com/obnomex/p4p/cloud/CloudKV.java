/*
 * Holds one key/value string entry of the cloud store, with sync and deleted flags and lazily
 * cached int, long, JSON object and JSON array views of the value. Each setter clears every cache,
 * and it clears the sync flag only when the value actually changes. The typed setters then refill
 * their own cache. delete() marks the entry deleted and unsynced but keeps its value, and equality
 * looks only at key and value.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudKV {

    public static final String KEY="key";
    public static final String VAL="val";
    public static final String IS_SYNC="isSync";
    public static final String IS_DELETED="isDeleted";
    public static final String DELETED_KV_VAL="";

    protected CloudManager mCM;
    protected final String mKey;
    protected String mVal;
    protected boolean mSync;
    protected boolean mDeleted;
    protected Integer mValAsInt;
    protected Long mValAsLong;
    protected JSONObject mValAsJSONObject;
    protected JSONArray mValAsJSONArray;

    public CloudKV ( CloudManager cm, String key, String value ) {
        this(cm, key, value, false);
    }

    /**
     * The three-argument constructor passes false here, so new entries need sync.
     */
    public CloudKV (CloudManager cm, String key, String value, boolean sync) {
        this.mKey = key;
        this.mVal = value;
        this.mCM = cm;
        this.mSync = sync;
    }

    /**
     * The key, val, isSync and isDeleted fields are all required, and any missing one returns
     * null.
     */
    public static CloudKV fromJSON ( JSONObject json ) {

        if ( json==null )
            return null;

        try {
            CloudKV kv = new CloudKV(CloudManager.get(), json.getString(KEY), json.getString(VAL), json.getBoolean(IS_SYNC));
            boolean deleted = json.getBoolean(IS_DELETED);
            if ( deleted )
                kv.delete();
            return kv;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
        }
        return null;

    }

    public synchronized void delete () {
        this.mDeleted = true;
        this.mSync = false;
    }

    /**
     * The flags are ignored, so a deleted entry equals a live one with the same key and value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudKV cloudKV = (CloudKV) o;

        if (!mKey.equals(cloudKV.mKey)) return false;
        return (mVal != null ? mVal.equals(cloudKV.mVal) : cloudKV.mVal == null);
    }

    @Override
    public int hashCode() {
        int result = mKey.hashCode();
        result = 31 * result + (mVal != null ? mVal.hashCode() : 0);
        return result;
    }

    public boolean isDeleted() {
        return this.mDeleted;
    }

    public boolean isSync ( ) {
        return this.mSync;
    }

    public String key () {
        return this.mKey;
    }

    public boolean needsSync() {
        return !mSync;
    }

    public synchronized void set (String val) {
        // Sync stays true only if it was already true and the value is unchanged. For example,
        // set("5") on a synced "5" stays synced, but set("6") clears the flag.
        mSync = mSync && (this.mVal != null ? this.mVal.equals(val) : val == null);
        this.mVal = val;
        this.mValAsJSONArray = null;
        this.mValAsJSONObject = null;
        this.mValAsInt = null;
        this.mValAsLong = null;
    }

    public synchronized void set ( JSONArray val ) {
        // set(String) clears every cache, so the typed cache must be assigned after it.
        this.set(val.toString());
        this.mValAsJSONArray = val;
    }

    public synchronized void set ( JSONObject val ) {
        this.set(val.toString());
        this.mValAsJSONObject = val;
    }

    public synchronized void set ( int val ) {
        this.set(Integer.toString(val));
        // Only the int cache is refilled, so valAsLong parses the string again on its next call.
        this.mValAsInt = new Integer(val);
    }

    public synchronized void set ( long val ) {
        this.set(Long.toString(val));
        this.mValAsLong = new Long(val);
    }

    public void setSync ( boolean sync ) {
        this.mSync = sync;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject kv = new JSONObject();
            kv.put(KEY, mKey);
            kv.put(VAL, mVal);
            kv.put(IS_SYNC, mSync);
            kv.put(IS_DELETED, mDeleted);

            return kv;
        }
        catch ( Throwable ex ) {
            ex.printStackTrace();
            return null;
        }
    }

    public synchronized String val () {
        return this.mVal;
    }

    /**
     * A successful parse is cached. A null or non-numeric value returns def and is parsed again on
     * every call.
     */
    public int valAsInt ( int def ) {
        if ( this.mValAsInt!=null )
            return this.mValAsInt;

        try {
            this.mValAsInt = Integer.parseInt(this.val());
        }
        catch ( Throwable ex ) {}
        return this.mValAsInt!=null?this.mValAsInt:def;
    }

    /**
     * Parse failures return null and are not cached.
     */
    public JSONArray valAsJSONArray () {
        if ( this.mValAsJSONArray!=null )
            return this.mValAsJSONArray;

        try {
            JSONArray jA = new JSONArray(this.val());
            this.mValAsJSONArray = jA;

            return this.mValAsJSONArray;
        }
        catch ( Throwable ex ) {}
        return null;
    }

    public JSONObject valAsJSONObject () {
        if ( this.mValAsJSONObject!=null )
            return this.mValAsJSONObject;

        try {
            JSONObject jO = new JSONObject(this.val());
            this.mValAsJSONObject = jO;

            return this.mValAsJSONObject;
        }
        catch ( Throwable ex ) {}
        return null;
    }

    /**
     * Works like valAsInt: successes are cached, and failures return def and retry on later calls.
     */
    public long valAsLong ( long def ) {
        if ( this.mValAsLong!=null )
            return this.mValAsLong;
        try {
            this.mValAsLong = Long.parseLong(this.val());
        }
        catch (Throwable ex) {}
        return this.mValAsLong!=null?this.mValAsLong:def;
    }
}
