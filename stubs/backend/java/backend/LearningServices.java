// Backend stand-in: learning (subjects, chapters, chapter content and exams, getVideo), the DLP session check
// and doubts (list, summary, raise with or without a photo).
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
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class LearningServices {

    private LearningServices() {
    }

    static void register() {
        Backend.SERVICES.put("getStudentSubjects", LearningServices::getStudentSubjects);
        Backend.SERVICES.put("getStudentChapters", LearningServices::getStudentChapters);
        // a request without a student (UploadVideoActivity's) is for the classwork subjects
        Backend.Service classwork = Backend.SERVICES.get("getAllSubjects");
        Backend.SERVICES.put("getAllSubjects", (request, authToken) -> classwork != null && !request.has("student")
                ? classwork.call(request, authToken) : getAllSubjects(request, authToken));
        Backend.SERVICES.put("getChapterContent", LearningServices::getChapterContent);
        Backend.SERVICES.put("getChapterExams", LearningServices::getChapterExams);
        Backend.SERVICES.put("checkStudentStatus", LearningServices::checkStudentStatus);
        Backend.SERVICES.put("getFeedbackData", LearningServices::getFeedbackData);
        Backend.SERVICES.put("getFeedbackSummary", LearningServices::getFeedbackSummary);
        Backend.SERVICES.put("raiseDoubt", LearningServices::raiseDoubt);
        Backend.SERVICES.put("raiseDoubtWithFile", LearningServices::raiseDoubtWithFile);
        Backend.PAGES.put("getVideo", LearningServices::getVideo);
    }

    /** The subjects of the user's classroom, each with its classroom. */
    static JsonObject getStudentSubjects(JsonObject request, String authToken) {
        JsonObject user = userByToken(authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject pack = find("packages", "id", text(user, "packageId"));
        JsonArray subjects = new JsonArray();
        for (JsonElement element : collection("subjects")) {
            JsonObject subject = element.getAsJsonObject();
            if (Objects.equals(text(subject, "packageId"), text(pack, "id"))) {
                JsonObject answer = subject(subject, false);
                answer.add("classroomId", pack.get("id"));
                answer.add("classroomName", pack.get("name"));
                subjects.add(answer);
            }
        }
        JsonObject response = ok();
        response.add("subjects", subjects);
        return response;
    }

    /** The subject (subjectId) of the classroom (student.currentPackage.id), with its chapters. */
    static JsonObject getStudentChapters(JsonObject request, String authToken) {
        if (userByToken(authToken) == null) {
            return status(401, "Invalid token");
        }
        JsonObject subject = find("subjects", "id", text(request, "subjectId"));
        String packageId = text(object(object(request, "student"), "currentPackage"), "id");
        if (subject == null || !Objects.equals(text(subject, "packageId"), packageId)) {
            return status(404, "No such subject in the classroom");
        }
        JsonArray subjects = new JsonArray();
        subjects.add(subject(subject, true));
        JsonObject response = ok();
        response.add("subjects", subjects);
        return response;
    }

    /** requestType absent: the subjects of the user's institute, each with its chapters. */
    static JsonObject getAllSubjects(JsonObject request, String authToken) {
        JsonObject user = userByToken(authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        if (text(request, "requestType") != null) {
            return status(404, "Unknown requestType " + text(request, "requestType"));
        }
        JsonArray subjects = new JsonArray();
        for (JsonElement element : collection("subjects")) {
            JsonObject subject = element.getAsJsonObject();
            JsonObject pack = find("packages", "id", text(subject, "packageId"));
            if (Objects.equals(text(pack, "instituteId"), text(user, "instituteId"))) {
                subjects.add(subject(subject, true));
            }
        }
        JsonObject response = ok();
        response.add("subjects", subjects);
        return response;
    }

    private static JsonObject subject(JsonObject subject, boolean withChapters) {
        JsonObject answer = new JsonObject();
        answer.add("id", subject.get("id"));
        answer.add("subjectName", subject.get("subjectName"));
        if (withChapters) {
            answer.add("chapters", subject.get("chapters"));
        }
        return answer;
    }

    /** The chapter's (subjectId) lectures: videos, or documents for requestType DOC. */
    static JsonObject getChapterContent(JsonObject request, String authToken) {
        if (userByToken(authToken) == null) {
            return status(401, "Invalid token");
        }
        String type = "DOC".equals(text(request, "requestType")) ? "Document" : "Video";
        JsonArray lectures = new JsonArray();
        for (JsonElement element : collection("chapterLectures")) {
            JsonObject lecture = element.getAsJsonObject();
            if (Objects.equals(text(lecture, "chapterId"), text(request, "subjectId")) && type.equals(text(lecture, "type"))) {
                lectures.add(lecture);
            }
        }
        JsonObject response = ok();
        response.add("lectures", lectures);
        return response;
    }

    /** The chapter's (subjectId) exams, running when their exams run; submitted tells whether this user has submitted each (its exam attempt). */
    static JsonObject getChapterExams(JsonObject request, String authToken) {
        JsonObject user = userByToken(authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonArray exams = new JsonArray();
        for (JsonElement element : collection("chapterExams")) {
            JsonObject exam = element.getAsJsonObject();
            if (Objects.equals(text(exam, "chapterId"), text(request, "subjectId"))) {
                JsonObject answer = exam.deepCopy();
                JsonObject held = find("exams", "id", text(exam, "id"));
                answer.add("startDate", held.get("startDate"));
                answer.add("endDate", held.get("endDate"));
                answer.addProperty("submitted", ExamServices.submitted(ExamServices.attempt(exam, user, false)));
                exams.add(answer);
            }
        }
        JsonObject response = ok();
        response.add("exams", exams);
        return response;
    }

    /** GET getVideo/<id>: the lecture's versions and download URL; the HLS URL for type=player. */
    static String getVideo(Map<String, String> query) {
        JsonObject lecture = find("chapterLectures", "id", query.get("id"));
        if (lecture == null) {
            return Backend.GSON.toJson(status(404, "No video " + query.get("id")));
        }
        JsonObject file = new JsonObject();
        file.add("downloadUrl", lecture.get("file_url"));
        file.add("versions", lecture.get("versions"));
        if ("player".equals(query.get("type"))) {
            file.add("hlsUrl", lecture.get("hlsUrl"));
        }
        return Backend.GSON.toJson(file);
    }

    /**
     * Whether the student is active on another device: its stored session (activeSession) differs from the
     * session this device sends as student.referrer. The answer's student.referrer is set only then.
     */
    static JsonObject checkStudentStatus(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = QBankServices.user(request, authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject student = new JsonObject();
        student.add("id", user.get("id"));
        String session = text(user, "activeSession");
        if (session != null && !session.equals(text(sent, "referrer"))) {
            student.addProperty("referrer", session);
        }
        JsonObject response = ok();
        response.add("student", student);
        return response;
    }

    /** The user's doubts of one type (searchFilter: General, Exams, Videos), of one subject when given, newest first. */
    static JsonObject getFeedbackData(JsonObject request, String authToken) {
        JsonObject user = userByToken(authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonArray questions = new JsonArray();
        for (JsonObject doubt : doubts(user, text(request, "searchFilter"))) {
            if (request.has("subjectId") && !Objects.equals(text(doubt, "subjectId"), text(request, "subjectId"))) {
                continue;
            }
            JsonObject feedback = new JsonObject();
            feedback.add("id", doubt.get("id"));
            feedback.add("feedback", doubt.get("feedback"));
            feedback.add("createdDate", doubt.get("createdDate"));
            feedback.add("attachment", doubt.get("attachment"));
            feedback.add("feedbackResolutionText", doubt.get("resolution"));
            feedback.add("feedbackResolutionImageUrl", doubt.get("resolutionImageUrl"));
            feedback.add("answeredBy", doubt.get("answeredBy"));
            JsonObject lecture = find("chapterLectures", "id", text(doubt, "videoId"));
            if (lecture != null) {
                feedback.add("videoId", lecture.get("id"));
                feedback.add("sourceVideoUrl", lecture.get("file_url"));
            }
            JsonObject question = new JsonObject();
            question.add("id", doubt.get("questionId"));
            question.add("question", doubt.get("question"));
            question.add("questionImageUrl", doubt.get("questionImageUrl"));
            question.add("feedback", feedback);
            questions.add(question);
        }
        JsonObject test = new JsonObject();
        test.add("test", questions);
        JsonObject response = ok();
        response.add("test", test);
        return response;
    }

    /** The subjects of the user's doubts of one type, each with its count of resolutions not yet read. */
    static JsonObject getFeedbackSummary(JsonObject request, String authToken) {
        JsonObject user = userByToken(authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonArray subjects = new JsonArray();
        for (JsonElement element : collection("subjects")) {
            JsonObject subject = element.getAsJsonObject();
            int doubts = 0;
            int unread = 0;
            for (JsonObject doubt : doubts(user, text(request, "searchFilter"))) {
                if (Objects.equals(text(doubt, "subjectId"), text(subject, "id"))) {
                    doubts++;
                    unread += text(doubt, "resolution") != null && !Backend.flag(doubt, "read") ? 1 : 0;
                }
            }
            if (doubts > 0) {
                JsonObject answer = subject(subject, false);
                answer.addProperty("unreadCount", unread);
                subjects.add(answer);
            }
        }
        JsonObject response = ok();
        response.add("subjects", subjects);
        return response;
    }

    private static List<JsonObject> doubts(JsonObject user, String type) {
        List<JsonObject> doubts = new ArrayList<>();
        for (JsonElement element : collection("doubts")) {
            JsonObject doubt = element.getAsJsonObject();
            if (Objects.equals(text(doubt, "studentId"), text(user, "id")) && Objects.equals(text(doubt, "type"), type)) {
                doubts.add(doubt);
            }
        }
        doubts.sort(Comparator.comparingLong((JsonObject doubt) -> doubt.get("createdDate").getAsLong()).reversed());
        return doubts;
    }

    static JsonObject raiseDoubt(JsonObject request, String authToken) {
        return storeDoubt(request, null, authToken);
    }

    /** Multipart: request (the JSON request) and data (the photo, kept by the stand-in as a URL). */
    static JsonObject raiseDoubtWithFile(JsonObject request, String authToken) {
        return storeDoubt(JsonParser.parseString(text(request, "request")).getAsJsonObject(), text(request, "data"), authToken);
    }

    /**
     * Stores test.currentQuestion's doubt (feedback.feedback): against the question (its id), else the lecture
     * (feedback.id), else the subject and chapter given. Its subject is the one given, else the lecture's.
     */
    private static JsonObject storeDoubt(JsonObject request, String attachment, String authToken) {
        JsonObject user = userByToken(authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject question = object(object(request, "test"), "currentQuestion");
        JsonObject feedback = object(question, "feedback");
        String text = text(feedback, "feedback");
        if (text == null || text.isBlank()) {
            return status(400, "Empty doubt");
        }
        JsonObject lecture = find("chapterLectures", "id", text(feedback, "id"));
        JsonObject doubt = new JsonObject();
        doubt.addProperty("id", collection("doubts").size() + 1301);
        doubt.add("studentId", user.get("id"));
        doubt.addProperty("type", question.has("id") ? "Exams" : lecture != null ? "Videos" : "General");
        doubt.addProperty("feedback", text);
        doubt.addProperty("createdDate", System.currentTimeMillis());
        doubt.addProperty("attachment", attachment);
        doubt.add("questionId", question.get("id"));
        doubt.add("question", question.get("question"));
        doubt.add("questionImageUrl", question.get("questionImageUrl"));
        doubt.add("chapterId", object(question, "chapter").get("chapterId"));
        if (lecture != null) {
            doubt.add("videoId", lecture.get("id"));
            String chapterId = text(lecture, "chapterId");
            for (JsonElement element : collection("subjects")) {
                for (JsonElement chapter : element.getAsJsonObject().getAsJsonArray("chapters")) {
                    if (chapterId.equals(text(chapter.getAsJsonObject(), "chapterId"))) {
                        doubt.add("subjectId", element.getAsJsonObject().get("id"));
                    }
                }
            }
        }
        if (question.has("subjectId")) {
            doubt.add("subjectId", question.get("subjectId"));
        }
        collection("doubts").add(doubt);
        return ok();
    }
}
