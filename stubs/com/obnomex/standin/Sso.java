/*
 * Part of the stand-in for the platform's content server (see ContentServer): the sign-in service
 * (SSO). Users and passwords come from the content folder's users file; a login hands out an
 * SSO id and a token that stays valid until logout. Paths below /sso:
 *   GET  login            login page for the app's WebView (form; on success it goes to
 *                         obnomex://sso-login?ssoId=..&token=..)
 *   POST login            the page's form
 *   POST api/login        username, password -> [{"status":"ok","ssoId":..,"token":..}] or [{"status":"error",..}]
 *   POST api/logout       ssoId, token -> [{"status":"ok"}]
 *   POST api/userinfo     ssoId, token -> [{"email":..,"name":..}] or [] for an unknown token
 *   GET/POST konto-loeschen   the delete-account page (asks for the password; answers
 *                         obnomex://account-delete?status=ok_mail_send - the deletion itself is confirmed by mail)
 */
package com.obnomex.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Sso {

	private final ContentServer mServer;

	Sso(ContentServer server) {
		mServer = server;
	}

	Http.Resp handle(String path, Http.Req req) {
		switch (path) {
			case "login":
				return req.mMethod.equals("POST") ? loginForm(req) : Http.html(loginPage(req, null));
			case "api/login":
				return apiLogin(req);
			case "api/logout":
				return apiLogout(req);
			case "api/userinfo":
				return userInfo(req);
			case "konto-loeschen":
				return deleteAccount(req);
			default:
				return null;
		}
	}

	/** The user whose password matches, else null. */
	Content.User check(String username, String password) {
		if (username == null || password == null)
			return null;
		Content.User u = mServer.content().userByName(username.trim());
		return u != null && u.mPassword.equals(password) ? u : null;
	}

	String login(Content.User u) {
		String token = UUID.randomUUID().toString();
		synchronized (mServer.store()) {
			mServer.store().mSsoTokens.put(token, u.mSsoId);
		}
		return token;
	}

	/** The user logged in with this ssoId and token; null when the token is not (or no longer) valid. */
	Content.User userFor(String ssoId, String token) {
		if (ssoId == null || token == null)
			return null;
		String known;
		synchronized (mServer.store()) {
			known = mServer.store().mSsoTokens.get(token);
		}
		return ssoId.equals(known) ? mServer.content().userBySsoId(ssoId) : null;
	}

	/** The user with this ssoId who has a valid login (any token). */
	Content.User loggedInUser(String ssoId) {
		if (ssoId == null || ssoId.isEmpty())
			return null;
		synchronized (mServer.store()) {
			if (!mServer.store().mSsoTokens.containsValue(ssoId))
				return null;
		}
		return mServer.content().userBySsoId(ssoId);
	}

	private Http.Resp apiLogin(Http.Req req) {
		Content.User u = check(req.param("username"), req.param("password"));
		if (u == null)
			return Http.json(List.of(Json.obj("status", "error", "error", "Benutzername oder Passwort falsch")));
		return Http.json(List.of(Json.obj("status", "ok", "ssoId", u.mSsoId, "token", login(u))));
	}

	private Http.Resp apiLogout(Http.Req req) {
		String token = req.param("token");
		String ssoId = req.param("ssoId");
		synchronized (mServer.store()) {
			if (token != null && ssoId != null && ssoId.equals(mServer.store().mSsoTokens.get(token)))
				mServer.store().mSsoTokens.remove(token);
		}
		return Http.json(List.of(Json.obj("status", "ok")));
	}

	private Http.Resp userInfo(Http.Req req) {
		Content.User u = userFor(req.param("ssoId"), req.param("token"));
		if (u == null)
			return Http.json(new ArrayList<>());
		return Http.json(List.of(Json.obj("ssoId", u.mSsoId, "email", u.mEmail, "name", u.mName)));
	}

	private Http.Resp loginForm(Http.Req req) {
		Content.User u = check(req.param("username"), req.param("password"));
		if (u == null)
			return Http.html(loginPage(req, "Benutzername oder Passwort falsch. Bitte versuchen Sie es erneut."));
		String target = "obnomex://sso-login?ssoId=" + enc(u.mSsoId) + "&token=" + enc(login(u));
		return Http.html(goTo(target, "Anmeldung erfolgreich"));
	}

	private Http.Resp deleteAccount(Http.Req req) {
		if (!req.mMethod.equals("POST"))
			return Http.html(deletePage(null));
		Content.User u = check(req.param("username"), req.param("password"));
		if (u == null)
			return Http.html(deletePage("Benutzername oder Passwort falsch."));
		// the stand-in does not change its users file: the deletion waits for the mail confirmation
		return Http.html(goTo("obnomex://account-delete?status=ok_mail_send", "Wir haben Ihnen eine E-Mail zur Bestätigung geschickt."));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JS of the pages: the app calls setParams(...) after loading; the values go into the form. */
	private static final String SET_PARAMS_JS = "<script>\n"
			+ "function setParams(udid, appVersion, clientId, osVersion, deviceType, osLanguage, country, recoveryCode, appId) {\n"
			+ "  var f = document.forms[0]; if (!f) return;\n"
			+ "  f.udid.value = decodeURIComponent(udid); f.appId.value = decodeURIComponent(appId);\n"
			+ "  f.appVersion.value = decodeURIComponent(appVersion);\n"
			+ "  if (recoveryCode && !f.username.value) f.username.value = decodeURIComponent(recoveryCode);\n"
			+ "}\n</script>\n";

	private static String hiddenFields() {
		return "<input type=\"hidden\" name=\"udid\"><input type=\"hidden\" name=\"appId\"><input type=\"hidden\" name=\"appVersion\">";
	}

	private String loginPage(Http.Req req, String error) {
		return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Anmelden</title>"
				+ SET_PARAMS_JS + "</head><body>"
				+ "<h1>Anmelden</h1>"
				+ (error != null ? "<p class=\"error\">" + esc(error) + "</p>" : "")
				+ "<form method=\"post\" action=\"login\">"
				+ "<p><label>E-Mail<br><input type=\"email\" name=\"username\" value=\"" + esc(req.param("username", "")) + "\"></label></p>"
				+ "<p><label>Passwort<br><input type=\"password\" name=\"password\"></label></p>"
				+ hiddenFields()
				+ "<p><button type=\"submit\">Anmelden</button></p></form>"
				+ "<p><a href=\"obnomex://agb\">AGB</a> · <a href=\"obnomex://datenschutz\">Datenschutz</a></p>"
				+ "</body></html>";
	}

	private String deletePage(String error) {
		return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>Konto löschen</title>"
				+ SET_PARAMS_JS + "</head><body>"
				+ "<h1>Konto löschen</h1>"
				+ (error != null ? "<p class=\"error\">" + esc(error) + "</p>" : "")
				+ "<p>Bitte bestätigen Sie die Löschung Ihres Kontos mit Ihrem Passwort.</p>"
				+ "<form method=\"post\" action=\"konto-loeschen\">"
				+ "<p><label>E-Mail<br><input type=\"email\" name=\"username\"></label></p>"
				+ "<p><label>Passwort<br><input type=\"password\" name=\"password\"></label></p>"
				+ hiddenFields()
				+ "<p><button type=\"submit\">Konto löschen</button></p></form></body></html>";
	}

	private static String goTo(String target, String text) {
		String t = esc(target);
		return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">"
				+ "<meta http-equiv=\"refresh\" content=\"0; url=" + t + "\"><title>" + esc(text) + "</title></head>"
				+ "<body><p>" + esc(text) + "</p><p><a href=\"" + t + "\">Weiter</a></p>"
				+ "<script>window.location.href = \"" + target.replace("\"", "%22") + "\";</script></body></html>";
	}
}
