// Backend stand-in: login and session endpoints (login, getConfigValue, getInstituteForm, students_token.php with
// the Institute and DLP checks) and the login screen's registration and forgot-password pages.
package backend;

import static backend.Backend.collection;
import static backend.Backend.find;
import static backend.Backend.flag;
import static backend.Backend.object;
import static backend.Backend.ok;
import static backend.Backend.status;
import static backend.Backend.text;
import static backend.Backend.userByToken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class LoginServices {

    private static final String[] PROFILE_FIELDS = {"id", "name", "rollNo", "accessType", "phone", "email",
            "casteCategory", "gender", "dob", "token", "passwordTimestamp", "profilePic"};

    private LoginServices() {
    }

    static void register() {
        Backend.SERVICES.put("login", LoginServices::login);
        Backend.SERVICES.put("getConfigValue", LoginServices::getConfigValue);
        Backend.SERVICES.put("getInstituteForm", LoginServices::getInstituteForm);
        Backend.PAGES.put("students_token.php", LoginServices::studentsToken);
        Backend.PAGES.put("signup.php", LoginServices::signup);
        Backend.PAGES.put("forgot_password.php", query -> "Forgot password\nAsk your institute's office to reset the"
                + " password of your roll number; you then log in with the new one.\n");
    }

    /** The registration page of an institute (signup.php?instituteId=): plain text naming it. */
    static String signup(Map<String, String> query) {
        JsonObject institute = find("institutes", "id", query.get("instituteId"));
        return institute == null ? "Unknown institute" : "Registration at " + text(institute, "name")
                + "\nNew students get their roll number and password from the institute's office.\n";
    }

    /** Roll number and password must match one user (of the institute, when one is sent). */
    static JsonObject login(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        String instituteId = text(sent, "instituteId");
        for (JsonElement element : collection("students")) {
            JsonObject user = element.getAsJsonObject();
            if (Objects.equals(text(user, "rollNo"), text(sent, "rollNo"))
                    && Objects.equals(text(user, "password"), text(sent, "password"))
                    && (instituteId == null || instituteId.isEmpty() || instituteId.equals(text(user, "instituteId")))) {
                JsonObject response = ok();
                response.add("student", profile(user));
                return response;
            }
        }
        return status(-111, "Invalid login credentials");
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject student = new JsonObject();
        for (String field : PROFILE_FIELDS) {
            if (user.has(field)) {
                student.add(field, user.get(field));
            }
        }
        student.addProperty("passwordChanged", user.get("passwordTimestamp").getAsLong() > 0);
        JsonObject institute = find("institutes", "id", text(user, "instituteId"));
        JsonObject instituteRef = new JsonObject();
        instituteRef.add("id", institute.get("id"));
        instituteRef.add("name", institute.get("name"));
        JsonObject pack = find("packages", "id", text(user, "packageId"));
        JsonObject currentPackage = new JsonObject();
        currentPackage.add("id", pack.get("id"));
        currentPackage.add("name", pack.get("name"));
        currentPackage.add("institute", instituteRef);
        student.add("currentPackage", currentPackage);
        return student;
    }

    /** institute.name is the config key; the answer's institute.status is its value (absent when unset). */
    static JsonObject getConfigValue(JsonObject request, String authToken) {
        JsonObject sent = object(request, "institute");
        JsonObject institute = find("institutes", "id", text(sent, "id"));
        if (institute == null) {
            return status(404, "No institute " + text(sent, "id"));
        }
        JsonObject answer = new JsonObject();
        answer.add("id", institute.get("id"));
        answer.addProperty("name", text(sent, "name"));
        String value = text(object(institute, "config"), text(sent, "name"));
        if (value != null) {
            answer.addProperty("status", value);
        }
        JsonObject response = ok();
        response.add("institute", answer);
        return response;
    }

    /** The institute's form for requestType, for a user of that institute (token or AuthToken header). */
    static JsonObject getInstituteForm(JsonObject request, String authToken) {
        String token = text(request, "token");
        JsonObject user = userByToken(token != null ? token : authToken);
        String instituteId = text(object(request, "institute"), "id");
        if (user == null || !Objects.equals(text(user, "instituteId"), instituteId)) {
            return status(401, "Invalid token");
        }
        String requestType = text(request, "requestType");
        JsonObject response = ok();
        for (JsonElement element : collection("forms")) {
            JsonObject form = element.getAsJsonObject();
            if (instituteId.equals(text(form, "instituteId"))
                    && (requestType == null || requestType.equals(text(form, "assignedTo")))) {
                response.add("form", form.deepCopy());
                break;
            }
        }
        return response;
    }

    /** Content access (DLP) from at most dlpDeviceLimit (default 2) devices: a new device is added while there is room. */
    private static String dlpDevice(JsonObject student, String device) {
        if (!student.has("dlpDevices")) {
            student.add("dlpDevices", new JsonArray());
        }
        JsonArray devices = student.getAsJsonArray("dlpDevices");
        JsonPrimitive id = new JsonPrimitive(String.valueOf(device));
        if (devices.contains(id)) {
            return "Success";
        }
        if (devices.size() >= (student.has("dlpDeviceLimit") ? student.get("dlpDeviceLimit").getAsInt() : 2)) {
            return "Error";
        }
        devices.add(id);
        return "Success";
    }

    /** Validates a saved login at app start (see MainActivity.validateLogin), or with validation_type=DLP the device for content; plain text answer. */
    static String studentsToken(Map<String, String> query) {
        JsonObject student = find("students", "id", query.get("s_id"));
        if (student == null || !Objects.equals(text(student, "instituteId"), query.get("i_id"))
                || !Objects.equals(text(student, "token"), query.get("universal_token")) || flag(student, "blocked")) {
            return "Error";
        }
        if ("DLP".equals(query.get("validation_type"))) {
            return dlpDevice(student, query.get("token"));
        }
        if (student.get("passwordTimestamp").getAsLong() > Long.parseLong(query.get("password_changed"))) {
            return "PasswordExpired";
        }
        if (flag(student, "resetPassword")) {
            return "ResetPassword";
        }
        if (Objects.equals(text(student, "deviceToken"), query.get("token"))) {
            return "Success";
        }
        String deviceToken = "dt-" + text(student, "id") + "-" + UUID.randomUUID().toString().substring(0, 8);
        student.addProperty("deviceToken", deviceToken);
        return deviceToken;
    }
}
