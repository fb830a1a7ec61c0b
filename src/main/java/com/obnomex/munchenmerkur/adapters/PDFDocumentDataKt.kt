/*
 * Turns a list of possibly null PDF documents into PDFDocumentData entries. For each document it
 * looks up the free-issue, archive, zip directory, access and Prospekte state through the app
 * singletons.
 */
@file:JvmName("PDFDocumentDataKt")

package com.obnomex.munchenmerkur.adapters

import com.obnomex.munchenmerkur.MMApp
import com.obnomex.p4p.App
import com.obnomex.p4p.model.PdfDocument

fun List<PdfDocument?>.mapToPdfDocumentData (): List<PDFDocumentData> {
    // Null entries are dropped, so the result can be shorter than the input; for example, [a,
    // null, b] gives two entries, a then b.
    val filteredList = this@mapToPdfDocumentData.filterNotNull()
    val resultList = mutableListOf<PDFDocumentData>()
    filteredList.forEach {
        val isFreeIssue = MMApp.get().isFreeIssue(it)
        val pdfDocumentArchived = App.get().archive().getArchivedDoc(it)
        val zipDir = App.get().getZipDirForDoc(it)
        val evQueueZipDirEvent = it.evQueueZipDirEvent
        val hasDocAccess = App.get().abo().hasDocAccess(it)
        val isProspekte = MMApp.get().isProspekte(it)
        val documentData = PDFDocumentData(it, evQueueZipDirEvent, zipDir, pdfDocumentArchived,
            isFreeIssue, isProspekte, hasDocAccess)
        resultList.add(documentData)
    }
    return resultList
}
