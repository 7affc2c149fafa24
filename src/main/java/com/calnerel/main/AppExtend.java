package com.calnerel.main;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 应用入口
 */
public class AppExtend extends Application {
    public static AppExtend instance;
    /** 前后台状态 */
    public static final Lifecycle lifecycle = new Lifecycle();
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(instance);
        return requestQueue;
    }

    /**
     * 记录可见的 Activity 数，为 0 时应用在后台
     */
    public static class Lifecycle {
        private int resumed;

        public void resume() {
            resumed++;
        }

        public void pause() {
            if (resumed > 0) resumed--;
        }

        public boolean isInBackground() {
            return resumed == 0;
        }
    }
}
