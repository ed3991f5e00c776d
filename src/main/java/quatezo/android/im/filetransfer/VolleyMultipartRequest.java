package quatezo.android.im.filetransfer;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request that sends multipart/form-data: the text fields of getParams() and the files
 * of getByteData(), each file part with its name and content type. The listener gets the raw
 * network response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";

    private final String mBoundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    /** A file of the form: its file name, its bytes and its content type. */
    public static class DataPart {
        private final String mFileName;
        private final byte[] mContent;
        private final String mType;

        public DataPart(String fileName, byte[] content, String type) {
            mFileName = fileName;
            mContent = content;
            mType = type;
        }

        String getFileName() {
            return mFileName;
        }

        byte[] getContent() {
            return mContent;
        }

        String getType() {
            return mType;
        }
    }

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /** The files to send, by form field name; none by default. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(out, TWO_HYPHENS + mBoundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=" + getParamsEncoding() + LINE_END);
                    write(out, LINE_END);
                    out.write(entry.getValue().getBytes(getParamsEncoding()));
                    write(out, LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(out, TWO_HYPHENS + mBoundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + part.getFileName() + "\"" + LINE_END);
                    if (part.getType() != null && !part.getType().trim().isEmpty()) {
                        write(out, "Content-Type: " + part.getType() + LINE_END);
                    }
                    write(out, LINE_END);
                    out.write(part.getContent());
                    write(out, LINE_END);
                }
            }
            write(out, TWO_HYPHENS + mBoundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            throw new AuthFailureError("multipart body can't be written: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }
}
