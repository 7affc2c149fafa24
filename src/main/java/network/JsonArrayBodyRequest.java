/*
 * A Volley request whose body is a JSONArray's text and whose answer is parsed as a JSONObject;
 * parse failures reach the error listener as ParseError.
 */
package network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Sends a JSONArray as the body and reads the answer as a JSONObject.
 */
public class JsonArrayBodyRequest extends JsonRequest<JSONObject> {

    public JsonArrayBodyRequest(int method, String url, JSONArray body,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null array sends no body.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to PROTOCOL_CHARSET.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
