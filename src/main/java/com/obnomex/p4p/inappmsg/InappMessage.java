/*
 * Holds one in-app message: id, text, format, type, confirmed and sync flags, plus optional JSON
 * with extra parameters. It is written and read in two matching layouts, a DataOutput stream and
 * an Android Parcel; both store the JSON string in place of the text when JSON exists, and both
 * readers try to parse that field back into JSON. Equality and hashing use only the id. For HTML
 * messages it locates the downloaded index.html under the service's content directory.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

    public static final String TYPE_PLAIN_TEXT = "PLAIN";
    public static final String TYPE_HTML = "HTML";
    public static final String TYPE_COUPON = "COUPON";


    public static final String DOWNLOADED_HTML_FILENAME = "index.html";


    private int mId;
    private String mMessgeText;
    private String mFormat;
    private String mType;
    private boolean mConfirmed;
    private boolean mSync;

    /**
     * Lazily built and cached by getDownloadedHtmlMsgFileUrl; it is not written by either
     * serializer.
     */
    private File mDownloadedMsgFile;

    /**
     * Present when the message text field held a JSON object; its "msg" value then becomes the
     * visible text.
     */
    private JSONObject mJson;

    /**
     * Field order must match the DataInput constructor. writeUTF limits each string to 65535
     * encoded bytes and rejects null, so format and type must be set.
     */
    void writeTo(DataOutput out) throws IOException {
        out.writeInt(mId);
        out.writeUTF(mJson != null ? mJson.toString() : mMessgeText);
        out.writeUTF(mFormat);
        out.writeUTF(mType);
        out.writeBoolean(mConfirmed);
        out.writeBoolean(mSync);

    }

    InappMessage(int id, String messageText, String format, String type, JSONObject json) {
        this.mId = id;
        this.mMessgeText = messageText;
        this.mFormat = format;
        this.mType = type;
        this.mConfirmed = false;
        this.mSync = false;
        mJson = json;

    }

    void setConfirmed(boolean confirmed) {
        this.mConfirmed = confirmed;
    }

    void setSync(boolean sync) {
        this.mSync = sync;
    }

    void setType(String type) {
        this.mType = type;
    }

    /**
     * If the text parses as JSON with a "msg" string, mJson keeps the object and the text becomes
     * "msg"; if parsing fails, mJson stays null and the raw text is kept; if it parses but lacks
     * "msg", mJson is kept and the text remains the whole JSON string.
     */
    InappMessage(Parcel in) {
        mId = in.readInt();
        mMessgeText = in.readString();
        try{
            mJson = new JSONObject(mMessgeText);
            mMessgeText = mJson.getString("msg");
        }catch (Throwable th){

        }
        mFormat = in.readString();
        mType = in.readString();
        mConfirmed = in.readByte() == 1;
        mSync = in.readByte() == 1;
    }

    InappMessage(DataInput in) throws IOException {
        mId = in.readInt();
        mMessgeText = in.readUTF();
        try{
            mJson = new JSONObject(mMessgeText);
            mMessgeText = mJson.getString("msg");
        }catch (Throwable th){

        }
        mFormat = in.readUTF();
        mType = in.readUTF();
        mConfirmed = in.readBoolean();
        mSync = in.readBoolean();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two instances with the same id are equal whatever their text, type or flags.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InappMessage other = (InappMessage) obj;
        return mId == other.mId;
    }

    public File getDownloadedHtmlMsgDir() {
        return new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath() + "/" + mId + "/");
    }


    public String getDownloadedHtmlMsgFileUrl() {
        if (mDownloadedMsgFile == null)
            mDownloadedMsgFile = new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath() + "/" + mId + "/" + DOWNLOADED_HTML_FILENAME);
        if (mDownloadedMsgFile.exists()) {
            return "file://" + mDownloadedMsgFile.getAbsolutePath();

        } else {
            if (getType().equals(InappMessage.TYPE_HTML))
                new InappMsgConfirmer(this).start(true);

        }
        return null;

    }

    public String getFormat() {
        return mFormat;
    }

    public Integer getId() {
        return mId;
    }

    public String getMessgeText() {
        return mMessgeText;
    }

    /**
     * Returns -1 when there is no JSON or no "resendAfterHours" key.
     */
    public int getResendAfterHours() {
        return mJson == null ? -1 : mJson.optInt("resendAfterHours", -1);
    }

    public String getStrParam(String p, String def) {
        return mJson == null ? def : mJson.optString(p, def);
    }

    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Depends only on the id, matching equals; for id 5 the result is 31 * 1 + 5 = 36.
        final int prime = 31;
        int result = 1;
        result = prime * result + mId;
        return result;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public boolean isSync() {
        return mSync;
    }


    public boolean resend() {
        return mJson != null&&mJson.optBoolean("resend",false);
    }

    /**
     * When there is no JSON object the resulting exception is swallowed, so nothing changes.
     */
    public void setResend(boolean resend) {
        try {
            mJson.put("resend", resend);
        } catch (Throwable th) {

        }
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + mId + ", mMessgeText=" + mMessgeText + ", mFormat=" + mFormat + ", mType="
                + mType + ", mConfirmed=" + mConfirmed + ", mSync=" + mSync + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mJson != null ? mJson.toString() : mMessgeText);
        dest.writeString(mFormat);
        dest.writeString(mType);
        dest.writeByte((byte) (mConfirmed ? 1 : 0));
        dest.writeByte((byte) (mSync ? 1 : 0));

    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in);
        }

        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };

}
