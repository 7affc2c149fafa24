/*
 * Cloud user record, built from server JSON or read back with Gson from the saved "AppUser" file;
 * Gson fills the fields by their names. An ID of 0 marks no signed-in user, which SyncManager
 * reports as 0.
 */
package com.calnerel.entity;

import androidx.annotation.Keep;

import com.calnerel.main.Helper;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 云端用户；登录后以 "AppUser" 保存在包目录
 */
@Keep
public class User {
    private int ID;
    private String Email = "";
    private String Password = "";

    public User() {
    }

    public User(JSONObject obj) {
        ID = obj.optInt("ID");
        Email = obj.optString("Email");
        Password = obj.optString("Password");
    }

    /** 读取保存的用户，没有时为空用户 */
    public User getUser() {
        String json = Helper.readFileAsStringFromPackage("AppUser");
        try {
            // getUser does not use this object's fields. Empty or unreadable saved data, where
            // Gson returns null or throws, gives a blank User with ID 0.
            User user = new Gson().fromJson(json, User.class);
            if (user != null) return user;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new User();
    }

    public int getID() {
        return ID;
    }

    public String getEmail() {
        return Email;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }
}
