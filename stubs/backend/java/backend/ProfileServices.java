// Backend stand-in: profile endpoints (getStudentProfile, admin getFormDetails, updateStudentWithForm) and the
// multipart profile-picture upload app/service/updateProfilePic.
package backend;

import static backend.Backend.find;
import static backend.Backend.object;
import static backend.Backend.ok;
import static backend.Backend.status;
import static backend.Backend.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


final class ProfileServices {

    /** The profile fields getStudentProfile answers and updateStudentWithForm stores. */
    private static final String[] PROFILE_FIELDS = {"name", "email", "phone", "dob", "gender", "casteCategory",
            "parentMobileNo"};

    private ProfileServices() {
    }

    static void register() {
        Backend.SERVICES.put("getStudentProfile", ProfileServices::getStudentProfile);
        Backend.SERVICES.put("getFormDetails", ProfileServices::getFormDetails);
        Backend.SERVICES.put("updateStudentWithForm", ProfileServices::updateStudentWithForm);
        Backend.SERVICES.put("updateProfilePic", ProfileServices::updateProfilePic);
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
     * Multipart upload (parsed by Backend): a "request" part (EdoServiceRequest JSON) and a "file" part, kept and
     * served by Backend at /files/<key>. Answers the student with that URL as profilePic.
     */
    static JsonObject updateProfilePic(JsonObject parts, String authToken) {
        JsonObject request = JsonParser.parseString(parts.has("request") ? text(parts, "request") : "{}").getAsJsonObject();
        JsonObject user = student(object(request, "student"), authToken);
        if (user == null) {
            return status(401, "Invalid token");
        } else if (!parts.has("file")) {
            return status(400, "No file");
        }
        user.add("profilePic", parts.get("file"));
        JsonObject student = new JsonObject();
        student.add("id", user.get("id"));
        student.add("profilePic", user.get("profilePic"));
        JsonObject response = ok();
        response.add("student", student);
        return response;
    }
}
