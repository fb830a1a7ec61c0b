/*
 * Builds a copy of a group whose document list comes from the archive model, merged with the
 * group's own documents, filtered through a DocAccessFilter and sorted by
 * PdfDocument.RELEASE_DATE_COMPARATOR. The three-argument makeFrom goes one level into subgroups.
 * It skips subgroups the model reports as invisible and subgroups that end up empty. Subgroups are
 * built with the four-argument overload, which never sets mSubGroupsArchived, so that list stays
 * null for them. isEmpty and hasNonEmptySubGroupsArchived then read these lists.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * PdfGroup with extended document list (can also include archived documents)
 */
public class PdfGroupArchived extends PdfGroup
{
    private List<PdfDocumentArchived> mDocsArchived;
    private List<PdfGroupArchived> mSubGroupsArchived;

    public static PdfGroupArchived makeFrom(final PdfGroup src, final ArchiveModel liveListStorage, final DocAccessFilter docAccessFilter)
    {
        PdfGroupArchived dst = new PdfGroupArchived();
        dst.copy(src);

        // Copies the merged result into a new ArrayList, so the sort below reorders only this
        // group's own list.
        dst.mDocsArchived = new ArrayList(liveListStorage.getDocumentsMergedWithDocVisibility(src, src.getDocuments(), true, docAccessFilter));
        // getLatestDocumentArchived returns index 0, so it depends on this sort putting the wanted
        // document first.
        Collections.sort(dst.mDocsArchived, PdfDocument.RELEASE_DATE_COMPARATOR);

        Vector<PdfGroup> subGroups = src.getSubGroups();
        if (subGroups != null)
        {
            // Created only when the source has subgroups; otherwise it stays null, which isEmpty
            // treats as having no subgroups.
            dst.mSubGroupsArchived = new ArrayList<>();

            for (PdfGroup subG : subGroups)
            {
                if (!liveListStorage.isSubGroupVisible(subG))
                    continue;

                // The overload does not descend further, so only one level of subgroups is ever
                // built.
                PdfGroupArchived subGArchived = makeFrom(subG, dst, liveListStorage, docAccessFilter);

                if (!subGArchived.isEmpty())
                    dst.mSubGroupsArchived.add(subGArchived);
            }
        }

        return dst;
    }

    public static PdfGroupArchived makeFrom(final PdfGroup src, final PdfGroupArchived parentG, final ArchiveModel liveListStorage, final DocAccessFilter docAccessFilter)
    {
        PdfGroupArchived dst = new PdfGroupArchived();
        dst.copy(src);

        dst.mDocsArchived = new ArrayList(liveListStorage.getDocumentsMergedWithDocVisibility(src, src.getDocuments(), true, docAccessFilter));
        Collections.sort(dst.mDocsArchived, PdfDocument.RELEASE_DATE_COMPARATOR);

        return dst;
    }

    public List<PdfDocumentArchived> getDocumentsArchived()
    {
        return mDocsArchived;
    }


    /**
     * @return most recent document in this group, taken from the archived documents
     */
    public PdfDocumentArchived getLatestDocumentArchived()
    {
        // Returns null for a group with no documents rather than throwing.
        if (mDocsArchived.isEmpty())
            return null;

        return mDocsArchived.get(0);
    }

    public List<PdfGroupArchived> getSubGroupsArchived()
    {
        return mSubGroupsArchived;
    }

    /**
     * Looks only at the direct subgroups' own document lists, not at anything nested below them.
     */
    public boolean hasNonEmptySubGroupsArchived()
    {
        if (mSubGroupsArchived == null || mSubGroupsArchived.isEmpty())
            return false;

        for (PdfGroupArchived subG : mSubGroupsArchived)
        {
            if (subG.mDocsArchived != null && !subG.mDocsArchived.isEmpty())
                return true;
        }

        return false;
    }

    /**
     * Recursive: a group is empty only when it has no documents and every subgroup is empty, and a
     * null subgroup list counts as empty.
     */
    public boolean isEmpty()
    {
        if (!mDocsArchived.isEmpty())
            return false;

        if (mSubGroupsArchived == null)
            return true;

        for (PdfGroupArchived subG : mSubGroupsArchived)
        {
            if (!subG.isEmpty())
                return false;
        }

        return true;
    }
}
