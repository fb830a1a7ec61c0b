/*
 * Fetches the signed-in user's SSO e-mail from a URL found in the app settings, stores it in
 * preferences and then posts EV_SSO_USER_INFO_UPDATED. Calling the instance launches the work in
 * the given scope, and the work runs on the IO dispatcher. The event is posted whether or not an
 * e-mail was stored, so listeners learn only that a run ended.
 */
package com.obnomex.munchenmerkur

import android.content.SharedPreferences
import com.obnomex.events.EV
import com.obnomex.p4p.App
import com.obnomex.p4p.Settings
import com.obnomex.util.HttpHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class UpdateSSOUserInfo (private val coroutineScope: CoroutineScope) {
    companion object {
        private const val TAG ="UpdateSSOUserInfo"
        private const val DBG = false
        /**
         * Posted with a null payload each time a run ends, with or without a stored e-mail.
         */
        const val EV_SSO_USER_INFO_UPDATED ="evSsoUserInfoUpdated"
    }

    private fun log (msg: String) {
        if(DBG) logMsg(TAG, msg)
    }

    /**
     * The work runs in the injected scope, so cancelling that scope also stops the requests; the
     * returned Job lets callers wait for the run or cancel it.
     */
    operator fun invoke(): Job = coroutineScope.launch{doInBackground()}

    private suspend fun doInBackground () {
        withContext(Dispatchers.IO) {
            // If the app state or its settings are missing, the run ends here but still posts the
            // completion event.
            val appSetting = MMApp.get().state?.mainJSON?.appSettings ?: run{
                EV.post(EV_SSO_USER_INFO_UPDATED, null)
                return@withContext
            }
            log("doInBackground | appSettings: $appSetting")
            val requestUrl = appSetting.findSetting("SSO", "userInfo", null) ?: run{
                EV.post(EV_SSO_USER_INFO_UPDATED, null)
                return@withContext
            }
            log("doInBackground | requestUrl: $requestUrl")
            val p4pSSOId = Settings.get().p4PSsoId
            log("doInBackground | p4pSSOId: $p4pSSOId")
            val userSSOToken = Settings.get().userSsoToken
            log("doInBackground | userSSOToken: $userSSOToken")
            // If the URL, token or SSO id is blank, no request is sent.
            if(requestUrl.isEmpty() || userSSOToken == null || userSSOToken.isEmpty() ||
                    p4pSSOId == null || p4pSSOId.isEmpty()) {
                log("doInBackground | something is empty")
                EV.post(EV_SSO_USER_INFO_UPDATED, null)
                return@withContext
            }
            val params = hashMapOf("ssoId" to p4pSSOId, "token" to userSSOToken)
            // up to 4 attempts, stops as soon as an e-mail was stored
            for (attempt in 0 until 4) {
                // An exception ends only the current attempt; it is logged and the loop moves on
                // without the 200 ms pause.
                try {
                    val response = HttpHelper.RequestPost(requestUrl, params)
                    log("doInBackground | response: ${response.httpCode}")
                    if(response.httpOK()) {
                        // The body must be a JSON array whose first object holds the e-mail; an
                        // empty array throws, and that counts as a failed attempt.
                        val jsonArray = JSONArray(response.content as String)
                        log("doInBackground | jsonArray: $jsonArray")
                        // A missing email key yields an empty string, so the loop tries again.
                        val email = jsonArray.getJSONObject(0).optString("email", "")
                        if(email.isNotEmpty()) {
                            val pref = App.getPreferences()
                            // commit writes synchronously, which blocks only the IO thread this
                            // runs on.
                            pref.edit().apply {
                                putString("prefSsoUserEmail", email)
                            }.commit()
                            break
                        }
                    }
                    // The pause follows only a non-OK response or an empty e-mail; four such
                    // attempts spend about 800 ms waiting.
                    delay(200)
                }catch (th: Throwable) {
                    // Cancellation is rethrown so the coroutine stops; in that case the completion
                    // event is not posted.
                    if (th is CancellationException) throw th
                    log("doInBackground | failed: $th")
                    th.printStackTrace()
                }
            }
            // Reached after a stored e-mail or after all four attempts.
            EV.post(EV_SSO_USER_INFO_UPDATED, null)
        }
    }
}
