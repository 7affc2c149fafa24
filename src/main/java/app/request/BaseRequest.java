/*
 * Holds what every request shares (context, callback, url and request type) and sends it through
 * VolleyRequests as a GET, POST, PUT or JSON-array POST. Each send method wraps this object's
 * onResponse and onError in a NetworkCallbacks, so results come back through those two hooks,
 * which do nothing here. A subclass sets context, callback and url, usually sets requestType, then
 * calls one send method and overrides the hooks to handle the outcome.
 */
package app.request;

import android.content.Context;

import com.android.volley.VolleyError;
import com.calnerel.entity.RequestType;
import com.calnerel.main.AppState;

import java.util.Map;

import org.json.JSONArray;

import network.NetworkCallbacks;
import network.ResponseCallback;
import network.VolleyRequests;

public class BaseRequest {
    /**
     * context and callback start out null and url starts out empty. Each subclass must set them
     * before any send method runs, because the send methods read them at call time.
     */
    Context context;
    ResponseCallback callback;
    String url ="";
    RequestType requestType = null;
    /**
     * FavoritesRequest, ThemeRequest and VersionRequest declare their own field of this name,
     * which hides this one inside those classes. PlaylistRequest and UserRequest read this one.
     */
    AppState appState = AppState.getInstance();

    /**
     * Sends a GET to url, passing url as both the address and the second argument of requestGet.
     * The anonymous callbacks call back through BaseRequest.this, so a subclass override of
     * onResponse or onError receives the result.
     */
    protected void execute() {
        NetworkCallbacks netWorkCallbacks = new NetworkCallbacks(context) {
            @Override
            public void handleResponse(Object response) {
                BaseRequest.this.onResponse(response);
            }

            @Override
            public void handleError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        VolleyRequests.requestGet(context, url, url,  netWorkCallbacks);
    }
    /**
     * Same routing as execute, but params go out with requestPost.
     */
    protected void executeWithParams(final Map<String, String> params) {
        NetworkCallbacks netWorkCallbacks = new NetworkCallbacks(context) {
            @Override
            public void handleResponse(Object response) {
                BaseRequest.this.onResponse(response);
            }

            @Override
            public void handleError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        VolleyRequests.requestPost(context, url, url,params, netWorkCallbacks);
    }

    /**
     * Same routing as execute, but params go out with requestPut.
     */
    protected void executeWithFormData(final Map<String, String> params) {
        NetworkCallbacks netWorkCallbacks = new NetworkCallbacks(context) {
            @Override
            public void handleResponse(Object response) {
                BaseRequest.this.onResponse(response);
            }

            @Override
            public void handleError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        VolleyRequests.requestPut(context, url, url,params, netWorkCallbacks);
    }

    /**
     * Posts the array with requestJsonPost, which takes url only once.
     */
    protected void executeWithJsonArray( final JSONArray jsonArray) {
        NetworkCallbacks netWorkCallbacks = new NetworkCallbacks(context) {
            @Override
            public void handleResponse(Object response) {
                BaseRequest.this.onResponse(response);
            }

            @Override
            public void handleError(VolleyError error) {
                BaseRequest.this.onError(error);
            }
        };
        VolleyRequests.requestJsonPost(context, url, jsonArray, netWorkCallbacks);
    }



    /**
     * Empty default hooks. Subclasses override them, and their calls to super are harmless.
     */
    protected void onResponse(Object response) {
    }
    protected void onError(VolleyError error){

    }
}
