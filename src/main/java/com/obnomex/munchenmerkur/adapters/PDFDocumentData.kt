/*
 * Bundles a PDF document with its archived copy, zip directory, zip-dir event name and its
 * free-issue, Prospekte and access flags.
 */
package com.obnomex.munchenmerkur.adapters

import com.obnomex.p4p.model.PdfDocument
import com.obnomex.p4p.model.PdfDocumentArchived
import com.obnomex.util.download.zip.ZipDir

data class PDFDocumentData(
    val pdfDocument: PdfDocument, val zipDirEventName: String,
    val zipDir: ZipDir?, val pdfDocumentArchived: PdfDocumentArchived?,
    val isFreeIssue: Boolean, val isProspekte: Boolean, val hasDocAccess: Boolean)
