// Backend stand-in: dashboard, posts, notifications, fees, schedule and attendance endpoints (getPosts,
// getStudentNotifications, updateNotifications, getStudentFees, getScheduleInfo, getAcademicYear,
// getStudentAttendanceReport) and the fee payment page student_payment.php.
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
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class CoreServices {

    /** Notifications answered per getStudentNotifications call. */
    static final int PAGE_SIZE = 10;

    private CoreServices() {
    }

    static void register() {
        Backend.SERVICES.put("getPosts", CoreServices::getPosts);
        Backend.SERVICES.put("getStudentNotifications", CoreServices::getStudentNotifications);
        Backend.SERVICES.put("updateNotifications", CoreServices::updateNotifications);
        Backend.SERVICES.put("getStudentFees", CoreServices::getStudentFees);
        Backend.SERVICES.put("getScheduleInfo", CoreServices::getScheduleInfo);
        Backend.SERVICES.put("getAcademicYear", CoreServices::getAcademicYear);
        Backend.SERVICES.put("getStudentAttendanceReport", CoreServices::getStudentAttendanceReport);
        Backend.PAGES.put("student_payment.php", CoreServices::studentPayment);
    }

    /** The student the request names, when its token is that student's; else null. */
    private static JsonObject student(JsonObject request) {
        JsonObject sent = object(request, "student");
        JsonObject user = userByToken(text(sent, "token"));
        return user != null && Objects.equals(text(user, "id"), text(sent, "id")) ? user : null;
    }

    /** A seed date, "yyyy-MM-dd" or "yyyy-MM-dd HH:mm", as epoch millis of this machine's time zone. */
    private static long millis(String date) {
        LocalDateTime time = date.length() > 10 ? LocalDateTime.parse(date.replace(' ', 'T')) : LocalDate.parse(date).atStartOfDay();
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static JsonObject withStudent(JsonObject user, String field, JsonElement value) {
        JsonObject student = new JsonObject();
        student.add("id", user.get("id"));
        student.add(field, value);
        JsonObject response = ok();
        response.add("student", student);
        return response;
    }

    /** The posts of the student's package, newest first; the dashboard's single-file fields come from the first file. */
    static JsonObject getPosts(JsonObject request, String authToken) {
        JsonObject user = student(request);
        if (user == null) {
            return status(401, "Invalid token");
        }
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement element : collection("posts")) {
            JsonObject post = element.getAsJsonObject().deepCopy();
            if (Objects.equals(text(post, "packageId"), text(user, "packageId"))) {
                post.addProperty("createdDate", millis(text(post, "createdDate")));
                JsonArray files = post.getAsJsonArray("files");
                if (files != null && files.size() > 0) {
                    JsonObject first = files.get(0).getAsJsonObject();
                    post.add("fileUrl", first.get("downloadUrl"));
                    post.add("fileType", first.get("contentType"));
                    post.add("contentType", first.get("contentType"));
                    post.add("downloadUrl", first.get("downloadUrl"));
                }
                posts.add(post);
            }
        }
        posts.sort(Comparator.comparingLong((JsonObject post) -> post.get("createdDate").getAsLong()).reversed());
        JsonArray answer = new JsonArray();
        posts.forEach(answer::add);
        JsonObject response = ok();
        response.add("posts", answer);
        return response;
    }

    /** A page of the student's notifications: searchFilter in the text, sortFilter "Asc" or newest first, from startIndex. */
    static JsonObject getStudentNotifications(JsonObject request, String authToken) {
        JsonObject user = student(request);
        if (user == null) {
            return status(401, "Invalid token");
        }
        String search = text(request, "searchFilter");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : collection("notifications")) {
            JsonObject notification = element.getAsJsonObject();
            if (Objects.equals(text(notification, "studentId"), text(user, "id")) && (search == null
                    || text(notification, "text").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) {
                found.add(notification);
            }
        }
        Comparator<JsonObject> byDate = Comparator.comparingLong(notification -> millis(text(notification, "date")));
        found.sort("Asc".equals(text(request, "sortFilter")) ? byDate : byDate.reversed());
        String start = text(request, "startIndex");
        JsonArray page = new JsonArray();
        for (int i = start == null ? 0 : Integer.parseInt(start); i < found.size() && page.size() < PAGE_SIZE; i++) {
            JsonObject notification = new JsonObject();
            notification.add("text", found.get(i).get("text"));
            notification.addProperty("date", millis(text(found.get(i), "date")));
            notification.add("read", found.get(i).get("read"));
            page.add(notification);
        }
        JsonObject response = ok();
        response.add("notifications", page);
        return response;
    }

    /** Marks every notification of the student read. */
    static JsonObject updateNotifications(JsonObject request, String authToken) {
        JsonObject user = student(request);
        if (user == null) {
            return status(401, "Invalid token");
        }
        for (JsonElement element : collection("notifications")) {
            if (Objects.equals(text(element.getAsJsonObject(), "studentId"), text(user, "id"))) {
                element.getAsJsonObject().addProperty("read", true);
            }
        }
        return ok();
    }

    /** The student's fees in due-date order; status "Paid" once the paid amount covers the amount. */
    static JsonObject getStudentFees(JsonObject request, String authToken) {
        JsonObject user = student(request);
        if (user == null) {
            return status(401, "Invalid token");
        }
        List<JsonObject> fees = new ArrayList<>();
        for (JsonElement element : collection("fees")) {
            JsonObject fee = element.getAsJsonObject();
            if (Objects.equals(text(fee, "studentId"), text(user, "id"))) {
                JsonObject answer = new JsonObject();
                answer.add("feeTitle", fee.get("feeTitle"));
                answer.addProperty("dueDate", millis(text(fee, "dueDate")));
                answer.add("amount", fee.get("amount"));
                answer.add("paidAmount", fee.get("paidAmount"));
                answer.addProperty("status", fee.get("paidAmount").getAsBigDecimal()
                        .compareTo(fee.get("amount").getAsBigDecimal()) >= 0 ? "Paid" : "Due");
                answer.add("publicId", fee.get("publicId"));
                fees.add(answer);
            }
        }
        fees.sort(Comparator.comparingLong(fee -> fee.get("dueDate").getAsLong()));
        JsonArray answer = new JsonArray();
        fees.forEach(answer::add);
        return withStudent(user, "feesList", answer);
    }

    /** The payment page of a fee: its title and the amount still due. */
    static String studentPayment(Map<String, String> query) {
        JsonObject fee = find("fees", "publicId", query.get("public_id"));
        if (fee == null) {
            return "No such fee";
        }
        return text(fee, "feeTitle") + ": pay " + fee.get("amount").getAsBigDecimal().subtract(fee.get("paidAmount").getAsBigDecimal());
    }

    /** The classes of the student's package on the day asked (schedule.date, yyyy-MM-dd), by start time. */
    static JsonObject getScheduleInfo(JsonObject request, String authToken) {
        JsonObject user = student(request);
        if (user == null) {
            return status(401, "Invalid token");
        }
        String day = text(object(request, "schedule"), "date");
        return withStudent(user, "schedule", classes(user, day, day, false));
    }

    /** The academic year holding fromDate: from the institute's start month to the day before it a year on. */
    static JsonObject getAcademicYear(JsonObject request, String authToken) {
        JsonObject institute = find("institutes", "id", text(object(request, "institute"), "id"));
        String from = text(request, "fromDate");
        if (institute == null || from == null || !institute.has("academicYearStartMonth")) {
            return status(404, "No academic year");
        }
        LocalDate date = Instant.ofEpochMilli(Long.parseLong(from)).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate start = LocalDate.of(date.getYear(), institute.get("academicYearStartMonth").getAsInt(), 1);
        if (start.isAfter(date)) {
            start = start.minusYears(1);
        }
        JsonArray calendar = new JsonArray();
        for (LocalDate bound : new LocalDate[]{start, start.plusYears(1).minusDays(1)}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("dateString", bound.toString());
            calendar.add(entry);
        }
        JsonObject response = ok();
        response.add("calendar", calendar);
        return response;
    }

    /**
     * The classes from startTime to endTime (yyyy-MM-dd) whose attendance was taken for the student, each with
     * its day's percentage, and analysis.score the percentage over the whole range.
     */
    static JsonObject getStudentAttendanceReport(JsonObject request, String authToken) {
        JsonObject user = student(request);
        if (user == null) {
            return status(401, "Invalid token");
        }
        JsonArray classes = classes(user, text(request, "startTime"), text(request, "endTime"), true);
        int present = 0;
        for (JsonElement element : classes) {
            JsonObject schedule = element.getAsJsonObject();
            int dayClasses = 0;
            int dayPresent = 0;
            for (JsonElement other : classes) {
                if (Objects.equals(text(other.getAsJsonObject(), "date"), text(schedule, "date"))) {
                    dayClasses++;
                    dayPresent += Backend.flag(other.getAsJsonObject(), "present") ? 1 : 0;
                }
            }
            schedule.addProperty("attendance", percentage(dayPresent, dayClasses));
            present += Backend.flag(schedule, "present") ? 1 : 0;
        }
        JsonObject response = withStudent(user, "schedule", classes);
        if (classes.size() > 0) {
            JsonObject analysis = new JsonObject();
            analysis.addProperty("score", percentage(present, classes.size()));
            response.getAsJsonObject("student").add("analysis", analysis);
        }
        return response;
    }

    private static BigDecimal percentage(int part, int whole) {
        return BigDecimal.valueOf(part * 100L).divide(BigDecimal.valueOf(whole), 2, RoundingMode.HALF_UP);
    }

    /** The package's classes from one day to another, in date and time order; taken: only those with attendance. */
    private static JsonArray classes(JsonObject user, String from, String to, boolean taken) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : collection("schedules")) {
            JsonObject seeded = element.getAsJsonObject();
            String date = text(seeded, "date");
            JsonElement present = object(seeded, "attendance").get(text(user, "id"));
            if (Objects.equals(text(seeded, "packageId"), text(user, "packageId")) && from != null && to != null
                    && date.compareTo(from) >= 0 && date.compareTo(to) <= 0 && (present != null || !taken)) {
                JsonObject schedule = new JsonObject();
                for (String field : new String[]{"title", "type", "date", "startsAt", "endsAt"}) {
                    schedule.add(field, seeded.get(field));
                }
                JsonObject classroom = new JsonObject();
                classroom.add("name", seeded.get("classroom"));
                schedule.add("classroom", classroom);
                schedule.add("goals", seeded.has("goals") ? seeded.get("goals") : new JsonArray());
                if (present != null) {
                    schedule.add("present", present);
                    schedule.addProperty("conductedAt", millis(date + " " + text(seeded, "startsAt")));
                }
                found.add(schedule);
            }
        }
        found.sort(Comparator.comparing((JsonObject schedule) -> text(schedule, "date"))
                .thenComparing(schedule -> text(schedule, "startsAt")));
        JsonArray answer = new JsonArray();
        found.forEach(answer::add);
        return answer;
    }
}
