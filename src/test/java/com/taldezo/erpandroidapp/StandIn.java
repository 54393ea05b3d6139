package com.taldezo.erpandroidapp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * The backend stand-in as the test JVM started it (backend.BackendListener). Robolectric loads the tests in its own
 * class loader, where the stand-in's classes would be fresh, empty copies; this reaches the running stand-in through
 * the system class loader, to read what the app stored there or to arrange the server's state.
 */
final class StandIn {
    private StandIn() {
    }

    /** Calls a static method of a backend class; JSON values stay objects of the stand-in's class loader. */
    static Object call(String className, String method, Object... args) {
        try {
            for (Method candidate : ClassLoader.getSystemClassLoader().loadClass("backend." + className).getDeclaredMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    return candidate.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no backend." + className + "." + method);
    }

    /** A field, as text, of the stored object with this id in a collection of the store. */
    static String stored(String collection, Object id, String field) {
        return (String) call("Backend", "text", call("Backend", "find", collection, "id", String.valueOf(id)), field);
    }

    /** What the stand-in serves at a URL the app opens. */
    static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(url, e);
        }
    }

    /** Points a question of a stored exam (its index in the paper) at another picture; returns the previous one. */
    static String setQuestionPicture(int examId, int index, String url) {
        Object exam = call("Backend", "find", "exams", "id", String.valueOf(examId));
        try {
            Object questions = exam.getClass().getMethod("getAsJsonArray", String.class).invoke(exam, "test");
            Object question = questions.getClass().getMethod("get", int.class).invoke(questions, index);
            String previous = (String) call("Backend", "text", question, "questionImageUrl");
            question.getClass().getMethod("addProperty", String.class, String.class).invoke(question, "questionImageUrl", url);
            return previous;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets an institute's config value (null removes it) and returns the previous one. */
    static String setConfig(int instituteId, String key, String value) {
        Object config = call("Backend", "object", call("Backend", "find", "institutes", "id", String.valueOf(instituteId)), "config");
        String previous = (String) call("Backend", "text", config, key);
        try {
            if (value == null) {
                config.getClass().getMethod("remove", String.class).invoke(config, key);
            } else {
                config.getClass().getMethod("addProperty", String.class, String.class).invoke(config, key, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return previous;
    }

    /** Sets a text field of an object of the store (as call("Backend", "find", ...) gives it); returns the previous value. */
    static String setText(Object stored, String field, String value) {
        String previous = (String) call("Backend", "text", stored, field);
        try {
            stored.getClass().getMethod("addProperty", String.class, String.class).invoke(stored, field, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return previous;
    }
}
