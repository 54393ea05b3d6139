/*
 * Exercises LiveActivity for session 71, entered through LiveClassroomsTest.openLive, against
 * Firebase data under one channel: statuses in the Realtime Database feed the online tab, and the
 * messages and polls collections under the channel's forum document in Firestore feed chat and
 * polls. Tests write to that data through the Firebase SDK and wait for the screen's listeners to
 * show the change, or check that a destroyed screen no longer follows it. Polls are read both
 * through on-screen rows and through PollsAdapter holders the tests create and rebind by hand, to
 * check that a reused holder shows only its current poll. Each test begins by calling reset on
 * both Firebase entry points.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.LiveClassroomsTest.follow;
import static com.taldezo.erpandroidapp.LiveClassroomsTest.listOf;
import static com.taldezo.erpandroidapp.LiveClassroomsTest.openLive;
import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.LiveClassroomsTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.taldezo.erpandroidapp.domain.service.Poll;
import com.taldezo.erpandroidapp.ui.adapter.PollsAdapter;
import com.taldezo.erpandroidapp.ui.live.AddPollActivity;
import com.taldezo.erpandroidapp.ui.live.LiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The live screen of session 71 in "Class X Science-11": who is online, chat and polls; a teacher's poll. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {

    /**
     * Used both as the forum document id in Firestore and as the path segment under statuses in
     * the Realtime Database; it matches the classroom name together with the selectedPackage 11
     * that this classroom's sessions are started with.
     */
    private static final String CHANNEL = "Class X Science-11";

    @Before
    public void seedFirebase() {
        // Several tests add statuses, messages and polls, so both stores are reset before each
        // test; otherwise later tests' row counts would see those writes.
        FirebaseFirestore.reset();
        FirebaseDatabase.reset();
    }

    private static RecyclerView pollsOf(LiveActivity live) {
        ((TabLayout) live.findViewById(R.id.liveTabs)).getTabAt(2).select();
        // The polls list is looked up only after tab 2 is selected, which is the tab it belongs
        // to.
        return listOf(live, R.id.pollsRecyclerView, "the polls");
    }

    private static void submit(RecyclerView polls, int position) {
        // For a student the action button submits the chosen answer.
        row(polls, position).findViewById(R.id.pollActionButton).performClick();
        // The solution area turning visible marks the answer as graded, so callers can read the
        // marks text right after.
        Waits.until("the answer", () -> row(polls, position).findViewById(R.id.solutionLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void onlineTabFollowsTheChannelsStatuses() {
        LiveActivity live = openLive("S1001", "pass1001");
        RecyclerView online = listOf(live, R.id.liveStudentsRecyclerview, "who is online");
        // Two statuses are online at the start.
        assertEquals(Arrays.asList("Neha Deshmukh", "Kiran Rao"), texts(online, R.id.studentNameTextView));

        Map<String, Object> status = new HashMap<>();
        status.put("name", "Meera Joshi");
        status.put("state", "online");
        status.put("last_changed", System.currentTimeMillis());
        // A whole status for user 1005 with state online adds a row to the list.
        FirebaseDatabase.getInstance().getReference("statuses/" + CHANNEL + "/1005").setValue(status);
        // Only 1002's state field changes, to offline; the wait below expects that row gone, the
        // remaining one first and the new one at the end.
        FirebaseDatabase.getInstance().getReference("statuses/" + CHANNEL + "/1002/state").setValue("offline");
        Waits.until("the changes", () -> texts(online, R.id.studentNameTextView).equals(Arrays.asList("Kiran Rao", "Meera Joshi")));
    }

    @Test
    public void chatShowsTheSessionsMessagesAndSendsMine() {
        LiveActivity live = openLive("S1001", "pass1001");
        RecyclerView chat = listOf(live, R.id.messagesRecyclerview, "the messages");
        assertEquals(Arrays.asList("Good morning, everyone. We start in five minutes.", "Will the slides be shared after the class?"),
                texts(chat, R.id.messageTextView));

        EditText input = live.findViewById(R.id.sendMessageEditText);
        input.setText("Is the mirror formula in today's class?");
        long now = SystemClock.uptimeMillis();
        // The send action is triggered by an ACTION_UP touch at the input's right edge, x = right
        // - 1 and y = 10; the cleared input checked next confirms the message was sent.
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, input.getRight() - 1, 10, 0));
        assertEquals("", input.getText().toString());
        Map<String, Object> other = new HashMap<>();
        other.put("sessionId", 71);
        other.put("text", "Yes, and the sign convention.");
        other.put("fromId", "2001");
        other.put("from", "Admin");
        // The other message is stamped one second ahead so it comes after the one just sent, as
        // the reread list below shows.
        other.put("timestamp", new Timestamp(Timestamp.now().getSeconds() + 1, 0));
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("messages").add(other);
        // Four messages: the two seeded ones, the one just sent and the other.
        Waits.until("the other message", () -> chat.getAdapter().getItemCount() == 4);
        // Row 2 is the message just sent, and its sender label is the logged-in student's name.
        assertEquals("Asha Patil", text(row(chat, 2), R.id.messageFromTextView));

        // A second LiveActivity built from the same Intent reads the chat afresh, so both new
        // messages must have been stored and not only shown.
        LiveActivity again = Robolectric.buildActivity(LiveActivity.class, live.getIntent()).setup().get();
        RecyclerView reread = listOf(again, R.id.messagesRecyclerview, "the messages again");
        assertEquals(Arrays.asList("Good morning, everyone. We start in five minutes.", "Will the slides be shared after the class?",
                "Is the mirror formula in today's class?", "Yes, and the sign convention."), texts(reread, R.id.messageTextView));
    }

    @Test
    public void studentAnswersLivePollsAndSeesWhetherTheyWereRight() {
        LiveActivity live = openLive("S1001", "pass1001");
        RecyclerView polls = pollsOf(live);
        // The seeded session holds three polls.
        assertEquals(3, polls.getAdapter().getItemCount());
        assertEquals("Which mirror always forms a virtual, erect and diminished image?", text(row(polls, 0), R.id.questionTextTextView));
        // A student is not offered the button that adds a poll.
        assertEquals(View.GONE, live.findViewById(R.id.addNewPollButton).getVisibility());

        row(polls, 0).findViewById(R.id.option2Layout).performClick();
        submit(polls, 0);
        // Poll 0 takes one option, and option 2 is graded as its correct answer.
        assertEquals("Your answer option2 is CORRECT", text(row(polls, 0), R.id.marksTextView));
        row(polls, 1).findViewById(R.id.option1Layout).performClick();
        row(polls, 1).findViewById(R.id.option3Layout).performClick();
        submit(polls, 1);
        // Poll 1 takes several options; choosing 1 and 3 is reported as the comma-joined list, in
        // option order, and graded correct.
        assertTrue(text(row(polls, 1), R.id.marksTextView).endsWith("option1,option3 is CORRECT"));
    }

    @Test
    public void answerIsRightOnlyWhenItIsTheWholeKey() {
        RecyclerView polls = pollsOf(openLive("S1001", "pass1001"));
        row(polls, 1).findViewById(R.id.option1Layout).performClick();
        submit(polls, 1);
        // Choosing only option 1 on poll 1 is graded wrong: a part of the key does not count.
        assertTrue(text(row(polls, 1), R.id.marksTextView).endsWith("option1 is WRONG"));
        ((EditText) row(polls, 2).findViewById(R.id.numberInputTextView)).setText("1");
        // Poll 2 is answered by typing a number, and 1 is not its answer.
        submit(polls, 2);
        assertEquals("Your answer 1 is WRONG", text(row(polls, 2), R.id.marksTextView));
    }

    @Test
    public void studentSeesAPollTheTeacherEnded() {
        RecyclerView polls = pollsOf(openLive("S1001", "pass1001"));
        // Before the poll ends, its status line is hidden.
        assertEquals(View.GONE, row(polls, 1).findViewById(R.id.pollStatusTextView).getVisibility());
        Map<String, Object> ended = new HashMap<>();
        ended.put("ended", true);
        // merge writes only the ended field and keeps the rest of the poll document;
        // seedPoll00000000002 is the poll at row 1.
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls")
                .document("seedPoll00000000002").set(ended, SetOptions.merge());
        // The row follows the change by hiding its submit button.
        Waits.until("the end", () -> row(polls, 1).findViewById(R.id.pollActionButton).getVisibility() == View.GONE);
        assertEquals("Poll is ended", text(row(polls, 1), R.id.pollStatusTextView));
        assertEquals(View.VISIBLE, row(polls, 1).findViewById(R.id.pollStatusTextView).getVisibility());
        // Row 0 keeps its button: ending one poll changes only that poll's row.
        assertEquals(View.VISIBLE, row(polls, 0).findViewById(R.id.pollActionButton).getVisibility());
    }

    @Test
    public void studentClosesPollsOneAfterAnother() {
        RecyclerView polls = pollsOf(openLive("S1001", "pass1001"));
        // Close is pressed twice on row 0: the first press removes the first poll, the second
        // removes the poll that moved up, so only the third poll is left.
        row(polls, 0).findViewById(R.id.pollCloseButton).performClick();
        row(polls, 0).findViewById(R.id.pollCloseButton).performClick();
        assertEquals(1, polls.getAdapter().getItemCount());
        assertEquals("A concave mirror has a radius of curvature of 20 cm. What is its focal length in cm?",
                text(row(polls, 0), R.id.questionTextTextView));
    }

    @Test
    public void recreatedLiveScreenKeepsItsClassroom() {
        // The screen is built again from openLive's Intent so the test holds its controller and
        // can recreate it.
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, openLive("S1001", "pass1001").getIntent()).setup();
        pollsOf(controller.get());
        // recreate destroys and rebuilds the activity; the new instance must still show this
        // classroom's three polls and two messages.
        LiveActivity live = controller.recreate().get();
        assertEquals(3, pollsOf(live).getAdapter().getItemCount());
        assertEquals(2, listOf(live, R.id.messagesRecyclerview, "the messages").getAdapter().getItemCount());
        ((TabLayout) live.findViewById(R.id.liveTabs)).getTabAt(0).select();
        // Back on tab 0, the online list of the recreated screen shows the same two people.
        assertEquals(Arrays.asList("Neha Deshmukh", "Kiran Rao"), texts(listOf(live, R.id.liveStudentsRecyclerview, "who is online"), R.id.studentNameTextView));
    }

    @Test
    public void tabsShownAgainFillAndClosedTabsStopListening() {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, openLive("S1001", "pass1001").getIntent()).setup();
        LiveActivity live = controller.get();
        pollsOf(live);
        ((TabLayout) live.findViewById(R.id.liveTabs)).getTabAt(0).select();
        // The three adapters are captured while the screen is alive; after destroy each of them
        // must stop changing.
        RecyclerView.Adapter<?> online = listOf(live, R.id.liveStudentsRecyclerview, "who is online").getAdapter();
        RecyclerView.Adapter<?> polls = pollsOf(live).getAdapter();
        RecyclerView.Adapter<?> chat = listOf(live, R.id.messagesRecyclerview, "the messages").getAdapter();
        controller.pause().stop().destroy();

        // A status going offline, a new message and an archived poll would each change one of the
        // captured counts if a listener still fed it.
        FirebaseDatabase.getInstance().getReference("statuses/" + CHANNEL + "/1002/state").setValue("offline");
        Map<String, Object> other = new HashMap<>();
        other.put("sessionId", 71);
        other.put("fromId", "2001");
        other.put("timestamp", Timestamp.now());
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("messages").add(other);
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls")
                .document("seedPoll00000000002").set(Collections.singletonMap("archived", true), SetOptions.merge());
        // The wait gives the stores time to deliver the changes before the counts are read.
        Waits.settle();
        // Each adapter keeps the count it had before the destroy.
        assertEquals(2, online.getItemCount());
        assertEquals(2, chat.getItemCount());
        assertEquals(3, polls.getItemCount());
    }

    @Test
    public void reusedRowSubmitsItsOwnAnswerAndShowsNoOtherSolution() {
        // Poll 2 is ended before the screen opens, so position 1, bound later, is an ended poll.
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls")
                .document("seedPoll00000000002").set(Collections.singletonMap("ended", true), SetOptions.merge());
        RecyclerView polls = pollsOf(openLive("S1001", "pass1001"));
        PollsAdapter adapter = (PollsAdapter) polls.getAdapter();
        // One holder is made by hand and bound first to the numeric poll at position 2, then given
        // the input 10.
        PollsAdapter.PollsViewHolder holder = adapter.onCreateViewHolder(polls, 0);
        adapter.onBindViewHolder(holder, 2);
        holder.numericInput.setText("10");
        // Rebinding the same holder to poll 0 mimics a recycled row.
        adapter.onBindViewHolder(holder, 0);
        holder.option2Layout.performClick();
        // The submission must carry poll 0's own option 2, not the 10 left from the previous
        // binding, and poll 0's on-screen row must show it as correct.
        holder.itemView.findViewById(R.id.pollActionButton).performClick();
        Waits.until("the answer", () -> row(polls, 0).findViewById(R.id.solutionLayout).getVisibility() == View.VISIBLE);
        assertEquals("Your answer option2 is CORRECT", text(row(polls, 0), R.id.marksTextView));

        adapter.onBindViewHolder(holder, 0);
        // Bound on to poll 1, the holder must drop what poll 0's answer left: solution hidden and
        // option 2 no longer highlighted.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.solutionLayout.getVisibility());
        // The background must be a ColorDrawable for this read; transparent means no highlight.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) holder.option2Layout.getBackground()).getColor());

        Poll update = new Poll();
        update.setPollId("seedPoll00000000003");
        update.setSolvedCount(4);
        // An update with only an id and a solved count changes the row of poll
        // seedPoll00000000003, which is position 2.
        adapter.updatePoll(update);
        Waits.settle();
        assertEquals("Solved by 4 students", text(row(polls, 2), R.id.pollStatusTextView));
    }

    /** One row holder bound to the given poll and then to a new 5-minute multiple-choice poll. */
    private static PollsAdapter.PollsViewHolder reboundToATimedPoll(Map<String, Object> first) {
        RecyclerView polls = pollsOf(openLive("S1001", "pass1001"));
        // Both new polls get these flags, since the timed poll starts as a copy of the first.
        first.put("archived", false);
        first.put("live", true);
        first.put("timestamp", Timestamp.now());
        // The copy becomes a five-minute multiple-choice poll with a question, two options and an
        // image; any seconds value from the first poll is removed so only minutes time it.
        Map<String, Object> timed = new HashMap<>(first);
        timed.put("type", "MULTIPLE");
        timed.put("question", "Which mirrors can form real images?");
        timed.put("option1", "Concave mirror");
        timed.put("option2", "Convex mirror");
        timed.put("questionImage", "https://upload.example:8443/storage/questions/901-3.png");
        timed.remove("seconds");
        timed.put("minutes", 5);
        // One second later than the first poll, so the timed poll comes last, at position 4.
        timed.put("timestamp", new Timestamp(Timestamp.now().getSeconds() + 1, 0));
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls").add(first);
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls").add(timed);
        // Three seeded polls plus the two added.
        Waits.until("the new polls", () -> polls.getAdapter().getItemCount() == 5);

        PollsAdapter adapter = (PollsAdapter) polls.getAdapter();
        PollsAdapter.PollsViewHolder holder = adapter.onCreateViewHolder(polls, 0);
        // The holder shows the first poll at position 3 and then the timed one at 4, as a recycled
        // row would.
        adapter.onBindViewHolder(holder, 3);
        adapter.onBindViewHolder(holder, 4);
        return holder;
    }

    @Test
    public void reusedRowShowsTheQuestionOptionAndTimerAgain() {
        Map<String, Object> bare = new HashMap<>(); // a NUMBER poll with no question, picture or timer
        bare.put("type", "NUMBER");
        PollsAdapter.PollsViewHolder holder = reboundToATimedPoll(bare);
        // Views hidden for a poll with no question, image or timer must show again for the timed
        // poll, and option 1 must carry the new poll's text.
        assertEquals(View.VISIBLE, holder.question.getVisibility());
        assertEquals(View.VISIBLE, holder.questionImage.getVisibility());
        assertEquals(View.VISIBLE, holder.option1.getVisibility());
        assertEquals(View.VISIBLE, holder.time.getVisibility());
        assertEquals("Concave mirror", holder.option1.getText().toString());
    }

    @Test
    public void reusedRowKeepsOnlyItsOwnPollsTimer() {
        Map<String, Object> short45 = new HashMap<>();
        short45.put("type", "NUMBER");
        short45.put("seconds", 45);
        PollsAdapter.PollsViewHolder holder = reboundToATimedPoll(short45);
        // The first poll's 45-second timer would have run out after 46 seconds if it were still
        // attached to this holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        // The button still shows, and the timer reads 4 minutes and some seconds (5:00 minus 46 s
        // is 4:14), so only the five-minute timer runs.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.pollActionButton).getVisibility());
        assertTrue(holder.time.getText().toString().startsWith("4:"));
    }

    @Test
    public void teacherSeesTalliesThenEndsAndDeletesAPoll() {
        RecyclerView polls = pollsOf(openLive("T2001", "teach2001"));
        // The teacher sees a tally of solvers for poll 0.
        Waits.until("the tallies", () -> text(row(polls, 0), R.id.pollStatusTextView).equals("Solved by 2 students"));
        assertEquals(View.VISIBLE, row(polls, 0).findViewById(R.id.pollStatusTextView).getVisibility());
        // Two solvers with one choice each for options 1 and 2 give 50% on each option.
        assertEquals("Plane mirror (50%)", text(row(polls, 0), R.id.option1ValueTextView));
        assertEquals("Convex mirror (50%)", text(row(polls, 0), R.id.option2ValueTextView));

        // For a teacher the action button ends the poll rather than submitting an answer.
        row(polls, 0).findViewById(R.id.pollActionButton).performClick();
        Waits.until("the end", () -> text(row(polls, 0), R.id.pollStatusTextView).equals("Poll is ended"));
        assertEquals("Poll ended", ShadowToast.getTextOfLatestToast());
        // A teacher's close deletes the poll: three rows become two and the next poll moves up to
        // row 0.
        row(polls, 0).findViewById(R.id.pollCloseButton).performClick();
        Waits.until("the deletion", () -> polls.getAdapter().getItemCount() == 2);
        assertEquals("Which of these form only virtual images?", text(row(polls, 0), R.id.questionTextTextView));
        assertEquals(View.VISIBLE, row(polls, 0).findViewById(R.id.pollCloseButton).getVisibility());
        // An answer written to the deleted poll's answers must not bring the poll back.
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls").document("seedPoll00000000001")
                .collection("answers").document("1005").set(Collections.singletonMap("answer", "option2"));
        Waits.settle();
        // The count stays at two after the late answer.
        assertEquals(2, polls.getAdapter().getItemCount());
    }

    @Test
    public void teacherAddsAPollWithAnImage() throws Exception {
        LiveActivity live = openLive("T2001", "teach2001");
        RecyclerView polls = pollsOf(live);
        live.findViewById(R.id.addNewPollButton).performClick();
        AddPollActivity add = follow(live, AddPollActivity.class).get();
        // Adding without a question type is refused with this toast.
        add.findViewById(R.id.addPollButton).performClick();
        assertEquals("Please select question type", ShadowToast.getTextOfLatestToast());

        ((TextView) add.findViewById(R.id.questionTextEditText)).setText("Which lens corrects myopia?");
        Spinner type = add.findViewById(R.id.questionTypeSpinner);
        // Spinner positions 3 and 2 are tried first, a correct answer is typed for 3, and position
        // 2 must show the option fields before position 1 is kept; each idle lets the selection
        // listener run.
        type.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.correctAnswerEditText)).setText("2");
        type.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.multipleOptionsLayout).getVisibility());
        type.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) add.findViewById(R.id.option1EditText)).setText("Convex lens");
        ((TextView) add.findViewById(R.id.option2EditText)).setText("Concave lens");
        ((Spinner) add.findViewById(R.id.correctAnswerSpinner)).setSelection(1);
        add.findViewById(R.id.attachQuestionImageButton).performClick();
        // Picking the cache directory instead of a file makes the image upload fail.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(add.getCacheDir())));
        add.findViewById(R.id.addPollButton).performClick();
        // The failure is reported and the progress bar is hidden again, so the form can be
        // submitted once more.
        assertEquals("Could not upload question image", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, add.findViewById(R.id.addPollProgressBar).getVisibility());
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File picked = new File(add.getCacheDir(), "myopia.png");
        Files.write(picked.toPath(), image);
        add.findViewById(R.id.attachQuestionImageButton).performClick();
        // This time a real file is picked, and adding the poll then finishes the add screen.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        add.findViewById(R.id.addPollButton).performClick();
        Waits.until("the poll", () -> add.isFinishing());

        // The new poll is the fourth row.
        Waits.until("the new poll", () -> polls.getAdapter().getItemCount() == 4);
        View added = row(polls, 3);
        assertEquals("Which lens corrects myopia?", text(added, R.id.questionTextTextView));
        assertEquals("Concave lens", text(added, R.id.option2ValueTextView));
        assertEquals(View.VISIBLE, added.findViewById(R.id.questionImageView).getVisibility());
        // The stored object is named after the picked file under forumFiles, and its bytes must
        // equal those written.
        Uri stored = FirebaseStorage.getInstance().getReference("forumFiles/myopia.png").getDownloadUrl().getResult();
        assertArrayEquals(image, Files.readAllBytes(new File(stored.getPath()).toPath()));
        String[] key = new String[1];
        // The saved poll is found again by its question text to read its stored answer key.
        FirebaseFirestore.getInstance().collection("forum").document(CHANNEL).collection("polls").whereEqualTo("question", "Which lens corrects myopia?")
                .addSnapshotListener((found, e) -> key[0] = found.iterator().next().toObject(Poll.class).getCorrectAnswer());
        Waits.until("the poll's key", () -> key[0] != null);
        // Correct-answer spinner position 1 is stored as option2.
        assertEquals("option2", key[0]);
    }
}
