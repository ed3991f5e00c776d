/*
 * Talks to an HTTP file-transfer service rooted at a configured path. It uploads a file with an
 * optional preview as a multipart PUT, downloads a file or a 360-wide preview by key into a local
 * file, and sends a GET to an info endpoint. Every request carries the same Basic authorization
 * header, built once in the constructor. Upload and download each create their own Volley queue
 * and enqueue one request. They then block the calling thread by polling a pending flag that the
 * response or error callback clears, and stop the queue afterwards. Download results are read back
 * from instance fields rather than returned by the callbacks.
 */
package quatezo.android.im.filetransfer;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.im.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferRest {
    private static final String LOG_TAG = "FileTransferRest";

    /**
     * Headers sent with every request of this instance, including those built by the inner request
     * class; the map holds only the Authorization entry.
     */
    private Map<String, String> mHeaders;
    /**
     * Set by the download callback once bytes reach the target file; it is reset to false at the
     * start of each download and returned once waiting ends.
     */
    private boolean mSuccess;
    private String mRestPath;
    /**
     * True while a download awaits its callback; either listener clears it, which ends the polling
     * loop in download.
     */
    private boolean mIsPending;

    private TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[0];
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType)
                throws CertificateException {
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType)
                throws CertificateException {
        }
    }};


    /**
     * Normalizes the base path to end with a slash so endpoint names can be appended directly,
     * e.g. "/files" becomes "/files/" and the upload endpoint becomes "/files/upload".
     */
    public FileTransferRest(String restPath) {
        mRestPath = restPath;
        if (!mRestPath.endsWith("/")) {
            mRestPath += "/";
        }

        mHeaders = new HashMap<>();
        // The Basic credentials are the full Jabber id and the IM password joined by a colon.
        // NO_WRAP keeps the Base64 text on one line, since a line break would split the header
        // value.
        mHeaders.put("Authorization", "Basic " +
                Base64.encodeToString(
                        (UserInfo.getFullJabberId() + ":" + ServerInfo.getIMPassword()).getBytes(),
                        Base64.NO_WRAP));
    }


    /**
     * Blocks the caller until a callback fires or about a minute passes, then returns
     * threadReference.key. The success callback sets that key only on status 200 with a JSON body
     * that contains "key".
     */
    public String uploadFile(final UploadManager.UploadFileThread threadReference, final String toJabberId) {

        String url = mRestPath + "upload?to=" + toJabberId + "&force=true";

        VolleyMultipartRequest multipartRequest =
                new VolleyMultipartRequest(Request.Method.PUT, url, new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            int responseCode = response.statusCode;
                            // Decodes the body with the charset named in the response headers;
                            // Volley's parseCharset falls back to ISO-8859-1 when none is given.
                            String responseData = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            ClientLog.i(LOG_TAG, "uploadFile: responseCode=" + responseCode + " data=" + responseData);
                            // Only an exact 200 counts; any other status is logged and leaves
                            // mIsSuccess and key untouched by this callback.
                            if (responseCode != 200) {
                                ClientLog.e(LOG_TAG, "uploadFile: " + responseData + "/" + response.headers);
                            } else {
                                // all fine parse result
                                JSONObject o = new JSONObject(responseData);
                                // getString throws JSONException if "key" is missing, which skips
                                // setting mIsSuccess but still reaches the pending reset below.
                                threadReference.key = o.getString("key");
                                threadReference.mIsSuccess = true;
                            }

                        } catch (UnsupportedEncodingException | JSONException e) {
                            ClientLog.e(LOG_TAG, "uploadFile exception " + e.getMessage());
                        }
                        // Cleared after the try so the waiting loop in uploadFile ends even when
                        // parsing failed.
                        threadReference.requestPending = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ClientLog.e(LOG_TAG, "uploadFile error response: " + error.getCause() + " message=" + error.getMessage());
                        // A failed request also clears the flag, so uploadFile returns early
                        // instead of waiting the full minute.
                        threadReference.requestPending = false;
                    }
                }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                // Form fields sent alongside the parts give sizes in bytes. A 2048-byte file with
                // a 512-byte preview yields fileSize=2048 and previewSize=512; previewSize is
                // omitted when there is no preview.
                Map<String, String> params = new HashMap<String, String>();
                if (threadReference.previewData != null) {
                    params.put("previewSize", String.valueOf(threadReference.previewData.length));
                }
                params.put("fileSize", String.valueOf(threadReference.fileData.length));
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                params.put("file", new DataPart(threadReference.filename, threadReference.fileData, threadReference.contentType));

                if (threadReference.previewData != null) {
                    // The preview part reuses the file name plus ".jpg" and is always labeled
                    // JPEG, e.g. report.pdf yields report.pdf.jpg.
                    params.put("preview", new DataPart(threadReference.filename + ".jpg", threadReference.previewData, "image/jpeg"));
                }

                return params;
            }
        };

        // Captured once so that the verifier below hands every check to the platform default.
        final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return defaultHostnameVerifier.verify(hostname, session);
            }
        };

        // Set before the request is enqueued, so a fast callback clearing it cannot be overwritten
        // afterwards.
        threadReference.requestPending = true;

        RequestQueue mRequestQueue = Volley.newRequestQueue(MobileClientApp.getInstance(),
                new HurlStack(null, trustedSslSocketFactory()) {
                    @Override
                    protected HttpURLConnection createConnection(URL url) throws IOException {
                        HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                        try {
                            // Applies the delegating verifier to each connection the stack opens;
                            // a failure here is only logged and the connection is still returned.
                            connection.setHostnameVerifier(hostnameVerifier);
                        } catch (Exception e) {
                            ClientLog.e(LOG_TAG, "HurlStack createConnection exception: " + e.getMessage());
                        }
                        return connection;
                    }
                });

        mRequestQueue.add(multipartRequest);

        // start request and wait
        int counter = 120; // 120 * 500ms = 1min
        // Each pass sleeps 500 ms, and the loop ends when the callback clears the flag or after
        // 120 passes. An interrupt is logged and the loop continues, so interruption does not
        // shorten the wait.
        while ((counter > 0) && threadReference.requestPending) {
            counter--;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ClientLog.e(LOG_TAG, "uploadFile exception on sleep " + e.getMessage());
            }
        }

        // Stops the dispatcher threads of the queue; each call builds a fresh queue, so none is
        // reused.
        mRequestQueue.stop();

        ClientLog.i(LOG_TAG, "upload file: success=" + threadReference.mIsSuccess + " key=" + threadReference.key);

        return threadReference.key;
    }

    public boolean downloadPreview(String key, File targetFile) {
        return download(key, targetFile, true);
    }

    public boolean downloadFile(String key, File targetFile) {
        return download(key, targetFile, false);
    }

    /**
     * Builds either preview/<key>?width=360 or download/<key> under the base path, fetches the raw
     * body and writes it to targetFile. For example, key abc in preview mode requests
     * preview/abc?width=360.
     */
    private boolean download(String key, final File targetFile, boolean isPreview) {
        ClientLog.i(LOG_TAG, "downloadFile: key=" + key + " targetFile=" + targetFile.getAbsolutePath());

        String action = isPreview ? "preview" : "download";
        String url = mRestPath + action + "/" + key;
        if (isPreview) url += "?width=360";

        // Reset so that a previous download's result cannot carry over into this one.
        mSuccess = false;

        Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                ClientLog.d(LOG_TAG, "download onResponse");
                try {
                    // A null body leaves mSuccess false but still clears the pending flag below.
                    if (response != null) {
                        InputStream is = new ByteArrayInputStream(response);
                        BufferedOutputStream baos = new BufferedOutputStream(new FileOutputStream(targetFile));
                        byte[] buffer = new byte[1024];
                        int len;
                        long total = 0;
                        // Copies in 1024-byte chunks and totals them for the log, e.g. a 2500-byte
                        // body is read as 1024, 1024 and 452.
                        while ((len = is.read(buffer)) != -1) {
                            total += len;
                            baos.write(buffer, 0, len);
                        }
                        baos.flush();
                        baos.close();
                        is.close();
                        ClientLog.d(LOG_TAG, "download onResponse: " + total + " bytes written");
                        mSuccess = true;
                    }
                } catch (IOException e) {
                    ClientLog.e(LOG_TAG, "downloadFile: exception " + e.getMessage());
                }

                mIsPending = false;
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse networkResponse = error.networkResponse;
                // networkResponse is null when no HTTP response arrived, such as on a connection
                // failure or a timeout.
                if (networkResponse != null) {
                    ClientLog.e(LOG_TAG, "downloadFile error: HTTP status=" + networkResponse.statusCode + " " + new String(networkResponse.data));
                } else {
                    ClientLog.e(LOG_TAG, "downloadFile unknown error");
                }
                mIsPending = false;
            }
        };

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                listener, errorListener);

        RequestQueue mRequestQueue = Volley.newRequestQueue(MobileClientApp.getInstance(),
                new HurlStack(null, trustedSslSocketFactory()));

        mRequestQueue.add(request);

        // start request and wait
        mIsPending = true;
        int counter = 120; // 120 * 500ms = 1min
        // Uses the same polling as upload: up to 120 sleeps of 500 ms, logging the remaining count
        // at verbose level on each pass.
        while ((counter > 0) && mIsPending) {
            counter--;
            ClientLog.v(LOG_TAG, "downloading... " + counter);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ClientLog.e(LOG_TAG, "downloadFile exception on sleep " + e.getMessage());
            }
        }
        mRequestQueue.stop();
        // True only if the success callback wrote the file before the wait ended.
        return mSuccess;
    }

    /**
     * Sends a GET to the info endpoint and returns at once without waiting. The response body is
     * ignored and either callback stops the queue, so nothing is reported to the caller.
     */
    public void info() {
        String url = mRestPath + "info";

        final RequestQueue queue = Volley.newRequestQueue(MobileClientApp.getInstance(),
                new HurlStack(null, trustedSslSocketFactory()));

        StringRequest currentRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ClientLog.e(LOG_TAG, "uploadFile error response: " + error.getCause() + " message=" + error.getMessage());
                        queue.stop();
                    }
                }
        ) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return mHeaders;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                return params;
            }
        };

        queue.add(currentRequest);
    }

    /**
     * A request that hands the raw body bytes to its listener instead of a parsed object. As an
     * inner class it sends the enclosing instance's mHeaders.
     */
    public class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        Map<String, String> responseHeaders;

        InputStreamVolleyRequest(int method, String mUrl, Response.Listener<byte[]> listener,
                                 Response.ErrorListener errorListener) {
            super(method, mUrl, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return new HashMap<>();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return mHeaders;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }


        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // The headers are stored on the request object but are not passed to the listener.
            responseHeaders = response.headers;
            ClientLog.i(LOG_TAG, "download http response " + response.statusCode);
            // Any response Volley treats as successful delivers its body unchanged; cache headers
            // are parsed even though caching is disabled in the constructor.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

    }


    private SSLSocketFactory trustedSslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAllCerts, new SecureRandom());

            return context.getSocketFactory();
        } catch (Exception e) {
            // Any failure to create or initialize the TLS context is rethrown as an
            // AssertionError, which none of the methods here catch.
            throw new AssertionError(e);
        }
    }
}
