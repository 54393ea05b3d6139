// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore, not served by any registry): one in-memory
// document store for the whole process. Documents are kept by path ("forum/<channel>/messages/<id>") as maps of
// field values (String, Long, Double, Boolean, Timestamp, List, Map); beans are turned into such maps and back
// through Gson. Every write re-runs the registered snapshot listeners' queries and posts the differences to the
// main thread. At the first getInstance() the "firestore" section of the seed file (system property
// firebase.seed, default stubs/firebase-seed.json) is loaded: document path -> fields.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    private static final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private static final List<Query.Watch> watches = new ArrayList<>();

    /** Dates travel like Timestamps, so a Date field is stored as a Timestamp and read back from one. */
    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            return context.serialize(new Timestamp(date));
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return ((Timestamp) context.deserialize(json, Timestamp.class)).toDate();
        }
    }

    private static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            reset();
        }
        return instance;
    }

    /** Clears all documents and listeners and loads the seed again (for tests). */
    public static synchronized void reset() {
        documents.clear();
        watches.clear();
        loadSeed();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }

    private static void loadSeed() {
        Path seed = Paths.get(System.getProperty("firebase.seed", "stubs/firebase-seed.json"));
        if (!Files.exists(seed)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(seed)) {
            JsonElement section = JsonParser.parseReader(reader).getAsJsonObject().get("firestore");
            if (section != null) {
                for (Map.Entry<String, JsonElement> doc : section.getAsJsonObject().entrySet()) {
                    documents.put(doc.getKey(), (Map<String, Object>) fromJson(doc.getValue()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    /** Stores (data != null) or deletes a document, then tells every listener. */
    static synchronized void write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
        for (Query.Watch watch : watches) {
            watch.refresh(false);
        }
    }

    /** The documents directly inside a collection, in id order. */
    static synchronized Map<String, Map<String, Object>> list(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> doc : documents.entrySet()) {
            String path = doc.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.put(path, doc.getValue());
            }
        }
        return result;
    }

    static synchronized void watch(Query.Watch watch, boolean add) {
        if (add) {
            watches.add(watch);
            watch.refresh(true);
        } else {
            watches.remove(watch);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A bean, map or plain value as a stored field value. */
    static Object toValue(Object object) {
        return object == null ? null : fromJson(GSON.toJsonTree(object));
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        return GSON.fromJson(GSON.toJsonTree(data), type);
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.size() == 2 && object.has("seconds") && object.has("nanoseconds")) {
                return new Timestamp(object.get("seconds").getAsLong(), object.get("nanoseconds").getAsInt());
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                map.put(field.getKey(), fromJson(field.getValue()));
            }
            return map;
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
