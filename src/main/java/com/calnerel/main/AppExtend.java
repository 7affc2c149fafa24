/*
 * Application subclass that keeps a static reference to itself, a shared Volley request queue and
 * an activity tracker for foreground and background checks. onCreate sets instance and registers
 * the tracker, so both static helpers depend on onCreate having run.
 */
package com.calnerel.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashSet;
import java.util.Set;

/**
 * 应用入口
 */
public class AppExtend extends Application {
    public static AppExtend instance;
    /** 前后台状态 */
    public static Lifecycle lifecycle = new Lifecycle();
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(lifecycle);
    }

    public static synchronized RequestQueue getRequestQueue() {
        // The queue is built on first use with the application as context; synchronized, so two
        // threads cannot build two queues.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(instance);
        return requestQueue;
    }

    /**
     * 记录可见的 Activity 数，为 0 时应用在后台：已恢复的（resume/pause），以及正在创建或已启动、尚未停止的
     */
    public static class Lifecycle implements ActivityLifecycleCallbacks {
        /**
         * Changed only through resume() and pause(), which other code calls; the resumed and
         * paused callbacks below do nothing.
         */
        private int resumed;
        private final Set<Activity> started = new HashSet<>();

        public void resume() {
            resumed++;
        }

        public void pause() {
            // The count never drops below 0, so an unmatched pause is ignored.
            if (resumed > 0) resumed--;
        }

        public boolean isInBackground() {
            // The app counts as in the background only when no resume is counted and no activity
            // sits between create or start and stop or destroy.
            return resumed == 0 && started.isEmpty();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Being a set, the same activity added at create and at start counts once.
            started.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started.remove(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            started.remove(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
