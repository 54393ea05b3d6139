// Backend stand-in: the question bank (getQuestionBankSources, getAllSubjects for Q_BANK, getNextQuestion,
// submitAnswer, getExamTypes). A bank is an institute's questions (instituteId) or the shared legacy bank (none).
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

final class QBankServices {

    private static final String[] QUESTION_FIELDS = {"id", "type", "level", "examType", "question", "option1", "option2",
            "option3", "option4", "option5", "correctAnswer", "solution", "weightage", "negativeMarks"};

    /** The last question each student was given, by student, bank and chapter. */
    private static final Map<String, Integer> CURSORS = new HashMap<>();

    private QBankServices() {
    }

    static void register() {
        Backend.SERVICES.put("getQuestionBankSources", QBankServices::getQuestionBankSources);
        // getAllSubjects also serves other screens: only the Q_BANK requests are answered here
        Backend.Service other = Backend.SERVICES.get("getAllSubjects");
        Backend.SERVICES.put("getAllSubjects", (request, authToken) -> other == null
                || "Q_BANK".equals(text(request, "requestType")) ? getAllSubjects(request, authToken) : other.call(request, authToken));
        Backend.SERVICES.put("getNextQuestion", QBankServices::getNextQuestion);
        Backend.SERVICES.put("submitAnswer", QBankServices::submitAnswer);
        Backend.SERVICES.put("getExamTypes", QBankServices::getExamTypes);
    }

    /** The user holding the token (AuthToken header, else student.token), when the request's student is that user. */
    static JsonObject user(JsonObject request, String authToken) {
        JsonObject sent = object(request, "student");
        JsonObject user = userByToken(authToken != null ? authToken : text(sent, "token"));
        return user != null && Objects.equals(text(sent, "id"), text(user, "id")) ? user : null;
    }

    /** The banks other institutes share with the request's institute. */
    static JsonObject getQuestionBankSources(JsonObject request, String authToken) {
        if (user(request, authToken) == null) {
            return status(401, "Invalid token");
        }
        String instituteId = text(object(request, "institute"), "id");
        JsonArray admins = new JsonArray();
        for (JsonElement element : collection("qbankSources")) {
            JsonObject source = element.getAsJsonObject();
            for (JsonElement shared : source.getAsJsonArray("sharedWith")) {
                if (shared.getAsString().equals(instituteId)) {
                    JsonObject admin = source.deepCopy();
                    admin.remove("sharedWith");
                    admins.add(admin);
                }
            }
        }
        JsonObject response = ok();
        response.add("admins", admins);
        return response;
    }

    /**
     * The institute's subjects, each chapter with its number of questions in the bank asked: the institute's own when
     * it is a selected bank (status QUESTION_BANK_SELECTED), else the legacy bank.
     */
    static JsonObject getAllSubjects(JsonObject request, String authToken) {
        if (user(request, authToken) == null) {
            return status(401, "Invalid token");
        }
        JsonObject institute = object(request, "institute");
        String bank = "QUESTION_BANK_SELECTED".equals(text(institute, "status")) ? text(institute, "id") : null;
        JsonArray subjects = new JsonArray();
        for (JsonElement element : collection("qbankSubjects")) {
            JsonObject subject = element.getAsJsonObject().deepCopy();
            if (Objects.equals(text(subject, "instituteId"), text(institute, "id"))) {
                for (JsonElement chapter : subject.getAsJsonArray("chapters")) {
                    int count = 0;
                    for (JsonObject question : questions()) {
                        count += Objects.equals(text(question, "instituteId"), bank)
                                && Objects.equals(text(question, "chapterId"), text(chapter.getAsJsonObject(), "chapterId")) ? 1 : 0;
                    }
                    chapter.getAsJsonObject().addProperty("questionsCount", count);
                }
                subjects.add(subject);
            }
        }
        JsonObject response = ok();
        response.add("subjects", subjects);
        return response;
    }

