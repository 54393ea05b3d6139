// Stand-in for the Realtime Database's FirebaseDatabase (firebase-database, not served by any registry): one
// in-memory JSON tree for the whole process (maps with sorted keys; String, Long, Double, Boolean leaves). A write
// replaces the maps along its path, so snapshots already taken never change, and then refreshes every child
// listener. A stored {".sv": "timestamp"} (the server timestamp placeholder) becomes the current time in
// milliseconds. At the first getInstance() the "database" section of the seed file (system property
// firebase.seed, default stubs/firebase-seed.json) becomes the tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static Object root;
    private static final List<Query.Watch> watches = new ArrayList<>();

    /** Numbers in Object-typed bean fields come back as Long (whole) or Double, as the database answers them. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            reset();
        }
        return instance;
    }

    /** Clears the tree and all listeners and loads the seed again (for tests). */
    public static synchronized void reset() {
        root = null;
        watches.clear();
        loadSeed();
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    private static void loadSeed() {
        Path seed = Paths.get(System.getProperty("firebase.seed", "stubs/firebase-seed.json"));
        if (!Files.exists(seed)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(seed)) {
            JsonElement section = JsonParser.parseReader(reader).getAsJsonObject().get("database");
            if (section != null) {
                root = fromJson(section);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Stores a value (null deletes it) at a path, then tells every listener. */
    static synchronized void write(String path, Object value) {
        root = replace(root, keys(path), 0, value);
        for (Query.Watch watch : watches) {
            watch.refresh();
        }
    }

    private static Object replace(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = replace(map.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            map.remove(keys[index]);
        } else {
            map.put(keys[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    private static String[] keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    static synchronized void watch(Query.Watch watch) {
        watches.add(watch);
        watch.refresh();
    }

    static synchronized void unwatch(ChildEventListener listener) {
        watches.removeIf(watch -> watch.listener == listener);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A bean, map or plain value as a tree value. */
    static Object toValue(Object object) {
        return object == null ? null : fromJson(GSON.toJsonTree(object));
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            Map<String, Object> map = new TreeMap<>();
            for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                Object item = fromJson(json.getAsJsonArray().get(i));
                if (item != null) {
                    map.put(String.valueOf(i), item);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.size() == 1 && object.has(".sv")) {
                return System.currentTimeMillis();
            }
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                Object child = fromJson(field.getValue());
                if (child != null) {
                    map.put(field.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        String number = primitive.getAsString();
        return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) primitive.getAsDouble();
    }
}
