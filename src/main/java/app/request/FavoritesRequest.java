/*
 * Syncs the user's favorite and history songs with the server. uploadFavorites merges both
 * AppState lists into one JSON array, labelling favorites 2 and history 1, and posts it.
 * onResponse parses the returned song list, splits it back into the two lists by that label,
 * replaces them in AppState and saves both through Helper before reporting success. A network
 * error, a nonzero result code or an empty list each end in the callback's onError.
 */
package app.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.calnerel.core.Song;
import com.calnerel.entity.AppMenuItem;
import com.calnerel.entity.ResultMessage;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;

import java.util.ArrayList;
import java.util.List;

import network.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoritesRequest extends BaseRequest{
    AppState appState = AppState.getInstance();
    public boolean syncing = false;
    /**
     * Sets only context, url and callback; requestType stays null in this class.
     */
    public FavoritesRequest(Context context, ResponseCallback callback) {
        this.context = context;
        this.url = "https://www.musicserver.example/music_api/api/Favorites?ID=";
        this.callback = callback;
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        ResponseUtil<Song> libUtil = new ResponseUtil<Song>();
        // A result code of 0 means success. Any other code passes the server's message to onError
        // and leaves AppState untouched.
        ResultMessage result = libUtil.parseSongResult(response.toString(), new Song());
        if(result.getCode()!=0){
            callback.onError(result.getMessage());
        }else {
            List<Song> temp = (List<Song>) result.getResult();
            // An empty list counts as an error, so the stored favorites and history are kept
            // rather than wiped.
            if (temp.size() > 0) {
                List<Song> flist = new ArrayList<>();
                List<Song> hlist = new ArrayList<>();
                Song song;
                for(int i = 0; i<temp.size();i++){
                    song = temp.get(i);
                    // favType 2 goes to favorites and 1 to history, as uploadFavorites labels
                    // them. Songs with any other value are dropped.
                    if(song.getFavType()==2){
                        flist.add(song);
                    }
                    if(song.getFavType()==1){
                        hlist.add(song);
                    }
                }
                // Both lists are replaced wholesale and then each one is saved to storage.
                appState.favoriteList = flist;
                appState.historyList = hlist;
                Helper.SaveFavorite();
                Helper.SavePlayHistory();
                callback.onSuccess("");
            } else {
                callback.onError("No list returned from the server");
            }
        }
    }
    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        callback.onError(error.getMessage());
    }

    /**
     * Needs appState.user to be set. Only songs whose status is below 2 are sent, and history
     * songs follow favorites in the array.
     */
    public void uploadFavorites(){
        List<Song> temp = new ArrayList<>();
        AppMenuItem menu;
        for(Song song : appState.favoriteList){
            if(song.getStatus()<2) {
                song.setUserID(appState.user.getID());
                song.setFavType(2);
                // getAppName() must not be null here. An empty name is filled from the menu item
                // whose app matches. Since the loop never breaks, the last matching item wins.
                if(song.getAppName().equals("")) {
                    for (int i = 0; i < appState.appMenuItems.size(); i++) {
                        menu = appState.appMenuItems.get(i);
                        if (menu.getApp().equals(song.getApp())) {
                            song.setAppName(menu.getCategory());
                        }
                    }
                }
                // No copy is made for favorites, so the player, file location, size and duration
                // are cleared on the songs held in appState.favoriteList itself.
                song.setPlayer(null);
                song.setFileLocation(null);
                song.setFileSize(0);
                song.setDuration(0);
                temp.add(song);
            }
        }
        for(Song song : appState.historyList){
            if(song.getStatus()<2) {
                // The playing song can be the same object in both lists: history sends a copy, so
                // its label 1 does not overwrite the favorite's 2.
                song = new Gson().fromJson(new Gson().toJson(song), Song.class);
                song.setUserID(appState.user.getID());
                song.setFavType(1);
                if(song.getAppName().equals("")) {
                    for (int i = 0; i < appState.appMenuItems.size(); i++) {
                        menu = appState.appMenuItems.get(i);
                        if (menu.getApp().equals(song.getApp())) {
                            song.setAppName(menu.getCategory());
                        }
                    }
                }
                // History copies keep their player and file fields, because only the favorites
                // loop clears them.
                temp.add(song);
            }
        }
        // The server needs at least one entry to know the user
        if(temp.size()==0){
            Song song = new Song();
            song.setUserID(appState.user.getID());
            temp.add(song);
        }
        Gson gson = new Gson();
        String json = gson.toJson(temp);
        // The Gson output is parsed back into an org.json array because executeWithJsonArray takes
        // a JSONArray. If parsing throws, only a log line is written and jsonArray stays null.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.e("Fav Services", e.getMessage());
        }
        executeWithJsonArray(jsonArray);
    }
}
