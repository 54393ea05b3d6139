package com.taldezo.erpandroidapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.taldezo.erpandroidapp.domain.Downloads;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.Exam;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import io.github.kexanie.library.MathView;

/**
 * Shared helpers: the app's shared preferences, JSON, dates, lists, files and device details.
 */
public class Utils {
    private static final String PREFS_NAME = "AppPrefs";
    private static final String DOWNLOADS_KEY = "downloads";

    /**
     * Writes dates as epoch milliseconds, as the server sends them, and reads either millis or the
     * text a plain Gson writes (ExamDetails saves the exam with one).
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        private final Gson plainGson = new Gson();

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(date.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                return new Date(json.getAsLong());
            }
            return plainGson.fromJson(json, Date.class);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads a value stored with saveToSharedPrefs. The type ("string", "boolean", "long", "int") is
     * matched ignoring case; an absent boolean reads false and an absent number 0, as callers unbox them.
     */
    public static Object getSharedPrefsValue(Context context, String type, String key) {
        SharedPreferences prefs = prefs(context);
        if ("boolean".equalsIgnoreCase(type)) {
            return prefs.getBoolean(key, false);
        } else if ("long".equalsIgnoreCase(type)) {
            return prefs.getLong(key, 0);
        } else if ("int".equalsIgnoreCase(type)) {
            return prefs.getInt(key, 0);
        }
        return prefs.getString(key, null);
    }

    public static void saveToSharedPrefs(Context context, String key, Object value, String type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if ("boolean".equalsIgnoreCase(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("long".equalsIgnoreCase(type)) {
            editor.putLong(key, ((Number) value).longValue());
        } else if ("int".equalsIgnoreCase(type)) {
            editor.putInt(key, ((Number) value).intValue());
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static <T> T getSharedPrefsJson(Context context, Class<T> type, String key) {
        return convertJson(type, prefs(context).getString(key, null));
    }

    /**
     * Forgets the login; the device token ("studentToken") stays for the next login.
     */
    public static void logoffPrefs(Context context) {
        prefs(context).edit().remove("loginState").remove("userProfile").remove("is_parent").remove("status").apply();
    }

    /**
     * Parses JSON into the given type; null for null or unreadable input.
     */
    public static <T> T convertJson(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String convertToJson(Object object) {
        return GSON.toJson(object);
    }

    public static void createToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device description as JSON, URL-encoded so it can be appended to a query string.
     */
    public static String getDeviceInfoEncoded() {
        JsonObject device = new JsonObject();
        device.addProperty("manufacturer", Build.MANUFACTURER);
        device.addProperty("brand", Build.BRAND);
        device.addProperty("model", Build.MODEL);
        device.addProperty("os", "Android " + Build.VERSION.RELEASE);
        device.addProperty("sdk", Build.VERSION.SDK_INT);
        try {
            return URLEncoder.encode(device.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String deviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The app's version name, or "" when the package manager does not know it.
     */
    public static String appVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The text in the app's general (sans-serif) typeface; null gives "".
     */
    public static CharSequence generalFont(String text) {
        SpannableString styled = new SpannableString(text == null ? "" : text);
        styled.setSpan(new TypefaceSpan("sans-serif"), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Formats the date with the pattern; a null date gives "".
     */
    public static String convertDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Parses the text with the pattern; null when it is null or does not match.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar one = Calendar.getInstance();
        one.setTime(first);
        Calendar two = Calendar.getInstance();
        two.setTime(second);
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR) && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A vertical list with a divider between rows. The divider is added once, as some callers set
     * up the same list on every bind.
     */
    public static void setupRecyclerView(RecyclerView recyclerView, Context context) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }
    }

    /**
     * Asks for external storage access where the API level still needs it (below Android 10);
     * from Android 10 on the app only uses its own directories, which need no permission.
     * Nothing is asked when it is already granted; the answer goes to the activity's
     * onRequestPermissionsResult with the given request code.
     */
    public static void storagePermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    public static boolean isTeacher(UserInfo userInfo) {
        return userInfo != null && "Teacher".equals(userInfo.getType());
    }

    /**
     * A number is formatted with the pattern ("number" means at most two decimals, no grouping)
     * or written plainly when the pattern is null; other values are written as they are and null
     * gives "".
     */
    public static String toString(Object value, String pattern) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number && pattern != null) {
            return new DecimalFormat("number".equals(pattern) ? "0.##" : pattern).format(value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /**
     * Shows the text (HTML/TeX) in the MathView and makes it visible, as callers hide it first.
     */
    public static void setTex(MathView mathView, String text, Context context) {
        mathView.setVisibility(View.VISIBLE);
        mathView.setText(text);
    }

    /**
     * Saves the exam's JSON under "Exam-<id>", where the exam screens read it back.
     */
    public static void saveExam(Integer examId, Context context, Exam exam) {
        saveToSharedPrefs(context, "Exam-" + examId, convertToJson(exam), "String");
    }

    /**
     * Opens the file in another app; the MIME type comes from the file name's extension.
     */
    public static void openFile(String path, Uri uri, Context context) {
        String mimeType = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0 && dot > path.lastIndexOf('/')) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            createToast(context, "No app found to open this file");
        }
    }

    /**
     * Puts the item, pointing at its downloaded file, first in the "downloads" list that
     * DownloadsFragment shows, replacing an earlier entry with the same id.
     */
    public static void updateDownloads(Context context, ClassworkData classworkData, String path) {
        List<ClassworkData> list = downloadsList(context);
        removeById(list, classworkData.getId());
        classworkData.setFile_url(path);
        list.add(0, classworkData);
        saveDownloads(context, list);
    }

    public static void removeFromDownloads(Context context, ClassworkData classworkData) {
        List<ClassworkData> list = downloadsList(context);
        removeById(list, classworkData.getId());
        saveDownloads(context, list);
    }

    private static List<ClassworkData> downloadsList(Context context) {
        Downloads downloads = getSharedPrefsJson(context, Downloads.class, DOWNLOADS_KEY);
        if (downloads == null || downloads.getClassworkList() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(downloads.getClassworkList());
    }

    private static void removeById(List<ClassworkData> list, Integer id) {
        Iterator<ClassworkData> iterator = list.iterator();
        while (iterator.hasNext()) {
            ClassworkData item = iterator.next();
            if (item.getId() != null && item.getId().equals(id)) {
                iterator.remove();
            }
        }
    }

    private static void saveDownloads(Context context, List<ClassworkData> list) {
        Downloads downloads = new Downloads();
        downloads.setClassworkList(list);
        saveToSharedPrefs(context, DOWNLOADS_KEY, convertToJson(downloads), "String");
    }

    /**
     * Seconds as "HH:MM:SS", with the days in front when there are any ("2d 03:04:05").
     */
    public static String getTimeString(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        int days = seconds / 86400;
        String time = String.format(Locale.ROOT, "%02d:%02d:%02d", (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60);
        return days > 0 ? days + "d " + time : time;
    }
}
