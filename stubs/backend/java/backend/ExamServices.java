// Backend stand-in: exam endpoints (getStudentExams, getTest incl. DOWNLOAD_EXAM, getSolved, saveAnswer, ping, saveTest,
// submitTestSection, getTestResult, saveProctorImageRef, saveTestActivity, getUploadedAnswers, saveSubjectiveAnswer)
// and an exam's full report page.
// Exams and their answer keys come from seed.json; a student's answers, time left and submission live in "examAttempts".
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

final class ExamServices {

    private static final String STORAGE_HOST = "https://upload.example:8443/";
    /** Seed fields the app is not sent. */
    private static final String[] PRIVATE_FIELDS = {"instituteId", "startMinutes", "endMinutes", "minAppVersion"};
    private static final String[] KEY_FIELDS = {"correctAnswer", "solution", "solutionImageUrl"};

    private ExamServices() {
    }

    static void register() {
        long now = System.currentTimeMillis();
        for (JsonElement element : collection("exams")) {
            JsonObject exam = element.getAsJsonObject();
            exam.addProperty("startDate", now + exam.get("startMinutes").getAsLong() * 60000);
            exam.addProperty("endDate", now + exam.get("endMinutes").getAsLong() * 60000);
        }
        Backend.SERVICES.put("getStudentExams", ExamServices::getStudentExams);
        Backend.SERVICES.put("getTest", ExamServices::getTest);
        Backend.SERVICES.put("getSolved", ExamServices::getSolved);
        Backend.SERVICES.put("saveProctorImageRef", ExamServices::saveProctorImageRef);
        Backend.SERVICES.put("saveAnswer", ExamServices::saveAnswer);
        Backend.SERVICES.put("ping", (request, authToken) -> ok());
        Backend.SERVICES.put("saveTest", ExamServices::saveTest);
        Backend.SERVICES.put("submitTestSection", ExamServices::submitTestSection);
        Backend.SERVICES.put("getTestResult", ExamServices::getTestResult);
        Backend.SERVICES.put("saveTestActivity", ExamServices::saveTestActivity);
        Backend.SERVICES.put("getUploadedAnswers", ExamServices::getUploadedAnswers);
        Backend.SERVICES.put("saveSubjectiveAnswer", ExamServices::saveSubjectiveAnswer);
        Backend.PAGES.put("37a5301a88da334dc5afc5b63979daa0f3f45e68.php", ExamServices::reportPage);
    }

    /** The full report of one exam (?token=&tid=&iid=): the student's result as getTestResult computes it. Plain text. */
    static String reportPage(Map<String, String> query) {
        JsonObject user = userByToken(query.get("token"));
        if (user == null || !Objects.equals(text(user, "instituteId"), query.get("iid"))) {
            return "Invalid token";
        }
        JsonObject request = new JsonObject();
        request.add("student", user);
        request.add("test", new JsonObject());
        request.getAsJsonObject("test").addProperty("id", query.get("tid"));
        JsonObject result = getTestResult(request, null);
        JsonObject test = object(result, "test");
        if (!test.has("name")) {
            return text(object(result, "status"), "responseText");
        } else if (!test.has("score")) {
            return "Report of " + text(test, "name") + ": no result (not submitted, or not published yet)";
        }
        JsonObject analysis = test.getAsJsonObject("analysis");
        StringBuilder page = new StringBuilder("Report of " + text(test, "name") + " for " + text(user, "name") + "\n")
                .append("Score ").append(text(test, "score")).append(" of ").append(text(test, "totalMarks"))
                .append(", rank ").append(text(test, "rank")).append(" of ").append(text(analysis, "studentsAppeared"))
                .append(", top score ").append(text(analysis, "topScore")).append("\nSolved ").append(text(test, "solvedCount"))
                .append(", correct ").append(text(test, "correctCount")).append(", flagged ").append(text(test, "flaggedCount"));
        for (JsonElement element : test.getAsJsonArray("test")) {
            JsonObject question = element.getAsJsonObject();
            page.append("\nQ").append(text(question, "questionNumber")).append(": ").append(text(question, "marks")).append(" marks");
        }
        return page.append('\n').toString();
    }

