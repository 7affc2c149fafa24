/*
 * Base class that adapts Volley response and error listeners onto two abstract handlers. Each
 * create method builds an anonymous listener that forwards to handleResponse or handleError,
 * stores it in a static field and returns it. Subclasses implement only the two handlers, and
 * string and JSON responses both arrive as Object, so handlers must check the type.
 */
package network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class NetworkCallbacks {

    /**
     * These fields are static, so each create call on any instance replaces the listener last
     * stored by any other.
     */
    public static Response.Listener<String> stringListener;
    public static Response.Listener<JSONObject> jsonListener;
    public static Response.ErrorListener errorListener;

    private Context context;

    public NetworkCallbacks(Context context) {
        this.context = context;
    }

    public Response.ErrorListener createErrorListener() {
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
            }
        };

        return errorListener;
    }

    public Response.Listener<JSONObject> createJsonListener() {
        jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }
        };

        return jsonListener;
    }

    public Response.Listener<String> createStringListener() {
        stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }
        };

        return stringListener;
    }

    public abstract void handleError(VolleyError error);

    public abstract void handleResponse(Object response);
}
