package com.obnomex.p4p.tmgs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host's part when the app's process ends: the search's process-wide state (the manager's last
 * queries and topics, the filters kept for the run) does not reach the next test's app.
 */
public final class TmgsProcess {

	public static void end() {
		TMGSManager m = TMGSManager.get();
		if (m != null) {
			m.mLastSearchQuery = null;
			m.mLastBookmarksQuery = null;
			m.mLastTopicMonitorQuery = null;
			m.mLastHitsRefreshSource = null;
			m.mTopicFolders = new ArrayList<>();
			m.mTopicFoldersByPhrase = new HashMap<>();
			m.mTmNewHitsCount = 0;
		}
		TMGSSearchFragment.mRunPersistedFilter = null;
		TMGSBookmarksFragment.mRunPersistedFilter = null;
		TMGSTopicMonitorFragment.mRunPersistedFilter = null;
	}
}
