/*
 * Wraps OkHttp so callers build a request, send it, and read a processed result through one set of
 * types. The GET, HEAD, POST and DELETE factory methods create a RequestBuilder from a Uri and an
 * OkHttpClient, and the p4p variants first pass the Uri through the app's standard P4P parameters
 * and use the digest-authorized P4P client. RequestBuilder collects headers, body data and a
 * ResponseProcessor, and build() turns them into a Request that holds the okhttp3.Request, the
 * client and the processor. Request runs the call synchronously or asynchronously and gives the
 * raw okhttp3.Response to the processor, which fills the content and error fields of a Response.
 * Authorized clients are cached in this instance by their credentials.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;
import com.obnomex.BuildTypeSettings;
import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tool to streamline steps of issuing http requests.
 * Additionally, allows setting HTTP params consistent with P4P web server.
 */
public class P4PHttp {
	
	public static final String TAG = "P4PHttp";
	public static final boolean DBG = false;
	
	public static final String HTTP_LAST_MODIFIED = "Last-Modified";
	
	/**
	 * Instance fields, read only when a client is built, so changing them affects only clients
	 * built afterwards; clients already cached in mAuthorizedHttpClients keep the values they were
	 * built with.
	 */
	public int HTTP_CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
	public int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
	public int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
	
	/**
	 * Event name posted through EV when execAsync finishes, with the Request itself as the
	 * payload; listeners read the result with getLastResponse().
	 */
	public static final String EV_ASYNC_REQUEST_DONE = "P4PHttp_asyncReqDone";
	
	public static final String HTTP_UA_HEADER = "User-Agent";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    
    /**
     * Only JSON is public; the other media types are reached within the package through
     * binaryFileMediaType(), textPlainMediaType() and xmlMediaType().
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY_FILE = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType MEDIA_TYPE_XML = MediaType.parse("text/xml; charset=utf-8");

    /**
     * Keyed by a string built from login and password (see getAuthorizedHttpClient), so each
     * distinct credential pair gets one client that is reused. The basic-auth variant adds a
     * prefix, so the same pair gets a separate entry for each auth scheme.
     */
    private HashMap<String, OkHttpClient> mAuthorizedHttpClients = new HashMap<String, OkHttpClient>();

    // Not instantiable from outside the package
	P4PHttp() { }
	
	public enum METHOD {
		GET,
		POST,
		PUT,
		HEAD,
		DELETE
	}
    
    /**
     * Receives a Response that wraps a received okhttp3.Response and returns the Response to hand
     * back to the caller. The implementations here return the same object, with content filled in
     * or a processing error set.
     */
    public static interface ResponseProcessor {
    	public Response processResponse(Response resp);
    }
    
    /**
     * Streams a UTF-8 JSON body into the subclass's processJson without loading the whole body
     * into memory. Anything thrown while parsing is stored as a processing error rather than
     * propagated, so success() turns false while commOk() stays true.
     */
    public static abstract class GSONStreamProcessor implements ResponseProcessor {
    	protected final String mStreamEncoding = "utf-8";
    	public abstract void processJson(JsonReader reader);
    	@Override
		public final Response processResponse(Response resp) {
			try {
		        long contentSizeHeader = resp.getOkHttpResponse().body().contentLength();
	            InputStream respStream = resp.getOkHttpResponse().body().byteStream();
	            int BUFF_LEN = 32 * 1024;
	            // A 32 KiB buffer sits between the network stream and the UTF-8 reader.
	            BufferedInputStream is = new BufferedInputStream(respStream, BUFF_LEN);
	            InputStreamReader isr = new InputStreamReader(is, mStreamEncoding);
	    		JsonReader streamReader = new JsonReader(isr);
	    		// The subclass must consume what it needs from the reader before returning,
	    		// because the reader is closed right after and the body is closed in finally.
	    		processJson(streamReader);
	    		streamReader.close();
		    	return resp;
			} catch (Throwable e) {
				resp.setProcessingError(e);
				return resp;
			} finally {
				// Runs on both the success and the error path, so the connection is released even
				// when parsing throws.
				resp.getOkHttpResponse().body().close();
			}
		}
    }
    
    /**
     * Default processor, used by build() when no other processor was chosen; it stores the whole
     * body as a String.
     */
    protected static class StringResponseProcessor implements ResponseProcessor {
    	@Override
		public Response processResponse(Response resp)  {
			try {
				// OkHttp's string() reads the full body into memory and closes it, so no finally
				// block is needed here.
				String contet = resp.getOkHttpResponse().body().string();
				resp.mRespContentString = contet;
		    	return resp;
			} catch (Throwable e) {
				resp.setProcessingError(e);
				return resp;
			}
		}
    }
    
