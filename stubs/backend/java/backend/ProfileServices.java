// Backend stand-in: profile endpoints (getStudentProfile, admin getFormDetails, updateStudentWithForm) and the
// multipart profile-picture upload app/service/updateProfilePic, whose files are served back under /uploads/.
package backend;

import static backend.Backend.GSON;
import static backend.Backend.find;
import static backend.Backend.object;
import static backend.Backend.ok;
import static backend.Backend.status;
import static backend.Backend.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProfileServices {

    /** The profile fields getStudentProfile answers and updateStudentWithForm stores. */
    private static final String[] PROFILE_FIELDS = {"name", "email", "phone", "dob", "gender", "casteCategory",
            "parentMobileNo"};
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    /** Uploaded files by the name they are served under. */
    private static final Map<String, byte[]> FILES = new HashMap<>();

    private ProfileServices() {
    }

    static void register() {
        Backend.SERVICES.put("getStudentProfile", ProfileServices::getStudentProfile);
        Backend.SERVICES.put("getFormDetails", ProfileServices::getFormDetails);
        Backend.SERVICES.put("updateStudentWithForm", ProfileServices::updateStudentWithForm);
        Backend.HANDLERS.put("/app/service/updateProfilePic", ProfileServices::updateProfilePic);
        Backend.HANDLERS.put("/uploads/", ProfileServices::file);
    }

    /** The student whose id and universal token are the sent ones, or null. */
    private static JsonObject student(JsonObject sent, String token) {
        JsonObject user = find("students", "id", text(sent, "id"));
        return user != null && token != null && token.equals(text(user, "token")) ? user : null;
    }

    static JsonObject getStudentProfile(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = student(sent, text(sent, "token"));
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject student = new JsonObject();
        for (String field : new String[]{"id", "rollNo", "profilePic"}) {
            student.add(field, user.get(field));
        }
        for (String field : PROFILE_FIELDS) {
            student.add(field, user.get(field));
        }
        JsonObject response = ok();
        response.add("student", student);
        return response;
    }

    /** The form by formId, each field carrying the value saved for form.studentId (absent when none). */
    static JsonObject getFormDetails(JsonObject request, String authToken) {
        JsonObject sent = object(request, "form");
        JsonObject form = find("forms", "formId", text(sent, "formId"));
        if (form == null) {
            return status(404, "No form " + text(sent, "formId"));
        }
        JsonObject user = find("students", "id", text(sent, "studentId"));
        JsonObject values = user == null ? new JsonObject() : object(user, "formValues");
        JsonObject answer = form.deepCopy();
        for (JsonElement field : answer.getAsJsonArray("fields")) {
            JsonObject object = field.getAsJsonObject();
            String value = text(values, text(object, "id"));
            if (value != null) {
                object.addProperty("value", value);
            }
        }
        JsonObject response = ok();
        response.add("form", answer);
        return response;
    }

    /** Stores the sent profile fields and, when a form is sent, its field values. */
    static JsonObject updateStudentWithForm(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = student(sent, text(sent, "token"));
        if (user == null) {
            return status(401, "Invalid token");
        }
        for (String field : PROFILE_FIELDS) {
            if (sent.has(field)) {
                user.add(field, sent.get(field));
            }
        }
        JsonObject form = object(sent, "form");
        if (form.has("fields")) {
            JsonObject values = object(user, "formValues");
            for (JsonElement field : form.getAsJsonArray("fields")) {
                JsonObject object = field.getAsJsonObject();
                values.addProperty(text(object, "id"), text(object, "value"));
            }
            user.add("formValues", values);
        }
        return ok();
    }

    /**
     * Multipart upload: a "request" part (EdoServiceRequest JSON) and a "file" part. Keeps the file, serves it
     * at https://<host>/uploads/<name> and answers the student with that URL as profilePic.
     */
    static void updateProfilePic(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        String fileName = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            parts.put(name.group(1), part.substring(end + 4, part.length() - 2));
            Matcher file = FILE_NAME.matcher(part.substring(0, end));
            if (file.find()) {
                fileName = file.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            }
        }
        JsonObject response;
        synchronized (Backend.class) {
            JsonObject request = JsonParser.parseString(new String(parts.getOrDefault("request", "{}")
                    .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject user = student(object(request, "student"), exchange.getRequestHeaders().getFirst("AuthToken"));
            if (user == null) {
                response = status(401, "Invalid token");
            } else if (fileName == null || !parts.containsKey("file")) {
                response = status(400, "No file");
            } else {
                String stored = text(user, "id") + "-" + (FILES.size() + 1) + "-" + fileName;
                FILES.put(stored, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
                user.addProperty("profilePic", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/uploads/" + stored);
                JsonObject student = new JsonObject();
                student.add("id", user.get("id"));
                student.add("profilePic", user.get("profilePic"));
                response = ok();
                response.add("student", student);
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /uploads/<name>: an uploaded file's bytes. */
    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/uploads/".length());
        byte[] bytes;
        synchronized (Backend.class) {
            bytes = FILES.get(name);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(name),
                    "application/octet-stream"), bytes);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
