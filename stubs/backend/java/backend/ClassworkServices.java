// Backend stand-in: video lectures (getVideoLectures, getVideo/<id>, saveVideoActivity,
// getAllSubjects without a student), a teacher's multipart uploadVideoLecture, a student's ClassworkController/
// addFeedback, and the lecture files under /lectures/: short silent MP3 clips, an HLS playlist and PDF notes made from
// the lecture (sent as an attachment with its file name), and the files the app uploaded.
package backend;

import static backend.Backend.GSON;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClassworkServices {

    private static final int PAGE_SIZE = 10;
    private static final String FILES_URL = "https://api.example/lectures/";
    private static final String STREAM_URL = "https://streaming.example/lectures/";
    /** Quality name and MPEG-1 Layer III bitrate (kbit/s) of a streamed lecture's versions, best first. */
    private static final String[] QUALITIES = {"high", "medium", "low"};
    private static final int[] KBPS = {128, 64, 32};
    private static final List<Integer> MP3_BITRATES = List.of(0, 32, 40, 48, 56, 64, 80, 96, 112, 128);
    private static final Pattern LECTURE_FILE = Pattern.compile("lecture-(\\d+)(?:-(high|medium|low))?\\.(mp3|m3u8)");
    private static final Pattern NOTES_FILE = Pattern.compile("notes-(\\d+)\\.pdf");
    /** Files the app uploaded, by name: content type and bytes. */
    private static final Map<String, Object[]> FILES = new HashMap<>();

    private ClassworkServices() {
    }

    static void register() {
        Backend.SERVICES.put("getVideoLectures", ClassworkServices::getVideoLectures);
        Backend.SERVICES.put("saveVideoActivity", ClassworkServices::saveVideoActivity);
        Backend.SERVICES.put("getAllSubjects", ClassworkServices::getAllSubjects);
        Backend.HANDLERS.put("/app/service/getVideo/", ClassworkServices::getVideo);
        Backend.HANDLERS.put("/app/service/uploadVideoLecture", ClassworkServices::uploadVideoLecture);
        Backend.HANDLERS.put("/app/service/ClassworkController/addFeedback", ClassworkServices::addFeedback);
        Backend.HANDLERS.put("/lectures/", ClassworkServices::file);
    }

    /** The user whose token is sent, when the request's student is that user (or names none). */
    private static JsonObject user(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = userByToken(authToken != null ? authToken : text(sent, "token"));
        String id = text(sent, "id");
        return user != null && (id == null || id.equals(text(user, "id"))) ? user : null;
    }

    /** A lecture of the user's institute, for every classroom (no packageId), the user's own, or any for a teacher. */
    private static boolean visible(JsonObject lecture, JsonObject user) {
        String packageId = text(lecture, "packageId");
        return Objects.equals(text(lecture, "instituteId"), text(user, "instituteId"))
                && (packageId == null || packageId.equals(text(user, "packageId")) || "Teacher".equals(text(user, "accessType")));
    }

    /** The user's lectures, newest first, PAGE_SIZE from startIndex, by search text and subject; with their subjects. */
    static JsonObject getVideoLectures(JsonObject request, String authToken) {
        JsonObject user = user(request, authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        String search = text(request, "searchFilter");
        String subjectId = text(request, "subjectId");
        List<JsonObject> found = new ArrayList<>();
        JsonArray subjects = new JsonArray();
        for (JsonElement element : collection("lectures")) {
            JsonObject lecture = element.getAsJsonObject();
            if (!visible(lecture, user)) {
                continue;
            }
            JsonObject subject = find("classworkSubjects", "id", text(lecture, "subjectId"));
            if (subject != null && !subjects.contains(subject)) {
                subjects.add(subject);
            }
            String words = (text(lecture, "title") + " " + text(lecture, "description")).toLowerCase();
            if ((subjectId == null || subjectId.equals(text(lecture, "subjectId")))
                    && (search == null || words.contains(search.toLowerCase()))) {
                found.add(lecture);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject lecture) -> lecture.get("created_date").getAsLong()).reversed());
        int start = text(request, "startIndex") == null ? 0 : request.get("startIndex").getAsInt();
        JsonArray lectures = new JsonArray();
        for (int i = start; i < Math.min(found.size(), start + PAGE_SIZE); i++) {
            lectures.add(classwork(found.get(i), text(user, "id")));
        }
        JsonObject response = ok();
        response.add("lectures", lectures);
        response.add("subjects", subjects);
        return response;
    }

    /** The lecture as the student's classwork item: with the student's feedback and what they watched. */
    private static JsonObject classwork(JsonObject lecture, String studentId) {
        JsonObject item = lecture.deepCopy();
        JsonObject feedback = feedback(studentId, text(lecture, "id"));
        if (feedback != null) {
            item.add("feedback_text", feedback.get("feedback"));
            item.add("attachment", feedback.get("attachment"));
        }
        for (JsonElement element : collection("videoActivity")) {
            JsonObject activity = element.getAsJsonObject();
            if (studentId.equals(text(activity, "studentId")) && text(lecture, "id").equals(text(activity, "lectureId"))) {
                boolean ended = List.of("VIDEO_ENDED", "Completed").contains(text(activity, "requestType"));
                if (!item.has("read_at")) {
                    item.addProperty("status", ended ? "Completed" : "Started");
                }
                if (ended && !item.has("read_at")) {
                    item.add("read_at", activity.get("time"));
                }
                if ("1".equals(text(activity, "downloaded"))) {
                    item.addProperty("downloaded", 1);
                }
            }
        }
        return item;
    }

    private static JsonObject feedback(String studentId, String lectureId) {
        for (JsonElement element : collection("lectureFeedback")) {
            JsonObject feedback = element.getAsJsonObject();
            if (studentId.equals(text(feedback, "studentId")) && lectureId.equals(text(feedback, "lectureId"))) {
                return feedback;
            }
        }
        return null;
    }

    /** Stores a started, ended, downloaded or read report; the lecture is feedback.videoId or feedback.id. */
    static JsonObject saveVideoActivity(JsonObject request, String authToken) {
        JsonObject feedback = object(request, "feedback");
        String studentId = text(feedback, "studentId") != null ? text(feedback, "studentId") : text(object(request, "student"), "id");
        String lectureId = text(feedback, "videoId") != null ? text(feedback, "videoId") : text(feedback, "id");
        if (find("students", "id", studentId) == null || find("lectures", "id", lectureId) == null) {
            return status(404, "No student " + studentId + " or lecture " + lectureId);
        }
        JsonObject activity = new JsonObject();
        activity.addProperty("studentId", studentId);
        activity.addProperty("lectureId", lectureId);
        activity.add("requestType", request.get("requestType"));
        activity.add("percentViewed", feedback.get("percentViewed"));
        activity.add("durationViewed", feedback.get("durationViewed"));
        activity.add("downloaded", feedback.get("downloaded"));
        activity.addProperty("time", System.currentTimeMillis());
        collection("videoActivity").add(activity);
        return ok();
    }

    /** The institute's subjects. */
    static JsonObject getAllSubjects(JsonObject request, String authToken) {
        String instituteId = text(object(request, "institute"), "id");
        JsonArray subjects = new JsonArray();
        for (JsonElement element : collection("classworkSubjects")) {
            if (Objects.equals(instituteId, text(element.getAsJsonObject(), "instituteId"))) {
                subjects.add(element);
            }
        }
        JsonObject response = ok();
        response.add("subjects", subjects);
        return response;
    }

    /** GET .../getVideo/<id>[?type=player]: a streamed lecture's versions (best first), and for the player its HLS URL. */
    static void getVideo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject lecture = find("lectures", "id", path.substring(path.lastIndexOf('/') + 1));
        if (lecture == null) {
            Map<String, String> query = Backend.query(exchange.getRequestURI().getRawQuery());
            query.put("id", path.substring(path.lastIndexOf('/') + 1));
            Backend.send(exchange, 200, "application/json", LearningServices.getVideo(query));
            return;
        }
        JsonObject file = new JsonObject();
        String id = text(lecture, "id");
        if (text(lecture, "file_url").contains("streaming.example")) {
            JsonArray versions = new JsonArray();
            for (int i = 0; i < QUALITIES.length; i++) {
                JsonObject version = new JsonObject();
                version.addProperty("downloadUrl", STREAM_URL + "lecture-" + id + "-" + QUALITIES[i] + ".mp3");
                version.addProperty("size", clip(KBPS[i], seconds(lecture)).length);
                versions.add(version);
            }
            file.add("versions", versions);
            file.add("downloadUrl", versions.get(0).getAsJsonObject().get("downloadUrl"));
            if ("player".equals(Backend.query(exchange.getRequestURI().getRawQuery()).get("type"))) {
                file.addProperty("hlsUrl", STREAM_URL + "lecture-" + id + ".m3u8");
            }
        } else {
            file.add("downloadUrl", lecture.get("file_url"));
        }
        Backend.send(exchange, 200, "application/json", GSON.toJson(file));
    }

    private static int seconds(JsonObject lecture) {
        return lecture.has("seconds") ? lecture.get("seconds").getAsInt() : 3;
    }

    /** GET /lectures/<name>: an uploaded file, or one made from its lecture. */
    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/lectures/".length());
        Object[] stored = FILES.get(name);
        Matcher lectureFile = LECTURE_FILE.matcher(name);
        Matcher notesFile = NOTES_FILE.matcher(name);
        JsonObject lecture = lectureFile.matches() ? find("lectures", "id", lectureFile.group(1))
                : notesFile.matches() ? find("lectures", "id", notesFile.group(1)) : null;
        if (stored != null) {
            Backend.send(exchange, 200, (String) stored[0], (byte[]) stored[1]);
        } else if (lecture == null) {
            Backend.send(exchange, 404, "text/plain", "No file " + name);
        } else if (notesFile.matches()) {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
            Backend.send(exchange, 200, "application/pdf", pdf(text(lecture, "title")));
        } else if ("m3u8".equals(lectureFile.group(3))) {
            Backend.send(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + seconds(lecture) + "\n#EXTINF:" + seconds(lecture) + ".0,\nlecture-" + lectureFile.group(1) + "-high.mp3\n#EXT-X-ENDLIST\n");
        } else {
            int quality = lectureFile.group(2) == null ? 0 : List.of(QUALITIES).indexOf(lectureFile.group(2));
            Backend.send(exchange, 200, "audio/mpeg", clip(KBPS[quality], seconds(lecture)));
        }
    }

    /** Silent MPEG-1 Layer III frames (44.1 kHz, mono, a bitrate of MP3_BITRATES) lasting about the given seconds. */
    static byte[] clip(int kbps, int seconds) {
        int frameLength = 144 * kbps * 1000 / 44100;
        int frames = seconds * 44100 / 1152;
        byte[] clip = new byte[frames * frameLength];
        for (int i = 0; i < frames; i++) {
            clip[i * frameLength] = (byte) 0xFF;
            clip[i * frameLength + 1] = (byte) 0xFB;
            clip[i * frameLength + 2] = (byte) (MP3_BITRATES.indexOf(kbps) << 4);
            clip[i * frameLength + 3] = (byte) 0xC0;
        }
        return clip;
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 18 Tf 72 720 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A teacher's upload (multipart: data, title, subjectId, packageId or none for every classroom, instituteId). */
    static void uploadVideoLecture(HttpExchange exchange) throws IOException {
        Map<String, Object[]> form = form(exchange);
        String instituteId = value(form, "instituteId");
        JsonObject subject = find("classworkSubjects", "id", value(form, "subjectId"));
        JsonObject pack = find("packages", "id", value(form, "packageId"));
        JsonObject response;
        if (form.get("data") == null || value(form, "title") == null || value(form, "title").isEmpty()) {
            response = status(400, "A title and a file are needed");
        } else if (subject == null || !Objects.equals(instituteId, text(subject, "instituteId"))
                || value(form, "packageId") != null && (pack == null || !instituteId.equals(text(pack, "instituteId")))) {
            response = status(400, "Unknown subject or classroom for institute " + instituteId);
        } else {
            int id = 0;
            for (JsonElement element : collection("lectures")) {
                id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
            }
            String name = "upload-" + (id + 1) + "-" + form.get("data")[0];
            FILES.put(name, new Object[]{form.get("data")[1], form.get("data")[2]});
            JsonObject lecture = new JsonObject();
            lecture.addProperty("id", id + 1);
            lecture.addProperty("title", value(form, "title"));
            lecture.addProperty("type", "Video");
            lecture.addProperty("file_url", FILES_URL + name);
            lecture.addProperty("created_date", System.currentTimeMillis());
            lecture.add("subjectId", subject.get("id"));
            lecture.add("packageId", pack == null ? null : pack.get("id"));
            lecture.addProperty("instituteId", Integer.valueOf(instituteId));
            collection("lectures").add(lecture);
            response = ok();
        }
        Backend.send(exchange, 200, "application/json", GSON.toJson(response));
    }

    /** The student's (AuthToken) feedback on a lecture: text, and a new file or the original one; replaces earlier feedback. */
    static void addFeedback(HttpExchange exchange) throws IOException {
        Map<String, Object[]> form = form(exchange);
        JsonObject user = userByToken(exchange.getRequestHeaders().getFirst("AuthToken"));
        JsonObject lecture = find("lectures", "id", value(form, "classwork_id"));
        String text = value(form, "feedback");
        if (user == null) {
            Backend.send(exchange, 401, "application/json", GSON.toJson(status(401, "Invalid token")));
        } else if (lecture == null || !visible(lecture, user) || text == null || text.isEmpty()) {
            Backend.send(exchange, 400, "application/json", GSON.toJson(status(400, "Feedback text and a lecture are needed")));
        } else {
            JsonObject feedback = feedback(text(user, "id"), text(lecture, "id"));
            if (feedback == null) {
                feedback = new JsonObject();
                feedback.add("studentId", user.get("id"));
                feedback.add("lectureId", lecture.get("id"));
                collection("lectureFeedback").add(feedback);
            }
            feedback.addProperty("feedback", text);
            String attachment = value(form, "original_file");
            if (form.get("feedback_file") != null) {
                String name = "feedback-" + text(lecture, "id") + "-" + text(user, "id") + "-" + form.get("feedback_file")[0];
                FILES.put(name, new Object[]{form.get("feedback_file")[1], form.get("feedback_file")[2]});
                attachment = FILES_URL + name;
            }
            feedback.addProperty("attachment", attachment);
            Backend.send(exchange, 200, "application/json", GSON.toJson(ok()));
        }
    }

    private static String value(Map<String, Object[]> form, String name) {
        Object[] field = form.get(name);
        return field == null ? null : new String((byte[]) field[2], StandardCharsets.UTF_8);
    }

    /** A multipart or url-encoded form body: each field as {file name or null, content type, bytes}. */
    private static Map<String, Object[]> form(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type.startsWith("multipart/form-data")) {
            return Backend.parts(body, type);
        }
        Map<String, Object[]> form = new HashMap<>();
        for (Map.Entry<String, String> field : Backend.query(body).entrySet()) {
            form.put(field.getKey(), new Object[]{null, "text/plain", field.getValue().getBytes(StandardCharsets.UTF_8)});
        }
        return form;
    }
}
