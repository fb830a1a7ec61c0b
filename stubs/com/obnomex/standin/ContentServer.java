/*
 * Stand-in for the platform server of the e-paper app (the P4P backend that Platform, the P4PHttp
 * users, ZipDownloadTask, TMGSQuery, the cloud bookmarks, in-app messages, app-id and push
 * registration, SSO, the subscription checks and tracking talk to). No such server can be had
 * here, so this small HTTP server on loopback (JDK only) answers every request of the app from a
 * content folder given on its command line (see Content for the folder's layout): the main JSON
 * and the groups with their issues from what the folder holds, zips of an issue's pages made on
 * request, article texts, audio, search hits from the article texts, and what the app stores
 * (bookmarks, confirmations, registrations, tracking events) kept in memory (Store).
 * Sign-in and subscription checks are plain stand-ins: users and their subscriptions come from
 * the folder's users file; nothing is granted that was not bought, the trial check refuses.
 * It also serves the pages of the Weekli prospects widget (see Weekli), another outside server.
 *
 * Use: java com.obnomex.standin.ContentServer <content folder> [port]   (port 0 or none = free port)
 * or from code: ContentServer.start(new File("stubs/content"), 0).baseUrl()
 * The app's Consts STA_BASE_URL / PROD_BASE_URL must be set to baseUrl(). The URL layout is listed
 * in route() below (and in the project notes, server.md).
 */