    /** The student the request names, when its token (body, else AuthToken header) is that student's. */
    private static JsonObject student(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        String token = text(sent, "token");
        JsonObject user = userByToken(token != null ? token : authToken);
        return user != null && Objects.equals(text(user, "id"), text(sent, "id")) ? user : null;
    }

    private static JsonObject exam(JsonObject request, JsonObject student) {
        JsonObject exam = find("exams", "id", text(object(request, "test"), "id"));
        return exam != null && Objects.equals(text(exam, "instituteId"), text(student, "instituteId")) ? exam : null;
    }

    static JsonObject attempt(JsonObject exam, JsonObject student, boolean create) {
        for (JsonElement element : collection("examAttempts")) {
            JsonObject attempt = element.getAsJsonObject();
            if (Objects.equals(text(attempt, "examId"), text(exam, "id")) && Objects.equals(text(attempt, "studentId"), text(student, "id"))) {
                return attempt;
            }
        }
        if (!create) {
            return null;
        }
        JsonObject attempt = new JsonObject();
        attempt.add("examId", exam.get("id"));
        attempt.add("studentId", student.get("id"));
        attempt.addProperty("status", "STARTED");
        attempt.add("answers", new JsonObject());
        if (exam.has("sectionStatus")) {
            attempt.add("sectionStatus", sectionStatus(exam, null));
        }
        collection("examAttempts").add(attempt);
        return attempt;
    }

    static boolean submitted(JsonObject attempt) {
        return attempt != null && "COMPLETED".equals(text(attempt, "status"));
    }

    /** The student's answer record of a question (created when asked to). */
    private static JsonObject answer(JsonObject attempt, String qnId, boolean create) {
        JsonObject answers = attempt == null ? new JsonObject() : object(attempt, "answers");
        if (create && !answers.has(qnId)) {
            answers.add(qnId, new JsonObject());
        }
        return answers.has(qnId) ? answers.getAsJsonObject(qnId) : null;
    }

    /** Active while it runs, Upcoming before, Past after; the student's attempt gives submitted and status. */
    static JsonObject getStudentExams(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        if (student == null) {
            return status(401, "Invalid token");
        }
        String type = text(request, "requestType");
        long now = System.currentTimeMillis();
        JsonArray exams = new JsonArray();
        for (JsonElement element : collection("exams")) {
            JsonObject exam = element.getAsJsonObject();
            String when = exam.get("endDate").getAsLong() < now ? "Past" : exam.get("startDate").getAsLong() > now ? "Upcoming" : "Active";
            if (Objects.equals(text(exam, "instituteId"), text(student, "instituteId")) && (type == null || type.equals(when))) {
                JsonObject attempt = attempt(exam, student, false);
                JsonObject summary = new JsonObject();
                for (String field : new String[]{"id", "name", "startDate", "endDate", "duration", "offlineConduction", "showQuestionPaper"}) {
                    summary.add(field, exam.get(field));
                }
                summary.addProperty("noOfQuestions", exam.getAsJsonArray("test").size());
                summary.addProperty("totalMarks", totalMarks(exam));
                summary.addProperty("submitted", submitted(attempt));
                summary.addProperty("status", attempt == null ? null : text(attempt, "status"));
                exams.add(summary);
            }
        }
        JsonObject response = ok();
        response.add("exams", exams);
        return response;
    }

