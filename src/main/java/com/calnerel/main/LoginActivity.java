/*
 * Collects an email and a password and hands them to UserRequest for login or registration, with
 * this activity as the callback. UserRequest reports back through onSuccess, which answers
 * RESULT_OK and closes. Otherwise it reports through onError, which shows its text under the form
 * so the user can try again.
 */
package com.calnerel.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.minyue.pianosong.R;

import java.util.HashMap;
import java.util.Map;

import app.request.UserRequest;
import network.ResponseCallback;

/**
 * 登录/注册界面。成功时 UserRequest 已保存 "AppUser"，这里只回答 RESULT_OK，由调用方开始同步。
 */
public class LoginActivity extends Activity implements ResponseCallback {

    private EditText emailText;
    private EditText passwordText;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailText = (EditText) findViewById(R.id.loginEmail);
        passwordText = (EditText) findViewById(R.id.loginPassword);
        messageText = (TextView) findViewById(R.id.loginMessage);
        // A new UserRequest is made per click, and the activity serves as both its context and its
        // callback.
        findViewById(R.id.btnLogin).setOnClickListener(v -> new UserRequest(this, this).login(readParams()));
        findViewById(R.id.btnRegister).setOnClickListener(v -> new UserRequest(this, this).register(readParams()));
    }

    /**
     * Login and register send the same two fields.
     */
    private Map<String, String> readParams() {
        // Runs on every click, so an earlier error message is cleared before each new attempt.
        messageText.setText("");
        Map<String, String> params = new HashMap<>();
        params.put("Email", emailText.getText().toString().trim());
        // Only the email is trimmed, so spaces in the password are sent as typed.
        params.put("Password", passwordText.getText().toString());
        return params;
    }

    @Override
    public void onSuccess(Object object) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(Object object) {
        // UserRequest already chose the text: login failed, user exists, or connection failed.
        messageText.setText(String.valueOf(object));
    }
}
