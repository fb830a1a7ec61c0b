/*
 * Turns a coupon message into a local HTML message. doInBackground redeems the coupon, downloads
 * an HTML template from the URL in the message text, fills the template from the redeemed
 * subscriptions that match the coupon, writes index.html into the message's download directory and
 * switches the message type to HTML. Every failure path goes through error, which optionally
 * confirms the message so it stops being pending. onPostExecute refreshes the current activity's
 * message display only after success.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4plib.R;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Redeems the coupon code of a coupon message, fills the placeholders of the
 * HTML template loaded from the message text URL and stores the result as the
 * message's downloaded HTML file.
 */
public class InappMessageCouponTask extends P4PAsyncTask<InappMessage, Object, Boolean> {

    public static final String TAG_COUPON_DAYS = "{{COUPON_DAYS}}";
    public static final String TAG_COUPON_ABO_START_DATE = "{{COUPON_ABO_START_DATE}}";
    public static final String TAG_COUPON_ABO_END_DATE = "{{COUPON_ABO_END_DATE}}";
    public static final String TAG_COUPON_PDF_PLACES = "{{COUPON_PDF_PLACES}}";
    public static final String TAG_COUPON_PDF_PLACE = "{{COUPON_PDF_PLACE}}";
    public static final String TAG_COUPON_SINGLE_ISSUES = "{{COUPON_SINGLE_ISSUES}}";
    public static final String TAG_COUPON_SINGLE_ISSUE = "{{COUPON_SINGLE_ISSUE}}";

