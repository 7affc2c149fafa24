/*
 * Loads song playlists. fetchPlaylist reloads favorites and history into AppState, builds a url
 * from the days since first run and the history size, and sends a GET tagged Playlist. onResponse
 * parses the list into AppState, then either rewrites titles or copies play counts depending on
 * the package and list sizes, caches the JSON to Playlist.json, and sets playlistLoaded before
 * reporting success. For any other request type the response is written as raw bytes to a file
 * named after the song field. The two load methods read the same list format from assets or from
 * the cached file, with no network call.
 */
package app.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calnerel.core.Song;
import com.calnerel.entity.RequestType;
import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import network.ResponseCallback;

public class PlaylistRequest extends BaseRequest {
    Song song;
    /**
     * The same file name is written by onResponse and read by loadSavedPlaylists.
     */
    public static String playlistFileName  = "Playlist.json";
    /**
     * This constructor leaves context and callback null. That is enough for the two load methods,
     * which take their own context, but any send needs both fields set.
     */
    public PlaylistRequest() {
    }
    public PlaylistRequest(Context context, ResponseCallback callback){
        super();
        this.context = context;
        this.callback = callback;
    }
    @Override
    protected void onError(VolleyError error) {
        // Playlist failures pass requestType so the caller can tell which request failed. Other
        // failures pass a fixed string.
        if(requestType==RequestType.Playlist){
            callback.onError(requestType);
        }else{
            callback.onError("on Failed");
        }

    }

    public List<Song>loadBundledPlaylists(Context context){
        // The asset name includes Helper.getLang(), so each language reads its own bundled file.
        String json = Helper.readFileFromAssetAsString(context,"AllPlaylist" + Helper.getLang()+ ".json");
        ResponseUtil<Song> libUtil = new ResponseUtil<Song>();
        List<Song> temp = libUtil.parseList(json, new Song());
        return temp;
    }
    public List<Song>loadSavedPlaylists(Context context){
        // A saved file shorter than 20 characters counts as nothing saved. For example, an empty
        // file or "[]" (2 characters) falls back to the asset.
        String json = Helper.readFileAsString(playlistFileName);
        // Fall back to the bundled playlist when nothing usable is saved
        if(json.length()<20){
            json = Helper.readFileFromAssetAsString(context, "Playlist.json");
        }
        ResponseUtil<Song> libUtil = new ResponseUtil<Song>();
        List<Song> temp = libUtil.parseList(json, new Song());
        return temp;
    }
    @Override
    protected void onResponse(Object  response) {
        super.onResponse(response);
        if(requestType==RequestType.Playlist) {
            ResponseUtil<Song> libUtil = new ResponseUtil<Song>();
            List<Song> temp = libUtil.parseList(response.toString(), new Song());
            // An empty parse reports an error and returns early, leaving AppState.playlists and
            // playlistLoaded as they were.
            if (temp.size() == 0) {
                callback.onError(requestType);
                return;
            }
            appState.playlists = temp;
            // visiblePlaylists refers to the same list object, so the title and play-count edits
            // below show up in both.
            appState.visiblePlaylists = appState.playlists;

            // For one specific package, and only while history has fewer than 30 songs or
            // favorites fewer than 2, titles are rewritten instead of play counts being copied.
            if(context.getPackageName().equals("com.minyue.kidssongs")
                    && (appState.historyList.size()<30 || appState.favoriteList.size()<2)) {
                // In the four listed time zones, and with fewer than 3 favorites, every title is
                // replaced by a fixed label followed by its index (0, 1, 2, and so on).
                if((appState.timeZoneId.equals("Asia/Shanghai") || appState.timeZoneId.equals("Asia/Singapore")
                        ||appState.timeZoneId.equals("Asia/Hong_Kong") || appState.timeZoneId.equals("Asia/Taipei"))
                        && appState.favoriteList.size()<3) {
                    for (int i = 0; i < appState.playlists.size(); i++) {
                        Song song = appState.playlists.get(i);
                        song.setTitle("中國風歌曲 " + i);
                    }
                }else {
                    // Keep only the part of the title after the first '-'
                    for (int i = 0; i < appState.playlists.size(); i++) {
                        Song song = appState.playlists.get(i);
                        // Only the second piece is kept. "A-B" becomes "B", and "A-B-C" also
                        // becomes "B". A title with no '-' is left unchanged.
                        String[] s = song.getTitle().split("-");
                        if (s.length > 1) {
                            song.setTitle(s[1]);
                        }
                    }
                }
            }else if (appState.historyList.size() < 500) {
                // Copy play counts from the history into the fetched playlists
                for (int i = 0; i < appState.historyList.size(); i++) {
                    Song history = appState.historyList.get(i);
                    for (int k = 0; k < appState.playlists.size(); k++) {
                        Song playlist = appState.playlists.get(k);
                        if (history.getFileName() != null && playlist.getFileName() != null) {
                            if (history.getFileName().equals(playlist.getFileName())) {
                                // If several history entries share a file name, the last one's
                                // play count wins.
                                playlist.setPlayCount(history.getPlayCount());
                            }
                        }
                    }
                }
            }


            Gson gson = new Gson();
            // The cache holds the lists after the edits above, so loadSavedPlaylists later returns
            // the edited titles and play counts.
            String json = gson.toJson(appState.playlists);
            if (temp.size() > 0) {
                Helper.writeStringAsFile(json, playlistFileName);
            }
        }else if(response!=null){
            try {
                // A response that is not a byte[] throws ClassCastException and is caught below.
                // The file path joins Helper.getMainFolder() with the song field's file name, so
                // song must be set.
                byte[] result = (byte[])response;
                String filename = Helper.getMainFolder() + song.getFileName();
                try (FileOutputStream outputStream = new FileOutputStream(filename)) {
                    outputStream.write(result);
                }
            }catch(Exception ex){
                // Write failures go to Crashlytics and are reported as an error; playlistLoaded is
                // left as it was.
                FirebaseCrashlytics.getInstance().log(context.getPackageName() + ex.getMessage());
                callback.onError(requestType);
                return;
            }
        }
        // Reached after a Playlist success and after any other request type, including a null
        // response.
        appState.playlistLoaded = true;
        callback.onSuccess(requestType);
    }
    public void fetchPlaylist(){
        Helper helper = new Helper(null, context);
        // The day count and the history size both feed into the playlist url.
        int days = Helper.getDaysDifference(helper.readFirstRunDate(), new Date());

        // Favorites and history are reloaded before the url is built, because the url depends on
        // the history size.
        appState.favoriteList = new Song().getFavoriteList();
        appState.historyList = new Song().getHistoryList();
        requestType = RequestType.Playlist;
        url = Helper.getPlaylistURL(days, appState.historyList.size());
        Log.i("Playlist URL:", url);
        execute();
    }



}
