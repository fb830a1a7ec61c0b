/*
 * Narrows the downloads list to archived PDFs whose group is selected in the current filter and
 * whose full release date falls within the filter's date range, taking documents from a source
 * chosen by the current tab. reloadContent reads the filter, gathers and merges documents off the
 * main thread, and collapses them by id into a map. Afterwards it toggles the info text and hands
 * the map's values to the adapter.
 */
package com.obnomex.munchenmerkur

import androidx.lifecycle.lifecycleScope
import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocumentArchived
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadsFragmentV2: DownloadsFragment() {

    /**
     * Both bounds are inclusive: a document released exactly at startDate or endDate passes,
     * because only a date strictly before or after is rejected.
     */
    fun PdfDocumentArchived.isDateBetween(startDate: Date, endDate: Date): Boolean {
        if (releaseDateFull.before(startDate)) {
            return false
        }
        if (releaseDateFull.after(endDate)) {
            return false
        }
        return true
    }

    /// Only show the filtered content

    override fun reloadContent() {
        // With no adapter or no active filter there is nothing to fill or filter by, so the
        // current list stays as it is.
        if (mAdapter == null || mFilterController.currentFilter == null) {
            return
        }
        // The block is suspended until the fragment is at least started, so the info text and
        // adapter updates at the end run only while it is started.
        lifecycleScope.launchWhenStarted {
            var filterPdfGroupsIds = mFilterController.currentFilter.selectedPdfGroupsIds
            val startDate = mFilterController.currentFilter.startDate
            val endDate = mFilterController.currentFilter.endDate
            // Keyed by document id, so documents sharing an id end up as one entry, and a later
            // one in list order replaces an earlier one.
            val uniqueDocumentsAll = HashMap<Int, PdfDocumentArchived>()
            val archiveModel = App.get().archive()
            val allGroups = MMApp.get().regionGroups?.filterNotNull() ?: emptyList()
            // Archive merging runs on the IO dispatcher, and the results are applied after this
            // returns.
            withContext(Dispatchers.IO) {
                when(mCurrTab) {
                    TAB.MEINE_AUSGABEN -> {
                        val groups = allGroups.filter {filterPdfGroupsIds.contains(it.groupId)}
                        val documentsGroups = ArrayList<PdfDocumentArchived>()
                        for (group in groups) {
                            val documentsGroup = archiveModel.getDocumentsMerged(group, group.documents, true, null)
                            documentsGroups.addAll(documentsGroup)
                        }
                        val filteredDocuments = documentsGroups.filter { it.isDateBetween(startDate, endDate) && !uniqueDocumentsAll.containsKey(it.id) }
                        for (filteredDocument in filteredDocuments) {
                            uniqueDocumentsAll[filteredDocument.id] = filteredDocument
                        }
                    }

                    TAB.BEILAGEN -> {
                        // Without Beilage groups the map stays empty, so the info text is shown
                        // and the adapter receives an empty list.
                        val archive = MMApp.get().allBeilageGroups ?: return@withContext
                        val groups = allGroups.filter {filterPdfGroupsIds.contains(it.groupId)}
                        val documentsGroups = ArrayList<PdfDocumentArchived>()
                        for (group in groups) {
                            // Each selected group's Beilagen documents are merged against the
                            // shared Beilage archive, not against the group itself.
                            val documentsGroup = archiveModel.getDocumentsMerged(archive, MMApp.get().getAllBeilagenDocs(group), true, null)
                            documentsGroups.addAll(documentsGroup)
                        }
                        val filteredDocuments = documentsGroups.filter { it.isDateBetween(startDate, endDate) && !uniqueDocumentsAll.containsKey(it.id) }
                        for (filteredDocument in filteredDocuments) {
                            uniqueDocumentsAll[filteredDocument.id] = filteredDocument
                        }
                    }
                    TAB.PROSPEKTE -> {
                        // Prospekte follow the Beilagen path, with their own archive and an empty
                        // result when it is missing.
                        val archive = MMApp.get().prospekteGroups ?: return@withContext
                        val groups = allGroups.filter {filterPdfGroupsIds.contains(it.groupId)}
                        val documentsGroups = ArrayList<PdfDocumentArchived>()
                        for (gp in groups) {
                            val documentsGroup = archiveModel.getDocumentsMerged(archive, MMApp.get().getProspekteDocs(gp), true, null)
                            documentsGroups.addAll(documentsGroup)
                        }
                        val filteredDocuments = documentsGroups.filter { it.isDateBetween(startDate, endDate) && !uniqueDocumentsAll.containsKey(it.id) }
                        for (filteredDocument in filteredDocuments) {
                            uniqueDocumentsAll[filteredDocument.id] = filteredDocument
                        }
                    }
                }
            }
            if (uniqueDocumentsAll.size == 0) {
                showDescriptionInfoText()
            }else {
                hideDescriptionInfoText()
            }
            // The list order follows HashMap iteration, not release date.
            mAdapter.setContent(ArrayList(uniqueDocumentsAll.values))
        }

    }

}