    /**
     * The question after (requestType PREV: before) the one last given in the chapter of the bank, among those of the
     * type, level and exam type asked; past the end it starts over. With it the student's last answer to it.
     */
    static JsonObject getNextQuestion(JsonObject request, String authToken) {
        JsonObject user = user(request, authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject sent = object(request, "question");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject question : questions()) {
            if (Objects.equals(text(question, "instituteId"), text(sent, "instituteId"))
                    && Objects.equals(text(question, "chapterId"), text(object(sent, "chapter"), "chapterId"))
                    && Objects.equals(text(question, "subjectId"), text(sent, "subjectId"))
                    && asked(sent, question, "type") && asked(sent, question, "level") && asked(sent, question, "examType")) {
                matching.add(question);
            }
        }
        if (matching.isEmpty()) {
            return status(404, "No question found");
        }
        String key = text(user, "id") + "/" + text(sent, "instituteId") + "/" + text(object(sent, "chapter"), "chapterId");
        Integer last = CURSORS.get(key);
        boolean previous = "PREV".equals(text(request, "requestType"));
        JsonObject found = previous ? matching.get(matching.size() - 1) : matching.get(0);
        for (JsonObject question : matching) {
            int id = question.get("id").getAsInt();
            if (last != null && (previous ? id < last : id > last)) {
                found = question;
                if (!previous) {
                    break;
                }
            }
        }
        CURSORS.put(key, found.get("id").getAsInt());
        JsonObject answer = view(found);
        JsonObject given = answerOf(user, found);
        if (given != null) {
            answer.add("answer", given.get("answer"));
        }
        JsonObject response = ok();
        response.add("question", answer);
        return response;
    }

    /** Checks the answer against the key and stores it: the question's weightage if right, minus its negative marks if wrong. */
    static JsonObject submitAnswer(JsonObject request, String authToken) {
        JsonObject user = user(request, authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject sent = object(request, "question");
        JsonObject question = find("qbankQuestions", "id", text(sent, "id"));
        if (question == null) {
            return status(404, "No question " + text(sent, "id"));
        }
        String given = text(sent, "answer");
        boolean correct = correct(question, given);
        BigDecimal marks = correct ? question.get("weightage").getAsBigDecimal()
                : given == null || given.isBlank() || !question.has("negativeMarks") ? BigDecimal.ZERO
                : question.get("negativeMarks").getAsBigDecimal().negate();
        JsonObject stored = answerOf(user, question);
        if (stored == null) {
            stored = new JsonObject();
            stored.add("studentId", user.get("id"));
            stored.add("questionId", question.get("id"));
            collection("qbankAnswers").add(stored);
        }
        stored.addProperty("answer", given);
        stored.addProperty("marks", marks.setScale(2));
        JsonObject answer = view(question);
        answer.addProperty("answer", given);
        answer.addProperty("correct", correct);
        answer.addProperty("marks", marks.setScale(2));
        JsonObject response = ok();
        response.add("question", answer);
        return response;
    }

    /** The exam types of the institute's questions and of the legacy bank's, in name order. */
    static JsonObject getExamTypes(JsonObject request, String authToken) {
        if (user(request, authToken) == null) {
            return status(401, "Invalid token");
        }
        String instituteId = text(object(request, "institute"), "id");
        TreeSet<String> names = new TreeSet<>();
        for (JsonObject question : questions()) {
            String bank = text(question, "instituteId");
            if ((bank == null || bank.equals(instituteId)) && text(question, "examType") != null) {
                names.add(text(question, "examType"));
            }
        }
        JsonArray exams = new JsonArray();
        for (String name : names) {
            JsonObject exam = new JsonObject();
            exam.addProperty("name", name);
            exams.add(exam);
        }
        JsonObject response = ok();
        response.add("exams", exams);
        return response;
    }

    /** The questions in id order. */
    private static List<JsonObject> questions() {
        List<JsonObject> questions = new ArrayList<>();
        for (JsonElement element : collection("qbankQuestions")) {
            questions.add(element.getAsJsonObject());
        }
        questions.sort((a, b) -> Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
        return questions;
    }

    /** A filter of the request's question: absent, or equal to the question's field. */
    private static boolean asked(JsonObject sent, JsonObject question, String field) {
        return text(sent, field) == null || text(sent, field).equals(text(question, field));
    }

    private static JsonObject view(JsonObject question) {
        JsonObject view = new JsonObject();
        for (String field : QUESTION_FIELDS) {
            if (question.has(field)) {
                view.add(field, question.get(field));
            }
        }
        view.add("qn_id", question.get("id"));
        return view;
    }

    private static JsonObject answerOf(JsonObject user, JsonObject question) {
        for (JsonElement element : collection("qbankAnswers")) {
            JsonObject answer = element.getAsJsonObject();
            if (Objects.equals(text(answer, "studentId"), text(user, "id"))
                    && Objects.equals(text(answer, "questionId"), text(question, "id"))) {
                return answer;
            }
        }
        return null;
    }

    /** NUMBER answers compare as numbers; option answers ("option1,option3") as sets of options. */
    private static boolean correct(JsonObject question, String given) {
        String key = text(question, "correctAnswer");
        if (given == null || given.isBlank()) {
            return false;
        }
        if ("NUMBER".equals(text(question, "type"))) {
            try {
                return new BigDecimal(given.trim()).compareTo(new BigDecimal(key)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return new HashSet<>(Arrays.asList(given.split(","))).equals(new HashSet<>(Arrays.asList(key.split(","))));
    }
}