    @Override
    protected Boolean doInBackground(InappMessage... params) {
        InappMessage msg = null;
        FileOutputStream os = null;
        try {
            msg = params[0];
            String couponCode = msg.getStrParam("couponCode", null);
            // A message without a couponCode can never be redeemed, so it is confirmed away.
            if (couponCode == null) {
                return error(msg, true);
            }
            Platform.PlatformResult wsres = Platform.couponRedeem(couponCode);
            // A communication failure returns without confirming, leaving the message to be
            // retried later.
            if (!wsres.comStatus) {
                return error(msg, false);
            }
            Vector abos = (Vector) wsres.result;
            if (abos == null || abos.isEmpty())
                return error(msg, true);
            else {
                App.get().processCouponResult((Vector) wsres.result);
            }
            // Date format and the four text formats come from string resources; the first-item
            // formats take extra arguments (period, start and end dates, or release date).
            java.text.DateFormat dateFormat = new SimpleDateFormat(App.get().getString(R.string.couponInappMsgDateFormat));
            String frmtFirstPdfPlace = App.get().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
            String frmtPdfPlace = App.get().getString(R.string.couponInappMsgPdfPlaceFormat);
            String frmtFirstSingleIssue = App.get().getString(R.string.couponInappMsgFirstSingleIssueFormat);
            String frmtSingleIssue = App.get().getString(R.string.couponInappMsgSingleIssueFormat);
            String daysLeft = null;
            String aboStartDate = null, aboEndDate = null;
            String pdfPlace = null;
            String singleIssue = null;
            StringBuilder pdfPlacesCommaElems = new StringBuilder();
            StringBuilder singleIssuesCommaElems = new StringBuilder();
            // The message text is used as the template URL; a failed fetch confirms the message
            // away.
            HttpHelper.Response<String> wsRes = HttpHelper.RequestGet(msg.getMessgeText());
            if (!wsRes.commStatusOk()) {
                return error(msg, true);
            }
            PdfPlaces places = App.get().getState().getPdfPlaces();
            for (AboModel.Item abo : App.get().abo().getAllAbos()) {
                // Only subscriptions whose product id is the coupon prefix followed by this coupon
                // code are used.
                if (!abo.getProductId().equals(C.get.COUPON_PRODUCT_PREFFIX + couponCode))
                    continue;
                if (abo instanceof AboModel.AboItem) {
                    AboModel.AboItem pdfAbo = (AboModel.AboItem) abo;
                    PdfGroup group = places.findGroupById(pdfAbo.getGroupId());
                    // The first matching PDF subscription alone supplies days, dates and the
                    // single-place text; every match, the first included, is appended to the
                    // places list. For groups A then B the list is format(A) followed by
                    // format(B), with any separator coming only from the format string.
                    if (pdfPlace == null) {
                        daysLeft = Integer.toString(pdfAbo.getProdPeriod());
                        aboStartDate = pdfAbo.getStartDate() == null ? "" : dateFormat.format(pdfAbo.getStartDate());
                        aboEndDate = pdfAbo.getEndDate() == null ? "" : dateFormat.format(pdfAbo.getEndDate());
                        pdfPlace = String.format(frmtFirstPdfPlace, group.getName(), daysLeft, aboStartDate, aboEndDate);
                    }
                    pdfPlacesCommaElems.append(String.format(frmtPdfPlace, group.getName()));

                } else if (abo instanceof AboModel.DocItem) {
                    AboModel.DocItem singleIssueAbo = (AboModel.DocItem) abo;
                    PdfDocument issue = places.findDocumentById(singleIssueAbo.getIssueId());
                    // Same pattern for single issues: the first matching issue fills singleIssue,
                    // and each matching issue adds one formatted entry.
                    if (singleIssue == null) {
                        singleIssue = String.format(frmtFirstSingleIssue, issue.getName(), dateFormat.format(issue.getReleaseDateFull()));
                    }
                    singleIssuesCommaElems.append(String.format(frmtSingleIssue, issue.getName(), dateFormat.format(issue.getReleaseDateFull())));
                }
            }
            String innerHtmlText = wsRes.getContent();
            // Each single-value tag is always replaced, with an empty string when no matching item
            // supplied it, so no raw tag reaches the page.
            if (daysLeft != null)
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_DAYS, daysLeft);
            else
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_DAYS, "");
            if (aboStartDate != null)
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_ABO_START_DATE, aboStartDate);
            else
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_ABO_START_DATE, "");
            if (aboEndDate != null)
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_ABO_END_DATE, aboEndDate);
            else
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_ABO_END_DATE, "");
            if (pdfPlace != null)
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_PDF_PLACE, pdfPlace);
            else
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_PDF_PLACE, "");
            if (singleIssue != null)
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_SINGLE_ISSUE, singleIssue);
            else
                innerHtmlText = innerHtmlText.replace(TAG_COUPON_SINGLE_ISSUE, "");

            // The list tags take the concatenated entries, empty when nothing matched.
            innerHtmlText = innerHtmlText.replace(TAG_COUPON_SINGLE_ISSUES, singleIssuesCommaElems.toString());
            innerHtmlText = innerHtmlText.replace(TAG_COUPON_PDF_PLACES, pdfPlacesCommaElems.toString());
            File outputFolder = msg.getDownloadedHtmlMsgDir();
            if (!outputFolder.isDirectory())
                outputFolder.mkdirs();
            File outputFile = new File(outputFolder, InappMessage.DOWNLOADED_HTML_FILENAME);
            // The file is written as UTF-8 and overwrites any earlier content, giving
            // getDownloadedHtmlMsgFileUrl a file to find.
            if (!outputFile.exists())
                outputFile.createNewFile();
            os = new FileOutputStream(outputFile);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(os, "utf-8"));
            out.print(innerHtmlText);
            out.flush();
            out.close();
            // The type change is made only on this in-memory object.
            msg.setType(InappMessage.TYPE_HTML);
            return true;
        } catch (Throwable th) {
            // Any exception, including a missing group or document lookup, confirms the message
            // away.
            return error(msg, true);
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Throwable th) {

            }

        }
    }

    /**
     * Always returns false so callers can return it directly; with removeMsg true it confirms the
     * message through the service with no listener.
     */
    protected boolean error(InappMessage msg, boolean removeMsg) {
        if (msg != null && removeMsg)
            InappMsgService.get().confirmMessage(null, msg);
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                // Errors while refreshing, for example when there is no current activity, are
                // ignored.
                App.get().getCurrActivity().layoutShowNewInappMessages(null);
            } catch (Throwable localThr) {
            }
        }
    }

}
