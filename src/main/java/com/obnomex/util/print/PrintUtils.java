package com.obnomex.util.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.print.PrintHelper;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReader;

import java.io.File;

/**
 * Helpers for printing bitmaps, HTML content and PdfArticles.
 */
public final class PrintUtils {

    private static final String LOG_TAG = "PrintUtils";

    public static final int SCALE_MODE_FILL = 0x00000002;

    public static final int SCALE_MODE_FIT = 0x00000001;

    private PrintUtils() {
        // Empty constructor.
    }

    public static final boolean isPrintingAvailable() {
        return true;
    }

    /**
     * Prints {@link android.graphics.Bitmap} bitmap with scale mode.
     * 
     * @param jobName
     *            the jobName
     * @param bitmap
     *            the {@link android.graphics.Bitmap} to print
     * @param activity
     *            the activity
     * @param mode
     *            the scaling mode ({@link #SCALE_MODE_FILL} or {@link #SCALE_MODE_FIT})
     */
    public static void printBitmapContent(String jobName, Bitmap bitmap, Activity activity, int mode) {
        if (activity == null || bitmap == null) {
            return;
        }
        // use the androidx version of PrintHelper
        try {
            PrintHelper printHelper = new PrintHelper(activity);
            // unknown modes fall back to fill page - the image will be bigger for printing but gets cut off
            if (mode == SCALE_MODE_FILL || mode == SCALE_MODE_FIT) {
                printHelper.setScaleMode(mode);
            } else {
                printHelper.setScaleMode(SCALE_MODE_FILL);
            }
            // print bitmap
            printHelper.printBitmap(jobName, bitmap);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Printing bitmap failed", e);
        }
    }

    /**
     * Prints {@link android.webkit.WebView} content.
     * 
     * @param jobName
     *            the jobName
     * @param activity
     *            the activity
     * @param webView
     *            the {@link android.webkit.WebView} containing content to be printed
     */
    @SuppressLint("NewApi")
    public static Object printHTMLContent(String jobName, Activity activity, WebView webView) {
        if (activity == null || webView == null) {
            return null;
        }
        if (!isPrintingAvailable()) {
            return null;
        }
        // init printing engine
        Object printer = null;
        try {
            // start service for state observation
            activity.startService(new Intent(activity, PrintJobMonitorService.class));
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            printer = printManager.print(jobName, webView.createPrintDocumentAdapter(),
                    new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Printing HTML content failed", e);
        }
        return printer;
    }

    /**
     * Prints a PdfArticle.
     * 
     * @param article
     *            the pdf article to print
     * @param activity
     *            the activity
     * @param pdfRoot
     *            the root of pdf file
     * @param suppressedColumnTitles
     *            titles of columns to not print
     * @param reservedColumns
     *            number of reserved columns set to a print
     */
    public static void printPdfArticleJson(PdfMedia.PdfArticleJson article, Activity activity, File pdfRoot,
            String[] suppressedColumnTitles, int reservedColumns) {
        PdfArticleJsonHtmlLoader loader = new PdfArticleJsonHtmlLoader(PdfReader.getArticleViewHtmlTemplateDir(),
                pdfRoot, suppressedColumnTitles, reservedColumns);
        String title = article.getContent("title");
        if (title == null || title.length() == 0) {
            title = "print ePaper...";
        }
        WebView wv = new WebView(activity);
        loader.loadToWebView(
                new PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider() {

                    @Override
                    public String getContent(String pKey) {
                        return article == null ? null : article.getContent(pKey);
                    }

                    @Override
                    public Object getUniqueKey() {
                        return article;
                    }
                }
                , wv, reservedColumns);
        printHTMLContent(title, activity, wv);
    }
}
