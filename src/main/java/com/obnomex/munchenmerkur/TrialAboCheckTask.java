/*
 * Checks in the background whether a trial subscription can be activated for the first PdfGroup
 * passed to execute; if the platform grants it, the subscription is finalized for the group's
 * latest document and evTrialAboActivated is posted on the UI side.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfGroup;

public class TrialAboCheckTask extends P4PAsyncTask<PdfGroup,Void,Boolean> {
    public TrialAboCheckTask() {
    }

    @Override
    protected Boolean doInBackground(PdfGroup... pdfGroups) {
        try{
            PdfGroup group = pdfGroups[0];

            AboProduct aboProduct = group.getProbeAboProduct(true);

            Platform.PlatformResult result = Platform.probeAboAvailable(group.getGroupId(),aboProduct.getProductId());
            // The check is marked done whenever the platform call gets through, even when no trial
            // is granted; any exception, such as a missing group or product, ends in false.
            if (result.comStatus) {
                MMApp.get().trialAboCheckSetDone(true);
                if(((Platform.ProbeAboResult) result.result).status) {
                    App.get().finalizeProbeAboSuccess(group.getLatestDoc(),(Platform.ProbeAboResult) result.result,false);
                    return true;
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(aBoolean)
            EV.post("evTrialAboActivated",null);
    }
}
