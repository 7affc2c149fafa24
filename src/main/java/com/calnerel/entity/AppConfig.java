/*
 * Holds the app's ad, theme, language and Firebase settings, filled from one JSON object by the
 * JSONObject constructor, while the no-argument constructor keeps the field defaults. Keys read
 * with optString or optInt are always assigned, so a missing key yields an empty string or 0 and
 * replaces the default. Keys guarded by has() keep the default when they are absent. App and Theme
 * may arrive encoded and are decoded in the constructor, and getThemeList supplies a built-in list
 * while the field is still null.
 */
package com.calnerel.entity;

import java.io.Serializable;

import codec.UrlCodec;

import com.calnerel.main.ResponseUtil;

import org.json.JSONObject;

public class AppConfig implements Serializable {

    /**
     * Stays null unless the JSON carries Admob_APP_ID.
     */
    private String admobAppId = null;
    private String appId;
    private String publicKey;
    private String inAppId;
    private String admobBannerId = "YOUR_ADMOB_BANNER_ID";

    private String admobInterId = "YOUR_ADMOB_INTERSTITIAL_ID";
    
    private String appOpenId = "YOUR_ADMOB_APP_OPEN_ID";

    private String admobBannerList = "YOUR_ADMOB_BANNER_ID";

    private String fbBannerId = "YOUR_FB_BANNER_ID";

    private String fbInterId = "YOUR_FB_INTERSTITIAL_ID";

    /**
     * Both numeric ids keep these initializers unless the InmobiBanner or InmobiInter keys are
     * present, and they are then read with optLong.
     */
    private long inmobiBannerId = 1529194941142L;

    private long inmobiInterId = 1527418580572L;

    private String themeList;
    /**
     * Read with optInt, so it is 0 when IsMusicOrSong is absent or not numeric.
     */
    private int musicOrSong;
    private String langs;
    private String lrcLangs;
    private String firebaseInterConfig = "task_completetion_ad_unit_id";
    private String firebaseInterUser = "YueYu_InterUser";
    private String firebaseThemeConfig = "YueYu_Theme_Config";
    private String firebaseThemeUser = "YueYu_Theme_User";
    private boolean twoDays = false;

    private boolean hideInterstitial = false;
    private boolean defaultShowLrcWin = false;
    private String admobRewardId = "YOUR_ADMOB_REWARD_ID";

    /**
     * status and limited stay 0 and false unless the JSON carries Status and Limited.
     */
    private int status;
    private boolean limited = false;

    private boolean reserved1 = false;
    private boolean reserved2 = false;

    private String nativeId = "YOUR_ADMOB_NATIVE_ID";
    private String rewardId = "YOUR_ADMOB_REWARDED_ID";

    public AppConfig() {

    }

    public int getStatus() {
        return status;
    }

    public boolean isLimited() {
        return limited;
    }

    public String getBannerId() {
        return admobBannerId;
    }

    public String getInterId() {
        return admobInterId;
    }

    public String getApp() {
        return appId;
    }

    public String getAppOpenId() {
        return appOpenId;
    }

    public int getMusicOrSong() {
        return musicOrSong;
    }

    public String getLrcLangs() {
        return lrcLangs;
    }

