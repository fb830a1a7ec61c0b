package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a list plus id and name indexes, filled together by fromJSON and p4pCacheDeserialize. With
 * duplicate ids or names the later category wins in the index, while the list keeps both.
 */
public class PdfCategories implements P4PCache.P4PCacheable {
    private static final String DBG_TAG = PdfCategories.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Written first in the binary form. Change it whenever the layout changes: a mismatch throws
     * CACHED_OLD_STRUCTURE_EX and P4PCache discards the stored entry.
     */
    private static final int P4P_CACHE_VERSION = 1;

    public static class PdfCategory implements P4PCache.P4PCacheable {
        private int mId;
        private String mName;
        private int[] mPdfs;

        /**
         * "id" and "name" are required, and getInt/getString throw when they are missing. A
         * missing "pdfDocuments" array gives an empty id list, never null.
         */
        protected PdfCategory(JSONObject src) throws JSONException {
            mId = src.getInt("id");
            mName = src.getString("name");
            JSONArray jsonArray = src.optJSONArray("pdfDocuments");
            if (jsonArray != null) {
                mPdfs = new int[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    mPdfs[i] = jsonArray.getInt(i);
                }
            } else {
                mPdfs = new int[0];
            }
        }

        /**
         * Used only before p4pCacheDeserialize fills the fields.
         */
        protected PdfCategory() {
        }

        /**
         * @return Id of category
         */
        public int getId() {
            return mId;
        }

        /**
         * @return name of category
         */
        public String getName() {
            return mName;
        }

        /**
         * Gets the ids of all pdf documents that are in this category
         *
         * @return ids
         */
        public int[] getPdfIds() {
            return mPdfs;
        }

        @Override
        public void p4pCacheSerialize(DataOutput out) throws IOException {
            out.writeInt(mId);
            out.writeUTF(mName);
            out.writeInt(mPdfs.length);
            for (int i = 0; i < mPdfs.length; i++)
                out.writeInt(mPdfs[i]);
        }

        @Override
        public void p4pCacheDeserialize(DataInput in) throws IOException {
            mId = in.readInt();
            mName = in.readUTF();
            int numPdfs = in.readInt();
            mPdfs = new int[numPdfs];
            for (int i = 0; i < numPdfs; i++)
                mPdfs[i] = in.readInt();
        }

        static int idOf(PdfCategory pdfCategory) {
            return pdfCategory.mId;
        }

        static String nameOf(PdfCategory pdfCategory) {
            return pdfCategory.mName;
        }

        static int[] pdfIdsOf(PdfCategory pdfCategory) {
            return pdfCategory.mPdfs;
        }
    }

    private List<PdfCategory> mCategories = new ArrayList<PdfCategory>();
    private SparseArray<PdfCategory> mCategoriesById = new SparseArray<PdfCategories.PdfCategory>();
    private HashMap<String, PdfCategory> mCategoriesByName = new HashMap<String, PdfCategories.PdfCategory>();

    /**
     * @return map of categories with the name as key
     */
    public HashMap<String, PdfCategory> getCategoriesByName() {
        return mCategoriesByName;
    }

    /**
     * @return List of all categories contained in this model object
     */
    public List<PdfCategory> getAll() {
        return mCategories;
    }

    /**
     * @return category by id
     */
    public PdfCategory getCategory(int id) {
        return mCategoriesById.get(id);
    }

