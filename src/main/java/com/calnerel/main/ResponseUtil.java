/*
 * Turns JSON answers into entity objects and holds shared dialog helpers and constants. Entities
 * are built by reflection: the item argument only supplies a class, whose public constructor
 * taking a JSONObject is called for each object. parseList returns whatever it built before a
 * failure. parseResult and parseSongResult wrap the Code, the Message and the built Result in a
 * ResultMessage, or give Code -1 with the exception text when the answer is not a JSON object.
 */
package com.calnerel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import com.calnerel.entity.ResultMessage;
import com.minyue.pianosong.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 解析服务器/资源中的 JSON，并提供通用的对话框与常量。
 * 列表是 JSON 数组，每项由实体的 JSONObject 构造方法解析；
 * 服务器应答为 {"Code": 0, "Message": "", "Result": 对象或数组}，Code 为 0 表示成功。
 */
public class ResponseUtil<T> {
    /** 播放控制广播 Action */
    public static final String playerControlAction = "com.minyue.pianosong.PLAYER_CONTROL";
    /** 播放状态广播 Action */
    public static final String musicStateAction = "com.minyue.pianosong.MUSIC_STATE";
    /** 缓冲进度广播 Action */
    public static final String bufferStateAction = "com.minyue.pianosong.BUFFER_STATE";
    /** UrlCodec 的密钥 */
    public static final String albumUrl = "album";
    /** 播放列表文件名前缀 */
    public static final String messageKey = "";
    /** 默认隐藏的歌手 */
    public static final String statusKey = "NotGoodStar";
    public static final String tokenKey = ";";
    public static final String defaultStars = "NotGoodStar;";
    public static final boolean debugEnabled = false;
    public static final int maxItems = 3;
    public static final int batchSize = 5;
    public static final int maxRetry = 60;
    public static final int pageSize = 5;
    public static final int minCount = 3;
    public static final int minVersion = 2;
    public static final int defaultLimit = 100;
    public static final int adsDelay = 3;
    public static final int maxListsize = 10;
    public static final Integer cacheMinutes = 60;

    public interface NeutralClickListener {
        void onNeutralClick();
    }

    /** 解析 JSON 数组，出错时返回已解析的部分 */
    public List<T> parseList(String json, T item) {
        List<T> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // With [a, b, c] where b fails to build, the list comes back holding only a; text
                // that is not an array gives an empty list.
                list.add(create(item, array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** 应答的 Result 是单个对象 */
    public ResultMessage parseResult(String json, T item) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject result = obj.optJSONObject("Result");
            // A missing Code reads as 0, and a Result that is missing or not an object gives a
            // null result rather than an error.
            return new ResultMessage(obj.optInt("Code"), obj.optString("Message"),
                    result == null ? null : create(item, result));
        } catch (Exception e) {
            return new ResultMessage(-1, e.toString(), null);
        }
    }

    /** 应答的 Result 是歌曲数组 */
    public ResultMessage parseSongResult(String json, T item) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray result = obj.optJSONArray("Result");
            return new ResultMessage(obj.optInt("Code"), obj.optString("Message"),
                    parseList(result == null ? "[]" : result.toString(), item));
        } catch (Exception e) {
            return new ResultMessage(-1, e.toString(), null);
        }
    }

    @SuppressWarnings("unchecked")
    private T create(T item, JSONObject obj) throws Exception {
        // The passed item is not added itself. getConstructor finds only public constructors, so
        // an entity without a public JSONObject constructor throws and ends parsing.
        return (T) item.getClass().getConstructor(JSONObject.class).newInstance(obj);
    }

    /** time（毫秒）距今不足 hours 小时 */
    public static boolean isWithinHours(int hours, long time) {
        // The long literal keeps the product in long, since 1,000 hours is 3.6 billion ms, past
        // int range. A time in the future gives a negative difference and counts as within.
        return new Date().getTime() - time < hours * 3600000L;
    }

    public static void showHint(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showErrorDialog(String message, Context context) {
        builder(context).setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, null).show();
    }

    public static void showHintDialog(int resId, Context context) {
        // Resolves the string first, then shows it untitled with an OK button that only closes.
        showErrorDialog(context.getString(resId), context);
    }

    public static void showHintDialog(String title, String message, Context context) {
        showTitledDialog(title, message, context);
    }

    public static void showTitledDialog(String title, String message, Context context) {
        builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, null).show();
    }

    public static void showMessageDialog(String title, int resId, Context context) {
        showTitledDialog(title, context.getString(resId), context);
    }

    /** 中性按钮执行 listener，另有取消按钮 */
    public static void showDialogWithNeutral(String message, Activity activity, String buttonText,
                                             final NeutralClickListener listener) {
        // Cancel only closes the dialog; only the neutral button calls the listener.
        builder(activity).setMessage(message)
                .setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNeutralClick();
                    }
                })
                .setNegativeButton(R.string.text_button_cancel, null).show();
    }

    private static AlertDialog.Builder builder(Context context) {
        // KITKAT_WATCH is API 20, so API 21 and later get the AlertTheme style.
        if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) return new AlertDialog.Builder(context, R.style.AlertTheme);
        return new AlertDialog.Builder(context);
    }
}
