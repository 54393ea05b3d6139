// Backend stand-in: my performance (getStudentPerformance) and its full report page, computed from the exams held
// (performanceExams) and the students' submissions to them (performanceSubmissions, marks per subject).
package backend;

import static backend.Backend.collection;
import static backend.Backend.ok;
import static backend.Backend.status;
import static backend.Backend.text;
import static backend.Backend.userByToken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class PerformanceServices {

    private PerformanceServices() {
    }

    static void register() {
        Backend.SERVICES.put("getStudentPerformance", PerformanceServices::getStudentPerformance);
        Backend.PAGES.put("perfeb366317bac1f27a9cdc51d26266d7fe02beeb51.php", PerformanceServices::reportPage);
    }

    static JsonObject getStudentPerformance(JsonObject request, String authToken) {
        JsonObject user = QBankServices.user(request, authToken);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonObject response = ok();
        response.add("exams", exams(user));
        return response;
    }

    /** The full report: the student's line for each exam. Plain text. */
    static String reportPage(Map<String, String> query) {
        JsonObject user = userByToken(query.get("token"));
        if (user == null || !Objects.equals(text(user, "instituteId"), query.get("iid"))) {
            return "Invalid token";
        }
        StringBuilder page = new StringBuilder("Performance report of " + text(user, "name") + "\n");
        for (JsonElement element : exams(user)) {
            JsonObject exam = element.getAsJsonObject();
            JsonObject analysis = exam.getAsJsonObject("analysis");
            page.append(text(exam, "name")).append(": ");
            if (exam.has("score")) {
                page.append("score ").append(text(exam, "score")).append(" of ").append(text(exam, "totalMarks"))
                        .append(", rank ").append(text(exam, "rank")).append(" of ").append(text(analysis, "studentsAppeared"));
                for (JsonElement subject : analysis.getAsJsonArray("subjectAnalysis")) {
                    page.append(", ").append(text(subject.getAsJsonObject(), "subject")).append(' ')
                            .append(text(subject.getAsJsonObject(), "score"));
                }
            } else {
                page.append("absent");
            }
            page.append(", top score ").append(text(analysis, "topScore")).append('\n');
        }
        return page.toString();
    }

    /**
     * The exams of the user's institute with submissions, latest first: the number of students who appeared, the top
     * score and, unless the user was absent, the user's score, rank and subject scores.
     */
    private static JsonArray exams(JsonObject user) {
        List<JsonObject> exams = new ArrayList<>();
        for (JsonElement element : collection("performanceExams")) {
            JsonObject exam = element.getAsJsonObject();
            List<BigDecimal> scores = new ArrayList<>();
            JsonObject own = null;
            for (JsonElement submitted : collection("performanceSubmissions")) {
                JsonObject submission = submitted.getAsJsonObject();
                if (Objects.equals(text(submission, "examId"), text(exam, "id"))) {
                    scores.add(score(submission));
                    own = Objects.equals(text(submission, "studentId"), text(user, "id")) ? submission : own;
                }
            }
            if (scores.isEmpty() || !Objects.equals(text(exam, "instituteId"), text(user, "instituteId"))) {
                continue;
            }
            JsonObject answer = exam.deepCopy();
            JsonObject analysis = new JsonObject();
            analysis.addProperty("studentsAppeared", scores.size());
            analysis.addProperty("topScore", Collections.max(scores));
            if (own != null) {
                BigDecimal score = score(own);
                answer.addProperty("score", score);
                answer.addProperty("rank", 1 + scores.stream().filter(other -> other.compareTo(score) > 0).count());
                analysis.add("subjectAnalysis", own.get("subjectScores"));
            }
            answer.add("analysis", analysis);
            exams.add(answer);
        }
        exams.sort((a, b) -> Long.compare(b.get("startDate").getAsLong(), a.get("startDate").getAsLong()));
        JsonArray array = new JsonArray();
        exams.forEach(array::add);
        return array;
    }

    private static BigDecimal score(JsonObject submission) {
        BigDecimal score = BigDecimal.ZERO;
        for (JsonElement subject : submission.getAsJsonArray("subjectScores")) {
            score = score.add(subject.getAsJsonObject().get("score").getAsBigDecimal());
        }
        return score;
    }
}
