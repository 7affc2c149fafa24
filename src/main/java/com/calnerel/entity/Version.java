/*
 * Version and promotion settings, built either with defaults by the no-argument constructor or
 * from JSON. The JSON constructor sets each field only when its key is present, so absent keys
 * keep the field initializers. Accessors are plain getters and setters.
 */
package com.calnerel.entity;

import androidx.annotation.Keep;

import org.json.JSONObject;

@Keep
public class Version {

    private String App;
    private String Version;
    private String NewURL;
    private boolean hideSupport;
    private boolean ShowLaunchAds = false;
    private boolean ShowRecommand = true;
    private String RecommandTo = "pub:Example Studio";
    private boolean CopyRight = false;
    private String NotGoodStar = "";
    private boolean ExitRecommand = true;
    private String AppID = "#";
    private String RelatedApp = "pub:Demo Label";
    private boolean ForeUpdate = false;

    public String getApp() {
        return App;
    }

    public String getAppID() {
        return AppID;
    }

    public String getNewURL() {
        return NewURL;
    }

    public String getNotGoodStar() {
        return NotGoodStar;
    }

    public String getRecommandTo() {
        return RecommandTo;
    }

    public String getRelatedApp() {
        return RelatedApp;
    }

    public String getVersion() {
        return Version;
    }

    public boolean isCopyRight() {
        return CopyRight;
    }

    public boolean isExitRecommand() {
        return ExitRecommand;
    }

    public boolean isForeUpdate() {
        return ForeUpdate;
    }

    public boolean isHideSupport() {
        return hideSupport;
    }

    public boolean isShowLaunchAds() {
        return ShowLaunchAds;
    }

    public boolean isShowRecommand() {
        return ShowRecommand;
    }

    public void setApp(String app) {
        App = app;
    }

    public void setAppID(String appID) {
        AppID = appID;
    }

    public void setCopyRight(boolean copyRight) {
        CopyRight = copyRight;
    }

    public void setExitRecommand(boolean exitRecommand) {
        ExitRecommand = exitRecommand;
    }

    public void setForeUpdate(boolean foreUpdate) {
        ForeUpdate = foreUpdate;
    }

    public void setHideSupport(boolean hideSupport) {
        this.hideSupport = hideSupport;
    }

    public void setNewURL(String newURL) {
        NewURL = newURL;
    }

    public void setNotGoodStar(String notGoodStar) {
        NotGoodStar = notGoodStar;
    }

    public void setRecommandTo(String recommandTo) {
        RecommandTo = recommandTo;
    }

    public void setRelatedApp(String relatedApp) {
        RelatedApp = relatedApp;
    }

    public void setShowLaunchAds(boolean showLaunchAds) {
        ShowLaunchAds = showLaunchAds;
    }

    public void setShowRecommand(boolean showRecommand) {
        ShowRecommand = showRecommand;
    }

    public void setVersion(String version) {
        Version = version;
    }

    /**
     * Defaults used without JSON: an empty app and new URL, and the version string 100.
     */
    public Version() {
        App = "";
        Version = "100";
        NewURL = "";
    }

    public Version(JSONObject obj) {
        // Unlike the no-argument constructor, App starts as # here, and Version and NewURL stay
        // null unless their keys are present.
        App = "#";

        // getString and getBoolean throw on a value of the wrong type, and the catch then stops
        // reading. For example, if ShowRecommand held the string yes, RecommandTo and every field
        // after it would keep their defaults. RelatedApp uses optString and does not throw.
        try {
            if (obj.has("App"))
                App = obj.getString("App");

            if (obj.has("Version"))
                Version = obj.getString("Version");

            if (obj.has("NewURL"))
                NewURL = obj.getString("NewURL");

            if (obj.has("HideSupport"))
                hideSupport = obj.getBoolean("HideSupport");

            if (obj.has("ShowLaunchAds"))
                ShowLaunchAds = obj.getBoolean("ShowLaunchAds");

            if (obj.has("ShowRecommand"))
                ShowRecommand = obj.getBoolean("ShowRecommand");

            if (obj.has("RecommandTo"))
                RecommandTo = obj.getString("RecommandTo");

            if (obj.has("CopyRight"))
                CopyRight = obj.getBoolean("CopyRight");

            if (obj.has("NotGoodStar"))
                NotGoodStar = obj.getString("NotGoodStar");

            if (obj.has("ExitRecommand"))
                ExitRecommand = obj.getBoolean("ExitRecommand");

            if (obj.has("AppID"))
                AppID = obj.getString("AppID");

            if (obj.has("RelatedApp"))
                RelatedApp = obj.optString("RelatedApp");

            if (obj.has("ForeUpdate"))
                ForeUpdate = obj.getBoolean("ForeUpdate");

        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

}
