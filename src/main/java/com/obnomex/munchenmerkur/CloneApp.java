/*
 * Configures this app variant by overriding MMApp settings: XML articles and the rating popup are
 * switched on, push channels are fixed ids, and two groups get a publishing-frequency note.
 * getSSOCredentialFromOldApp takes over login data that an earlier app left in a private
 * preferences file, reading the username and password and decrypting the password before returning
 * both.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.munchenmerkur.utils.HxCompatCryption;
import com.obnomex.p4p.model.PdfGroup;

import java.nio.charset.StandardCharsets;

public class CloneApp extends MMApp {

    @Override
    public boolean useXmlArticles() {
        return true;
    }

    @Override
    public boolean useRatingPopup() {
        return true;
    }

    @Override
    public String getChannelNews() {
        return "800";
    }

    @Override
    public String getChannelNewIssue() {
        return "801";
    }

    @Override
    public String getCustomDocInfoForGroup(PdfGroup g) {
        // Only these two short names get the note; any other name, or none, gives null.
        if(g.getShortName() != null && (g.getShortName().equals("DIEANZ") || g.getShortName().equals("GRZILO")))
            return "erscheint 3-mal wöchentlich";
        else
            return null;
    }

    @Override
    public String[] getSSOCredentialFromOldApp() {
        final String LOGIN_USERNAME_KEY = "loginUsername";
        final String LOGIN_USERNAME_DEFAULT_VALUE = "";

        final String LOGIN_PASSWORD_KEY = "loginPassword";
        final String LOGIN_PASSWORD_DEFAULT_VALUE = "";

        final String PREFS_NAME = "nmeAppPrefs";
        String username;
        String password;

        // Index 0 holds the username and index 1 the password; a missing key yields an empty
        // string before decryption.
        String[] credentials = new String[2];

        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        username = sharedPrefs.getString(LOGIN_USERNAME_KEY, LOGIN_USERNAME_DEFAULT_VALUE);
        password = sharedPrefs.getString(LOGIN_PASSWORD_KEY, LOGIN_PASSWORD_DEFAULT_VALUE);
        // the old app saved the login password in encrypted form -> decrypt it with HxCompatCryption
        password = new String(new HxCompatCryption().decrypt(password.getBytes()), StandardCharsets.UTF_8);
        credentials[0] = username;
        credentials[1] = password;
        return credentials;
    }
}
