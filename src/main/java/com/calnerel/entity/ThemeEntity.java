/*
 * Theme record filled by Gson through the SerializedName keys Name, Theme and Images, where Images
 * holds file names separated by '|'. Size counts those entries, and both getFirstImage methods
 * build a URL for the first entry from the server URL held in AppState.
 */
package com.calnerel.entity;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.calnerel.main.AppState;

import java.io.Serializable;

@Keep
public class ThemeEntity implements Serializable {

    @SerializedName("Name")
    public String name;

    @SerializedName("Theme")
    public String theme;

    @SerializedName("Images")
    public String images;

    public int Size() {
        if (TextUtils.isEmpty(images)) return 0;
        // The pipe is escaped because split takes a regex. For example, "a.jpg|b.jpg" gives 2, and
        // "|" alone gives 0 because trailing empty pieces are dropped.
        String[] array = images.split("\\|");
        if (array.length == 0) return 0;
        return array.length;
    }

    public String getFirstImage() {
        if (TextUtils.isEmpty(images)) return "";
        String[] array = images.split("\\|");
        if (array.length == 0) return "";
        AppState state = AppState.getInstance();
        return state.serverEntity.getServerURL() + "/playerbgimages/" + array[0];
    }

    public String getFirstImage_T() {
        if (TextUtils.isEmpty(images)) return "";
        String[] array = images.split("\\|");
        if (array.length == 0) return "";
        AppState state = AppState.getInstance();
        // Uses the playerbgimages_t folder and inserts _t before .jpg, so a.jpg becomes a_t.jpg.
        // replace changes every .jpg in the name, not only the last.
        return state.serverEntity.getServerURL() + "/playerbgimages_t/" + array[0].replace(".jpg", "_t.jpg");
    }

}