    /**
     * @return category by name
     */
    public PdfCategory getCategory(String name) {
        try {
            return mCategoriesByName.get(name);

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Expects a JSON array of category objects. Any malformed element aborts the whole parse with
     * JSONException.
     */
    public static PdfCategories fromJSON(String json) throws JSONException {
        PdfCategories result = new PdfCategories();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            PdfCategory pdfCat = new PdfCategory(arr.getJSONObject(i));
            result.mCategories.add(pdfCat);
            result.mCategoriesById.put(PdfCategory.idOf(pdfCat), pdfCat);
            result.mCategoriesByName.put(PdfCategory.nameOf(pdfCat), pdfCat);
        }
        return result;
    }

    /**
     * List all pdfs with at least one of the given categories.
     *
     * @param pdfPlaces pdf document model to query for documents
     * @param ids       ids of categories
     * @return List of all pdfs with at least one of the given categories
     */
    public List<PdfDocument> getPdfsByCategories(PdfPlaces pdfPlaces, int[] ids) {
        // Union across the given categories. Each document appears once, ordered by first
        // appearance. Ids that findDocumentById cannot resolve are skipped.
        List<PdfDocument> result = new ArrayList<PdfDocument>();
        for (int i = 0; i < ids.length; i++) {
            PdfCategory category = mCategoriesById.get(ids[i]);
            if (category == null) continue;
            for (int c = 0; c < PdfCategory.pdfIdsOf(category).length; c++) {
                PdfDocument doc = pdfPlaces.findDocumentById(PdfCategory.pdfIdsOf(category)[c]);
                if ((doc != null) && !result.contains(doc))
                    result.add(doc);
            }
        }
        return result;
    }

    /**
     * List all pdfs with at least one of the given categories.
     * Returns an empty list if the app has no state.
     *
     * @param ids ids of categories
     * @return List of all pdfs with at least one of the given categories
     */
    public List<PdfDocument> getPdfsByCategories(int[] ids) {
        // Without app state there are no PDF places to resolve ids against, so an empty list is
        // returned.
        if ((App.get().getState() == null)) return new ArrayList<PdfDocument>();
        return getPdfsByCategories(App.get().getState().getPdfPlaces(), ids);
    }

    /**
     * List all pdfs with the given category.
     * Returns an empty list if the app has no state.
     *
     * @param id id of category
     * @return List of all pdfs with the given category
     */
    public List<PdfDocument> getPdfsByCategory(int id) {
        if ((App.get().getState() == null)) return new ArrayList<PdfDocument>();
        return getPdfsByCategory(App.get().getState().getPdfPlaces(), id);
    }

    /**
     * List all pdfs with all of the given categories.
     * Returns an empty list if the app has no state.
     *
     * @param ids ids of categories
     * @return List of all pdfs with all the given categories
     */
    public List<PdfDocument> getPdfsByCategory(int[] ids) {
        if ((App.get().getState() == null)) return new ArrayList<PdfDocument>();
        return getPdfsByCategory(App.get().getState().getPdfPlaces(), ids);
    }

    /**
     * List all pdfs with the given category.
     *
     * @param pdfPlaces pdf document model to query for documents
     * @param id        id of category
     * @return List of all pdfs with the given category
     */
    public List<PdfDocument> getPdfsByCategory(PdfPlaces pdfPlaces, int id) {
        // Documents keep the order of the category's id list. Unresolvable ids are skipped.
        List<PdfDocument> result = new ArrayList<PdfDocument>();
        PdfCategory category = mCategoriesById.get(id);
        if (category == null) return result;
        for (int c = 0; c < PdfCategory.pdfIdsOf(category).length; c++) {
            PdfDocument doc = pdfPlaces.findDocumentById(PdfCategory.pdfIdsOf(category)[c]);
            if (doc != null) result.add(doc);
        }
        return result;
    }

    /**
     * List all pdfs with all of the given categories.
     *
     * @param pdfPlaces pdf document model to query for documents
     * @param ids       ids of categories
     * @return List of all pdfs with all the given categories
     */
    public List<PdfDocument> getPdfsByCategory(PdfPlaces pdfPlaces, int[] ids) {
        // Intersection: only the smallest category is scanned, and each document is checked
        // against all ids. With categories of 40 and 3 documents, only 3 lookups are made.
        List<PdfDocument> result = new ArrayList<PdfDocument>();
        PdfCategory minCatCats = null;
        for (int c = 0; c < ids.length; c++) {
            PdfCategory cat = mCategoriesById.get(ids[c]);
            if (cat == null) return result;
            if ((minCatCats == null) || (PdfCategory.pdfIdsOf(cat).length < PdfCategory.pdfIdsOf(minCatCats).length)) {
                minCatCats = cat;
            }
        }
        if (minCatCats == null) return result;
        for (int c = 0; c < PdfCategory.pdfIdsOf(minCatCats).length; c++) {
            PdfDocument doc = pdfPlaces.findDocumentById(PdfCategory.pdfIdsOf(minCatCats)[c]);
            if ((doc != null) && doc.hasCategories(ids)) {
                result.add(doc);
            }
        }
        return result;
    }


    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {
        out.writeInt(P4P_CACHE_VERSION);
        out.writeInt(mCategories.size());
        for (int i = 0; i < mCategories.size(); i++) {
            PdfCategory pdfCategory = mCategories.get(i);
            pdfCategory.p4pCacheSerialize(out);
        }
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        // The version is checked before anything else is read, so an old layout is never misread
        // as counts or ids.
        if (P4P_CACHE_VERSION != in.readInt()) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }
        int numCats = in.readInt();
        for (int i = 0; i < numCats; i++) {
            PdfCategory cat = new PdfCategory();
            cat.p4pCacheDeserialize(in);
            mCategories.add(cat);
            mCategoriesById.put(cat.getId(), cat);
            mCategoriesByName.put(PdfCategory.nameOf(cat), cat);
        }
    }
}
