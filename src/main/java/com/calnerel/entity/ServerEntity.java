/*
 * Holds three server addresses with built-in defaults, which JSON objects can override.
 * getServerList reads the raw resource server and lets ResponseUtil.parseList build one entry per
 * object. A value without the text http is treated as encoded and decoded in the constructor.
 */
package com.calnerel.entity;

import android.content.Context;

import androidx.annotation.Keep;

import codec.UrlCodec;

import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;
import com.minyue.pianosong.R;

import java.util.List;

import org.json.JSONObject;

@Keep
public class ServerEntity {

    private String ServerURL = "https://www.mainsite.example/";
    private String ServiceURL = "https://www.apisite.example/";
    private String DisplayURL = "http://www.mainsite.example";

    public static List<ServerEntity> getServerList(Context context) {
        String txt = Helper.readFromRaw(context, R.raw.server);
        return new ResponseUtil<ServerEntity>().parseList(txt, new ServerEntity());
    }

    /**
     * Lazily replaces a null DisplayURL, for example after setDisplayURL(null), with a fallback
     * address, and keeps it in the field.
     */
    public String getDisplayURL() {
        if (DisplayURL == null) {
            DisplayURL = "http://www.fallbacksite.example";
        }
        return DisplayURL;
    }

    public String getServerURL() {
        return ServerURL;
    }

    public String getServiceURL() {
        return ServiceURL;
    }

    public void setDisplayURL(String displayURL) {
        DisplayURL = displayURL;
    }

    public void setServerURL(String serverURL) {
        ServerURL = serverURL;
    }

    public void setServiceURL(String serviceURL) {
        ServiceURL = serviceURL;
    }

    public ServerEntity() {

    }

    public ServerEntity(JSONObject obj)
    {
        try {
            // Values without a scheme are encoded, with '/' written as '_'
            if (obj.has("DisplayURL")) {
                DisplayURL = obj.getString("DisplayURL");
                // This is a substring test, so any value containing http anywhere is used
                // unchanged. Otherwise '_' becomes '/' before UrlCodec.decode is called with
                // ResponseUtil.albumUrl.
                if (!DisplayURL.contains("http")) {
                    DisplayURL = DisplayURL.replace("_", "/");
                    DisplayURL = UrlCodec.decode(DisplayURL, ResponseUtil.albumUrl);
                }
            }
            if (obj.has("ServerURL")) {
                ServerURL = obj.getString("ServerURL");
                if (!ServerURL.contains("http")) {
                    ServerURL = ServerURL.replace("_", "/");
                    ServerURL = UrlCodec.decode(ServerURL, ResponseUtil.albumUrl);
                }
            }
            if (obj.has("ServiceURL")) {
                ServiceURL = obj.getString("ServiceURL");
                if (!ServiceURL.contains("http")) {
                    ServiceURL= ServiceURL.replace("_", "/");
                    ServiceURL = UrlCodec.decode(ServiceURL, ResponseUtil.albumUrl);
                }
            }
        } catch (Exception exe) {
            // Any failure is swallowed: fields already assigned keep their new values, and later
            // ones keep their defaults.
            ;
        }
    }

}
