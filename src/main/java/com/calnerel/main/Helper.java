/*
 * Shared helpers for storage, dates, server URLs and settings, plus instance methods over
 * SharedPreferences. Files live in one cache subfolder, which getMainFolder and getPackageFolder
 * both return. When a write fails, writeStringAsFile falls back to a preference keyed by the file
 * name, and readFileAsString(key) reads that preference when the file yields fewer than 8
 * characters. URL builders combine AppState fields with language and app suffixes. Every instance
 * method works through the static myContext, which each constructor overwrites and the preference
 * accessors fill from AppExtend.instance when it is null, so creating any Helper changes the
 * context for all of them.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.PrefKeys;

import app.request.PlaylistRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import preference.PreferenceHelper;

import com.google.gson.Gson;

import encoding.EncodingDetector;

@Keep
public class Helper
{
    /**
     * The SDK level is read once at class load; getColor branches on it.
     */
    public static final int version = android.os.Build.VERSION.SDK_INT;
    
    /**
     * Sets the static myContext, replacing the one stored by any earlier Helper.
     */
    public Helper(Context context)
    {
        myContext = context;
    }
    
    /**
     * Only this constructor stores an Activity; the context still goes to the shared static field.
     */
    public Helper(Activity activity, Context context)
    {
        myContext = context;
        myActivity = activity;
    }
    
    /**
     * Both static fields hold the package name and are computed when the class first loads, so
     * AppExtend.instance must exist by then; getMainFolder2 uses MainFolder.
     */
    static String PackageFolder = AppExtend.instance.getPackageName();
    
    static String MainFolder = AppExtend.instance.getPackageName();
    
    /**
     * Writes the favorites as JSON to Favorite.json in the cache folder. Nothing is written when
     * the list is empty or no network is reported, so an earlier file is left as it was.
     */
    public static void SaveFavorite()
    {
        AppState appstate = AppState.getInstance();
        if (appstate.favoriteList.size() == 0)
        {
            return;
        }
        // Building this Helper also resets the static myContext to the application context.
        if (new Helper(null, AppExtend.instance).isNetworkAvailable() == false)
        {
            return;
        }
        // The favorites are copied into a plain ArrayList before Gson serializes them.
        Gson gson = new Gson();
        List<Song> songs = new ArrayList<Song>();
        songs.addAll(appstate.favoriteList);
        String json_str = gson.toJson(songs);
        
        Helper.writeStringAsFile(json_str, "Favorite.json");
    }
    
    /**
     * Same steps as SaveFavorite, applied to the play history and written to PlayHistorylist.json.
     */
    public static void SavePlayHistory()
    {
        AppState appstate = AppState.getInstance();
        if (appstate.historyList.size() == 0)
        {
            return;
        }
        if (new Helper(null, AppExtend.instance).isNetworkAvailable() == false)
        {
            return;
        }
        
        Gson gson = new Gson();
        List<Song> songs = new ArrayList<Song>();
        songs.addAll(appstate.historyList);
        String json_str = gson.toJson(songs);
        Helper.writeStringAsFile(json_str, "PlayHistorylist.json");
    }
    
    /**
     * Looks only in the cache folder from getMainFolder; because getPackageFolder resolves to the
     * same folder, the check also serves readFileAsStringFromPackage.
     */
    public static boolean checkFileExists(String filename)
    {
        if (filename == null)
            return false;
        
        File downloadedImage = new File(getMainFolder(), filename);
        
        return downloadedImage.isFile();
    }
    
    /**
     * True when main.101.<packageId>.obb exists as a regular file under Android/obb/<packageId> on
     * external storage; unlike getPackageSize, it creates no directory.
     */
    static boolean checkPackageExists()
    {
        File expDir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + AppState.getInstance().packageId);
        String packagefileName = "main.101." + AppState.getInstance().packageId + ".obb";
        File downloadedImage = new File(expDir.getAbsolutePath(), packagefileName);
        if (downloadedImage.isFile())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns the difference in milliseconds, positive when l is later than r; both dates must be
     * non-null.
     */
    public static long compareTo(Date l, Date r)
    {
        long l1 = l.getTime();
        long l2 = r.getTime();
        return (l1 - l2);
    }
    
    /**
     * The \A delimiter matches only at the start of the input, so the single token is the whole
     * stream, and an empty stream yields "". The Scanner is never closed here, so the caller keeps
     * ownership of the stream.
     */
    public static String convertStreamToString(java.io.InputStream is)
    {
        @SuppressWarnings("resource")
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
    /**
     * Re-encodes each char as one ISO-8859-1 byte and decodes those bytes as UTF-8, which turns
     * UTF-8 text that was read as Latin-1 back into its characters; for example, the two chars
     * "Ã©" become "é". Returns null only if a charset is unsupported.
     */
    public static String convertToUTF8(String s)
    {
        String out = null;
        try
        {
            out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return null;
        }
        return out;
    }
    
    /**
     * Decodes an image file into a Drawable in two passes: first only its bounds, then the pixels,
     * subsampled so the bitmap fits a quarter of the maximum heap. Returns null on an I/O failure
     * or when decoding yields no bitmap, and needs the static myContext to be set.
     */
    public static Drawable decodeFile(String filename)
    {
        // Decode image size
        
        Bitmap b = null;
        try
        {
            File f = new File(filename);
            // Get the dimensions of the bitmap
            BitmapFactory.Options bmpfactoryoptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
            // memory is allocated.
            bmpfactoryoptions.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            try
            {
                BitmapFactory.decodeStream(fis, null, bmpfactoryoptions);
                
            }
            finally
            {
                fis.close();
            }
            
            // Determine how much to scale down the image
            int targetheapsize = 25;
            
            // A quarter of the heap limit, divided before multiplying; for example, a 256 MiB
            // limit gives 268435456 / 100 * 25 = 67108850 bytes.
            int maxmemory = (int)(Runtime.getRuntime().maxMemory() / 100 * targetheapsize);
            
            int w = bmpfactoryoptions.outWidth;
            int h = bmpfactoryoptions.outHeight;
            
            int ratio = 1;
            
            // Assumes 4 bytes per pixel and doubles the ratio until the scaled size fits, since
            // inSampleSize works in powers of two. With the budget above, a 4000x3000 image needs
            // 48000000 bytes and keeps ratio 1. With a 128 MiB limit (33554425 bytes) it moves to
            // ratio 2, which needs 2000*1500*4 = 12000000 bytes.
            while (w / ratio * (h / ratio) * 4 > maxmemory)
            {
                ratio = ratio * 2;
            }
            // Fresh options leave inJustDecodeBounds false, so the second pass decodes the pixels.
            bmpfactoryoptions = new BitmapFactory.Options();
            bmpfactoryoptions.inSampleSize = ratio;
            
            FileInputStream fin = new FileInputStream(f);
            try
            {
                b = BitmapFactory.decodeStream(fin, null, bmpfactoryoptions);
            }
            finally
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {}
            }
            
        }
        catch (IOException e)
        {
            return null;
        }
        if (b == null)
        {
            return null;
        }
        
        // The ImageView only serves to wrap the bitmap in a Drawable for the caller.
        ImageView bkimage = new ImageView(myContext);
        bkimage.setImageBitmap(b);
        
        return bkimage.getDrawable();
        
    }
    
    /**
     * The path is the package folder plus filename; a missing file just makes delete return false,
     * and exceptions are only logged.
     */
    public static void deleteFile(String filename)
    {
        try
        {
            String path = getPackageFolder() + filename;
            File file = new File(path);
            file.delete();
        }
        catch (Exception e)
        {
            Log.i("Helper", e.getMessage());
        }
        
    }
    
    /**
     * Keeps only the songs whose file exists in the cache folder, groups them by app name in
     * descending order, and stores each distinct app name, in that order, in
     * AppState.playlistApps.
     */
    public static List<Song> filterPlaylist(List<Song> l)
    {
        AppState.getInstance().favoritesFiltered = true;
        List<Song> playlist = new ArrayList<Song>();
        // Walks backwards, so the kept songs start out in the reverse of the input order.
        for (int i = l.size() - 1; i >= 0; i--)
        {
            Song song = l.get(i);
            String filename = song.getFileName();
            if (Helper.checkFileExists(filename))
            {
                playlist.add(song);
            }
        }
        // Collections.sort is stable, so songs of the same app keep that reversed order. Comparing
        // s2 to s1 sorts app names in descending order; for example, apps A, B, A with all files
        // present become B, A, A.
        Collections.sort(playlist, new Comparator<Object>()
        {
            public int compare(Object s1, Object s2)
            {
                
                String l = ((Song)s1).getApp();
                
                int i = ((Song)s2).getApp().compareTo(l);
                return i;
            }
        });
        // Equal app names are now adjacent, so adding a name only when it changes lists each app
        // once: B, A for the example above.
        List<String> apps = new ArrayList<String>();
        String curapp = "";
        for (int i = 0; i < playlist.size(); i++)
        {
            Song song = playlist.get(i);
            String app = song.getApp();
            if (curapp.isEmpty() || curapp.equals(app) == false)
            {
                curapp = app;
                apps.add(app);
            }
        }
        AppState.getInstance().playlistApps = apps;
        
        return playlist;
    }
    
    /**
     * Uses ContextCompat on Android 6.0 (M) and later, and the older Resources.getColor below
     * that.
     */
    public static final int getColor(Context context, int id)
    {
        if (version >= Build.VERSION_CODES.M)
        {
            return ContextCompat.getColor(context, id);
        }
        else
        {
            return context.getResources().getColor(id);
        }
    }
    
    /**
     * TimeUnit.convert truncates toward zero, so 47 hours counts as 1 day and 23 hours as 0.
     * Returns 0 when either date is null, and a negative count when endDate is earlier.
     */
    public static int getDaysDifference(Date startDate, Date endDate)
    {
        if (startDate == null || endDate == null)
        {
            return 0;
        }
        long diff = endDate.getTime() - startDate.getTime();
        long result = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        
        return (int)result;
    }
    
    /**
     * Builds the language suffix used in playlist file names. It starts as "_" plus
     * AppState.language, is replaced by "_" plus the saved curLang preference when that is set,
     * and gets "_2day" appended when the config enables it and dayDiff is below 2, the favorites
     * list is below ResponseUtil.batchSize or secondsDiff is below ResponseUtil.maxRetry. For
     * example, curLang "en" with dayDiff 1 gives "_en_2day".
     */
    public static String getLang(int dayDiff, int secondsDiff)
    {
        AppState appstate = AppState.getInstance();
        String suffix = "";
        if (appstate.language != "")
        {
            suffix = "_" + appstate.language;
        }
        Helper h = new Helper(null, AppExtend.instance);
        h.loadIntData(PrefKeys.intDataKey);
        String curlang = h.loadStringData("curLang");
        if (!curlang.isEmpty())
        {
            suffix = "_" + curlang;
        }
        
        AppConfig appConfig = appstate.appConfig;
        if (appConfig.isTwoDays())
        {
            if (dayDiff < 2 || appstate.favoriteList.size() < ResponseUtil.batchSize || secondsDiff < ResponseUtil.maxRetry)
            {
                suffix += "_2day";
            }
        }
        return suffix;
    }
    
    /**
     * Creates cacheDir/XuefengCache when it is missing and returns it with a trailing slash, so
     * callers can append a file name directly.
     */
    public static String getMainFolder()
    {
        File folder = new File(AppExtend.instance.getCacheDir(), "XuefengCache");
        if (!folder.exists() || !folder.isDirectory())
        {
            folder.mkdirs();
        }
        
        String filePath = folder.getAbsoluteFile() + "/";
        return filePath;
    }
    
    /**
     * Same pattern, but under external storage at Android/data/<package name>.
     */
    public static String getMainFolder2()
    {
        File folder = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + MainFolder);
        if (!folder.exists() || !folder.isDirectory())
        {
            folder.mkdirs();
        }
        
        String filePath = folder.getAbsoluteFile() + "/";
        return filePath;
    }
    
    /**
     * Picks the suffix for the version URL from substrings of packageId; "xfchina" is tested
     * first, so an id containing both gives "_china".
     */
    public static String getMaoYing()
    {
        if (AppState.getInstance().packageId.contains("xfchina"))
        {
            return "_china";
        }
        else if (AppState.getInstance().packageId.contains("maoying"))
        {
            return "_maoying";
        }
        return "";
    }
    
    /**
     * Whole minutes, truncated toward zero; 0 when either date is null.
     */
    public static int getMinsDifference(Date startDate, Date endDate)
    {
        if (startDate == null || endDate == null)
        {
            return 0;
        }
        long diff = endDate.getTime() - startDate.getTime();
        long result = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        return (int)result;
    }
    
    /**
     * Returns the file name only; checkPackageExists and getPackageSize build the same name
     * themselves.
     */
    static String getPackageFileName()
    {
        String packagefileName = "main.101." + AppState.getInstance().packageId + ".obb";
        return packagefileName;
    }
    
    /**
     * Resolves to the same folder as getMainFolder.
     */
    public static String getPackageFolder()
    {
        Environment.getExternalStorageDirectory();
        File folder = new File(AppExtend.instance.getCacheDir(), "XuefengCache");
        if (!folder.exists() || !folder.isDirectory())
        {
            folder.mkdirs();
        }
        
        String filePath = folder.getAbsoluteFile() + "/";
        return filePath;
    }
    
    /**
     * Creates the obb directory when it is missing, then returns the obb file's length in bytes,
     * or 0 when it is not a regular file.
     */
    static long getPackageSize()
    {
        File expDir = new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + AppState.getInstance().packageId);
        if (!expDir.exists() || !expDir.isDirectory())
        {
            expDir.mkdirs();
        }
        
        String packagefileName = "main.101." + AppState.getInstance().packageId + ".obb";
        File downloadedImage = new File(expDir.getAbsolutePath(), packagefileName);
        long size = 0;
        if (downloadedImage.isFile())
        {
            size = downloadedImage.length();
            return size;
        }
        else
        {
            return 0;
        }
    }
    
    public static String getPlaylistURL(int dayDiff, int secondsDiff)
    {
        AppState appstate = AppState.getInstance();
        TimeZone timeZone = TimeZone.getDefault();
        // Under the Asia/Shanghai time zone, with app name GeMingGeQu and secondsDiff below 30,
        // AppState.appName is changed to Guitar. The change stays in shared state, so later URLs
        // also use Guitar.
        if (timeZone.getID().equals("Asia/Shanghai") == true && appstate.appName.equals("GeMingGeQu") && secondsDiff < 30)
        {
            appstate.appName = "Guitar";
        }
        // For example, app name Guitar and getLang "_en" give "Product/app/Guitar/" + messageKey +
        // "Guitar_Playlist_en.json", which is appended to the server URL.
        String playlisturl = "Product/app/" + appstate.appName + "/" + ResponseUtil.messageKey + appstate.appName + "_Playlist" + getLang(dayDiff, secondsDiff) + ".json";
        
        return appstate.serverEntity.getServerURL() + playlisturl;
    }
    
    /**
     * Whole seconds, truncated toward zero and narrowed to int; 0 when either date is null.
     */
    public static int getSecondsDifference(Date startDate, Date endDate)
    {
        if (startDate == null || endDate == null)
        {
            return 0;
        }
        long diff = endDate.getTime() - startDate.getTime();
        long result = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
        return (int)result;
    }
    
    /**
     * Returns "_" plus the app language only when the configured lyric languages contain it;
     * otherwise, including when that list is null, the suffix is empty.
     */
    public static String getValidLRCLang()
    {
        AppState appstate = AppState.getInstance();
        String suffix = "";
        if (appstate.appConfig.getLrcLangs() != null && appstate.appConfig.getLrcLangs().contains(appstate.language))
        {
            suffix = appstate.language;
        }
        
        if (suffix != "")
        {
            suffix = "_" + suffix;
        }
        return suffix;
    }
    
    /**
     * For example, a packageId containing "maoying" gives the server URL plus
     * "android_maoying/versions2020.json".
     */
    public static String getVersionURL()
    {
        AppState appstate = AppState.getInstance();
        String playlisturl = "android" + getMaoYing() + "/versions2020.json";
        
        return appstate.serverEntity.getServerURL() + playlisturl;
    }
    
    public static boolean isHor(Context context)
    {
        int ori = context.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else
            return false;
    }
    
    /**
     * True for the large and xlarge screen-size buckets; the theme screen uses it to pick its
     * column count and ad spacing.
     */
    public static boolean isTablet(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Locale.getLanguage returns only the language code, so "zh" matches every Chinese region.
     */
    public static boolean isZn(Context context)
    {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equalsIgnoreCase(language) || "zh-CN".equalsIgnoreCase(language))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Reads from the cache folder and falls back to the preference with the same key when the text
     * is under 8 characters, which includes an absent file (""). This is the read side of the
     * fallback in writeStringAsFile.
     */
    public static String readFileAsString(String key)
    {
        String str = Helper.readFileAsString(key, getMainFolder());// 读缓存目录文件
        if (str.length() < 8)
        {
            str = new Helper(null, AppExtend.instance).loadStringData(key); // 尝试读偏好设置
        }
        return str;
    }
    
    /**
     * Returns "" when the file is absent from the cache folder. Line breaks are dropped because
     * readLine strips them, a read error is logged and the text read so far is returned, and a
     * leading byte-order mark U+FEFF is removed.
     */
    public static String readFileAsString(String filename, String folderName)
    {
        String data = "";
        StringBuilder ReturnString = new StringBuilder();
        if (!checkFileExists(filename))
        {
            return data;
        }
        
        try
        {
            File file = new File(folderName + filename);
            // The charset comes from EncodingDetector for this path rather than being fixed.
            String encoding = EncodingDetector.getEncoding(folderName + filename);
            FileInputStream fin = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin, encoding));
            String s = null;
            while ((s = reader.readLine()) != null)
            {
                ReturnString.append(s);
            }
            reader.close();
        }
        catch (FileNotFoundException e)
        {
            Log.d("Read a file", e.toString());
        }
        catch (IOException e)
        {
            Log.d("Read a file", e.toString());
        }
        data = ReturnString.toString();
        
        if (data != null && data.startsWith("\uFEFF"))
        {
            data = data.substring(1);
        }
        
        return data;
    }
    
    public static String readFileAsStringFromPackage(String key)
    {
        String str = Helper.readFileAsString(key, getPackageFolder());// 读缓存目录文件
        return str;
    }
    
    /**
     * Reads an asset as UTF-8 with line breaks dropped; any IOException is swallowed, which gives
     * the text read so far, possibly "".
     */
    public static String readFileFromAssetAsString(Context c, String key)
    {
        BufferedReader in = null;
        StringBuilder buf = new StringBuilder();
        try
        {
            AssetManager am = c.getAssets();
            in = new BufferedReader(new InputStreamReader(am.open(key), "UTF-8"));
            String line;
            
            while ((line = in.readLine()) != null)
            {
                buf.append(line);
            }
        }
        catch (IOException e)
        {}
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {}
            }
        }
        
        return buf.toString();
        
    }
    
    /**
     * Reads a raw resource in the platform default charset with line breaks dropped; returns null
     * on any read failure.
     */
    public static String readFromRaw(Context c, int id)
    {
        
        InputStream inputStream = c.getResources().openRawResource(id);
        
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        // The reader, and the raw stream under it, is closed however the read ends.
        try (r)
        {
            while ((line = r.readLine()) != null)
            {
                total.append(line);
            }
        }
        catch (Exception e)
        {
            
            Log.e("Stubs", "Unable to read stub data from file", e);
            return null;
        }
        return total.toString();
        
    }
    
    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long; any exception is
     * rethrown unchecked.
     */
    public static String sha256(String s)
    {
        String result;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            
            for (int i = 0; i < hash.length; i++)
            {
                // Masking with 0xff turns the signed byte into 0-255, and a single digit gets a
                // leading 0; for example, byte 10 gives "0a".
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            
            result = hexString.toString();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
        return result;
    }
    
    /**
     * A null stream writes nothing; otherwise the whole stream is read into memory before writing.
     */
    public static void writeStreamAsFile(InputStream is, String filename)
    {
        if (is == null)
            return;
        
        String s = Helper.convertStreamToString(is);
        writeStringAsFile(s, filename);
    }
    
    /**
     * 保存文件到缓存目录
     */
    public static void writeStringAsFile(String s, String filename)
    {
        // The writer is closed however the write ends.
        try (Writer out = new FileWriter(new File(getMainFolder(), filename)))// 写入缓存目录的filename里。
        {
            out.write(s);// 写入String类型的字符串s.
        }
        catch (IOException e)
        { // 捕捉IOException异常
            Log.d("write to a file", e.toString());
            if (filename.equals(PlaylistRequest.playlistFileName))
            {
                AppState.getInstance().playlistJson = s;// 保存到内存中
            }
            // The preference key is the file name, which is what readFileAsString(key) looks up
            // when the file read comes back short.
            new Helper(null, AppExtend.instance).saveStringData(filename, s); // 如果无法读写文件,写入偏好设置
            
        }
        
    }
    
    /**
     * Same as writeStringAsFile, but through getPackageFolder, which resolves to the same cache
     * folder.
     */
    public static void writeStringAsFileToPackage(String s, String file)
    {
        try (Writer out = new FileWriter(new File(getPackageFolder(), file)))// 写入缓存目录的file里。
        {
            out.write(s);// 写入String类型的字符串s.
        }
        catch (IOException e)
        { // 捕捉IOException异常
            Log.d("write to a file", e.toString());
            if (file.equals(PlaylistRequest.playlistFileName))
            {
                AppState.getInstance().playlistJson = s;// 保存到内存中
            }
            new Helper(null, AppExtend.instance).saveStringData(file, s); // 如果无法读写文件,写入偏好设置
            
        }
        
    }
    
    /**
     * Set only by the two-argument constructor.
     */
    Activity myActivity;
    
    /**
     * Static, so it is shared by all Helper instances and by static methods such as decodeFile;
     * the last constructor call or accessor fallback decides its value.
     */
    static Context myContext;
    
    public static String ALLOWED_URI_CHARS = "';:@,/%#";
    
    /**
     * Same language suffix as getLang(int, int), without the "_2day" rule.
     */
    public static String getLang()
    {
        AppState appstate = AppState.getInstance();
        String suffix = "";
        if (appstate.language != "")
        {
            suffix = "_" + appstate.language;
        }
        
        Helper h = new Helper(null, AppExtend.instance);
        String curlang = h.loadStringData("curLang");
        if (!curlang.isEmpty())
        {
            suffix = "_" + curlang;
        }
        return suffix;
    }
    
    /**
     * Serializes o with Gson and stores the JSON as a string preference under name.
     */
    public void SaveObjectToSharedPre(Object o, String name)
    {
        Gson gson = new Gson();
        String json_str = gson.toJson(o);
        saveStringData(name, json_str);
    }
    
    /**
     * Reports true when there is no context, and false when the ConnectivityManager is absent. On
     * Android 6.0 and later only a Wi-Fi or cellular transport on the active network counts;
     * earlier versions ask whether the active NetworkInfo is connected.
     */
    public boolean isNetworkAvailable()
    {
        Context context = myContext;
        if (context == null)
        {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Network currentNetwork = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(currentNetwork);
            if (caps != null)
            {
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            
            return false;
        }
        else
        {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if (activeNetworkInfo == null) return false;
            return activeNetworkInfo.isConnected();
        }
    }
    
    /**
     * Uses the NetworkInfo check on every version and needs myContext to be set.
     */
    public boolean isNetworkAvailable_old()
    {
        
        ConnectivityManager cm = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
        {
            isAvailable = true;
        }
        return isAvailable;
    }
    
    /**
     * The fallback stores AppExtend.instance in the static myContext for later calls; returns 0
     * when no context is available or the key is absent.
     */
    int loadIntData(String key)
    {
        if (myContext == null)
        {
            myContext = AppExtend.instance;
        }
        Context context = myContext;
        if (context == null)
        {
            return 0;
        }
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(context);
        return loadSHP.getInt(key, 0);
    }
    
    /**
     * Returns "" for a missing key or when no context is available.
     */
    public String loadStringData(String key)
    {
        if (myContext == null)
        {
            myContext = AppExtend.instance;
        }
        Context context = myContext;
        if (context == null)
        {
            return "";
        }
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(context);
        return loadSHP.getString(key, "");
    }
    
    /**
     * Unlike the other loaders, it has no fallback, so myContext must already be set; returns 0.0f
     * for a missing key.
     */
    float loadfloatData(String key)
    {
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(myContext);
        return loadSHP.getFloat(key, 0.0f);
    }
    
    /**
     * Returns 0 for a missing key, which readDate treats as never saved.
     */
    long loadlongData(String key)
    {
        if (myContext == null)
        {
            myContext = AppExtend.instance;
        }
        Context context = myContext;
        if (context == null)
        {
            return 0;
        }
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(context);
        return loadSHP.getLong(key, 0);
    }
    
    /**
     * A stored 0 means unset: the first call saves the current time under key and returns it, and
     * later calls return the saved instant. On the saved path the preference is read twice.
     */
    public Date readDate(String key)
    {
        if (loadlongData(key) == 0)
        {
            saveCurrentDate(key);
            return new Date();
        }
        else
            return new Date(loadlongData(key));
        
    }
    
    /**
     * The first call also records the first-run date.
     */
    public Date readFirstRunDate()
    {
        return readDate("FirstRunDate");
    }
    
    /**
     * Stores the current time in epoch milliseconds.
     */
    public void saveCurrentDate(String key)
    {
        Date date = new Date(System.currentTimeMillis());
        saveLongData(key, date.getTime());
    }
    
    public void saveFirstRunDate()
    {
        saveCurrentDate("FirstRunDate");
    }
    
    /**
     * commit writes synchronously, and its boolean result is ignored.
     */
    void saveIntData(String key, int v)
    {
        if (myContext == null)
        {
            myContext = AppExtend.instance;
        }
        Context context = myContext;
        if (context == null)
        {
            return;
        }
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(context);
        Editor sharedata = loadSHP.edit();
        
        sharedata.putInt(key, v);
        sharedata.commit();
        
    }
    
    void saveLongData(String key, long v)
    {
        if (myContext == null)
        {
            myContext = AppExtend.instance;
        }
        Context context = myContext;
        if (context == null)
        {
            return;
        }
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(context);
        Editor sharedata = loadSHP.edit();
        
        sharedata.putLong(key, v);
        sharedata.commit();
        
    }
    
    public void saveStringData(String key, String data)
    {
        if (myContext == null)
        {
            myContext = AppExtend.instance;
        }
        Context context = myContext;
        if (context == null)
        {
            return;
        }
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(context);
        Editor sharedata = loadSHP.edit();
        
        sharedata.putString(key, data);
        sharedata.commit();
    }
    
    /**
     * Like loadfloatData, this needs myContext to be set beforehand.
     */
    void savefloaData(String key, float data)
    {
        SharedPreferences loadSHP = PreferenceHelper.getDefaultPreferences(myContext);
        Editor sharedata = loadSHP.edit();
        
        sharedata.putFloat(key, data);
        sharedata.commit();
    }
    
}
