/*
 * Keeps an encrypted, persisted list of PdfDocument objects and sets of hidden document and group
 * IDs, and merges the stored documents with documents the caller supplies into PdfDocumentArchived
 * lists. loadData must run first: it creates the document vector and calls load, which reads the
 * document and visibility slots, so methods that walk mDocs before it fail on null. addDocument,
 * removeDocument and removeDocuments change the list, and the visibility setters change the hidden
 * sets. Each list change clears mMergedCache, the store of merged results keyed by group ID. save
 * writes the sets and documents back into their slots and only then calls the parent storage's
 * save.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchiveModel extends CryptedStorage implements GroupVisibilityFilter {

    /**
     * Slot numbers passed to the parent storage's getBin, setBin, isSetBin and unsetBin; each slot
     * holds one serialized blob.
     */
    private final static int DOC_SET_ID = 1;
    private final static int INVISIBLE_PDFGROUPS_SET_ID = 2;
    private final static int INVISIBLE_PDFDOCUMENTS_SET_ID = 3;
    /**
     * This slot is only ever unset, in save; nothing here writes it.
     */
    private final static int DOWNLOAD_REPORTS_SET_ID = 4;

    /**
     * Null until loadData creates it. addDocument inserts by release date, newest first, while
     * load keeps the order found in the stored blob.
     */
    private Vector<PdfDocument> mDocs = null;
    /**
     * Mirrors the IDs in mDocs and is checked before each linear scan, so lookups of unknown IDs
     * return without walking the vector.
     */
    private HashSet<Integer> mDocsIdSet = new HashSet<Integer>();
    /**
     * Holds both group IDs hidden by setGroupVisibility and negated group IDs hidden by
     * setSubGroupVisibility, so both kinds persist in the same slot.
     */
    private HashSet<Integer> mInvisibleGroupIdsSet = new HashSet<Integer>();
    private HashSet<Integer> mInvisibleDocIdsSet = new HashSet<Integer>();

    /**
     * Merged results keyed by group ID, or by ALL_GROUPS_GID for the all-groups merge. The three
     * per-group merge methods write the same keys, so for a given group the most recent call's
     * result holds the entry.
     */
    private Hashtable<Integer, List<PdfDocumentArchived>> mMergedCache = new Hashtable<Integer, List<PdfDocumentArchived>>();


    private static final int ALL_GROUPS_GID = -1;

    public ArchiveModel(String dirname, byte[] passphrase) {
        super(dirname, passphrase);
    }


    /**
     * Returns an index. If the ID is already stored, it returns that document's index and replaces
     * the entry only when mayUpdate is set. Otherwise the new document goes after every stored
     * document with a later release date. Example: with stored documents ordered newest, middle,
     * oldest, a document dated between middle and oldest is inserted at index 2. Equal dates put
     * the new document first.
     */
    synchronized public int addDocument(PdfDocument doc, boolean mayUpdate) {
        // The cache is cleared even when the call ends up returning an existing entry unchanged.
        destroyAllCache();

        int idxToAdd = 0;
        if (mDocsIdSet.contains(doc.getId()))
            for (; idxToAdd < mDocs.size(); idxToAdd++)
                if (mDocs.get(idxToAdd).getId() == doc.getId()) {
                    if (mayUpdate)
                        mDocs.setElementAt(doc, idxToAdd);
                    return idxToAdd;
                }

        // idxToAdd is still zero here unless the ID scan above ran off the end of the vector.
        for (; idxToAdd < mDocs.size(); idxToAdd++)
            if (doc.getReleaseDateFull().before(mDocs.get(idxToAdd).getReleaseDateFull()))
                continue;
            else
                break;
        mDocs.insertElementAt(doc, idxToAdd);
        mDocsIdSet.add(doc.getId());
        // Clears any hidden flag left for this ID. The change is only in memory until save runs.
        setDocVisibility(doc, true);

        return idxToAdd;
    }

    /**
     * leert den Cache aller zusammengeführten Dokumentlisten
     */
    synchronized public void destroyAllCache() {
        mMergedCache.clear();
    }

    /**
     * Not synchronized. Hidden groups are skipped, and groups whose archived form built by
     * makeFrom (with this model passed in) is empty are dropped.
     */
    public List<PdfGroupArchived> getAllPdfGroupsArchived(Collection<PdfGroup> pdfGroups,
                                                          DocAccessFilter filter) {
        List<PdfGroupArchived> result = new ArrayList<PdfGroupArchived>();

        for (PdfGroup g : pdfGroups) {
            if (!isGroupVisible(g))
                continue;

            PdfGroupArchived pdfGroup = PdfGroupArchived.makeFrom(g, this, filter);
            if (!pdfGroup.isEmpty())
                result.add(pdfGroup);
        }

        return result;
    }


    /**
     * Wraps the given document alone when no stored copy has its ID; otherwise pairs it with the
     * stored copy, with the given document as the first argument.
     */
    synchronized public PdfDocumentArchived getArchivedDoc(PdfDocument doc) {
        if (doc == null)
            return null;

        PdfDocument docLocal = getDocument(doc.getId());
        if (docLocal == null)
            return new PdfDocumentArchived(doc);
        else
            return new PdfDocumentArchived(doc, docLocal);
    }

    /**
     * liefert das zusammengeführte Dokument mit derselben ID oder das übergebene Dokument
     */
    public PdfDocument getArchivedDocument(PdfDocument doc, final DocAccessFilter filter) {
        // The document joins the list only when a stored copy exists, so the merge below sees that
        // ID twice and pairs the two. An unstored document, or one the filter rejects, falls
        // through to the final return unchanged.
        List<PdfDocument> l = new ArrayList<PdfDocument>();
        if (hasDocument(doc))
            l.add(doc);

        // Uses the all-groups merge, so this call also replaces the ALL_GROUPS_GID cache entry.
        List<PdfDocumentArchived> doctest = getDocumentsMerged(l, false, filter);

        for (PdfDocument docTest : doctest) {
            if (docTest.getId() == doc.getId())
                return docTest;
        }

        return doc;
    }

    /**
     * liefert das gespeicherte PdfDocument mit der ID oder null
     */
    synchronized public PdfDocument getDocument(int docId) {
        if (mDocsIdSet.contains(docId))
            for (int i = 0; i < mDocs.size(); i++)
                if (mDocs.get(i).getId() == docId)
                    return mDocs.get(i);

        return null;
    }

    /**
     * liefert den Index des gespeicherten PdfDocument mit der ID oder -1
     */
    synchronized public int getDocumentIdx(int docId) {
        if (mDocsIdSet.contains(docId))
            for (int i = 0; i < mDocs.size(); i++)
                if (mDocs.get(i).getId() == docId)
                    return i;

        return -1;
    }

    synchronized public int getDocumentIdx(PdfDocument doc) {
        return getDocumentIdx(doc.getId());
    }


    /**
     * Returns the live vector itself; it is null before loadData.
     */
    public List<PdfDocument> getDocuments() {
        return mDocs;
    }

    /**
     * führt gespeicherte und übergebene Dokumente aller Gruppen zusammen
     *
     * @param filter Filter für Berechtigungsprüfung (null: keine Prüfung)
     */
    synchronized public List<PdfDocumentArchived> getDocumentsMerged(List<PdfDocument> unpersistedCachedDocs, final boolean mayCache,
                                                                     final DocAccessFilter filter) {
        // When mayCache is true the old entry is discarded so a fresh merge is built. In every
        // path that reaches the end, the new result is stored under the key.
        if (mayCache)
            mMergedCache.remove(ALL_GROUPS_GID);
        else if (mMergedCache.contains(ALL_GROUPS_GID)) {
            return mMergedCache.get(ALL_GROUPS_GID);
        }

        Vector<PdfDocument> docsTmp = new Vector<PdfDocument>();
        // Without a filter every stored and supplied document is merged; with one, each document
        // must pass hasDocAccess.
        if (filter == null) {
            docsTmp.addAll(mDocs);
            docsTmp.addAll(unpersistedCachedDocs);
        } else {
            for (PdfDocument d : mDocs) {
                if (filter.hasDocAccess(d))
                    docsTmp.add(d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (filter.hasDocAccess(db))
                    docsTmp.add(db);
            }
        }

        // mergeDocs sorts docsTmp in place and pairs a stored and a supplied document that share
        // an ID.
        List<PdfDocumentArchived> docs = mergeDocs(docsTmp);
        mMergedCache.put(ALL_GROUPS_GID, docs);
        return docs;
    }

    /**
     * führt gespeicherte und übergebene Dokumente einer Gruppe zusammen
     *
     * @param filter Filter für Berechtigungsprüfung (null: keine Prüfung)
     */
    synchronized public List<PdfDocumentArchived> getDocumentsMerged(PdfGroup group, List<PdfDocument> unpersistedCachedDocs, final boolean mayCache,
                                                                     final DocAccessFilter filter) {
        if (mayCache)
            mMergedCache.remove(group.getGroupId());
        else if (mMergedCache.contains(group.getGroupId())) {
            return mMergedCache.get(group.getGroupId());
        }

        // Keeps only documents whose group ID equals this group's, applying the same test to both
        // the stored and the supplied lists.
        List<PdfDocument> docsTmp = new ArrayList<PdfDocument>();
        if (filter == null) {
            for (PdfDocument d : mDocs) {
                if (d.getGroupId() == group.getGroupId())
                    docsTmp.add(d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (db.getGroupId() == group.getGroupId())
                    docsTmp.add(db);
            }
        } else {
            for (PdfDocument d : mDocs) {
                if (d.getGroupId() == group.getGroupId() && filter.hasDocAccess(d))
                    docsTmp.add(d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (db.getGroupId() == group.getGroupId() && filter.hasDocAccess(db))
                    docsTmp.add(db);
            }
        }

        List<PdfDocumentArchived> docs = mergeDocs(docsTmp);
        mMergedCache.put(group.getGroupId(), docs);
        return docs;
    }

    /**
     * Concatenates the per-group merges in the collection's iteration order. Each group's result
     * is also cached under its own ID. Documents whose group is not in the collection are left
     * out.
     */
    synchronized public List<PdfDocumentArchived> getDocumentsMerged(Collection<PdfGroup> groups, List<PdfDocument> unpersistedCachedDocs,
                                                                     final boolean mayCache, final DocAccessFilter filter) {
        List<PdfDocumentArchived> result = new ArrayList<PdfDocumentArchived>();
        for (PdfGroup group : groups) {
            result.addAll(getDocumentsMerged(group, unpersistedCachedDocs, mayCache, filter));
        }
        return result;
    }

    /**
     * führt gespeicherte und übergebene Dokumente zusammen und berücksichtigt
     * dabei die Dokumenten-Sichtbarkeit
     *
     * @param group   Gruppe der Dokumente (null: alle Gruppen, ohne Cache)
     * @param filter  Filter für Berechtigungsprüfung (null: keine Prüfung)
     */
    synchronized public List<PdfDocumentArchived> getDocumentsMergedWithDocVisibility(PdfGroup group, List<PdfDocument> unpersistedCachedDocs, final boolean mayCache,
                                                                                      final DocAccessFilter filter) {
        // With a null group there is no cache lookup or store, and documents of every group are
        // merged.
        if (group != null) {
            if (mayCache)
                mMergedCache.remove(group.getGroupId());
            else if (mMergedCache.contains(group.getGroupId())) {
                return mMergedCache.get(group.getGroupId());
            }
        }

        List<PdfDocument> docsTmp = new ArrayList<PdfDocument>();
        if (filter == null) {
            for (PdfDocument d : mDocs) {
                if (group != null) {
                    if (d.getGroupId() != group.getGroupId())
                        continue;
                }
                // Hidden document IDs are dropped from both lists; when a filter is given, this
                // check runs before the access check.
                if (!isDocumentVisible(d))
                    continue;

                docsTmp.add(d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (group != null) {
                    if (db.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(db))
                    continue;

                docsTmp.add(db);
            }
        } else {
            for (PdfDocument d : mDocs) {
                if (group != null) {
                    if (d.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(d))
                    continue;
                if (!filter.hasDocAccess(d))
                    continue;

                docsTmp.add(d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (group != null) {
                    if (db.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(db))
                    continue;
                if (!filter.hasDocAccess(db))
                    continue;

                docsTmp.add(db);
            }
        }

        List<PdfDocumentArchived> docs = mergeDocs(docsTmp);

        if (group != null) {
            mMergedCache.put(group.getGroupId(), docs);
        }

        return docs;
    }

    /**
     * wie getDocumentsMergedWithDocVisibility, behält aber die Reihenfolge der
     * übergebenen Dokumente bei; nur gespeicherte Dokumente werden nach ID sortiert angehängt
     */
    synchronized public List<PdfDocumentArchived> getDocumentsMergedWithDocVisibilityAndJsonOrder(PdfGroup group, List<PdfDocument> unpersistedCachedDocs, final boolean mayCache,
                                                                                                  final DocAccessFilter filter) {
        if (group != null) {
            if (mayCache)
                mMergedCache.remove(group.getGroupId());
            else if (mMergedCache.contains(group.getGroupId())) {
                return mMergedCache.get(group.getGroupId());
            }
        }

        // Stored documents go into a SparseArray keyed by ID so each supplied document can find
        // its stored twin. Supplied documents keep their given order in listTmp.
        SparseArray<PdfDocument> docsTmp = new SparseArray<PdfDocument>();
        List<PdfDocument> listTmp = new ArrayList<>();
        if (filter == null) {
            for (PdfDocument d : mDocs) {
                if (group != null) {
                    if (d.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(d))
                    continue;

                docsTmp.put(d.getId(), d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (group != null) {
                    if (db.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(db))
                    continue;

                listTmp.add(db);
            }
        } else {
            for (PdfDocument d : mDocs) {
                if (group != null) {
                    if (d.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(d))
                    continue;
                if (!filter.hasDocAccess(d))
                    continue;

                docsTmp.put(d.getId(), d);
            }
            for (PdfDocument db : unpersistedCachedDocs) {
                if (group != null) {
                    if (db.getGroupId() != group.getGroupId())
                        continue;
                }
                if (!isDocumentVisible(db))
                    continue;
                if (!filter.hasDocAccess(db))
                    continue;

                listTmp.add(db);
            }
        }
        // Unlike the other merges, the supplied documents' order leads the result and the stored
        // documents fill in behind it.
        List<PdfDocumentArchived> docs = mergeDocs(listTmp, docsTmp);

        if (group != null) {
            mMergedCache.put(group.getGroupId(), docs);
        }

        return docs;
    }

    /**
     * The result follows the order of docs, each wrapped with its stored twin (supplied document
     * first) when one exists. Matched entries are removed from store, so the caller's SparseArray
     * is consumed. Unmatched stored documents are appended, sorted with DOCUMENT_ID_COMPARATOR.
     * Example: docs with IDs 9 and 4 and a store with IDs 2, 4 and 7 give 9 alone, 4 paired, then
     * 2 and 7 in comparator order.
     */
    public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> docs, SparseArray<PdfDocument> store) {
        List<PdfDocumentArchived> mergedDocs = new ArrayList<PdfDocumentArchived>(docs.size());

        for (int i = 0; i < docs.size(); i++) {
            PdfDocument ldoc = docs.get(i);
            PdfDocument sdoc = store.get(ldoc.getId() );

            PdfDocumentArchived docArch = null;
            if (sdoc == null)
                docArch = new PdfDocumentArchived(ldoc);
            else {
                docArch = new PdfDocumentArchived(ldoc, sdoc);
                // Removing the twin keeps it out of the appended tail. If the same supplied ID
                // appears twice, its second occurrence stays unpaired.
                store.remove(sdoc.getId());
            }
            mergedDocs.add(docArch);
        }

        if (store.size() > 0) {
            // A single leftover needs no sorting.
            if (store.size() > 1) {
                List<PdfDocumentArchived> sortStore = new ArrayList<>(store.size());
                for (int i = 0; i < store.size(); i++) {
                    sortStore.add(new PdfDocumentArchived(store.valueAt(i)));
                }
                Collections.sort(sortStore, PdfDocument.DOCUMENT_ID_COMPARATOR);
                mergedDocs.addAll(sortStore);
            } else {
                mergedDocs.add(new PdfDocumentArchived(store.valueAt(0)));
            }
        }

        return mergedDocs;
    }

    /**
     * Sorts the caller's list in place, then walks it once. Each element is paired with the next
     * one when their IDs are equal, and every other element is wrapped alone. Pairing relies on
     * the sort placing equal IDs next to each other. Example: IDs 3, 5, 5, 8 give 3 alone, 5
     * paired, 8 alone. An empty list returns an empty vector.
     */
    public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> docs) {
        Collections.sort(docs, PdfDocument.DOCUMENT_ID_COMPARATOR);

        Vector<PdfDocumentArchived> mergedDocs = new Vector<PdfDocumentArchived>();
        Iterator<PdfDocument> it = docs.iterator();
        if (!it.hasNext())
            return mergedDocs;

        PdfDocument ldoc = it.next();
        while (true) {
            PdfDocument sdoc = null;

            while (it.hasNext()) {
                sdoc = it.next();

                // After a pair, the following element becomes the new left side without being
                // compared to the pair, so a third element with the same ID is wrapped alone.
                if (ldoc.getId() == sdoc.getId()) {
                    mergedDocs.add(new PdfDocumentArchived(ldoc, sdoc));
                    if (it.hasNext()) {
                        ldoc = it.next();
                        continue;
                    }
                    // Null records that the last element was used in a pair, so no element is left
                    // over after the loop.
                    ldoc = null;
                    break;
                } else {
                    mergedDocs.add(new PdfDocumentArchived(ldoc));
                    ldoc = sdoc;
                }
            }


            // Adds the final element when it was not paired.
            if (ldoc != null)
                mergedDocs.add(new PdfDocumentArchived(ldoc));

            return mergedDocs;
        }
    }

    synchronized public boolean hasDocument(PdfDocument d) {
        if (d == null)
            return false;
        return mDocsIdSet.contains(d.getId());
    }

    synchronized public boolean hasDocumentById(int did) {
        return mDocsIdSet.contains(did);
    }


    /**
     * Prüfe ob ein Dokument sichtbar ist (nicht in der Invisible Dokumentenliste enthalten)
     */
    public boolean isDocumentVisible(PdfDocument doc) {
        return !mInvisibleDocIdsSet.contains(doc.getId());
    }

    /**
     * Prüfe ob eine PdfGroup nicht in der Invisible Gruppenliste enthalten ist.
     * (invisible == unsichtbar)
     */
    @Override
    public boolean isGroupVisible(PdfGroup group) {
        return !mInvisibleGroupIdsSet.contains(group.getGroupId());
    }

    /**
     * Prüfe ob eine negative Subgroup PdfGroup nicht in der Invisible Gruppenliste enthalten ist.
     * (invisible == unsichtbar)
     */
    @Override
    public boolean isSubGroupVisible(PdfGroup group) {
        // A subgroup flag is stored as the negated group ID; for example, hiding the subgroup of
        // group 12 puts -12 in the set.
        return !mInvisibleGroupIdsSet.contains(-group.getGroupId());
    }

    @Override
    synchronized public boolean load() {
        // If the parent storage cannot load, the data supplied by the migration helper is tried
        // instead.
        boolean ret = super.load();
        if (!ret)
            ret = loadFrom(DataMigration20160914.get().loadOldArchiveModelCryptedStorage());

        if (ret) {
            destroyAllCache();

            // mDocs must already exist, which loadData ensures before calling load.
            mDocs.clear();
            mInvisibleGroupIdsSet.clear();

            try {
                // Each visibility set is stored as an int count followed by that many int IDs. A
                // failure while reading keeps only the IDs read so far, and the load still counts
                // as successful.
                byte[] invisiblePdfGroupsBin = getBin(INVISIBLE_PDFGROUPS_SET_ID);
                DataInputStream os = new DataInputStream(new ByteArrayInputStream(invisiblePdfGroupsBin));
                int unseengroups = os.readInt();
                for (int i = 0; i < unseengroups; i++) {
                    int did = os.readInt();
                    mInvisibleGroupIdsSet.add(did);
                }
            } catch (Throwable t) {
            }

            try {
                byte[] unseendocsBin = getBin(INVISIBLE_PDFDOCUMENTS_SET_ID);
                DataInputStream os = new DataInputStream(new ByteArrayInputStream(unseendocsBin));
                int unseendocs = os.readInt();
                for (int i = 0; i < unseendocs; i++) {
                    int did = os.readInt();
                    mInvisibleDocIdsSet.add(did);
                }
            } catch (Throwable t) {
            }

            // Dokumente laden
            byte[] docBin = getBin(DOC_SET_ID);
            // A missing document slot means an empty archive and still returns true.
            if (docBin == null)
                return true;

            DataInputStream istream = new DataInputStream(new ByteArrayInputStream(docBin));
            try {
                int num = istream.readInt();
                for (int i = 0; i < num; i++) {
                    PdfDocument doc = PdfDocument.deserialize(istream);
                    mDocs.add(doc);
                    mDocsIdSet.add(doc.getId());
                }
            } catch (Throwable t) {
                // A failed document read marks the load as failed but keeps the documents read
                // before the error.
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Creates the vector and loads only on the first call; later calls do nothing, so loading
     * again requires calling load directly.
     */
    synchronized public void loadData() {
        if (mDocs == null) {
            mDocs = new Vector<PdfDocument>();
            load();
        }
    }

    /**
     * Returns false without saving when the ID is unknown. Otherwise it removes the first matching
     * entry and saves.
     */
    synchronized public boolean removeDocument(PdfDocument remdoc) {
        if (!hasDocument(remdoc))
            return false;

        destroyAllCache();

        mDocsIdSet.remove(remdoc.getId());
        for (int i = 0; i < mDocs.size(); i++)
            if (mDocs.get(i).getId() == remdoc.getId()) {
                mDocs.removeElementAt(i);

                save();

                return true;
            }
        return false;
    }

    /**
     * Returns false for an empty collection without changing anything. Otherwise it removes the
     * first match for each ID and returns the result of save, even when no ID matched.
     */
    synchronized public boolean removeDocuments(Collection<PdfDocument> docs) {
        if (docs.isEmpty())
            return false;

        destroyAllCache();
        for (PdfDocument remdoc : docs) {
            int docid = remdoc.getId();
            mDocsIdSet.remove(docid);
            for (Iterator<PdfDocument> it = mDocs.iterator(); it.hasNext(); )
                if (it.next().getId() == docid) {
                    it.remove();
                    break;
                }
        }

        return save();
    }

    @Override
    synchronized public boolean save() {
        // The download reports slot is cleared on every save.
        if (isSetBin(DOWNLOAD_REPORTS_SET_ID))
            unsetBin(DOWNLOAD_REPORTS_SET_ID);

        // Writes the count and then each ID, the layout load reads back. Errors while writing
        // either visibility set are ignored.
        try {
            ByteArrayOutputStream invisiblePdfGroupOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(invisiblePdfGroupOut);
            out.writeInt(mInvisibleGroupIdsSet.size());
            for (Integer did : mInvisibleGroupIdsSet) {
                out.writeInt(did.intValue());
            }
            setBin(INVISIBLE_PDFGROUPS_SET_ID, invisiblePdfGroupOut.toByteArray());
        } catch (Throwable t) {
        }

        try {
            ByteArrayOutputStream unseendocsOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(unseendocsOut);
            out.writeInt(mInvisibleDocIdsSet.size());
            for (Integer did : mInvisibleDocIdsSet) {
                out.writeInt(did.intValue());
            }
            setBin(INVISIBLE_PDFDOCUMENTS_SET_ID, unseendocsOut.toByteArray());
        } catch (Throwable t) {
        }

        // Dokumente speichern
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream ostream = new DataOutputStream(bout);

            ostream.writeInt(mDocs.size());
            for (int i = 0; i < mDocs.size(); i++) {
                mDocs.get(i).serialize(ostream);
            }
            setBin(DOC_SET_ID, bout.toByteArray());
        } catch (Throwable t) {
            // A failure while serializing documents returns false before the parent save runs.
            return false;
        }
        return super.save();
    }

    /**
     * Saves only when at least one document was hidden and doSave is set. Not synchronized, unlike
     * the list methods.
     */
    public void setAllDocsVisible(boolean doSave) {
        boolean hit = (!mInvisibleDocIdsSet.isEmpty());
        mInvisibleDocIdsSet.clear();

        if (hit && doSave) {
            save();
        }
    }

    public void setAllGroupsVisible(boolean doSave) {
        boolean hit = (!mInvisibleGroupIdsSet.isEmpty());
        mInvisibleGroupIdsSet.clear();

        if (hit && doSave) {
            save();
        }
    }

    /**
     * Setze Dokumenten-Sichtbarkeit. Bei fehlendem Eintrag automatisch sichtbar (MÜSSEN SAVE ANSCHLIESSEN)
     */
    public void setDocVisibility(PdfDocument doc, boolean visible) {
        if (visible)
            mInvisibleDocIdsSet.remove(doc.getId());
        else
            mInvisibleDocIdsSet.add(doc.getId());
    }

    /**
     * Setze Dokumenten-Sichtbarkeit. Bei fehlendem Eintrag automatisch sichtbar (MÜSSEN SAVE ANSCHLIESSEN)
     */
    public void setDocsVisibility(Collection<PdfDocument> docs, boolean visible) {
        for (PdfDocument doc : docs) {
            Integer docid = doc.getId();
            if (visible)
                mInvisibleDocIdsSet.remove(docid);
            else
                mInvisibleDocIdsSet.add(docid);
        }
    }


    /**
     * Setze Gruppen-Sichtbarkeit. Bei fehlendem Eintrag automatisch sichtbar (MÜSSEN SAVE ANSCHLIESSEN)
     */
    public void setGroupVisibility(PdfGroup group, boolean visible) {
        if (visible)
            mInvisibleGroupIdsSet.remove(group.getGroupId());
        else
            mInvisibleGroupIdsSet.add(group.getGroupId());
    }


    /**
     * Setze Gruppen und deren Untergruppen auf sichtbar / reagiere auf das SAVE flag
     */
    public void setGroupVisible(PdfGroup group, boolean doSave) {
        // Acts only when the group itself was hidden. It then also clears the group's own subgroup
        // flag and the subgroup flags of its direct subgroups. Example: hidden group 7 with
        // subgroups 12 and 13 removes 7, -7, -12 and -13. It saves only when doSave is set.
        if (mInvisibleGroupIdsSet.remove(group.getGroupId())) {
            mInvisibleGroupIdsSet.remove(-group.getGroupId());
            List<PdfGroup> subgroups = group.getSubGroups();
            if (subgroups != null) {
                for (PdfGroup s : subgroups) {
                    mInvisibleGroupIdsSet.remove(-s.getGroupId());
                }
            }
            if (doSave)
                save();
        }
    }

    /**
     * Setze Sichtbarkeit der negativen Subgroup. Bei fehlendem Eintrag automatisch sichtbar
     */
    public void setSubGroupVisibility(PdfGroup group, boolean visible) {
        if (visible)
            mInvisibleGroupIdsSet.remove(-group.getGroupId());
        else
            mInvisibleGroupIdsSet.add(-group.getGroupId());
    }

}