    /**
     * The exam for the student, after its checks: -101 submitted, -107 app older than the exam's minAppVersion,
     * -106 no location sent for an exam that takes one, -108 no reference photo for a proctored exam.
     * With requestType DOWNLOAD_EXAM only exams offered offline are given.
     */
    static JsonObject getTest(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        if (exam == null) {
            return status(404, "Exam not found");
        }
        JsonObject attempt = attempt(exam, student, false);
        JsonObject sent = object(request, "test");
        long now = System.currentTimeMillis();
        JsonObject response;
        if ("DOWNLOAD_EXAM".equals(text(request, "requestType")) && !"1".equals(text(exam, "offlineConduction"))) {
            response = status(-102, "This exam is not available for offline use");
        } else if (submitted(attempt)) {
            response = status(-101, "You have already submitted this exam");
        } else if (exam.get("startDate").getAsLong() > now || exam.get("endDate").getAsLong() < now) {
            response = status(-102, "This exam is not open now");
        } else if (older(appVersion(text(sent, "deviceInfo")), text(exam, "minAppVersion"))) {
            response = status(-107, "Please update the app to version " + text(exam, "minAppVersion") + " to take this exam");
            JsonObject institute = find("institutes", "id", text(student, "instituteId")).deepCopy();
            institute.remove("config");
            response.add("institute", institute);
        } else if ("Y".equals(text(exam, "acceptLocation")) && text(sent, "locationLat") == null) {
            response = status(-106, "Please send your location to start this exam");
        } else if ("Y".equals(text(exam, "imgProctor")) && text(student, "proctorImageRef") == null) {
            response = status(-108, "Please take a reference photo before you start this exam");
        } else {
            response = ok();
            JsonObject test = paper(exam, attempt, false);
            if (text(student, "proctorImageRef") != null) {
                test.addProperty("proctoringImage", STORAGE_HOST + text(student, "proctorImageRef"));
            }
            response.add("test", test);
        }
        return response;
    }

    /** The exam as the app gets it: no answer key unless withKey; time left and sections from the attempt. */
    private static JsonObject paper(JsonObject exam, JsonObject attempt, boolean withKey) {
        JsonObject paper = exam.deepCopy();
        for (String field : PRIVATE_FIELDS) {
            paper.remove(field);
        }
        for (JsonElement question : paper.getAsJsonArray("test")) {
            for (String field : withKey ? new String[0] : KEY_FIELDS) {
                question.getAsJsonObject().remove(field);
            }
        }
        paper.addProperty("noOfQuestions", paper.getAsJsonArray("test").size());
        paper.addProperty("totalMarks", totalMarks(exam));
        addTimeAndSections(paper, exam, attempt);
        return paper;
    }

    private static void addTimeAndSections(JsonObject test, JsonObject exam, JsonObject attempt) {
        if (attempt != null && attempt.has("minLeft")) {
            test.add("minLeft", attempt.get("minLeft"));
            test.add("secLeft", attempt.get("secLeft"));
        }
        if (exam.has("sectionStatus")) {
            JsonArray sections = attempt != null && attempt.has("sectionStatus") ? attempt.getAsJsonArray("sectionStatus") : sectionStatus(exam, null);
            test.add("sectionStatus", sections.deepCopy());
            for (JsonElement section : sections) {
                if (!"COMPLETED".equals(text(section.getAsJsonObject(), "status"))) {
                    test.add("currentSection", section.deepCopy());
                    break;
                }
            }
        }
    }

    /** The exam's sections with their status: the completed one COMPLETED, the first open one STARTED. */
    private static JsonArray sectionStatus(JsonObject exam, JsonArray current) {
        JsonArray sections = current != null ? current : exam.getAsJsonArray("sectionStatus").deepCopy();
        boolean started = false;
        for (JsonElement element : sections) {
            JsonObject section = element.getAsJsonObject();
            if (!"COMPLETED".equals(text(section, "status")) && !started) {
                section.addProperty("status", "STARTED");
                started = true;
            }
        }
        return sections;
    }

    /** "version=9.7,deviceInfo=..." gives "9.7". */
    private static String appVersion(String deviceInfo) {
        if (deviceInfo == null || !deviceInfo.startsWith("version=")) {
            return null;
        }
        int comma = deviceInfo.indexOf(',');
        return deviceInfo.substring("version=".length(), comma < 0 ? deviceInfo.length() : comma);
    }

