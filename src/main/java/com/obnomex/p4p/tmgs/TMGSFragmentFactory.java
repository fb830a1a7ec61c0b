package com.obnomex.p4p.tmgs;

/**
 * Creates the search screens and the filter popups; an app overrides a method to use its own
 * subclass (TMGSAppCallback.createFragmentFactory()).
 */
public class TMGSFragmentFactory {

    public TMGSBookmarksFragment createBookmarksFragment() {
        return new TMGSBookmarksFragment();
    }

    public TMGSSearchFragment createSearchFragment() {
        return new TMGSSearchFragment();
    }

    public TMGSTopicMonitorFragment createTopicMonitorFragment() {
        return new TMGSTopicMonitorFragment();
    }

    public TMGSFilterDatesFragment createFilterDatesFragment() {
        return new TMGSFilterDatesFragment();
    }

    public TMGSFilterPdfGroupsFragment createFilterGroupsFragment() {
        return new TMGSFilterPdfGroupsFragment();
    }

    public TMGSFilterOptionsFragment createFilterOptionsFragment() {
        return new TMGSFilterOptionsFragment();
    }
}
