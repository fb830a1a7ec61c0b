package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * Takes everything from the app callback: the date span of the search, the groups a search runs
 * over and the configured range limit.
 */
public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider {

    /**
     * The first selectable date if the app sets one, else the earliest searchable date.
     */
    @Override
    public Date getMinSearchDate() {
        TMGSAppCallback cb = TMGSManager.get().getAppCallback();
        Date minSelectable = cb.getMinSelectableDate();
        return (minSelectable != null) ? minSelectable : cb.getMinSearchDate();
    }

    @Override
    public Date getMaxSearchDate() {
        return TMGSManager.get().getAppCallback().getMaxSearchDate();
    }

    @Override
    public List<PdfGroup> getSearchablePdfGroups() {
        return TMGSManager.get().getAppCallback().getSearchablePdfGroups(TMGSQuery.TYPE.SEARCH);
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
    }
}
