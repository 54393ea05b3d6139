// Backend stand-in: live classrooms (getStudentPackages, getLiveSessions, startLiveSession) and the recordings of
// completed sessions (liveRecording?id=<session id>).
package backend;

import static backend.Backend.collection;
import static backend.Backend.find;
import static backend.Backend.object;
import static backend.Backend.ok;
import static backend.Backend.status;
import static backend.Backend.text;
import static backend.Backend.userByToken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Objects;

final class LiveServices {

    static final String RECORDING_URL = "https://service.example:8443/app/service/liveRecording?id=";

    private LiveServices() {
    }

    static void register() {
        Backend.SERVICES.put("getStudentPackages", LiveServices::getStudentPackages);
        Backend.SERVICES.put("getLiveSessions", LiveServices::getLiveSessions);
        Backend.SERVICES.put("startLiveSession", LiveServices::startLiveSession);
        Backend.HANDLERS.put("/app/service/liveRecording", LiveServices::liveRecording);
    }

    /** The classrooms of the user holding student.token (student.id, when sent, must be that user). */
    static JsonObject getStudentPackages(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = userByToken(text(sent, "token"));
        if (user == null || (sent.has("id") && !Objects.equals(text(sent, "id"), text(user, "id")))) {
            return status(401, "Invalid token");
        }
        JsonArray packages = new JsonArray();
        JsonArray ids = new JsonArray();
        if (user.has("classrooms")) {
            ids.addAll(user.getAsJsonArray("classrooms"));
        } else {
            ids.add(user.get("packageId"));
        }
        for (JsonElement id : ids) {
            JsonObject pack = find("packages", "id", id.getAsString());
            JsonObject answer = new JsonObject();
            answer.add("id", pack.get("id"));
            answer.add("name", pack.get("name"));
            packages.add(answer);
        }
        JsonObject response = ok();
        response.add("packages", packages);
        return response;
    }

    /** The sessions of currentPackage.id whose state is currentPackage.status (Active or Completed). */
    static JsonObject getLiveSessions(JsonObject request, String authToken) {
        JsonObject sent = object(object(request, "student"), "currentPackage");
        JsonArray packages = new JsonArray();
        for (JsonElement element : collection("liveSessions")) {
            JsonObject session = element.getAsJsonObject();
            if (Objects.equals(text(session, "packageId"), text(sent, "id"))
                    && Objects.equals(text(session, "state"), text(sent, "status"))) {
                packages.add(asPackage(session));
            }
        }
        JsonObject response = ok();
        response.add("packages", packages);
        return response;
    }

    /** Starts a session named currentPackage.name in the classroom currentPackage.id; answers it as packages[0]. */
    static JsonObject startLiveSession(JsonObject request, String authToken) {
        JsonObject sent = object(object(request, "student"), "currentPackage");
        String name = text(sent, "name");
        if (find("packages", "id", text(sent, "id")) == null || name == null || name.isBlank()) {
            return status(400, "No classroom or lecture name");
        }
        int id = 0;
        for (JsonElement element : collection("liveSessions")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject session = new JsonObject();
        session.addProperty("id", id + 1);
        session.add("packageId", sent.get("id"));
        session.addProperty("name", name);
        session.addProperty("state", "Active");
        collection("liveSessions").add(session);
        JsonArray packages = new JsonArray();
        packages.add(asPackage(session));
        JsonObject response = ok();
        response.add("packages", packages);
        return response;
    }

    /** A completed session's recording (?id=<session id>): the short sample video. */
    static void liveRecording(HttpExchange exchange) throws IOException {
        String id = Backend.query(exchange.getRequestURI().getRawQuery()).get("id");
        JsonObject session = find("liveSessions", "id", id);
        if (session == null || !"Completed".equals(text(session, "state"))) {
            Backend.send(exchange, 404, "text/plain", "No recording " + id);
        } else {
            Backend.send(exchange, 200, "video/mp4", MediaFiles.video("video/mp4"));
        }
    }

    private static JsonObject asPackage(JsonObject session) {
        JsonObject pack = new JsonObject();
        pack.add("id", session.get("id"));
        pack.add("name", session.get("name"));
        pack.add("status", session.get("state"));
        if ("Completed".equals(text(session, "state"))) {
            pack.addProperty("recordingUrl", RECORDING_URL + text(session, "id"));
        }
        return pack;
    }
}
