/*
 * Shows the favourites screen, a row of four tab views above an embedded bookmarks fragment.
 * onCreateView inflates the layout, registers this fragment as click listener on every tab and
 * marks its own navigation button; onViewCreated then lets the app callback place the bookmarks
 * fragment in its container. onResume highlights the bookmarks tab once app state exists. Tapping
 * any of the other three tabs moves the main activity to the downloads screen on the matching tab.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

public class FavFragment extends MMFragment implements View.OnClickListener {

    protected TextView mTabMeineAusgaben,mTabBeilagen,mTabBookmarks,mTabProspekte;

    /**
     * Both helpers ignore null, so selectTabBtn(null) simply deactivates every tab.
     */
    public void activateHeaderBtn( View view ) {
        if ( view == null ) return;
        view.setActivated( true );
    }

    public void deactivateHeaderBtn( View view ) {
        if ( view == null ) return;
        view.setActivated( false );
    }

    @Override
    public void onClick(View view) {
        // The bookmarks tab has no branch, since this screen already shows bookmarks.
        if(view == mTabMeineAusgaben) {
            getMainActivity().gotoDownloadsFragment(DownloadsFragment.TAB.MEINE_AUSGABEN);
        } else if(view == mTabBeilagen) {
            getMainActivity().gotoDownloadsFragment(DownloadsFragment.TAB.BEILAGEN);
        } else if(view == mTabProspekte) {
            getMainActivity().gotoDownloadsFragment(DownloadsFragment.TAB.PROSPEKTE);
        }
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.fav_fragment, container, false );
        mTabMeineAusgaben = root.findViewById(R.id.favTabMeineAusgaben);
        mTabMeineAusgaben.setOnClickListener(this);

        mTabBeilagen = root.findViewById(R.id.favTabBeilagen);
        mTabBeilagen.setOnClickListener(this);
        mTabBookmarks = root.findViewById(R.id.favTabBookmarks);
        mTabBookmarks.setOnClickListener(this);

        mTabProspekte = root.findViewById(R.id.favTabProspekte);
        mTabProspekte.setOnClickListener(this);

        getMainActivity().selectNavBtn( this );
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without app state the highlight is skipped and the tabs keep their previous state.
        if ( App.get().getState() == null ) return;
        selectTabBtn(mTabBookmarks);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on the container id from the layout inflated in onCreateView, which runs before
        // this.
        MMApp.get().mTMGSAppCallback.showBookmarksFragment(getMainActivity(), this, R.id.p4p_tmgs_bookmarks_fragment);
    }

    /**
     * Deactivates each tab other than the given one, then activates it, so at most one tab is
     * active.
     */
    public void selectTabBtn( View view ) {
        if ( view != mTabMeineAusgaben ) deactivateHeaderBtn( mTabMeineAusgaben );
        if ( view != mTabBeilagen ) deactivateHeaderBtn( mTabBeilagen );
        if ( view != mTabBookmarks ) deactivateHeaderBtn( mTabBookmarks );
        if ( view != mTabProspekte ) deactivateHeaderBtn( mTabProspekte );

        activateHeaderBtn(view);
    }
}
