/*
 * Static helpers that derive menu lists from the shared AppState singleton. getApplistFromConfig
 * filters the configured app menu items, keeps up to five at random and puts a text_all entry
 * first, storing the result in appList. getApplistFromFavorite sorts the favorite and history
 * songs by app and builds one display-name list from each, each led by the same text_all string.
 * getTodayMusic reads appList, so it yields songs only after getApplistFromConfig has filled it
 * with six entries.
 */
package com.calnerel.entity;

import androidx.annotation.Keep;

import com.calnerel.core.Song;
import com.calnerel.main.AppExtend;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;
import com.calnerel.main.LocaleUtil;
import com.calnerel.main.ResponseUtil;
import com.minyue.pianosong.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class MenuData {

    /**
     * The stricter filter (type below 2) applies outside the chinastore channel when times,
     * history size or rewards is under its threshold. Otherwise types below 3 qualify. For
     * example, times 2 with ResponseUtil.adsDelay 5 outside chinastore takes the stricter branch.
     * Items with an empty category are skipped in both branches.
     */
    public static void getApplistFromConfig(int times, int rewards) {
        AppState data = AppState.getInstance();
        List<AppMenuItem> items = new ArrayList<>();
        if (!data.channel.contains("chinastore")
                && (times < ResponseUtil.adsDelay || data.historyList.size() < ResponseUtil.maxListsize || rewards < 1)) {
            for (int i = 0; i < data.appMenuItems.size(); i++) {
                AppMenuItem item = data.appMenuItems.get(i);
                if (item.getType() < 2 && !item.getCategory().isEmpty()) {
                    items.add(item);
                }
            }
        } else {
            for (int i = 0; i < data.appMenuItems.size(); i++) {
                AppMenuItem item = data.appMenuItems.get(i);
                if (item.getType() < 3 && !item.getCategory().isEmpty()) {
                    items.add(item);
                }
            }
        }
        // Shuffling before trimming lets each call keep a different random set of up to five
        // items. subList returns a view of the shuffled list, and add(0) below inserts through
        // that view.
        Collections.shuffle(items);
        items = items.subList(0, Math.min(items.size(), 5));
        // The blank item's app is an empty string, so index 0 holds no app and real entries start
        // at 1. appList therefore holds at most 6 items.
        AppMenuItem item = new AppMenuItem();
        item.setCategory(LocaleUtil.getLocalizedString(R.string.text_all, AppExtend.instance));
        items.add(0, item);
        data.appList = items;
    }

    public static void getApplistFromFavorite() {
        AppState data = AppState.getInstance();
        // Both lists are sorted in place by app, ignoring case, so songs of one app sit together;
        // the loops below rely on this to keep one name per app.
        Collections.sort(data.favoriteList, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                Song sa = (Song) a;
                Song sb = (Song) b;
                return sa.getApp().compareToIgnoreCase(sb.getApp());
            }
        });
        Collections.sort(data.historyList, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                Song sa = (Song) a;
                Song sb = (Song) b;
                return sa.getApp().compareToIgnoreCase(sb.getApp());
            }
        });
        data.favoriteApps = new ArrayList<>();
        String all = LocaleUtil.getLocalizedString(R.string.text_all, AppExtend.instance);
        data.favoriteApps.add(all);
        String app = "";
        // Set when a favorite had no app name and was refilled through Song.withAppName. It
        // triggers Helper.SaveFavorite once after the loop.
        boolean needSave = false;
        for (int i = 0; i < data.favoriteList.size(); i++) {
            Song song = data.favoriteList.get(i);
            String name = song.getAppName();
            if (name.isEmpty()) {
                song = Song.withAppName(song);
                name = song.getAppName();
                needSave = true;
            }
            if (name.isEmpty()) {
                continue;
            }
            String appNew = song.getApp();
            // Skips a song whose app equals the last kept one, so each run of one app adds a
            // single name. For example, apps A, A, B give names for A and B only. Songs with no
            // name never update app.
            if (!app.isEmpty() && appNew.equals(app)) {
                continue;
            }
            app = appNew;
            data.favoriteApps.add(name);
        }
        if (needSave) {
            Helper.SaveFavorite();
        }
        data.songAppNames = new ArrayList<>();
        all = LocaleUtil.getLocalizedString(R.string.text_all, AppExtend.instance);
        data.songAppNames.add(all);
        app = "";
        // Same pass over the history list, except that refilled names do not trigger a save.
        for (int i = 0; i < data.historyList.size(); i++) {
            Song song = data.historyList.get(i);
            String name = song.getAppName();
            if (name.isEmpty()) {
                song = Song.withAppName(song);
                name = song.getAppName();
            }
            if (name.isEmpty()) {
                continue;
            }
            String appNew = song.getApp();
            if (!app.isEmpty() && appNew.equals(app)) {
                continue;
            }
            app = appNew;
            data.songAppNames.add(name);
        }
    }

    /**
     * Returns an empty list and leaves todaySongs unchanged when appList has fewer than six
     * entries. Otherwise it collects up to 20 songs of type below 2 for each app at indexes 1 to
     * 5, in that order, skipping index 0, the text_all entry. For example, if the app at index 1
     * has 30 matching songs, only the first 20 in allSongs order are taken.
     */
    public static List<Song> getTodayMusic() {
        AppState data = AppState.getInstance();
        List<Song> datas = new ArrayList<>();
        if (data.appList.size() < 6) return datas;

        int count = 0;
        String app = data.appList.get(1).getApp();
        for (int i = 0; i < data.allSongs.size(); i++) {
            Song song = data.allSongs.get(i);
            if (song.getApp().equals(app) && song.getType() < 2) {
                count++;
                datas.add(song);
            }
            // The check runs after each song, so scanning stops as soon as the 20th match is
            // added.
            if (count == 20) break;
        }
        count = 0;
        app = data.appList.get(2).getApp();
        for (int i = 0; i < data.allSongs.size(); i++) {
            Song song = data.allSongs.get(i);
            if (song.getApp().equals(app) && song.getType() < 2) {
                count++;
                datas.add(song);
            }
            if (count == 20) break;
        }
        count = 0;
        app = data.appList.get(3).getApp();
        for (int i = 0; i < data.allSongs.size(); i++) {
            Song song = data.allSongs.get(i);
            if (song.getApp().equals(app) && song.getType() < 2) {
                count++;
                datas.add(song);
            }
            if (count == 20) break;
        }
        count = 0;
        app = data.appList.get(4).getApp();
        for (int i = 0; i < data.allSongs.size(); i++) {
            Song song = data.allSongs.get(i);
            if (song.getApp().equals(app) && song.getType() < 2) {
                count++;
                datas.add(song);
            }
            if (count == 20) break;
        }
        count = 0;
        app = data.appList.get(5).getApp();
        for (int i = 0; i < data.allSongs.size(); i++) {
            Song song = data.allSongs.get(i);
            if (song.getApp().equals(app) && song.getType() < 2) {
                count++;
                datas.add(song);
            }
            if (count == 20) break;
        }
        data.todaySongs = datas;
        return datas;
    }

}
