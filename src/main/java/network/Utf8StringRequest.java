/*
 * Volley request that always decodes the body as UTF-8, whatever charset the response declares,
 * and hands the text to one string listener on delivery.
 */
package network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class Utf8StringRequest extends Request<String> {

    private final Response.Listener<String> listener;

    public Utf8StringRequest(int method, String url,
                             Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Adds an entry to the response's header map, which parseCacheHeaders below also
            // reads; decoding itself names the charset directly.
            response.headers.put("HTTP.CONTENT_TYPE", "utf-8");
            parsed = new String(response.data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported unsupported.
            parsed = new String(response.data);
        }
        // Cache metadata is taken from the response headers, so server caching headers still apply
        // to this result.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
