/*
 * Model of one playlist entry, built from server JSON, from a Parcel or by hand, and stored in the
 * favourites, history and playlist files. Identity rests on FileName alone, so lists find and
 * remove songs by file name whatever the other fields hold. The static withAppName fills the
 * display category from AppState's menu items. getFavoriteList and getHistoryList read the saved
 * files back as Song lists. Parcel writing and reading must keep the same field order.
 */
package com.calnerel.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.calnerel.entity.AppMenuItem;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One song of a playlist. The field names are the server's JSON keys, so the lists Gson writes
 * (Favorite.json, PlayHistorylist.json, the saved playlist) read back through the JSON
 * constructor. Two songs are equal when their file names are.
 */
@Keep
public class Song implements Parcelable {

    private String App = "";
    private String AppName = "";
    private String Title = "";
    private String FileName;
    private String LRC = "";
    private int Type;
    private int Status;
    private int FavType;
    private int PlayCount;
    private int UserID;
    private String FileLocation;
    private long FileSize;
    private int Duration;
    private String Player;

    public Song() {
    }

    public Song(String app, String fileName, String title) {
        App = app;
        FileName = fileName;
        // A null title is stored as "", so songs built here never return null from getTitle.
        Title = title == null ? "" : title;
    }

    /**
     * A missing key gives "" for App, AppName, Title and LRC, but null for FileName, FileLocation
     * and Player; number fields fall to 0.
     */
    public Song(JSONObject obj) {
        App = obj.optString("App");
        AppName = obj.optString("AppName");
        Title = obj.optString("Title");
        FileName = obj.optString("FileName", null);
        LRC = obj.optString("LRC");
        Type = obj.optInt("Type");
        Status = obj.optInt("Status");
        FavType = obj.optInt("FavType");
        PlayCount = obj.optInt("PlayCount");
        UserID = obj.optInt("UserID");
        FileLocation = obj.optString("FileLocation", null);
        FileSize = obj.optLong("FileSize");
        Duration = obj.optInt("Duration");
        Player = obj.optString("Player", null);
    }

    /**
     * Fills a blank app name from the menu item of the same app and returns the same song.
     */
    public static Song withAppName(Song song) {
        // Only the first menu item whose app equals the song's is used. Its category replaces
        // AppName whether or not AppName was blank, and with no match, or an empty appMenuItems,
        // the song comes back unchanged.
        List<AppMenuItem> items = AppState.getInstance().appMenuItems;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getApp().equals(song.getApp())) {
                song.setAppName(items.get(i).getCategory());
                break;
            }
        }
        return song;
    }

    /** 读取保存的喜爱列表 */
    public List<Song> getFavoriteList() {
        // This reads no fields of this song, so any Song, even a blank one, can be used to call
        // it.
        return readList("Favorite.json");
    }

    /** 读取保存的播放历史 */
    public List<Song> getHistoryList() {
        return readList("PlayHistorylist.json");
    }

    private List<Song> readList(String fileName) {
        String json = Helper.readFileAsString(fileName);
        // Text shorter than two characters cannot hold a JSON array, whose shortest form is "[]",
        // so an empty file gives an empty list without parsing.
        if (json.length() < 2) {
            return new ArrayList<>();
        }
        return new ResponseUtil<Song>().parseList(json, new Song());
    }

    public String getApp() {
        return App;
    }

    public void setApp(String app) {
        App = app;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getLRC() {
        return LRC;
    }

    public int getType() {
        return Type;
    }

    public int getStatus() {
        return Status;
    }

    public int getFavType() {
        return FavType;
    }

    public void setFavType(int favType) {
        FavType = favType;
    }

    public int getPlayCount() {
        return PlayCount;
    }

    public void setPlayCount(int playCount) {
        PlayCount = playCount;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public String getFileLocation() {
        return FileLocation;
    }

    public void setFileLocation(String fileLocation) {
        FileLocation = fileLocation;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public void setPlayer(String player) {
        Player = player;
    }

    @Override
    public boolean equals(Object o) {
        // Only FileName counts. Two songs with file "a.mp3" but different titles are equal, and
        // two songs without a file name are equal too.
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        String other = ((Song) o).FileName;
        return FileName == null ? other == null : FileName.equals(other);
    }

    @Override
    public int hashCode() {
        // This matches equals: equal file names give equal hashes, and every song without a file
        // name hashes to 0.
        return FileName == null ? 0 : FileName.hashCode();
    }

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them. A field added to one
            // side must go into the other at the same place, or every later field is read wrong.
            Song s = new Song();
            s.App = in.readString();
            s.AppName = in.readString();
            s.Title = in.readString();
            s.FileName = in.readString();
            s.LRC = in.readString();
            s.Type = in.readInt();
            s.Status = in.readInt();
            s.FavType = in.readInt();
            s.PlayCount = in.readInt();
            s.UserID = in.readInt();
            s.FileLocation = in.readString();
            s.FileSize = in.readLong();
            s.Duration = in.readInt();
            s.Player = in.readString();
            return s;
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(App);
        dest.writeString(AppName);
        dest.writeString(Title);
        dest.writeString(FileName);
        dest.writeString(LRC);
        dest.writeInt(Type);
        dest.writeInt(Status);
        dest.writeInt(FavType);
        dest.writeInt(PlayCount);
        dest.writeInt(UserID);
        dest.writeString(FileLocation);
        dest.writeLong(FileSize);
        dest.writeInt(Duration);
        dest.writeString(Player);
    }
}