    /**
     * Stores the whole body as a byte array; as with string(), OkHttp's bytes() closes the body
     * after reading it.
     */
    protected static class BytesResponseProcessor implements ResponseProcessor {
		@Override
        public Response processResponse(Response resp) {
            try {
                byte[] content = resp.getOkHttpResponse().body().bytes();
                resp.mRespContentBytes = content;
                return resp;
            } catch (Throwable e) {
                resp.setProcessingError(e);
                return resp;
            }
        }
    }
    
    /**
     * Streams the body into mTargetFile in chunks of up to 100 KiB, replacing any earlier file at
     * that path. If an error occurs partway, the partly written file stays on disk and the error
     * is recorded on the Response.
     */
    protected static class DownloadFileProcessor implements ResponseProcessor {
    	protected File mTargetFile;
    	
    	protected DownloadFileProcessor(File targetFile) {
    		mTargetFile = targetFile;
    	}
		@Override
		public Response processResponse(Response resp) {
			FileOutputStream fos = null;
			try {
	            InputStream inputStream = resp.getOkHttpResponse().body().byteStream();
	            int BUFF_LEN = 100 * 1024;
	            byte[] buffer = new byte[BUFF_LEN];
				int bytesRead = 0;
	            // The old file is deleted before the new stream is opened, so a failed download
	            // does not leave the previous content in place.
	            if (mTargetFile.exists())
	            	mTargetFile.delete();
	            fos = new FileOutputStream(mTargetFile);
	            // The first chunk comes from a plain read. Later chunks come from
	            // FilesUtil.readStreamToFillBuffer, and the loop ends when either call returns a
	            // negative count.
	            bytesRead = inputStream.read(buffer, 0, BUFF_LEN);
	            while (bytesRead >= 0) {
	                fos.write(buffer, 0, bytesRead);
	                // A chunk smaller than the buffer makes the loop pause 5 ms before the next
	                // read; an interrupt during the pause is ignored.
	                if (bytesRead < BUFF_LEN) {
	                    try {
	                        Thread.sleep(5);
	                    } catch (Exception e) {
	                    }
	                }

	                // The returned count decides both how many bytes are written in the next pass
	                // and whether the loop ends (a negative value).
	                int read = FilesUtil.readStreamToFillBuffer(inputStream, buffer);
	                bytesRead = read;
	            }
	            inputStream.close();
	            fos.flush();
	            fos.close();
	            return resp;
			} catch (Throwable e) {
				resp.setProcessingError(e);
				return resp;
			} finally {
				// The stream may already have been closed on the success path; closing it again
				// here covers the error path, and an IOException from that close is ignored.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				resp.getOkHttpResponse().body().close();
			}
		}
    }