    public String getLangs() {
        return langs;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getThemeList() {
        // Only a null field, as after the no-argument constructor, gets the built-in list of 40
        // pipe-separated entries. That list is stored in the field, so later calls return it
        // directly.
        if (themeList == null) {
            themeList = "L_FGXZ_01|L_FGXZ_02|L_FGXZ_03|L_FGXZ_04|L_FGXZ_05|L_FGXZ_06|L_FGXZ_07|L_FGXZ_08|L_FGXZ_09|L_FGXZ_10|"
                    +"L_FGXZ_11|L_FGXZ_12|L_FGXZ_13|L_FGXZ_14|L_FGXZ_15|L_FGXZ_16|L_FGXZ_17|L_FGXZ_18|L_FGXZ_19|L_FGXZ_20|"
                    +"L_FGXZ_21|L_FGXZ_22|L_FGXZ_23|L_FGXZ_24|L_FGXZ_25|L_FGXZ_26|L_FGXZ_27|L_FGXZ_28|L_FGXZ_29|L_FGXZ_30|"
                    +"L_FGXZ_31|L_FGXZ_32|L_FGXZ_33|L_FGXZ_34|L_FGXZ_35|L_FGXZ_36|L_FGXZ_37|L_FGXZ_38|L_FGXZ_39|L_FGXZ_40";
        }
        return themeList;
    }

    public boolean isDefaultShowLrcWin() {
        return defaultShowLrcWin;
    }

    public boolean isTwoDays() {
        return twoDays;
    }

    public void setHideInterstitial(boolean hideInterstitial) {
        this.hideInterstitial = hideInterstitial;
    }

    public AppConfig(JSONObject obj) {

        // optString returns an empty string for a missing key, so these lines replace the initial
        // defaults even when the key is absent.
        admobBannerId = obj.optString("AdmobID");
        admobInterId = obj.optString("AdmobInterID");
        appId = obj.optString("App");
        // Values longer than 20 characters are treated as encoded: '_' is turned back into '/'
        // before UrlCodec.decode is called with ResponseUtil.albumUrl. Shorter values are used as
        // given.
        if (appId.length() > 20) {
            appId = appId.replace("_", "/");
            appId = UrlCodec.decode(appId, ResponseUtil.albumUrl);
        }
        inAppId = obj.optString("InAppID");
        themeList = obj.optString("Theme");
        // A theme list without separators is encoded
        if (!themeList.contains("|")) {
            // Uses the same replace-then-decode order as App. An absent Theme key gives an empty
            // string, which has no '|' and so also takes this path.
            themeList = themeList.replace("_", "/");
            themeList = UrlCodec.decode(themeList, ResponseUtil.albumUrl);
        }
        musicOrSong = obj.optInt("IsMusicOrSong");
        publicKey = obj.optString("Base64EncodedPublicKey");
        langs = obj.optString("Langs");
        lrcLangs = obj.optString("LRCLangs");
        admobBannerList = obj.optString("Admob_Banner_List");

        firebaseInterConfig = obj.optString("FirebaseInterConfig");
        firebaseInterUser = obj.optString("FirebaseInterUser");
        firebaseThemeConfig = obj.optString("FirebaseThemeConfig");
        firebaseThemeUser = obj.optString("FirebaseThemeUser");

        // From here on, each has() guard means an absent key keeps the field initializer, while a
        // present key overrides it even with an empty or false value.
        if (obj.has("Admob_APP_ID"))
            admobAppId = obj.optString("Admob_APP_ID");

        if (obj.has("TwoDays"))
            twoDays = obj.optBoolean("TwoDays");

        if (obj.has("HideInterstitial"))
            hideInterstitial = obj.optBoolean("HideInterstitial");

        if (obj.has("Admob_Reward"))
            admobRewardId = obj.optString("Admob_Reward");

        if (obj.has("FBBannerID"))
            fbBannerId = obj.optString("FBBannerID");

        if (obj.has("FBInterID"))
            fbInterId = obj.optString("FBInterID");

        if (obj.has("InmobiBanner"))
            inmobiBannerId = obj.optLong("InmobiBanner");

        if (obj.has("InmobiInter"))
            inmobiInterId = obj.optLong("InmobiInter");

        if (obj.has("DefaultShowLrcWin"))
            defaultShowLrcWin = obj.optBoolean("DefaultShowLrcWin");

        if (obj.has("NativeID"))
            nativeId = obj.optString("NativeID");

        if (obj.has("RewardID"))
            rewardId = obj.optString("RewardID");

        if (obj.has("AppOpenID"))
            appOpenId = obj.optString("AppOpenID");

        if (obj.has("Status"))
            status = obj.optInt("Status");

        if (obj.has("Limited"))
            limited = obj.optBoolean("Limited");
    }

}
