/*
 * Static helpers that build Volley requests, add them to the app-wide queue from AppExtend, and
 * wire listeners created by the given NetworkCallbacks. Each helper first cancels pending requests
 * with the same tag, so a newer request replaces an older one under that tag. The string helpers
 * send GET, form POST or form PUT and keep the request in lastRequest; the JSON helper sends a
 * JSONArray body with PUT, tagged by its URL. Creating listeners here also overwrites the static
 * listener fields in NetworkCallbacks.
 */
package network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.calnerel.main.AppExtend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyRequests {
    /**
     * Most recent string request built by any helper here; the JSON helper does not set it.
     */
    public static Utf8StringRequest lastRequest;

    public static void requestGet(Context context, String url, String tag, NetworkCallbacks networkCallback) {
        // Cancelled requests get no delivery, so only the newest request under a tag reaches the
        // callbacks.
        AppExtend.getRequestQueue().cancelAll(tag);
        lastRequest = new Utf8StringRequest(Request.Method.GET,
                url, networkCallback.createStringListener(),
                networkCallback.createErrorListener());
        lastRequest.setTag(tag);
        // Timeout is 10 seconds per attempt, with Volley's default retry count and backoff. It is
        // set before the request is queued, where a network thread may start it at once.
        lastRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppExtend.getRequestQueue().add(lastRequest);
    }


    public static void requestPost(Context context, String url, String tag, final Map<String, String> params, NetworkCallbacks networkCallback) {
        AppExtend.getRequestQueue().cancelAll(tag);
        lastRequest = new Utf8StringRequest(Request.Method.POST,
                url, networkCallback.createStringListener(),
                networkCallback.createErrorListener()) {
            // Returns the caller's map itself, so Volley encodes its contents as a form body when
            // it builds the body, not when this request is created.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }


        };

        lastRequest.setTag(tag);
        lastRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppExtend.getRequestQueue().add(lastRequest);
    }

    public static void requestJsonPost(Context context, String url, JSONArray parameters, NetworkCallbacks networkCallback) {
        // The tag is the URL itself, so a new call to the same URL cancels the earlier one
        // whatever its payload.
        AppExtend.getRequestQueue().cancelAll(url);
        // Sent with HTTP PUT, and with a JSON array rather than form fields as the body.
        Request<JSONObject> jsonRequest = new JsonArrayBodyRequest(Request.Method.PUT,
                url, parameters, networkCallback.createJsonListener(),
                networkCallback.createErrorListener()) {
        };

        // Set retry policy
        jsonRequest
                .setRetryPolicy(new DefaultRetryPolicy(
                        30 * 1000, 1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy above allows 30 seconds per attempt and one retry, unlike the 10-second
        // default-retry policy of the string helpers.
        jsonRequest.setTag(url);
        AppExtend.getRequestQueue().add(jsonRequest);
    }

    /**
     * Same flow as requestPost, but the form-encoded params go out with HTTP PUT.
     */
    public static void requestPut(Context context, String url, String tag, final Map<String, String> params, NetworkCallbacks networkCallback) {
        AppExtend.getRequestQueue().cancelAll(tag);
        lastRequest = new Utf8StringRequest(Request.Method.PUT,
                url, networkCallback.createStringListener(),
                networkCallback.createErrorListener()) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }


        };

        lastRequest.setTag(tag);
        lastRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppExtend.getRequestQueue().add(lastRequest);
    }
}
