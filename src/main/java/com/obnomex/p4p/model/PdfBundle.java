package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product that buys several documents together. The purchase is recorded on its purchase
 * document.
 */
public class PdfBundle
{
    private String mProductId;
    private String mName;
    private int mPurchaseDocumentId;
    private int[] mDocumentIds = new int[0];

    private PdfBundle()
    {
    }

    public static PdfBundle fromJSON(JSONObject json) throws JSONException
    {
        PdfBundle b = new PdfBundle();
        b.mProductId = json.getString("productId");
        b.mName = json.optString("name", "");
        b.mPurchaseDocumentId = json.getInt("purchaseDocumentId");
        JSONArray ids = json.optJSONArray("documentIds");
        if (ids != null)
        {
            b.mDocumentIds = new int[ids.length()];
            for (int i = 0; i < ids.length(); i++)
                b.mDocumentIds[i] = ids.getInt(i);
        }
        return b;
    }

    public String getProductId()
    {
        return mProductId;
    }

    public String getName()
    {
        return mName;
    }

    public int[] getDocumentIds()
    {
        return mDocumentIds;
    }

    /**
     * The document the bundle purchase is recorded on, looked up in the current places; null when
     * it is not listed there.
     */
    public PdfDocument getPurchaseDocument()
    {
        AppState state = App.get().getState();
        if (state == null || state.getPdfPlaces() == null)
            return null;
        return state.getPdfPlaces().findDocumentById(mPurchaseDocumentId);
    }
}
