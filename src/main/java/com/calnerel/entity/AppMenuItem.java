/*
 * Describes one app menu entry with a category, an app value and a type, built from JSON objects.
 * loadList reads an asset file whose name joins assetPrefix, Helper.getLang() and .json, and
 * passes the text to ResponseUtil.parseList with a blank AppMenuItem as the prototype. toString
 * returns the category, so any string conversion of an item shows it.
 */
package com.calnerel.entity;

import android.content.Context;

import codec.UrlCodec;

import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;

import java.util.List;

import org.json.JSONObject;

public class AppMenuItem {

    private String category = "";
    private String app = "";
    private static String assetPrefix = "W_App";
    private int rank = 0;
    private int type = 0;

    public String getApp() {
        return app;
    }

    /**
     * Instance method that ignores this object's fields. For example, if Helper.getLang() returned
     * "en", the asset read would be W_Appen.json.
     */
    public List<AppMenuItem> loadList(Context context) {
        String file = assetPrefix + Helper.getLang() + ".json";
        String json = Helper.readFileFromAssetAsString(context, file);
        return new ResponseUtil<AppMenuItem>().parseList(json, new AppMenuItem());
    }

    public String getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return category;
    }

    public AppMenuItem() {

    }

    public AppMenuItem(JSONObject obj) {
        // Each key is optional, and a missing one keeps its empty-string or 0 default. getString
        // and getInt throw on a wrong type; the catch then leaves the remaining fields as they
        // were before the failure.
        try {
            if (obj.has("Category")) {
                category = obj.getString("Category");
            }
            if (obj.has("App")) {
                app = obj.getString("App");
                // Long values are encoded, with '/' written as '_'
                if (app.length() > 20) {
                    app = app.replace("_", "/");
                    app = UrlCodec.decode(app, ResponseUtil.albumUrl);
                }
            }
            if (obj.has("Type")) {
                type = obj.getInt("Type");
            }

        } catch (Exception exe) {
            exe.printStackTrace();
        }

    }
}