    /** True when version is below the minimum, compared part by part as numbers. */
    private static boolean older(String version, String minimum) {
        if (minimum == null) {
            return false;
        }
        String[] have = version == null || version.isEmpty() ? new String[]{"0"} : version.split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D", "0")) : 0;
            int b = i < need.length ? Integer.parseInt(need[i]) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    /** The student's saved answers (by qn_id), time left and section state. */
    static JsonObject getSolved(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        if (exam == null) {
            return status(404, "Exam not found");
        }
        JsonObject attempt = attempt(exam, student, false);
        JsonObject test = new JsonObject();
        JsonArray questions = new JsonArray();
        for (JsonElement element : exam.getAsJsonArray("test")) {
            String qnId = text(element.getAsJsonObject(), "qn_id");
            JsonObject answer = answer(attempt, qnId, false);
            int files = answerFiles(exam, student, qnId).size();
            if (answer != null || files > 0) {
                JsonObject question = answer == null ? new JsonObject() : answer.deepCopy();
                question.addProperty("qn_id", Integer.parseInt(qnId));
                question.addProperty("filesUploaded", files);
                questions.add(question);
            }
        }
        test.add("test", questions);
        test.add("sectionSettings", exam.get("sectionSettings"));
        addTimeAndSections(test, exam, attempt);
        JsonObject response = ok();
        response.add("test", test);
        return response;
    }

    static JsonObject saveProctorImageRef(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        String ref = text(object(request, "student"), "proctorImageRef");
        if (student == null || ref == null) {
            return status(401, "Invalid request");
        }
        student.addProperty("proctorImageRef", ref);
        return ok();
    }

    /** Stores the answer, flag, match choices and time spent of one question (SAVE_TIME: time only) and the time left. */
    static JsonObject saveAnswer(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        if (exam == null) {
            return status(404, "Exam not found");
        }
        JsonObject attempt = attempt(exam, student, true);
        if (submitted(attempt)) {
            return status(-101, "This exam is already submitted");
        }
        JsonObject question = object(request, "question");
        JsonObject answer = answer(attempt, text(question, "qn_id"), true);
        if (!"SAVE_TIME".equals(text(request, "requestType"))) {
            copy(question, answer, "answer", "flagged", "complexOptions");
        }
        copy(question, answer, "timeSpent");
        copy(object(request, "test"), attempt, "minLeft", "secLeft");
        return ok();
    }

    private static void copy(JsonObject from, JsonObject to, String... fields) {
        for (String field : fields) {
            if (from.has(field) && !from.get(field).isJsonNull()) {
                to.add(field, from.get(field).deepCopy());
            }
        }
    }

    /** Stores the whole exam as submitted: every question's answer, flag and time, and how it was submitted. */
    static JsonObject saveTest(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        if (exam == null) {
            return status(404, "Exam not found");
        }
        JsonObject attempt = attempt(exam, student, true);
        if (submitted(attempt)) {
            return status(-101, "This exam is already submitted");
        }
        JsonObject test = object(request, "test");
        for (JsonElement element : test.has("test") ? test.getAsJsonArray("test") : new JsonArray()) {
            JsonObject question = element.getAsJsonObject();
            copy(question, answer(attempt, text(question, "qn_id"), true), "answer", "flagged", "complexOptions", "timeSpent");
        }
        copy(test, attempt, "minLeft", "secLeft", "submissionType");
        attempt.addProperty("status", "COMPLETED");
        return ok();
    }

    /** Completes one section; the next open one starts. Answers with a bare status, as the app reads it. */
    static JsonObject submitTestSection(JsonObject request, String authToken) {
        JsonObject student = find("students", "id", text(object(request, "student"), "id"));
        JsonObject exam = student == null || !Objects.equals(text(student, "token"), authToken) ? null : exam(request, student);
        JsonObject reply = new JsonObject();
        if (exam == null || !exam.has("sectionStatus")) {
            reply.addProperty("statusCode", 404);
            reply.addProperty("responseText", "Exam not found");
            return reply;
        }
        JsonObject attempt = attempt(exam, student, true);
        String name = text(object(request, "question"), "section");
        for (JsonElement section : attempt.getAsJsonArray("sectionStatus")) {
            if (Objects.equals(text(section.getAsJsonObject(), "section"), name)) {
                section.getAsJsonObject().addProperty("status", "COMPLETED");
            }
        }
        sectionStatus(exam, attempt.getAsJsonArray("sectionStatus"));
        attempt.remove("minLeft");
        attempt.remove("secLeft");
        reply.addProperty("statusCode", 200);
        reply.addProperty("responseText", "Section " + name + " submitted");
        return reply;
    }

    /**
     * The result: the exam with the student's answers; once published (showResult Y) also the key, marks, counts,
     * score and rank among the students who submitted. No counts for a student who did not submit.
     */
    static JsonObject getTestResult(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        if (exam == null) {
            return status(404, "Exam not found");
        }
        boolean published = "Y".equals(text(exam, "showResult"));
        JsonObject attempt = attempt(exam, student, false);
        JsonObject test = paper(exam, attempt, published);
        BigDecimal top = null;
        int appeared = 0;
        int rank = 1;
        BigDecimal own = submitted(attempt) ? score(exam, attempt, null) : null;
        for (JsonElement element : collection("examAttempts")) {
            JsonObject other = element.getAsJsonObject();
            if (Objects.equals(text(other, "examId"), text(exam, "id")) && submitted(other)) {
                BigDecimal score = score(exam, other, null);
                appeared++;
                top = top == null || score.compareTo(top) > 0 ? score : top;
                rank += own != null && score.compareTo(own) > 0 ? 1 : 0;
            }
        }
        JsonObject analysis = new JsonObject();
        analysis.addProperty("studentsAppeared", appeared);
        analysis.addProperty("topScore", top);
        test.add("analysis", analysis);
        if (submitted(attempt)) {
            int[] counts = new int[3];
            BigDecimal score = score(exam, attempt, counts);
            for (JsonElement element : test.getAsJsonArray("test")) {
                JsonObject question = element.getAsJsonObject();
                JsonObject answer = answer(attempt, text(question, "qn_id"), false);
                if (answer != null) {
                    copy(answer, question, "answer", "flagged", "timeSpent", "complexOptions");
                }
                question.addProperty("filesUploaded", answerFiles(exam, student, text(question, "qn_id")).size());
                if (published) {
                    BigDecimal marks = marks(exam, question, answer, student);
                    question.addProperty("marks", marks);
                    question.addProperty("correct", marks.signum() > 0);
                }
            }
            if (published) {
                test.addProperty("solvedCount", counts[0]);
                test.addProperty("correctCount", counts[1]);
                test.addProperty("flaggedCount", counts[2]);
                test.addProperty("score", score);
                test.addProperty("rank", rank);
            }
        }
        JsonObject response = ok();
        response.add("test", test);
        return response;
    }

    private static BigDecimal totalMarks(JsonObject exam) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement question : exam.getAsJsonArray("test")) {
            total = total.add(question.getAsJsonObject().get("weightage").getAsBigDecimal());
        }
        return total;
    }

    /** Total marks of an attempt; counts, when given, gets solved, correct and flagged. */
    private static BigDecimal score(JsonObject exam, JsonObject attempt, int[] counts) {
        JsonObject student = find("students", "id", text(attempt, "studentId"));
        BigDecimal total = BigDecimal.ZERO;
        for (JsonElement element : exam.getAsJsonArray("test")) {
            JsonObject question = element.getAsJsonObject();
            JsonObject answer = answer(attempt, text(question, "qn_id"), false);
            BigDecimal marks = marks(exam, question, answer, student);
            total = total.add(marks);
            if (counts != null) {
                boolean solved = !chosen(question, answer).isEmpty()
                        || !answerFiles(exam, student, text(question, "qn_id")).isEmpty();
                counts[0] += solved ? 1 : 0;
                counts[1] += marks.signum() > 0 ? 1 : 0;
                counts[2] += answer != null && "1".equals(text(answer, "flagged")) ? 1 : 0;
            }
        }
        return total;
    }

    /**
     * Marks of one answer from the key: weightage when right, minus negativeMarks when wrong, 0 when unanswered.
     * A descriptive answer gets the marks its checked answer files were given.
     */
    private static BigDecimal marks(JsonObject exam, JsonObject question, JsonObject answer, JsonObject student) {
        String qnId = text(question, "qn_id");
        if ("DESCRIPTIVE".equals(text(question, "type"))) {
            BigDecimal marks = BigDecimal.ZERO;
            for (JsonObject file : answerFiles(exam, student, qnId)) {
                marks = marks.add(file.has("correctionMarks") ? file.get("correctionMarks").getAsBigDecimal() : BigDecimal.ZERO);
            }
            return marks;
        }
        Set<String> chosen = chosen(question, answer);
        if (chosen.isEmpty()) {
            return BigDecimal.ZERO;
        }
        boolean right;
        if ("NUMBER".equals(text(question, "type"))) {
            try {
                right = new BigDecimal(chosen.iterator().next()).compareTo(new BigDecimal(text(question, "correctAnswer"))) == 0;
            } catch (NumberFormatException e) {
                right = false;
            }
        } else {
            right = chosen.equals(new HashSet<>(Arrays.asList(text(question, "correctAnswer").split(","))));
        }
        if (right) {
            return question.get("weightage").getAsBigDecimal();
        }
        return question.has("negativeMarks") ? question.get("negativeMarks").getAsBigDecimal().negate() : BigDecimal.ZERO;
    }

    /** The options chosen: the answer's comma list, or for MATCH the selected "root-match" pairs. */
    private static Set<String> chosen(JsonObject question, JsonObject answer) {
        Set<String> chosen = new TreeSet<>();
        if (answer == null) {
            return chosen;
        }
        if ("MATCH".equals(text(question, "type"))) {
            for (JsonElement root : answer.has("complexOptions") ? answer.getAsJsonArray("complexOptions") : new JsonArray()) {
                JsonObject row = root.getAsJsonObject();
                for (JsonElement match : row.has("matchOptions") ? row.getAsJsonArray("matchOptions") : new JsonArray()) {
                    if (Backend.flag(match.getAsJsonObject(), "selected")) {
                        chosen.add(text(row, "optionName") + "-" + text(match.getAsJsonObject(), "optionName"));
                    }
                }
            }
        } else if (text(answer, "answer") != null) {
            for (String part : text(answer, "answer").split(",")) {
                if (!part.trim().isEmpty()) {
                    chosen.add(part.trim());
                }
            }
        }
        return chosen;
    }

    static JsonObject saveTestActivity(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        if (student == null) {
            return status(401, "Invalid token");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("examId", text(object(request, "test"), "id"));
        entry.addProperty("studentId", text(student, "id"));
        entry.addProperty("questionId", text(object(request, "question"), "id"));
        entry.addProperty("action", text(request, "requestType"));
        entry.addProperty("time", System.currentTimeMillis());
        collection("testActivity").add(entry);
        return ok();
    }

    private static List<JsonObject> answerFiles(JsonObject exam, JsonObject student, String qnId) {
        List<JsonObject> files = new ArrayList<>();
        for (JsonElement element : collection("answerFiles")) {
            JsonObject file = element.getAsJsonObject();
            if (Objects.equals(text(file, "examId"), text(exam, "id")) && Objects.equals(text(file, "studentId"), text(student, "id"))
                    && Objects.equals(text(file, "questionId"), qnId)) {
                files.add(file);
            }
        }
        return files;
    }

    /** The answer pictures the student uploaded for one question. */
    static JsonObject getUploadedAnswers(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        if (exam == null) {
            return status(404, "Exam not found");
        }
        JsonArray files = new JsonArray();
        for (JsonObject file : answerFiles(exam, student, text(object(request, "question"), "id"))) {
            JsonObject shown = file.deepCopy();
            shown.remove("examId");
            shown.remove("studentId");
            shown.remove("questionId");
            files.add(shown);
        }
        JsonObject test = new JsonObject();
        test.add("answerFiles", files);
        JsonObject response = ok();
        response.add("test", test);
        return response;
    }

    /** Records an uploaded answer picture (filePath: its storage path) for a question of an exam not yet submitted. */
    static JsonObject saveSubjectiveAnswer(JsonObject request, String authToken) {
        JsonObject student = student(request, authToken);
        JsonObject exam = student == null ? null : exam(request, student);
        String filePath = text(request, "filePath");
        if (exam == null || filePath == null) {
            return status(404, "Exam not found");
        }
        if (submitted(attempt(exam, student, false))) {
            return status(-101, "This exam is already submitted");
        }
        JsonObject file = new JsonObject();
        file.addProperty("id", collection("answerFiles").size() + 1);
        file.add("examId", exam.get("id"));
        file.add("studentId", student.get("id"));
        file.addProperty("questionId", text(object(request, "question"), "id"));
        file.addProperty("fileUrl", STORAGE_HOST + filePath);
        collection("answerFiles").add(file);
        return ok();
    }
}
