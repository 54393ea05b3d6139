// Backend stand-in: account endpoints (changePassword, updateProfile, updateDeviceId).
package backend;

import static backend.Backend.find;
import static backend.Backend.object;
import static backend.Backend.ok;
import static backend.Backend.status;
import static backend.Backend.text;
import static backend.Backend.userByToken;

import com.google.gson.JsonObject;

import java.util.Objects;

final class AccountServices {

    private AccountServices() {
    }

    static void register() {
        Backend.SERVICES.put("changePassword", AccountServices::changePassword);
        Backend.SERVICES.put("updateProfile", AccountServices::updateProfile);
        Backend.SERVICES.put("updateDeviceId", AccountServices::updateDeviceId);
    }

    /** The token's user gets the new password; its change time moves on and a requested reset is done. */
    static JsonObject changePassword(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = userByToken(text(sent, "token"));
        String password = text(sent, "password");
        if (user == null) {
            return status(401, "Invalid token");
        }
        if (password == null || password.isEmpty()) {
            return status(400, "No password");
        }
        user.addProperty("password", password);
        user.addProperty("passwordTimestamp", System.currentTimeMillis());
        user.addProperty("resetPassword", false);
        return ok();
    }

    /** Stores the e-mail of student.id, whose token must come in the AuthToken header. */
    static JsonObject updateProfile(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = userByToken(authToken);
        if (user == null || !Objects.equals(text(user, "id"), text(sent, "id"))) {
            return status(401, "Invalid token");
        }
        if (text(sent, "email") != null) {
            user.addProperty("email", text(sent, "email"));
        }
        return ok();
    }

    /** Keeps the push token of deviceId.studentId. */
    static JsonObject updateDeviceId(JsonObject request, String authToken) {
        JsonObject sent = object(request, "deviceId");
        JsonObject student = find("students", "id", text(sent, "studentId"));
        if (student == null || text(sent, "token") == null) {
            return status(404, "No student " + text(sent, "studentId"));
        }
        student.addProperty("pushToken", text(sent, "token"));
        return ok();
    }
}
