package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * What the filter popups of a TMGSFilterController offer: the selectable date span, the groups
 * and the optional limit of the selected date range (e.g. "3m").
 */
public interface TMGSFilterControllerDataProvider {

    Date getMinSearchDate();

    Date getMaxSearchDate();

    List<PdfGroup> getSearchablePdfGroups();

    String getSelectableDateRangeLimitParam();
}
