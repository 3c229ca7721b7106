/*
 * Static bridge between the Unity game and Android. The game calls these methods to read device
 * facts such as CPU, memory, disk, display cutouts, locale, installer and installed apps, to open
 * system screens such as share sheets, settings and package installs, and to save images into the
 * gallery. Nearly every method reaches the platform through UnityPlayer.currentActivity, so that
 * activity must exist when they are called. Results that finish later go back through
 * UnitySendMessage to a named Unity object and method. The login helpers query a list of content
 * provider authorities and keep the record with the newest timestamp column.
 */
package com.valtavik.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;

import androidx.core.content.FileProvider;

import com.valtavik.activities.MainActivity;
import com.valtavik.service.ShareResultReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All members are static. The only mutable state is the pair of cached reflection handles used by
 * getBuildProp.
 */
public class HWUtils {

    static {
        // Runs once when the class is first initialized, before any static method here runs, so
        // getDirectBufferAddress can bind to native code. If the library cannot load, class
        // initialization fails and no method here is usable.
        System.loadLibrary("il2cpp");
    }

    /**
     * Delivers msg to method func of Unity object go. It returns false without sending when there
     * is no current activity, or when that activity has been destroyed on API 17 and later, where
     * isDestroyed exists. A null msg is sent as an empty string, and any exception from the send
     * is logged and turned into false.
     */
    public static boolean UnitySendMessage(String go, String func, String msg) {
        if(UnityPlayer.currentActivity == null ||
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && UnityPlayer.currentActivity.isDestroyed()))
            return false;
        try {
            Log.i("UnitySendMessage to " + go + " on " + func + " with " + msg);
            UnityPlayer.UnitySendMessage(go, func, msg != null ? msg : "");
            return true;
        } catch (Exception e) {
            Log.e("Error in send message: " + e);
        }
        return false;
    }

    /**
     * Scans /proc/cpuinfo for the first line whose lowercase form starts with "bogomips" and
     * parses the text after the colon. For example, "BogoMIPS : 38.40" gives 38.4. If no line
     * matches or the file cannot be read, the initial 5000 is returned.
     */
    public static float getBogoMips() {
        float bogoMips = 5000;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().startsWith("bogomips")) {
                    // Only IOException is caught, so a matching line without a numeric part after
                    // the colon throws to the caller.
                    bogoMips = Float.parseFloat(line.split(":")[1].trim());
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bogoMips;
    }

    /**
     * Declared native and bound through the library loaded in the static initializer.
     */
    public static native long getDirectBufferAddress(ByteBuffer buffer);

    /**
     * Reflection handles to the hidden android.os.SystemProperties class and its get(String)
     * method. They are cached across calls and stay null until a lookup succeeds.
     */
    private static Class<?> systemPropertiesClass = null;
    private static Method systemPropertiesGetter = null;

    public static String getBuildProp(Context context, String property) {
        // The lookup is retried on every call while either handle is null, so one failed attempt
        // does not disable later calls.
        if (systemPropertiesGetter == null || systemPropertiesClass == null) {
            try {
                systemPropertiesClass = context.getClassLoader().loadClass("android.os.SystemProperties");
                systemPropertiesGetter = systemPropertiesClass.getMethod("get", String.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(systemPropertiesGetter == null || systemPropertiesClass == null)
        {
            return null;
        }

        try {
            // get is static, so reflection ignores the receiver argument. Any reflection failure
            // is printed and falls through to return null.
            return (String) systemPropertiesGetter.invoke(systemPropertiesClass, property);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Averages horizontal and vertical density. For example, xdpi 400 and ydpi 420 give 410.
     */
    public static float getDPI() {
        DisplayMetrics metrics = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        return 0.5f * (metrics.xdpi + metrics.ydpi);
    }

    /**
     * Returns the left, right, top and bottom cutout insets, scaled by the real display size. All
     * four are zero before API 28, where DisplayCutout does not exist, or when the window has no
     * cutout.
     */
    public static int[] getScreenSafeAreaInsets() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
            return new int[] {0, 0, 0, 0};

        DisplayCutout displayCutout = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            return new int[] {0, 0, 0, 0};
        } else {
            Point size = new Point();
            Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
            display.getRealSize(size);
            // The larger physical mode dimension becomes the reference, whatever the current
            // orientation.
            float estimatedWidth = display.getMode().getPhysicalWidth();
            float estimatedHeight = display.getMode().getPhysicalHeight();
            if (estimatedHeight > estimatedWidth)
            {
                estimatedWidth = estimatedHeight;
            }

            // The real size's longer side is compared with it, in either orientation. Worked
            // example: a real size of 720 by 1560 and a 1080 by 2340 mode give a ratio of about
            // 0.6667. An 80 px top inset then becomes ceil(53.3), which is 54.
            float pixelRatio = Math.max(size.x, size.y) / estimatedWidth;

            return new int[] {
                    (int) Math.ceil(displayCutout.getSafeInsetLeft() * pixelRatio),
                    (int) Math.ceil(displayCutout.getSafeInsetRight() * pixelRatio),
                    (int) Math.ceil(displayCutout.getSafeInsetTop() * pixelRatio),
                    (int) Math.ceil(displayCutout.getSafeInsetBottom() * pixelRatio)
            };
        }
    }

    /**
     * Reports free bytes on the volume holding path, climbing to the nearest existing ancestor
     * directory when path is missing or is a file. For example, "/data/x/new.bin" with only
     * "/data" existing measures "/data". Long.MAX_VALUE comes back when no ancestor exists, as
     * with a bare relative name, or when an exception occurs, so an unknown amount reads as
     * unlimited rather than zero.
     */
    public static long getFreeDiskSpace(String path) {
        try {
            File dir = new File(path);
            while (dir != null && (!dir.exists() || !dir.isDirectory()))
                dir = dir.getParentFile();

            if (dir == null || !dir.isDirectory() || !dir.exists())
            {
                return Long.MAX_VALUE;
            }
            
            return dir.getFreeSpace();
        } catch (Exception e) {
            Log.e("Cant get free memory for path: " + e.getMessage());
            return Long.MAX_VALUE;
        }
    }

    /**
     * Reads the decor view's current size, which is 0 by 0 before the first layout pass. In any
     * non-portrait orientation the pair is {width, height}. In portrait it is {height, width}, so
     * the height comes first.
     */
    public static int[] getWindowSize() {
        Activity activity = UnityPlayer.currentActivity;
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return new int[]{width, height};
        } else {
            return new int[]{height, width};
        }
    }

    /**
     * Returns the package that installed this app. It returns "unknown" when the package manager
     * is missing, when the installer is null or empty, or when the lookup throws.
     */
    public static String getInstallerPackage() {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        if(packageManager == null)
            return "unknown";

        try {
            String installer = packageManager.getInstallerPackageName(UnityPlayer.currentActivity.getPackageName());
            if(installer == null || installer.isEmpty())
                return "unknown";
            return installer;
        } catch (Exception e) {
            Log.e("Exception while getting installer: " + e.getMessage());
            return "unknown";
        }
    }

    /**
     * Reads the first line of cpu0's cpuinfo_max_freq and parses it as a whole number. The 1500000
     * fallback survives only when the file cannot be opened or read; a missing or non-numeric line
     * throws NumberFormatException to the caller.
     */
    public static long getMaxCpuFreq() {
        long maxFreq = 1500000;
        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = reader.readLine();
            maxFreq = Long.parseLong(line);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return maxFreq;
    }

    /**
     * Parses the first line of /proc/meminfo, expected as "MemTotal: 3951304 kB", and multiplies
     * the number before the unit by 1024, giving 4046135296. synchronized makes concurrent callers
     * read the file one at a time.
     */
    public static synchronized long readTotalRam() {
        // The default 1024 * 1024 * 1024 is 2^30, which fits in int before widening to long. It is
        // kept only when an IOException occurs.
        long totalRam = 1024 * 1024 * 1024;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            String[] tokens = line.split(":");
            String memInfo = tokens[1].trim();
            String[] memInfoCode = memInfo.split("\\s+");
            totalRam = Long.parseLong(memInfoCode[0].trim()) * 1024L;
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return totalRam;
    }

    /**
     * Bytes the system reports as available, taken from a fresh MemoryInfo snapshot on each call.
     */
    public static long getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo inf = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(inf);
        return inf.availMem;
    }

    /**
     * True when the system reports a low-memory state, using the same kind of fresh snapshot as
     * getAvailableMemory.
     */
    public static boolean isLowMemory() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo inf = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(inf);
        return inf.lowMemory;
    }

    public static boolean getGLExtSupport(String extension) {
        return GLUtils.getGLExtSupport(extension);
    }

    public static String getLocalizedString(String tag) {
        return ExternalResources.getString(tag);
    }

    /**
     * Looks up a string resource by name in the app's own package. getIdentifier yields 0 for an
     * unknown name, which logs and returns null; a lookup that throws also returns null.
     */
    public static String getStringResource(String name)
    {
        Activity activity = UnityPlayer.currentActivity;
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        if(id <= 0)
        {
            android.util.Log.e("[HWUtils]", "Requested resource string doesn't exist");
            return null;
        }

        try {
            return UnityPlayer.currentActivity.getResources().getString(id);
        } catch (Exception e) {
            android.util.Log.e("[HWUtils]", "Can't get resource string : " + e.getMessage());
        }

        return null;
    }

    /**
     * Serializes whatever DeviceInfo.collect builds into JSON text, or returns null when it
     * builds nothing.
     */
    public static String getFullDeviceInfo() {
        JSONObject deviceInfo = DeviceInfo.collect();
        return deviceInfo != null ? deviceInfo.toString() : null;
    }

    /**
     * Can be called from any thread. The dialog task is posted to the current activity's UI
     * thread, so this returns before the dialog appears.
     */
    public static void showLinkifyDialog(String message, String title, String linkUrl, DialogInterface.OnClickListener listener) {
        UnityPlayer.currentActivity.runOnUiThread(new LinkifyDialogTask(message, linkUrl, listener, title));
    }

    /**
     * Reads this app's versionCode. Any failure, including a missing current activity, yields -1.
     */
    public static int getBundleVersionCode() {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isDeviceRooted() {
        return RootUtil.isDeviceRooted();
    }

    /**
     * Checks whether the Play Store package "com.android.vending" is installed. Only
     * NameNotFoundException is caught, so a missing current activity throws.
     */
    public static boolean isGooglePlayInstalled()
    {
        try
        {
            PackageManager pm  = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
            pm.getPackageInfo("com.android.vending", 0 );
            return true;
        }
        catch ( PackageManager.NameNotFoundException ignored)
        {
            return false;
        }
    }

    /**
     * True only when Google Play services report SUCCESS. Any other status, such as needing an
     * update, counts as unavailable.
     */
    public static boolean areGooglePlayServicesAvailable() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * True when at least one activity can handle ACTION_VIEW for url with the default category. On
     * Android 11 and later the answer also depends on the package visibility the app declares.
     */
    public static boolean canOpenUrl(String url) {
        final PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Launches the system installer for the APK at absolutePath. From API 24 file URIs may not
     * cross app boundaries, so the file is shared as a content URI from the FileProvider with
     * authority "<package>.ImageCacheProvider", with read permission granted. The path must lie in
     * a directory that provider exposes, or getUriForFile throws. Older versions pass a file URI
     * with the APK MIME type.
     */
    public static void startUpdate(String absolutePath) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".ImageCacheProvider", new File(absolutePath));
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            Uri uri = Uri.fromFile(new File(absolutePath));
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri , "application/vnd.android.package-archive")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Posted to the UI thread like showLinkifyDialog, so this returns before the text reaches the
     * clipboard.
     */
    public static void copyToClipboard(String text) {
        UnityPlayer.currentActivity.runOnUiThread(new ClipboardTask(text));
    }

    /**
     * Formats price for the device's default locale with the given ISO 4217 code. For example,
     * "EUR" and 4.99 in a US English locale give "€4.99". An unknown code makes
     * Currency.getInstance throw IllegalArgumentException to the caller.
     */
    public static String formatPrice(String currencyCode, double price) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(price);
    }

    /**
     * Whole seconds since the epoch; the millisecond remainder is dropped, so 12999 ms gives 12.
     */
    public static long getUnixTimeStamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Reads a string from this app's manifest meta-data through the current activity. It returns
     * defaultValue when the package lookup fails.
     */
    public static String getMetadataString(String key, String defaultValue) {
        try {
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            return readMetadataString(info, key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Shared by both getMetadataString overloads. It returns defaultValue when the app has no
     * meta-data bundle, when key is absent or when the value is not a string, such as a number. A
     * found value is trimmed of surrounding whitespace.
     */
    private static String readMetadataString(ApplicationInfo info, String key, String defaultValue) {
        if(info.metaData == null)
        {
            return defaultValue;
        }

        String value = info.metaData.getString(key, defaultValue);
        if(value != null)
        {
            value = value.trim();
        }
        return value;
    }

    /**
     * Same lookup as the overload above, but it works from any Context, so it does not need a
     * current Unity activity.
     */
    public static String getMetadataString(Context context, String key, String defaultValue) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return readMetadataString(info, key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Opens the system share sheet with text, followed by a space and shareLink when the link is
     * non-empty. For example, "Play with me" and link L give "Play with me L". A null text becomes
     * the word "null" through String.valueOf. Any exception, including one from a null shareLink,
     * is swallowed, so the caller gets no signal of failure.
     */
    public static void shareLink(String shareLink, String text)
    {
        try
        {
            String shareMessage = String.valueOf(text);
            if(!shareLink.isEmpty())
            {
                shareMessage += " " + shareLink;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shareMessage);

            Activity activity = UnityPlayer.currentActivity;
            // createChooser with an IntentSender exists only from API 22, hence the version split.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                // ShareResultReceiver is notified through this PendingIntent when a share target is chosen.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity, ShareResultReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // Both branches use ACTIVITY_CHOOSER_REQUEST, so the activity receives the
                // chooser's result under that request code.
                UnityPlayer.currentActivity.startActivityForResult(Intent.createChooser(sendIntent, null, pendingIntent.getIntentSender()), ACTIVITY_CHOOSER_REQUEST);
            } else {
                UnityPlayer.currentActivity.startActivityForResult(Intent.createChooser(sendIntent, null), ACTIVITY_CHOOSER_REQUEST);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Hands the token, its type and magic to CasinoContentProvider together with the current
     * activity.
     */
    public static void setLastLoginInfo(String token, String tokenType, String magic) {
        CasinoContentProvider.fillInfo(UnityPlayer.currentActivity, token, tokenType, magic);
    }

    /**
     * Returns column 0 of the first row of the newest login record found among providers, or null
     * when no provider returns rows. Column 2 is the timestamp that queryLoginCursor compares.
     */
    public static String getLastLoginToken(String[] providers) {
        Cursor cursor = queryLoginCursor(providers);
        if (!hasRows(cursor))
            return null;

        cursor.moveToFirst();
        return getCursorString(cursor, 0);
    }

    /**
     * Same record selection as getLastLoginToken, reading column 1.
     */
    public static String getLastLoginType(String[] providers) {
        Cursor cursor = queryLoginCursor(providers);
        if (!hasRows(cursor))
            return null;

        cursor.moveToFirst();
        return getCursorString(cursor, 1);
    }

    /**
     * Same record selection, reading column 3. Any exception from that read becomes null through
     * getCursorString.
     */
    public static String getLastMagic(String[] providers) {
        Cursor cursor = queryLoginCursor(providers);
        if (!hasRows(cursor))
            return null;

        cursor.moveToFirst();
        return getCursorString(cursor, 3);
    }

    /**
     * Wraps reads from other providers' cursors. Any exception while reading is logged and yields
     * null instead of propagating. Each getter reads one column, so the cursor is closed here.
     */
    private static String getCursorString(Cursor cursor, int index) {
        try {
            return cursor.getString(index);
        } catch (Exception e) {
            Log.e("Error getting another app info: " + e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null cursor means no provider returned rows.
     */
    private static boolean hasRows(Cursor cursor) {
        if (cursor == null)
            return false;

        return cursor.getCount() >= 1;
    }

    private static Cursor queryLoginCursor(String[] providers) {
        Cursor currentBestResult = null;

        for (String authority : providers) {
            try {
                Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(buildLoginTokenUri(authority), null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Positions on the first row so getLong(2) reads that record's timestamp. The
                    // chosen cursor stays on this row.
                    cursor.moveToFirst();

                    if (currentBestResult == null
                            || (
                                    // A result without a timestamp column never replaces an earlier one
                                    cursor.getColumnNames().length > 2
                                    && (
                                            // Current best result has no timestamp, take the timestamped one
                                            currentBestResult.getColumnNames().length < 3
                                            // Accept only if timestamp is newer than current best result
                                            || cursor.getLong(2) > currentBestResult.getLong(2)
                                    )
                            )
                    ) {
                        // The cursor it replaces, like any that loses or is empty, is closed.
                        if (currentBestResult != null)
                            currentBestResult.close();
                        currentBestResult = cursor;
                    } else {
                        cursor.close();
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.w("Failed to find provider for " + authority);
                Log.e(e.getMessage() + "\n" + e.getStackTrace());
            }
        }

        return currentBestResult;
    }

    /**
     * Request code that identifies the share chooser in the activity's result callback.
     */
    public static final int ACTIVITY_CHOOSER_REQUEST = 12976;
    /**
     * Fixed content URI of the same shape buildLoginTokenUri builds, for authority
     * "com.valtavik.provider".
     */
    public static final Uri URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.valtavik.provider").appendPath("logintoken").build();

    static Uri buildLoginTokenUri(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("logintoken").build();
    }

    /**
     * Fills a RunningAppProcessInfo with this process's state through
     * ActivityManager.getMyMemoryState. Any exception yields false.
     */
    public static boolean isAppInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo inf = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(inf);

            // Both foreground and visible importance count as being in the foreground
            return inf.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || inf.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (Exception e) {
            Log.e("[HWUtils] isAppInForeground. Exception: " + e);
            return false;
        }
    }

    /**
     * One private preferences file per tag, opened through the application context rather than the
     * activity.
     */
    public static SharedPreferences getSharedPreferences(String tag) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    /**
     * Starts the system application settings screen from the current activity, which must
     * therefore exist.
     */
    public static void openApplicationsListInSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Absolute path of the app's private files directory, or null when none is returned.
     */
    public static String getInternalFilesDir() {
        File filesDir = UnityPlayer.currentActivity.getFilesDir();
        return filesDir == null ? null : filesDir.getAbsolutePath();
    }

    /**
     * True for apps preinstalled in the system image, including ones updated since. False when the
     * package lookup fails.
     */
    public static boolean isSystemApp() {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        try {
            String name = UnityPlayer.currentActivity.getPackageName();
            ApplicationInfo info = packageManager.getApplicationInfo(name, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the asset ProjectSettings.xml as UTF-8 and joins its lines with no separator, so "<a>"
     * and "</a>" become "<a></a>". On an IOException the text read so far is returned, which is
     * empty when the asset is missing.
     */
    public static String loadProjectSettings()
    {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream stream = UnityPlayer.currentActivity.getAssets().open("ProjectSettings.xml");
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e("Error while reading file: " + e);
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the app's "language_id" string resource, or "en" when that resource is absent or
     * cannot be read.
     */
    public static String getLanguage() {

        int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier("language_id", "string", UnityPlayer.currentActivity.getPackageName());
        if(resourceId <= 0)
        {
            return "en";
        }
        else
        {
            try
            {
                return UnityPlayer.currentActivity.getResources().getString(resourceId);
            }
            catch (Exception e)
            {
                return "en";
            }
        }
    }

    /**
     * Returns the system's primary locale as a BCP 47 tag such as "en-US". Resources.getSystem
     * reads the device configuration, not a locale set inside the app. Below API 21, where
     * Locale.toLanguageTag is missing, and when the locale list is empty on API 24 and later, it
     * falls back to getLanguage, the app's configured code.
     */
    public static String getDeviceLanguage() {
        String locale;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            locale = getLanguage();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().locale.toLanguageTag();
        } else {
            LocaleList list = Resources.getSystem().getConfiguration().getLocales();
            if (list.isEmpty())
                locale = getLanguage();
            else
                locale = list.get(0).toLanguageTag();
        }
        return locale;
    }

    /**
     * Copies the file at image into the gallery under an album named by the ExternalResources
     * string "custom_app_name". From API 29 a MediaStore entry is inserted with a relative path
     * and written directly, and the result goes to Unity as success or failure. Earlier versions
     * need WRITE_EXTERNAL_STORAGE, so the work passes to SaveImageCallback with the permission
     * request and this method reports nothing itself on that path. Any exception, including a
     * current activity that is not a MainActivity, is reported as a failure with its message.
     */
    public static void saveImageToGallery(String image) {
        try {
            String album = ExternalResources.getString("custom_app_name");

            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DATE_ADDED, new Date().getTime());
            values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
            values.put(MediaStore.Images.Media.DATE_MODIFIED, new Date().getTime());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            // The bucket id comes from the album name's hashCode, so the same name always maps to
            // the same id.
            values.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);

            values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(image).getName());

            ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Yields "Pictures/<album>", the form RELATIVE_PATH expects, relative to shared
                // storage.
                File targetPath = new File(Environment.DIRECTORY_PICTURES, album);
                Log.i("[saveImageToGallery] saving to " + targetPath.getPath());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, targetPath.getPath());

                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    Log.i("[saveImageToGallery] failed: Can't create uri");
                    sendSaveImageFailure("Can't create uri");
                } else {
                    // A false result means copyFileToStream has already reported the failure. An
                    // IOException from opening or copying goes to the outer catch, which reports
                    // it.
                    if (copyFileToStream(image, resolver.openOutputStream(uri))) {
                        Log.i("[saveImageToGallery] saved to gallery with uri: " + uri);
                        sendSaveImageSuccess();
                    }
                }
            } else {
                ((MainActivity) UnityPlayer.currentActivity)
                        .getPermissionManager()
                        .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                new SaveImageCallback(album, image, values, resolver));
            }
        } catch (Exception e) {
            Log.i("[saveImageToGallery] failed: " + e.getMessage());
            sendSaveImageFailure(e.getMessage());
        }
    }

    /**
     * Package-visible entry that lets other classes in this package report success through the
     * private sender.
     */
    static void notifySaveImageSuccess() {
        sendSaveImageSuccess();
    }

    /**
     * Targets Unity object "HWUtils". The null message is sent as an empty string by
     * UnitySendMessage.
     */
    private static void sendSaveImageSuccess() {
        HWUtils.UnitySendMessage("HWUtils", "InvokeSaveImageToPhotoAlbumSuccess", null);
    }

    /**
     * Same target object as the success message. A null message arrives as an empty string.
     */
    static void sendSaveImageFailure(String message) {
        HWUtils.UnitySendMessage("HWUtils", "InvokeSaveImageToPhotoAlbumFailed", message);
    }

    /**
     * Streams the file at path image into stream in 4096-byte chunks and returns true when done. A
     * null stream is reported to Unity as a failure and yields false. The output stream is closed
     * in finally even when copying fails, and the input by try-with-resources. An IOException
     * still reaches the caller, which must report it.
     */
    static boolean copyFileToStream(String image, OutputStream stream) throws IOException {
        if (stream == null) {
            Log.i("[saveImageToGallery] failed: Can't open output stream");
            sendSaveImageFailure("Can't open output stream");
            return false;
        }

        try (FileInputStream fin = new FileInputStream(image)) {
            try {
                byte[] data = new byte[4096];
                int len;
                while ((len = fin.read(data)) > 0) {
                    stream.write(data, 0, len);
                }
            } finally {
                stream.close();
            }
        }

        return true;
    }

    /**
     * Package names of installed applications, or an empty array when there is no application
     * context. On Android 11 and later the list holds only packages visible to this app.
     */
    public static String[] getInstalledApps() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null) {
            return new String[0];
        }

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // The array is sized from the list and filled in the list's order.
        String[] ret = new String[packages.size()];
        for (int i = 0; i < packages.size(); i++) {
            ret[i] = packages.get(i).packageName;
        }

        return ret;
    }
}
