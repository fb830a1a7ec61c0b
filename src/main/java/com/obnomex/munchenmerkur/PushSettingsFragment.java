/*
 * Push notification settings screen, also reused as an onboarding step when boarding mode is set
 * before the view is created. The new-issue switch mirrors the DirectPushManager new-issue
 * channel. Each user change is written both to that channel and to the channel named after the
 * selected region's group id, and onPause asks the manager to sync. The second switch reflects a
 * P4PLife in-app state that arrives asynchronously after onResume requests it; its changes are
 * saved back through that same state object. In boarding mode the close button is hidden, prev and
 * next move through the tutorial or regions screens, and back acts like prev.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.munchenmerkur.utils.PushUtils;
import com.obnomex.p4p.App;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.gui.ProgressDialogProvider;

public class PushSettingsFragment extends MMFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, P4PLife.SwitchesStateListener, ProgressDialogProvider {

    /**
     * Preference flag that makes the initial push tracking in onResume run only once.
     */
    public static final String INITIAL_PUSH_TRACKED_KEY = "shared_pref_InitialPushTracked";
    protected View mCloseBtn, mBoardingNextBtn, mBoardingPrevBtn;
    private View loadingView;
    protected SwitchCompat mSwitchNewIssue, mSwitchNews;
    protected SwitchCompat mP4PLifeCheckBox;
    /**
     * Both flags are written to and restored from saved state, so values set through the setters
     * before first display survive recreation.
     */
    protected boolean mIsBoarding = false, mSkippedRegionsFragment = false;
    private String gaAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( savedInstanceState != null ) {
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
            mSkippedRegionsFragment = savedInstanceState.getBoolean("mSkippedRegionsFragment", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_settings, container, false);
        mCloseBtn = v.findViewById(R.id.closeBtn);
        mBoardingNextBtn = v.findViewById(R.id.push_btn_next);
        mBoardingPrevBtn = v.findViewById(R.id.push_btn_prev);
        mSwitchNewIssue = (SwitchCompat) v.findViewById(R.id.pushNewIssueSwitch);
        mP4PLifeCheckBox = (SwitchCompat) v.findViewById(R.id.pushNewsSwitch);

        // The new-issue switch gets its listener only in onResume, after setChecked, so on the
        // first resume its initial state is not applied as a user change.
        mP4PLifeCheckBox.setOnCheckedChangeListener(p4plifeSettingChangedListener);

        if( mIsBoarding ) {
            mCloseBtn.setVisibility(View.INVISIBLE);
            mBoardingNextBtn.setVisibility(View.VISIBLE);
            mBoardingPrevBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setOnClickListener(this);
            mBoardingPrevBtn.setOnClickListener(this);
        } else {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setVisibility(View.INVISIBLE);
            mBoardingPrevBtn.setVisibility(View.INVISIBLE);
        }
        loadingView = v.findViewById(R.id.loadingView);
        return v;
    }

    @Override
    public boolean handleBackPressed() {
        if( mIsBoarding ) {
            // Back reuses the prev button's navigation and consumes the event.
            mBoardingPrevBtn.performClick();
            return true;
        } else return super.handleBackPressed();
    }

    @Override
    public void showBlockingProgressDialog() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBlockingProgressDialog() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this fragment both as the SwitchesStateListener that receives
        // p4pLifeSwitchesStateUpdate and as the ProgressDialogProvider.
        P4PLife.get().getSwitchesState(this,this);

        mSwitchNewIssue.setEnabled(true);

        boolean checkedNewIssue = DirectPushManager.get().getChannel(MMApp.get().getChannelNewIssue()).isSubscribed();
        DirectPushManager.get().getChannel(MMApp.get().getChannelNews()).isSubscribed();

        mSwitchNewIssue.setChecked(checkedNewIssue);

        mSwitchNewIssue.setOnCheckedChangeListener(this);

        // commit writes the flag synchronously, so the tracking is not repeated if the process
        // dies right after.
        if(!App.getPreferences().getBoolean(INITIAL_PUSH_TRACKED_KEY,false)) {
            trackPush(mSwitchNewIssue.isChecked());
            App.editPreferences().putBoolean(INITIAL_PUSH_TRACKED_KEY, true).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends subscription changes made through setSubscribed while the screen was open.
        DirectPushManager.get().requestSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsBoarding", mIsBoarding);
        outState.putBoolean("mSkippedRegionsFragment", mSkippedRegionsFragment);
    }

    @Override
    public void onClick(View v) {
        if( v == mCloseBtn ) {
            getMainActivity().hideFullscreenFragment();

        } else if( v == mBoardingPrevBtn ) {
            // Goes back to tutorial page 0 when the regions step was skipped or the app has only
            // one region, otherwise back to the regions screen.
            if( mSkippedRegionsFragment || MMApp.get().singleRegion() ) {
                getMainActivity().showTutorialFragment(true, 0);
            } else {
                getMainActivity().showRegionsFragment(true);
            }
        } else if( v == mBoardingNextBtn ) {
            getMainActivity().showTutorialFragment(true, 1);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each pending count swallows one change callback. If it is set to 1 before a programmatic
        // setChecked, the callback lowers it to 0 and no subscription changes.
        if (mSkipChanges > 0) {

            mSkipChanges--;
        } else {
            if(buttonView == mSwitchNewIssue) {
                trackPush(isChecked);

                // The regional channel name is the group id as text, so group 12 maps to channel
                // "12". Both channels are set to the same value.
                DirectPushManager.get().getChannel(MMApp.get().getChannelNewIssue()).setSubscribed(isChecked);
                String regionalGroup = String.valueOf(MMApp.get().getSelectedRegionPdfGroup().getGroupId());
                DirectPushManager.get().getChannel(regionalGroup).setSubscribed(isChecked);
            }
        }
    }

    private void trackPush(boolean isChecked) {
        
    }


    private void trackNews(boolean isChecked) {
       
    }


    private void trackAll(boolean isChecked) {
        
    }

    /**
     * Number of upcoming change callbacks to ignore; 0 means every change is applied.
     */
    protected int mSkipChanges = 0;

    /**
     * Must be called before the view is created, because onCreateView reads mIsBoarding to choose
     * the buttons.
     */
    public PushSettingsFragment setBoardingMode(boolean enabled) {
        mIsBoarding = enabled;
        return this;
    }

    public PushSettingsFragment setSkippedRegionsFragment(boolean skipped) {
        mSkippedRegionsFragment = skipped;
        return this;
    }

    /**
     * Stays null until the first update arrives; until then toggling the P4PLife switch saves
     * nothing.
     */
    private P4PLife.SwitchesState mP4PLifeSwitchesState;

    @Override
    public void p4pLifeSwitchesStateUpdate(final P4PLife.SwitchesState state) {
        mP4PLifeSwitchesState = state;
        // Detaching the listener keeps this programmatic setChecked from being saved back as a
        // user change.
        mP4PLifeCheckBox.setOnCheckedChangeListener(null);
        // Only state 1 counts as checked; any other value, including -1, shows unchecked.
        mP4PLifeCheckBox.setChecked(state.getState_INAPP() == 1);
        mP4PLifeCheckBox.setOnCheckedChangeListener(p4plifeSettingChangedListener);

        if(!state.statusOk()) {

            // The update arrives asynchronously, possibly after the fragment has left its
            // activity.
            if(getMainActivity() == null) return;


            getMainActivity().showMsgOkDialog(
                    0,
                    R.string.popPushSettingFailedOnConnection,0,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After the failure dialog is dismissed, the switch stays usable unless the
                    // state is -1.
                    if(state.getState_INAPP() == -1) {
                        mP4PLifeCheckBox.setEnabled(false);
                    } else {
                        mP4PLifeCheckBox.setEnabled(true);
                    }
                }
            });
        }
    }

    private CompoundButton.OnCheckedChangeListener p4plifeSettingChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mP4PLifeSwitchesState != null) {
                // setState_INAPP returns the state, which is then saved with this fragment in the
                // same two roles as in onResume.
                mP4PLifeSwitchesState.setState_INAPP(isChecked).saveState(PushSettingsFragment.this, PushSettingsFragment.this);
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The notification check runs only during onboarding.
        if(mIsBoarding){
            PushUtils.INSTANCE.checkNotificationsEnabled(getActivity());
        }
    }
}
