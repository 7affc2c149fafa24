/*
 * Fetches the player theme list, a JSON array at a fixed path under the configured server URL, and
 * passes the parsed ThemeEntity list to the callback. requestThemes sends the GET. A network error
 * and unreadable JSON both end in callback.onError with the same string resource, and a parse
 * failure is also logged to Firebase Analytics along with the url.
 */
package app.request;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.ThemeEntity;
import com.calnerel.main.AppState;
import com.minyue.pianosong.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import network.ResponseCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class ThemeRequest extends BaseRequest {
   public boolean loaded = false;
    AppState appState = AppState.getInstance();
    FirebaseAnalytics logger;

    public ThemeRequest(Context context, ResponseCallback callback) {
        this.context = context;
        // The url is fixed at construction, so appState.serverEntity must be set beforehand, and
        // later server changes do not affect this instance.
        this.url = appState.serverEntity.getServerURL() +  "playerbgimages/Theme.json";
        this.callback = callback;
        Log.i("Theme", url);
        logger = FirebaseAnalytics.getInstance(context);
    }



    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        callback.onError(context.getString(R.string.failedtogetversion));
    }
    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        // A TypeToken carries the generic ArrayList<ThemeEntity> type to Gson, which a plain class
        // literal cannot.
        Type listType = new TypeToken<ArrayList<ThemeEntity>>(){}.getType();
        Gson gson = new Gson();
        List<ThemeEntity> themeList = null;
        try {
            themeList = gson.fromJson(response.toString(), listType);
        }catch (JsonSyntaxException exception){
            Log.i("ThemeJson:", exception.toString());
            Bundle bundle = new Bundle();
            bundle.putString("ThemeUrl", url);
            logger.logEvent("JsonParseException", bundle);
        }
        // A list that can't be read is reported as a failure, so the caller stops waiting.
        if(themeList == null){
            callback.onError(context.getString(R.string.failedtogetversion));
            return;
        }
        // An empty array such as "[]" yields an empty list, which is still reported as success.
        callback.onSuccess(themeList);
    }
    public void requestThemes(){
        // The tag is set to Version, but this class's handlers never read requestType.
        requestType = RequestType.Version;
        execute();
    }
}
