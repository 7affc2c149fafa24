/*
 * Downloads the version list and picks this app's entry as AppState.recommendConfig. onResponse
 * parses the JSON into Version objects, takes the first one whose app ID matches packageId or
 * whose app name matches appName, and reports success with requestType. Network errors, unreadable
 * JSON and a recommendConfig whose version is "100" report a fixed failure message. A parse
 * failure is also logged to Firebase Analytics.
 */
package app.request;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.Version;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;
import com.minyue.pianosong.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import network.ResponseCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class VersionRequest extends BaseRequest {
    public boolean loaded = false;
    AppState appState = AppState.getInstance();
    FirebaseAnalytics logger;
    public VersionRequest(Context context, ResponseCallback callback) {
        this.context = context;
        // The url comes from Helper.getVersionURL() once, at construction.
        this.url = Helper.getVersionURL();
        this.callback = callback;
        Log.i("Version", url);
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
        Type listType = new TypeToken<ArrayList<Version>>(){}.getType();
        Gson gson = new Gson();
        List<Version> versionList = null;
        try {
            versionList = gson.fromJson(response.toString(), listType);
        }catch (JsonSyntaxException exception){
            // A parse failure is logged as an analytics event with the url and reported through
            // onError below.
            Log.i("VersonJson:", exception.toString());
            Bundle bundle = new Bundle();
            bundle.putString("JsonUrl", url);
            logger.logEvent("JsonParseException", bundle);
        }


        if(versionList == null){
            callback.onError(context.getString(R.string.failedtogetversion));
            return;
        }
        // The break makes the first match win. If nothing matches, recommendConfig keeps its
        // earlier value and no success is sent.
        for(Version v: versionList){
            // getAppID() and getApp() must be non-null for every entry that is checked.
            if (v.getAppID().equals(appState.packageId) || v.getApp().equals(appState.appName)) {
                appState.recommendConfig = v;
                callback.onSuccess(requestType);
                break;
            }
        }
       // Runs whether or not a match was found, and needs recommendConfig to be non-null. If the
       // entry just matched has version "100", the callback receives onSuccess and then onError.
       if(appState.recommendConfig.getVersion().equals("100")){
           callback.onError(context.getString(R.string.failedtogetversion));
       }
    }
    public void requestAppVersion(){
        // This tag is handed back in onSuccess.
        requestType = RequestType.Version;
        execute();
    }
}