package com.obnomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {

	private final HttpServer mHttp;
	private final ExecutorService mExecutor;
	private final Content mContent;
	private final Store mStore = new Store();
	private final PlatformApi mPlatform;
	private final Search mSearch;
	private final Sso mSso;
	private final Services mServices;
	private final Weekli mWeekli;
	private final IssueFiles mIssueFiles;
	private final String mHost;

	private ContentServer(File contentDir, int port) throws IOException {
		mContent = new Content(contentDir);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mHost = loopback.getHostAddress();
		mHttp = HttpServer.create(new InetSocketAddress(loopback, port), 50);
		mExecutor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		});
		mHttp.setExecutor(mExecutor);
		mPlatform = new PlatformApi(this);
		mSearch = new Search(this);
		mSso = new Sso(this);
		mServices = new Services(this);
		mWeekli = new Weekli(this);
		mIssueFiles = new IssueFiles(new MediaFiles());
		mHttp.createContext("/", this::handle);
	}

	/** Starts a server on loopback; port 0 = a free port. */
	public static ContentServer start(File contentDir, int port) throws IOException {
		ContentServer s = new ContentServer(contentDir, port);
		s.mHttp.start();
		return s;
	}

	public int getPort() {
		return mHttp.getAddress().getPort();
	}

	/** e.g. "http://127.0.0.1:8099" (no trailing '/'); what the app's Consts base URL must be. */
	public String baseUrl() {
		String host = mHost.contains(":") ? "[" + mHost + "]" : mHost;
		return "http://" + host + ":" + getPort();
	}

	public void stop() {
		mHttp.stop(0);
		mExecutor.shutdownNow();
	}

	public Content content() {
		return mContent;
	}

	/** What the server keeps from the app's requests (for tests). */
	public Store store() {
		return mStore;
	}

	IssueFiles issueFiles() {
		return mIssueFiles;
	}

	PlatformApi platform() {
		return mPlatform;
	}

	Sso sso() {
		return mSso;
	}

	// ---- URLs the answers carry ----

	String issueUrl(Http.Req req, Content.Issue issue) {
		return req.mBase + "/issues/" + issue.mId;
	}

	String pageThumbUrl(Http.Req req, Content.Issue issue, int page) {
		return issueUrl(req, issue) + "/page/" + page + ".png";
	}

	/** Replaces "{base}" in a content string with the server's base URL. */
	static String expand(String s, Http.Req req) {
		return s == null ? null : s.replace("{base}", req.mBase);
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		Http.Req req = null;
		Http.Resp resp;
		try {
			req = new Http.Req(ex, baseUrl());
			resp = route(req);
		} catch (Throwable t) {
			t.printStackTrace();
			resp = Http.text(500, "error: " + t);
		}
		if (resp == null)
			resp = Http.notFound(ex.getRequestURI().getPath());
		Http.send(ex, req, resp);
	}

	/**
	 * The URL layout. Every answer is computed from the content folder and the request.
	 */
	private Http.Resp route(Http.Req req) throws IOException {
		String[] s = req.segments();
		if (s.length == 0)
			return Http.html("<html><body><h1>" + Json.str(mContent.mApp, "appName", "") + "</h1><p>Platform stand-in</p></body></html>");
		switch (s[0]) {
			case "main.json":
			case "places":
			case "appid":
			case "payments":
			case "coupon":
			case "probeabo":
			case "printabo":
			case "externalabo":
				return mPlatform.handle(rest(s, 0), req);
			case "issues":
				return issues(s, req);
			case "templates":
				return mServices.template(rest(s, 1), req);
			case "audio":
				return mServices.audio(rest(s, 1), req);
			case "adverts":
				return mServices.adverts(rest(s, 1), req);
			case "gs":
				return mSearch.handle(rest(s, 1), req);
			case "sso":
				return mSso.handle(rest(s, 1), req);
			case "cloud":
				return mServices.cloud(rest(s, 1), req);
			case "inappmsg":
				return mServices.inappMessages(rest(s, 1), req);
			case "tracking":
				return mServices.tracking(rest(s, 1), req);
			case "analytics":
				return mServices.analytics(rest(s, 1), req);
			case "life":
				return mServices.life(rest(s, 1), req);
			case "push":
				return mServices.push(rest(s, 1), req);
			case "pages":
				return page(rest(s, 1));
			case "weekli":
				return mWeekli.handle(rest(s, 1), req);
			default:
				return null;
		}
	}

	static String rest(String[] s, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < s.length; i++) {
			if (i > from)
				sb.append('/');
			sb.append(s[i]);
		}
		return sb.toString();
	}

	private Http.Resp page(String name) throws IOException {
		File f = mContent.file("pages/" + name);
		if (f == null)
			return null;
		String type = name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".css") ? "text/css; charset=utf-8"
				: "application/octet-stream";
		return Http.bytes(type, Files.readAllBytes(f.toPath())).lastModified(f.lastModified());
	}

	/**
	 * /issues/<id>.zip, /issues/<id>/preview.zip, /issues/<id>/cover.png, /issues/<id>/cover-large.png,
	 * /issues/<id>/page/<n>.zip|.pdf|.png, /issues/<id>/audio/<article id>.wav
	 */
	private Http.Resp issues(String[] s, Http.Req req) {
		if (s.length < 2)
			return null;
		String first = s[1];
		if (s.length == 2 && first.endsWith(".zip")) {
			Content.Issue issue = issue(first.substring(0, first.length() - 4));
			if (issue == null)
				return null;
			if (!mPlatform.mayDownload(req, issue))
				return new Http.Resp(204, null, null);
			return Http.bytes("application/zip", mIssueFiles.issueZip(issue, req.mBase));
		}
		Content.Issue issue = issue(first);
		if (issue == null || s.length < 3)
			return null;
		switch (s[2]) {
			case "preview.zip":
				return Http.bytes("application/zip", mIssueFiles.previewZip(issue, req.mBase));
			case "cover.png":
				return Http.bytes("image/png", mIssueFiles.cover(issue, false));
			case "cover-large.png":
				return Http.bytes("image/png", mIssueFiles.cover(issue, true));
			case "page": {
				if (s.length < 4)
					return null;
				String f = s[3];
				int dot = f.lastIndexOf('.');
				int n;
				try {
					n = Integer.parseInt(f.substring(0, dot));
				} catch (RuntimeException e) {
					return null;
				}
				if (n < 1 || n > issue.pageCount())
					return null;
				String ext = f.substring(dot + 1);
				if (ext.equals("png"))
					return Http.bytes("image/png", mIssueFiles.pageImage(issue, n, IssueFiles.THUMB_WIDTH));
				if (!mPlatform.mayDownload(req, issue) && n > IssueFiles.previewPages(issue))
					return new Http.Resp(204, null, null);
				if (ext.equals("zip"))
					return Http.bytes("application/zip", mIssueFiles.pageZip(issue, n));
				if (ext.equals("pdf"))
					return Http.bytes("application/pdf", mIssueFiles.pagePdf(issue, n));
				return null;
			}
			case "audio": {
				if (s.length < 4 || !s[3].endsWith(".wav"))
					return null;
				Content.Article a = issue.article(s[3].substring(0, s[3].length() - 4));
				if (a == null || !a.mAudio)
					return null;
				return Http.bytes("audio/wav", MediaMaker.wav(a.mId, audioSeconds(a)));
			}
			default:
				return null;
		}
	}

	/** Length of an article's audio: its text read at 20 characters a second (2 to 20 seconds). */
	static double audioSeconds(Content.Article a) {
		return Math.max(2.0, Math.min(20.0, a.mText.length() / 20.0));
	}

	private Content.Issue issue(String id) {
		try {
			return mContent.issue(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: ContentServer <content folder> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		ContentServer s = start(new File(args[0]), port);
		System.out.println("content server for " + new File(args[0]).getAbsolutePath() + " at " + s.baseUrl());
	}
}
