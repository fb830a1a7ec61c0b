/*
 * Tracks a session from activity lifecycle across processes: each activity start or stop is sent
 * through MultiProcessComm as a componentStart or componentStop action, and the counters change
 * only when such actions arrive in processAction. The first start opens a session, logging
 * session_start and refreshing the config. When the count drops to zero an end task runs 10
 * seconds later and ends the session only if no component has started since and no later end task
 * is pending, logging session_end, refreshing the config and flushing events.
 */
package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessComm.Callback {

    protected P4PLifeTracker tracker;

    /**
     * Number of started components not yet stopped, as reported through processAction.
     */
    protected int activeComponents = 0;
    protected boolean sessionStarted = false;
    /**
     * End tasks scheduled but not yet run.
     */
    private int pendingEndTasks = 0;

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override public void onActivityStarted(Activity activity) {
        // The activity class name is the action's data and only appears in the log.
        tracker.mMultiProcessComm.sendAction("componentStart", activity.getClass().getName());
    }

    @Override public void onActivityResumed(Activity activity) {

    }

    @Override public void onActivityPaused(Activity activity) {

    }

    @Override public void onActivityStopped(Activity activity) {
        tracker.mMultiProcessComm.sendAction("componentStop", activity.getClass().getName());
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override public void onActivityDestroyed(Activity activity) {

    }

    public synchronized void componentStarted(String s) {

        // A start during the 10 second grace period finds sessionStarted still true, so the
        // running session continues instead of a new one starting.
        if (activeComponents == 0 && !sessionStarted) {
            startSession();
        }

        activeComponents++;

        tracker.log("SessionTracker.componentStart(" + s + ") -> ActiveComponentsCount="+activeComponents);

    }

    public synchronized void componentStopped(String s) {
        activeComponents--;

        // lets add some delay before actually stopping session
        if (activeComponents == 0) {
            // Every drop to zero schedules its own task, and only the last pending one may end the
            // session. Example: stop at 0 s (pending 1), start at 3 s, stop at 5 s (pending 2);
            // the 10 s task leaves pending 1 and does nothing, the 15 s task reaches 0 and ends
            // the session.
            pendingEndTasks++;
            tracker.mExecutor.schedule(endSessionTask, 10L, TimeUnit.SECONDS);
        }

        tracker.log("SessionTracker.componentStop(" + s + ") -> ActiveComponentsCount="+activeComponents);
    }


   protected Runnable endSessionTask = new Runnable() {
       @Override public synchronized void run() {
           // Takes the outer instance lock so the counters change under the same lock as
           // componentStarted and componentStopped.
           synchronized (SessionTracker.this) {
               pendingEndTasks--;
               if(activeComponents==0 && pendingEndTasks==0 && sessionStarted){
                   endSession();
               }
           }
       }

   };

    protected synchronized void endSession() {
        // Cleared first so the next componentStarted from zero starts a new session.
        sessionStarted = false;

        tracker.trackEvent("session_end");

        tracker.mConfig.loadFromServer() ;// refresh config on session stop

        tracker.flushEvents(true); // flush events on session stop
    }

    protected synchronized void startSession() {
        sessionStarted = true;

        tracker.trackEvent("session_start");

        tracker.mConfig.loadFromServer(); // each time a new session starts refresh the config from server
    }

    /**
     * mInitParams and mMultiProcessComm must already be set on the tracker, as both are used here.
     */
    SessionTracker(P4PLifeTracker lifeTracker) {
        tracker = lifeTracker;
        tracker.mInitParams.mApp.registerActivityLifecycleCallbacks(this);
        tracker.mMultiProcessComm.addCallback(this); // register for messages sent from child processes
    }


    /**
     * Returns true for the two component actions and false for any other.
     */
    @Override public boolean processAction(String action, String data) {
        // messages sent from other processes will be sent here

        if (action.equals("componentStart")) {
            componentStarted(data);
            return true;
        } else if (action.equals("componentStop")) {
            componentStopped(data);
            return true;
        } else {
            return false;
        }

    }
}