    /**
     * Treats the body as a ZIP archive and decodes its first entry as UTF-8 text into
     * mRespContentString. Any further entries are not read.
     */
    protected static class ZippedTxtFileProcessor implements ResponseProcessor {
        @Override
        public Response processResponse(Response resp) {
            ZipInputStream zis = null;
            try {
                InputStream inputStream = new BufferedInputStream(resp.getOkHttpResponse().body().byteStream());

                zis = new ZipInputStream(inputStream);
                ZipEntry entry = zis.getNextEntry();
                // An archive with no entries returns with no content string and no error, so
                // success() is true while getContentStr() returns null.
                if(null == entry) {
                    return resp;
                }

                    int BUFF_LEN = 100 * 1024;
                    byte[] buffer = new byte[BUFF_LEN];

                    ByteArrayOutputStream os = new ByteArrayOutputStream();


                    // will block until data is available
                    int len = zis.read(buffer, 0, BUFF_LEN);
                    // Reads until the entry's stream returns -1, collecting the whole decompressed
                    // entry in memory.
                    while (len >= 0) {
                        os.write(buffer, 0, len);
                        len = zis.read(buffer, 0, BUFF_LEN);
                    }
                    zis.closeEntry();
                    zis.close();

                    os.close();
                    byte[] decompresed = os.toByteArray();
                    // The decoded text keeps any byte order mark or line endings present in the
                    // entry as they are.
                    String decompressedTxt = new String(decompresed, "utf-8");
                    resp.mRespContentString = decompressedTxt;
                    return resp;

            } catch (Throwable e) {
                resp.setProcessingError(e);
                return resp;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                    }
                }
                resp.getOkHttpResponse().body().close();
            }
        }
    }
    
    /**
     * Collects settings through chained calls and applies them in build(). Calls that choose a
     * body (postPlainText, postXmlText, postDataJSON, postDataFile) replace one another, and the
     * last one wins. Form parameters from postParams and from the POST URI's query are added
     * alongside whichever body was chosen.
     */
    public static class RequestBuilder {
    	
    	protected Uri mUri;
    	protected METHOD mMethod;
    	protected okhttp3.Request.Builder mOkReqBuilder;
        protected Request mReq;
    	protected ResponseProcessor mRespProcessor;
    	protected OkHttpClient mOkHttpClient;
    	
    	protected File mPostFile;
    	protected String mPostFileNameParam;

        protected RequestBody mAdditionalPostData;

    	protected Map<String, String> mAddHeaders = new HashMap<String, String>();
    	/**
    	 * Filled only for POST, from the query part of the Uri. The POST factory removes the query
    	 * from the actual URL, so these pairs travel in the body instead.
    	 */
    	protected Map<String, String> mPostFormParamsFromUri = new HashMap<String, String>();
    	protected Map<String, String> mPostFormParams = new HashMap<String, String>();
    	/**
    	 * Null means setHeaders was never called; once it is set, build() replaces all earlier
    	 * headers, including the User-Agent, with this map.
    	 */
    	protected Map<String, String> mForceHeaders;

    	protected RequestBuilder(Uri uri, METHOD m, okhttp3.Request.Builder okReqBuilder, OkHttpClient okHttpClient) {
    		mUri = uri;
    		mMethod = m;
    		mOkReqBuilder = okReqBuilder;
    		mOkHttpClient = okHttpClient;

            if(mMethod == METHOD.POST) {
                for (String paramName : mUri.getQueryParameterNames()) {
                    String paramVal = mUri.getQueryParameter(paramName);
                    mPostFormParamsFromUri.put(paramName, paramVal);
                }
            }
    	}

        /**
         * Builds a client that accepts only servers whose chain validates against the given
         * certificates, replacing the default trust for this builder's client. Passing null or no
         * certificates leaves the client unchanged.
         */
        public RequestBuilder withTrustedCerts(String... certificates) {
            if(null == certificates || certificates.length == 0)
            {
                return this;
            }
            SSLSocketFactory socketFactory;
            try {
                // The trust manager comes from CryptoUtil; the char array is passed to it as
                // given.
                X509TrustManager trustManager = CryptoUtil.trustManagerForCertificates("vjkdsbavkjbsadkb".toCharArray(), certificates);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                socketFactory = sslContext.getSocketFactory();

            } catch (GeneralSecurityException e) {
                // A setup failure is rethrown unchecked, so the chained call aborts rather than
                // quietly keeping the old trust.
                throw new RuntimeException(e);
            }
            // newBuilder derives a new client, so the shared client passed to the factory method
            // keeps its settings and only this builder uses the new one.
            OkHttpClient.Builder httpClientBuilder = mOkHttpClient.newBuilder();
            httpClientBuilder.sslSocketFactory(socketFactory);
            mOkHttpClient = httpClientBuilder.build();
            return this;
        }
        /**
         * Sets a Basic Authorization header only after the server answers with an auth challenge;
         * the username and password are captured by the authenticator.
         */
        public RequestBuilder withBasicAuth(String username, String password) {
            OkHttpClient.Builder httpClientBuilder = mOkHttpClient.newBuilder();
            httpClientBuilder.authenticator(new Authenticator() {
                @Override
                public okhttp3.Request authenticate(Route route, okhttp3.Response response)
                {
                    // Trace: first 401 (count 1) retries, second 401 (count 2) retries, third 401
                    // (count 3) returns null, so at most two retries are made with credentials
                    // before the last 401 is handed to the processor.
                    if (responseCount(response) >= 3) {
                        return null; // If we've failed 3 times, give up.
                    }
                    String credential = okhttp3.Credentials.basic(username, password);
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });
            mOkHttpClient = httpClientBuilder.build();
            return this;
        }
    	
    	/**
    	 * Names already present are overwritten, so the last value given for a name is the one
    	 * sent.
    	 */
    	public RequestBuilder addHeaders(Map<String, String> headers) {
    		mAddHeaders.putAll(headers);
    		return this;
    	}
    	public RequestBuilder addHeader(String name, String value) {
    		mAddHeaders.put(name, value);
    		return this;
    	}
    	/**
    	 * Each processResponse or saveResponse call replaces the processor set before it; only the
    	 * last one chosen is used by build().
    	 */
    	public RequestBuilder processResponseAsZippedTxtFile() {
    		mRespProcessor = new ZippedTxtFileProcessor();
    		return this;
    	}
    	public RequestBuilder processResponseAsString() {
    		mRespProcessor = new StringResponseProcessor();
    		return this;
    	}
    	public RequestBuilder processResponseAsBytes() {
    		mRespProcessor = new BytesResponseProcessor();
    		return this;
    	}
    	public RequestBuilder saveResponseAsFile(File targetFile) {
    		mRespProcessor = new DownloadFileProcessor(targetFile);
    		return this;
    	}
    	public RequestBuilder processResponseWith(ResponseProcessor processor) {
    		mRespProcessor = processor;
    		return this;
    	}



    	/**
    	 * Clears any file set by postDataFile, because build() gives the raw body priority over
    	 * the file.
    	 */
    	public RequestBuilder postPlainText(String text) {
    		mPostFile = null;
    		mPostFileNameParam = null;
    		mAdditionalPostData = RequestBody.create(textPlainMediaType(), text);
    		return this;
    	}

        public RequestBuilder postXmlText(String text) {
            mPostFile = null;
            mPostFileNameParam = null;
            mAdditionalPostData = RequestBody.create(xmlMediaType(), text);
            return this;
        }

    	/**
    	 * The JSON string is sent as given, with the media type application/json; charset=utf-8
    	 * and no validation.
    	 */
    	public RequestBuilder postDataJSON(String jsonData) {
    		mPostFile = null;
    		mPostFileNameParam = null;
    		mAdditionalPostData = RequestBody.create(JSON, jsonData);
    		return this;
    	}

        public RequestBuilder postDataJSON(JSONArray array) {
            String data = array.toString();
            return postDataJSON(data);
        }

        public RequestBuilder postDataJSON(JSONObject array) {
            String data = array.toString();
            return postDataJSON(data);
        }



    	/**
    	 * Merged into earlier parameters; a POST-URI query value with the same name overrides
    	 * these in build().
    	 */
    	public RequestBuilder postParams(Map<String, String> paramsMap) {
    		mPostFormParams.putAll(paramsMap);
    		return this;
    	}

    	/**
    	 * Clears any raw body so build() takes the file branch. The file is read only when the
    	 * request is sent, not here.
    	 */
    	public RequestBuilder postDataFile(String postFileNameParam, File postFile) {
    		mAdditionalPostData = null;
    		mPostFileNameParam = postFileNameParam;
    		mPostFile = postFile;
    		return this;
    	}

        /**
         * Headers supplied here replace the request's default headers (such as the User-Agent);
         * a null map clears them. Headers added via {@link #addHeader(String, String)} are still applied afterwards.
         */
        public RequestBuilder setHeaders(Map<String, String> headers) {
            if(headers == null) {
                mForceHeaders = new HashMap<String, String>();
            } else {
                // The map is copied, so later changes to the caller's map do not affect this
                // builder.
                mForceHeaders = new HashMap<String, String>(headers);
            }
            return this;
        }


        
        /**
         * @return resulting {@link Request} object, which encapsulates {@link okhttp3.Request} and a corresponding {@link ResponseProcessor}.
         */
        public Request build() {
        	// Each call creates a new Request from the current builder state and also stores it in
        	// mReq, replacing any earlier one.
        	mReq = new Request();
            mReq.mOkHttpClient = mOkHttpClient;
            // The User-Agent is set first so that both setHeaders and addHeader can replace it.
            String userAgent = App.get().p4pInstanceParams().getUserAgent();
            mOkReqBuilder.header(HTTP_UA_HEADER, userAgent);

            if(mForceHeaders != null) {
                // Headers.of replaces every header set so far, including the User-Agent just set;
                // it rejects null names or values.
                mOkReqBuilder.headers(Headers.of(mForceHeaders));
            }
            if(mAddHeaders != null) {
                // header() replaces any same-named value, so added headers win over forced headers
                // with the same name.
                for (String headerName : mAddHeaders.keySet()) {
                    String headerVal = mAddHeaders.get(headerName);
                    mOkReqBuilder.header(headerName, headerVal);
                }
            }
        	// OkHttp builders default to GET, so nothing needs to be set for it.
        	if(mMethod == METHOD.GET) {
        		// nothing
        	} else if (mMethod == METHOD.HEAD) {
        		mOkReqBuilder.head();
        	} else if (mMethod == METHOD.DELETE) {
        		mOkReqBuilder.delete();
        	} else if (mMethod == METHOD.POST) {
        		// URI query parameters are copied after the postParams entries, so on a duplicate
        		// name the URI value is kept.
        		Map<String, String> params = new HashMap<String, String>(mPostFormParams);
                for(Map.Entry<String, String> en : mPostFormParamsFromUri.entrySet()) {
                    params.put(en.getKey(), en.getValue());
                }
                // Neither raw data nor a file was given, so the parameters go as
                // application/x-www-form-urlencoded; with no parameters this sends an empty form.
                if(mAdditionalPostData == null && mPostFile == null) {
                    // form with name-value pairs
                    FormBody.Builder postBuilder = new FormBody.Builder();
                    for(Map.Entry<String, String> en : params.entrySet()) {
                        postBuilder.add(en.getKey(), en.getValue());
                    }
                    okhttp3.RequestBody body = postBuilder.build();
                    mOkReqBuilder.post(body);
                } else if (mAdditionalPostData != null) {
                    // With no form parameters, the raw body is sent alone with its own media type.
                    if(params.isEmpty()) {
                        mOkReqBuilder.post(mAdditionalPostData);
                    } else {
                        // posting JSON or text as message body and additional form parameters
                        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                        for(Map.Entry<String, String> en : params.entrySet()) {
                            multipartBuilder.addFormDataPart(en.getKey(), en.getValue());
                        }
                        multipartBuilder.addPart(mAdditionalPostData);
                        RequestBody body = multipartBuilder.build();
                        mOkReqBuilder.post(body);
                    }
                } else if (mPostFile != null && mPostFileNameParam != null) {
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for(Map.Entry<String, String> en : params.entrySet()) {
                        multipartBuilder.addFormDataPart(en.getKey(), en.getValue());
                    }

                    // The file part carries the octet-stream type and uses the file's own name as
                    // its filename, under the form field name given to postDataFile.
                    RequestBody fileDataPart = RequestBody.create(binaryFileMediaType(), mPostFile);
                    multipartBuilder.addFormDataPart(mPostFileNameParam, mPostFile.getName(), fileDataPart);
                    RequestBody body = multipartBuilder.build();
                    mOkReqBuilder.post(body);
                }

        	}
        	okhttp3.Request okReq = mOkReqBuilder.build();
        	mReq.mOkRequest = okReq;
        	// Without a chosen processor, the body is read as a String.
        	if(mRespProcessor == null) 
        		mReq.mResponseProcessor = new StringResponseProcessor();
        	else 
        		mReq.mResponseProcessor = mRespProcessor;
        	return mReq;
        }
        
        /**
         * @return {@link Response} object containing request's {@link okhttp3.Response} method.
         */
        public Response execSync() {
        	// Each call builds a new Request, so a builder can be run again; the Request and its
        	// in-progress flag are not shared between calls.
        	Request req = build();
        	return req.execSync();
        }
    }

    static MediaType binaryFileMediaType() {
        return BINARY_FILE;
    }
    static MediaType textPlainMediaType() {
        return MEDIA_TYPE_TEXT_PLAIN;
    }
    static MediaType xmlMediaType() {
        return MEDIA_TYPE_XML;
    }
    
    /**
     * Result holder that separates failures to talk to the server (mCommError, or no okhttp
     * response) from failures while processing the body (mProcessingError). An HTTP error status
     * such as 404 counts as neither, so callers check code() separately.
     */
    public static class Response {
    	protected okhttp3.Response mOkResponse = null;
    	protected String mRespContentString = null;
        protected byte[] mRespContentBytes = null;
    	protected Throwable mCommError = null;
    	protected Throwable mProcessingError = null;
    	protected Request mRequest;

    	protected Response(Request request, Throwable commErr) {
    		mRequest = request;
    		mCommError = commErr;
    	}
    	
    	protected Response(Request request, okhttp3.Response response) {
    		mRequest = request;
    		mOkResponse = response;
    	}
    	
    	/**
    	 * True only when a response arrived and neither kind of error was recorded; the HTTP
    	 * status code is not checked.
    	 */
    	public boolean success() {
    		return mOkResponse != null && mCommError == null && mProcessingError == null;
    	}
    	
    	/**
    	 * Stays true when only body processing failed, so a caller can still inspect code() and
    	 * headers().
    	 */
    	public boolean commOk() {
    		return mOkResponse != null && mCommError == null;
    	}
    	
    	public okhttp3.Response getOkHttpResponse() {
    		return mOkResponse;
    	}

    	/**
    	 * -1 signals that no HTTP response was received.
    	 */
    	public int code() {
    		return mOkResponse == null ? -1 : mOkResponse.code();
    	}
    	
    	public String getContentStr() {
    		return mRespContentString;
    	}

        public byte[] getContentBytes() {
            return mRespContentBytes;
        }

    	/**
    	 * The communication error takes precedence; a Response never holds both, because the two
    	 * constructors set one or the other.
    	 */
    	public Throwable getError() {
    		if(mCommError != null)
    			return mCommError;
    		return mProcessingError;
    	}
    	
    	public void setProcessingError(Throwable procErr) {
    		mProcessingError = procErr;
    	}
    	
    	public Request getRequest() {
    		return mRequest;
    	}
    	public Headers headers() {
    		return mOkResponse == null ? null : mOkResponse.headers();
    	}
    }

    /**
     * P4P http request wrapper around okhttp's request, providing access to a request's result {@link Response}.
     */
    public static class Request {

    	/**
    	 * Filled by RequestBuilder.build() before either exec method can be used.
    	 */
    	protected okhttp3.Request mOkRequest;
    	/**
    	 * Written by execSync on the caller's thread or by the OkHttp callback thread for
    	 * execAsync; it is null until the first run ends.
    	 */
    	protected Response mLastResponse;
    	protected ResponseProcessor mResponseProcessor;
    	protected OkHttpClient mOkHttpClient;
    	/**
    	 * Set while a call is running; execSync uses it to refuse a second run of the same Request
    	 * at the same time.
    	 */
    	protected AtomicBoolean mIsInProgress = new AtomicBoolean(false);
    	
    	protected Request() {
    	}
    	
    	/**
    	 * Execute request asynchronously, as scheduled by OkHttp background threads.
    	 * The result of the request is broadcasted via EV notification {@link P4PHttp#EV_ASYNC_REQUEST_DONE}.
    	 */
    	public void execAsync() {
    		// Unlike execSync, this does not check whether a run is already in progress; it only
    		// sets the flag.
    		mIsInProgress.set(true);
    		mOkHttpClient.newCall(mOkRequest).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// Network-level failure: the Response carries the IOException and has no
					// okhttp response.
					mLastResponse = new Response(Request.this, e);
					mIsInProgress.set(false);
					EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
				}
				@Override
				public void onResponse(Call call, okhttp3.Response response) {
					try {
						Response resp = new Response(Request.this, response);
						// Runs on an OkHttp background thread, so processors and EV listeners must
						// not assume the main thread.
						mLastResponse = mResponseProcessor.processResponse(resp);
					} catch (Throwable t) {
						// An exception thrown by the processor is stored as a communication error,
						// and the okhttp response is not attached to this Response.
						mLastResponse = new Response(Request.this, t);
					}
					mIsInProgress.set(false);
					// The flag is cleared before posting, so listeners see isInProgress() as
					// false.
					EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
				}
			});
    	}
    	
    	/**
    	 * Execute request synchronously.
    	 * This method toggles a mIsInProgress flag when starting and resets this flag on completion. 
    	 * If the flag was already set, null is returned.
    	 * @return result {@link Response} containing response data (as {@link okhttp3.Response}), or error data if request has failed.
    	 */
    	public Response execSync() {
    		// getAndSet checks and claims the flag in one atomic step; a concurrent or re-entrant
    		// call gets null instead of a Response.
    		if(mIsInProgress.getAndSet(true))
    			return null;
    		mIsInProgress.set(true);
    		try {
		    	okhttp3.Response resp;
				resp = mOkHttpClient.newCall(mOkRequest).execute();
		    	Response r = new Response(this, resp);
		    	mLastResponse = mResponseProcessor.processResponse(r);
			} catch (Throwable e) {
				// Both network exceptions and exceptions thrown by the processor end up here as a
				// communication error with no okhttp response.
				mLastResponse = new Response(this, e);
			}
    		mIsInProgress.set(false);
	    	return mLastResponse;
    	}
    	
    	public Response getLastResponse() {
    		return mLastResponse;
    	}
    	public boolean isInProgress() {
    		return mIsInProgress.get();
    	}
    }
    
    /**
     * The URL keeps only scheme, authority and path. The constructor collects query parameters
     * only for POST, so a DELETE URI's query is not sent.
     */
    public RequestBuilder DELETE(Uri uri, OkHttpClient okHttpClient) {
  		String url = uri.getScheme()+"://"+uri.getEncodedAuthority()+uri.getEncodedPath();
  		okhttp3.Request.Builder okReqBuilder = new okhttp3.Request.Builder().url(url);
  		return new RequestBuilder(uri, METHOD.DELETE, okReqBuilder, okHttpClient);
  	}
    
    /**
     * The plain factories use the base client with no authentication; the p4p factories add the
     * standard parameters and the authorized client.
     */
    public RequestBuilder GET(Uri uri) {
		return GET(uri, getBaseHttpClient());
	}
    
    public RequestBuilder HEAD(Uri uri) {
		return HEAD(uri, getBaseHttpClient());
	}
    
    public RequestBuilder POST(Uri uri) {
		return POST(uri, getBaseHttpClient());
	}
    
    /**
     * The Uri is first changed by setupP4PHttpStdParams, then requested with the digest-authorized
     * client from getP4PHttpClient.
     */
    public RequestBuilder p4pGET(Uri uri) {
    	return GET(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), getP4PHttpClient());
    }
    
    public RequestBuilder p4pHEAD(Uri uri) {
    	return HEAD(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), getP4PHttpClient());
    }
    
    public RequestBuilder p4pPOST(Uri uri) {
    	return POST(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), getP4PHttpClient());
    }
    
    public RequestBuilder p4pGET(String uriStr) {
    	return p4pGET(Uri.parse(uriStr));
    }
    
    public RequestBuilder p4pHEAD(String uriStr) {
    	return p4pHEAD(Uri.parse(uriStr));
    }
    
    public RequestBuilder p4pPOST(String uriStr) {
    	return p4pPOST(Uri.parse(uriStr));
    }
    
    public RequestBuilder DELETE(String uriStr, OkHttpClient okHttpClient) {
  		return DELETE(Uri.parse(uriStr), okHttpClient);
  	}

    public RequestBuilder GET(String uriStr, OkHttpClient okHttpClient) {
		return GET(Uri.parse(uriStr), okHttpClient);
	}

    public RequestBuilder HEAD(String uriStr, OkHttpClient okHttpClient) {
		return HEAD(Uri.parse(uriStr), okHttpClient);
	}

    public RequestBuilder POST(String uriStr, OkHttpClient okHttpClient) {
		return POST(Uri.parse(uriStr), okHttpClient);
	}
    
    public RequestBuilder GET(String uriStr) {
		return GET(uriStr, getBaseHttpClient());
	}
    
    public RequestBuilder HEAD(String uriStr) {
		return HEAD(uriStr, getBaseHttpClient());
	}
    
    public RequestBuilder POST(String uriStr) {
		return POST(uriStr, getBaseHttpClient()); 
	}
    
    public RequestBuilder GET(Uri uri, OkHttpClient okHttpClient) {
		// GET and HEAD keep the full URI, query included, in the URL.
		okhttp3.Request.Builder okReqBuilder = new okhttp3.Request.Builder().url(uri.toString());
		return new RequestBuilder(uri, METHOD.GET, okReqBuilder, okHttpClient);
	}
    
    public RequestBuilder HEAD(Uri uri, OkHttpClient okHttpClient) {
		okhttp3.Request.Builder okReqBuilder = new okhttp3.Request.Builder().url(uri.toString());
		return new RequestBuilder(uri, METHOD.HEAD, okReqBuilder, okHttpClient);
	}
    
    public RequestBuilder POST(Uri uri, OkHttpClient okHttpClient) {
		String url = uri.getScheme()+"://"+uri.getEncodedAuthority()+uri.getEncodedPath();
		okhttp3.Request.Builder okReqBuilder = new okhttp3.Request.Builder().url(url);
		return new RequestBuilder(uri, METHOD.POST, okReqBuilder, okHttpClient);
	}
    
    public RequestBuilder p4pGET(Uri uri, OkHttpClient okHttpClient) {
    	return GET(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), okHttpClient); 
    }
    
    public RequestBuilder p4pHEAD(Uri uri, OkHttpClient okHttpClient) {
    	return HEAD(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), okHttpClient);
    }
    
    public RequestBuilder p4pPOST(Uri uri, OkHttpClient okHttpClient) {
    	return POST(App.get().p4pInstanceParams().setupP4PHttpStdParams(uri), okHttpClient);
    }
    
    public RequestBuilder p4pGET(String uriStr, OkHttpClient okHttpClient) {
    	return p4pGET(Uri.parse(uriStr), okHttpClient);
    }
    
    public RequestBuilder p4pHEAD(String uriStr, OkHttpClient okHttpClient) {
    	return p4pHEAD(Uri.parse(uriStr), okHttpClient);
    }
    
    public RequestBuilder p4pPOST(String uriStr, OkHttpClient okHttpClient) {
    	return p4pPOST(Uri.parse(uriStr), okHttpClient);
    }

    /**
     * Keeps the cookies last received from each host in memory.
     */
    static class HostCookieJar implements CookieJar {
        /**
         * Cookies are matched only by exact host name; path, domain and expiry attributes are not
         * consulted when they are loaded.
         */
        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            List<Cookie> documentCookies;
            synchronized (cookiesByHost) {
                // Access is synchronized because OkHttp may call the jar from several threads at
                // once.
                documentCookies = cookiesByHost.get(httpUrl.host());
            }
            // A host with no stored cookies gets a new empty list; for a known host, the stored
            // list instance itself is returned.
            return documentCookies == null ? new ArrayList<Cookie>() : documentCookies;
        }

        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            synchronized (cookiesByHost) {
                // The list replaces everything stored for the host, so cookies not repeated in the
                // latest response are no longer sent.
                cookiesByHost.put(httpUrl.host(), list);
            }
        }

        final HashMap<String, List<Cookie>> cookiesByHost = new HashMap<>();
    }

    /**
     * Returns a copy of the given client with an in-memory per-host cookie jar.
     */
    public OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient base) {
        // Each call creates its own HostCookieJar, so clients made by separate calls do not share
        // cookies.
        OkHttpClient.Builder builder = base.newBuilder();
        builder.cookieJar(new HostCookieJar());
        // Adds the build-type network interceptor to this derived client as well.
        BuildTypeSettings.addNetworkInterceptor(builder);
        OkHttpClient res = builder.build();
        return res;
    }

    /**
     * Create http client that contains HTTP authorization config to access server with user authentication level.
     * Cached and reused.
     */
    public OkHttpClient getAuthorizedHttpClient(String login, String password) {
    	// The length prefix keeps different splits of the same text apart: login "ab" with
    	// password "cd" gives "2:abcd", while "a" with "bcd" gives "1:abcd". A null login becomes
    	// "4:null" followed by the password.
    	String clientKey = String.valueOf(login).length() + ":" + login + password;
    	OkHttpClient httpClient = mAuthorizedHttpClients.get(clientKey);
    	// A cached client is returned as it is; timeout fields changed after it was built do not
    	// apply to it.
    	if (httpClient != null)
    		return httpClient;
    	httpClient = getBaseHttpClient();
    	// Digest authentication from the okhttp-digest library answers the server's challenge with
    	// these credentials.
    	DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(login, password));
        OkHttpClient.Builder builder = httpClient.newBuilder()
            .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .authenticator(authenticator);
        BuildTypeSettings.addNetworkInterceptor(builder);
        httpClient = builder.build();
        // The cache is a plain HashMap with no locking, and entries are never removed during the
        // life of this instance.
        mAuthorizedHttpClients.put(clientKey, httpClient);
        return httpClient;
    }


    /**
     * Create http client that contains HTTP basic auth config to access server with user authentication level.
     * Cached and reused.
     */
    public OkHttpClient getAuthorizedHttpClientBasicAuth(final String login, final String password) {
        // The "BasicHttpAuth-" prefix keeps Basic and Digest clients for the same credentials in
        // separate cache entries.
        String clientKey = "BasicHttpAuth-" + String.valueOf(login).length() + ":" + login + password;
        OkHttpClient httpClient = mAuthorizedHttpClients.get(clientKey);
        if (httpClient != null)
            return httpClient;
        httpClient = getBaseHttpClient();
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.authenticator(new Authenticator() {
            @Override
            public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
                // Same limit as withBasicAuth: at most two retries with credentials before giving
                // up.
                if (responseCount(response) >= 3) {
                    return null; // If we've failed 3 times, give up.
                }
                String credential = okhttp3.Credentials.basic(login, password);
                return response.request().newBuilder().header("Authorization", credential).build();
            }
        });
        BuildTypeSettings.addNetworkInterceptor(builder);
        httpClient = builder.build();
        mAuthorizedHttpClients.put(clientKey, httpClient);
        return httpClient;
    }
    
    /**
     * Create base http client instance to be customized for further specific request (c.f. {@link #getAuthorizedHttpClient(String, String)}).
     */
    public OkHttpClient getBaseHttpClient() {
    	// A non-null mHttpClient is reused as it is; otherwise a client is built from the current
    	// timeout fields.
    	if(mHttpClient != null)
    		return mHttpClient;
    	// A new OkHttpClient is created and reconfigured, so it gets its own connection pool and
    	// dispatcher rather than sharing another client's.
    	OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
            .connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        BuildTypeSettings.addNetworkInterceptor(builder);
        return builder.build();
    }
    
    private OkHttpClient mHttpClient;

    /**
     * Shortcut for {@link #getAuthorizedHttpClient(String, String)} with credentials set at {@link C}
     */
	public OkHttpClient getP4PHttpClient() {
		// Reads the HTTP_USERNAME and HTTP_PASSWORD fields from C.get, so the client is the cached
		// digest client for that pair.
		C appConfig = C.get;
		return getAuthorizedHttpClient(appConfig.HTTP_USERNAME, appConfig.HTTP_PASSWORD);
	}
	
	/**
	 * Get request's OkHttp response's count (given current OkHttp implementation).
	 */
    public static int responseCount(okhttp3.Response response) {
        // Counts the response plus every earlier one in its priorResponse chain: a 401 answered
        // once and then returned again gives 2.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
}
