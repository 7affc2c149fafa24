/*
 * Music track record carrying album, id, name, path, singer, size, time and lyric name, with plain
 * getters and setters. It can travel by Java serialization, which keeps every instance field, or
 * as an Android Parcelable, which wraps only name, time, path and singer in a Bundle. A track sent
 * through a Parcel therefore arrives with album, id, size and lrcName unset.
 */
package com.calnerel.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class REMusicInfo implements Serializable, Parcelable {

    private String musicAlbum;
    private int musicId;
    private String musicName;
    private String musicPath;
    private String musicSinger;
    private int musicSize;
    private int musicTime;
    private String lrcName;
    /**
     * Bundle keys shared by writeToParcel and createFromParcel, so each must be the same on both
     * sides.
     */
    private static final String KEY_MUSIC_NAME = "MusicName";
    private static final String KEY_MUSIC_TIME = "MusicTime";
    private static final String KEY_MUSIC_PATH = "MusicPath";
    private static final String KEY_MUSIC_SINGER = "MusicSinger";
    public static final String KEY_MUSIC_INFO = "REMusicInfo";

    /**
     * Reads the single Bundle that writeToParcel wrote. The keys read must match the ones written,
     * and any field not in the Bundle keeps its Java default of null or 0.
     */
    public static final Parcelable.Creator<REMusicInfo> CREATOR = new Parcelable.Creator<REMusicInfo>() {

        @Override
        public REMusicInfo createFromParcel(Parcel in) {

            REMusicInfo musicInfo = new REMusicInfo();
            Bundle data = new Bundle();
            data = in.readBundle();
            musicInfo.musicName = data.getString(KEY_MUSIC_NAME);
            musicInfo.musicTime = data.getInt(KEY_MUSIC_TIME);
            musicInfo.musicPath = data.getString(KEY_MUSIC_PATH);
            musicInfo.musicSinger = data.getString(KEY_MUSIC_SINGER);
            return musicInfo;
        }

        @Override
        public REMusicInfo[] newArray(int size) {
            return new REMusicInfo[size];
        }
    };

    public REMusicInfo() {
    }

    /**
     * Only musicTime is set; all other fields stay null or 0.
     */
    public REMusicInfo(int musicTime) {
        this.musicTime = musicTime;
    }

    public String getLRCName() {
        return lrcName;
    }

    public String getMusicAlbum() {
        return musicAlbum;
    }

    public int getMusicId() {
        return musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public String getMusicSinger() {
        return musicSinger;
    }

    public int getMusicSize() {
        return musicSize;
    }

    public int getMusicTime() {
        return musicTime;
    }

    public void setLRCName(String lrcName) {
        this.lrcName = lrcName;
    }

    public void setMusicAlbum(String musicAlbum) {
        this.musicAlbum = musicAlbum;
    }

    public void setMusicId(int musicId) {
        this.musicId = musicId;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setMusicSinger(String musicSinger) {
        this.musicSinger = musicSinger;
    }

    public void setMusicSize(int musicSize) {
        this.musicSize = musicSize;
    }

    public void setMusicTime(int musicTime) {
        this.musicTime = musicTime;
    }

    @Override
    public int describeContents() {

        // Returns 0, so no special objects such as file descriptors are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wrapping the values in a Bundle lets createFromParcel read them by key rather than by
        // write order.
        Bundle data = new Bundle();
        data.putString(KEY_MUSIC_NAME, musicName);
        data.putInt(KEY_MUSIC_TIME, musicTime);
        data.putString(KEY_MUSIC_PATH, musicPath);
        data.putString(KEY_MUSIC_SINGER, musicSinger);
        dest.writeBundle(data);
    }

    /**
     * Sets only musicId and lrcName, neither of which the parcel path carries.
     */
    public REMusicInfo(int id, String name) {
        musicId = id;
        lrcName = name;
    }

}
