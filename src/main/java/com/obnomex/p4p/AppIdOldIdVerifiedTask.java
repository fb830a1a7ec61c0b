/*
 * Runs in the background to store the app id from the state's lookup result, restore subscriptions
 * and print subscriptions, and restore managed items while purging inaccessible content, then
 * marks the same state INIT_OK, publishes it and fires app init.
 */
package com.obnomex.p4p;

public class AppIdOldIdVerifiedTask extends P4PAsyncTask<Void, Void, AppState> {
    private AppState mAppState;

    public AppIdOldIdVerifiedTask(AppState appState) {
        mAppState = appState;
    }

    @Override
    protected AppState doInBackground(Void... params) {
        Settings.get().setAppId(mAppState.appIdGetResult.appId);
        App.get().restoreAbos(mAppState, App.get().abo(), App.get().archive(), false, true);
        App.get().abo().checkPrintAbos(mAppState);
        App.get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
        return mAppState;
    }

    @Override
    protected void onPostExecute(AppState appState) {
        // doInBackground always returns mAppState, so this is null only when the task was built
        // with a null state.
        if(appState!=null){
            appState.setStatusCode(AppState.INIT_OK);
            App.get().updateState(appState);
            App.get().fireAppInit();
        }
    }
}
