/*
 * Checks the Posts screen opened from the dashboard card. openPosts logs a seeded student in,
 * opens PostsFragment and waits for its progress bar to go. The tests then read rows for
 * classrooms, authors, dates and file buttons; they follow a document download to a VIEW intent
 * and the saved PDF, and check that YouTube and other video posts start different screens. Several
 * tests bind one holder to different posts in turn, using the screen's PostAdp or a new PostAdp or
 * PostsAdapter over posts built by post and author, to prove a reused row keeps nothing from its
 * earlier post. The last test changes the student's package in the backend record to empty the
 * list on reload, and puts the package back in finally.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.count;
import static com.taldezo.erpandroidapp.CoreJobs.openCard;
import static com.taldezo.erpandroidapp.CoreJobs.rows;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.CoreJobs.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldezo.erpandroidapp.domain.service.Post;
import com.taldezo.erpandroidapp.domain.service.java.Files;
import com.taldezo.erpandroidapp.ui.adapter.PostAdp;
import com.taldezo.erpandroidapp.ui.adapter.PostsAdapter;
import com.taldezo.erpandroidapp.ui.posts.PostsFragment;
import com.taldezo.erpandroidapp.ui.support.VideoTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Posts from the dashboard card: images, a document, videos, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {

    /**
     * Returns the fragment's root view only once the progress bar has gone, so callers can read
     * the rows straight away.
     */
    private static View openPosts(String rollNo, String password) {
        View screen = openCard(rollNo, password, R.id.img_posts, PostsFragment.class).requireView();
        Waits.until("the posts", () -> !visible(screen, R.id.postsProgressBar));
        return screen;
    }

    @Test
    public void postsShowTheirClassroomsAuthorsAndFiles() {
        View screen = openPosts("S1001", "pass1001");
        List<View> rows = rows(screen.findViewById(R.id.postsRv));
        // The seeded student has four posts in this order: a video, a document, an image post and
        // another video.
        assertEquals(4, rows.size());
        View video = rows.get(0);
        assertEquals("Revision lecture: Motion", text(video, R.id.title));
        assertEquals("Class X - A", text(video, R.id.post_classroom));
        assertEquals("Ravi Kulkarni", text(video, R.id.post_owner_name));
        assertEquals("Nov 28", text(video, R.id.post_date));
        assertTrue(visible(video, R.id.post_watch_video));
        View document = rows.get(1);
        // A post for every classroom shows as All Classroom, while a post for several classes
        // joins their names with a comma and a space.
        assertEquals("All Classroom", text(document, R.id.post_classroom));
        assertTrue(visible(document, R.id.post_download));
        assertFalse(visible(document, R.id.post_watch_video));
        View images = rows.get(2);
        assertEquals("Class X - A, Class X - B", text(images, R.id.post_classroom));
        // Long text is cut short and ends with the Read More suffix.
        assertTrue(text(images, R.id.text).endsWith("... Read More"));
        // The image post's pager holds one page per image, two here.
        assertEquals(2, ((ViewPager) images.findViewById(R.id.post_view_pager)).getAdapter().getCount());
        assertTrue(visible(images, R.id.post_view_pager));
        assertFalse(visible(images, R.id.post_watch_video));
        // Only the first image view found in the pager is checked, and the wait ends once its
        // drawable is a bitmap of the expected width.
        ImageView picture = images.findViewById(R.id.post_view_pager).findViewById(R.id.item_img);
        // The stand-in's pictures are 320 px wide; the placeholder shown until Glide has one is 48.
        Waits.until("the post's picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 320);
    }

    @Test
    public void documentIsDownloadedAndOpened() throws Exception {
        View screen = openPosts("S1001", "pass1001");
        // Row 1 is the document post; tapping download saves the file under the app's files
        // directory and then opens it.
        rows(screen.findViewById(R.id.postsRv)).get(1).findViewById(R.id.post_download).performClick();
        ShadowActivity drawer = shadowOf((DrawerActivity) screen.getContext());
        // The download finishes later than the tap, so the test waits until an activity start is
        // queued before reading it.
        Waits.until("the opened document", () -> drawer.peekNextStartedActivity() != null);
        Intent open = drawer.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith("/postVideos.pdf"));
        // The saved file is read back and must start with the PDF header and contain the expected
        // text-drawing line.
        File file = new File(screen.getContext().getFilesDir(), "postVideos.pdf");
        String pdf = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Term exams: Mathematics 7 Dec, Physics 9 Dec, Chemistry 11 Dec.) Tj"));
    }

    @Test
    public void youTubeVideoOpensItsWatchPageAndOtherVideoOpensThePlayer() {
        View screen = openPosts("S1001", "pass1001");
        ShadowActivity drawer = shadowOf((DrawerActivity) screen.getContext());
        List<View> rows = rows(screen.findViewById(R.id.postsRv));
        rows.get(0).findViewById(R.id.post_watch_video).performClick();
        // A YouTube video post opens its watch URL as intent data, not in the app's player.
        assertEquals("https://www.youtube.com/watch?v=Mot10nRev01", drawer.getNextStartedActivity().getDataString());
        rows.get(3).findViewById(R.id.post_watch_video).performClick();
        Intent play = drawer.getNextStartedActivity();
        assertEquals(VideoTestActivity.class.getName(), play.getComponent().getClassName());
        // A non-YouTube video goes to VideoTestActivity with the file URL in the url extra. In an
        // MP4 file, bytes 4 to 7 read ftyp, so that check confirms the fetched file is an MP4.
        assertEquals("https://service.example/files/lab-safety.mp4", play.getStringExtra("url"));
        assertEquals("ftyp", new String(StandIn.fetch(play.getStringExtra("url")), 4, 4, StandardCharsets.US_ASCII));
        // The player activity must not finish itself when started with this URL.
        assertFalse(Robolectric.buildActivity(VideoTestActivity.class, play).setup().get().isFinishing());
    }

    @Test
    public void recycledRowShowsOnlyItsOwnFiles() {
        View screen = openPosts("S1001", "pass1001");
        RecyclerView list = screen.findViewById(R.id.postsRv);
        PostAdp adapter = (PostAdp) list.getAdapter();
        // One holder is bound first to the video post and then to the image post; it must drop the
        // watch button and show the pager.
        PostAdp.PostVHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 2);
        assertFalse(visible(holder.itemView, R.id.post_watch_video));
        assertTrue(visible(holder.itemView, R.id.post_view_pager));
    }

    @Test
    public void studentWithoutPostsSeesTheMessage() {
        View screen = openPosts("S1701", "pass1701");
        // S1701 has no posts, so the message shows and the list stays empty.
        assertTrue(visible(screen, R.id.noPostsTextView));
        assertEquals(0, count(screen, R.id.postsRv));
    }

    /**
     * Builds a post for the adapter tests. The files go straight into List.of, which throws on a
     * null element, so no file may be null.
     */
    private static Post post(String title, String text, Post.Author author, Files... files) {
        Post post = new Post();
        post.setPostTitle(title);
        post.setPostText(text);
        post.setCreatedBy(author);
        post.setFiles(List.of(files));
        return post;
    }

    private static Post.Author author(String name, String picture) {
        Post.Author author = new Post.Author();
        author.setName(name);
        author.setProfilePicUrl(picture);
        return author;
    }

    @Test
    public void reusedPostRowShowsItsOwnAuthorPictureAndText() {
        View screen = openPosts("S1001", "pass1001");
        RecyclerView list = screen.findViewById(R.id.postsRv);
        // The three posts test reuse: an author with a picture URL, an author without one, and no
        // author at all. The second post's text holds escaped HTML tags.
        PostAdp adapter = new PostAdp(List.of(post("Welcome", "Hello", author("Ravi Kulkarni", "https://service.example/files/annual-day-1.jpg")),
                post("Notice", "&lt;b&gt;Holiday&lt;/b&gt; on Friday", author("School office", null)),
                post("Circular", "From the board", null)), screen.getContext());
        PostAdp.PostVHolder holder = adapter.onCreateViewHolder(list, 0);
        ImageView picture = holder.itemView.findViewById(R.id.post_profile);
        adapter.onBindViewHolder(holder, 0);
        // The first bind must load the author's picture in place of the ic_person_black
        // placeholder, before the second bind checks that the placeholder comes back.
        Waits.untilWithClock("the author's picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.ic_person_black);
        adapter.onBindViewHolder(holder, 1);
        // An author without a picture URL gets the placeholder back, not the previous author's
        // image.
        assertEquals(R.drawable.ic_person_black, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The escaped tags are decoded and rendered, leaving only the plain text.
        assertEquals("Holiday on Friday", text(holder.itemView, R.id.text));
        adapter.onBindViewHolder(holder, 2);
        // A post with no author shows an empty name, not the earlier author's name.
        assertEquals("", text(holder.itemView, R.id.post_owner_name));
    }

    @Test
    public void documentThatCannotBeDownloadedIsNotOpenedAndAReusedRowHidesIt() {
        View screen = openPosts("S1001", "pass1001");
        RecyclerView list = screen.findViewById(R.id.postsRv);
        // A document post whose download is expected to fail: the failure toast must show and
        // nothing may be opened.
        Files withdrawn = new Files();
        withdrawn.setContentType("Document");
        withdrawn.setDownloadUrl("https://service.example/files/withdrawn-circular.pdf");
        PostsAdapter adapter = new PostsAdapter(List.of(post("Circular", "Withdrawn", null, withdrawn), post("Notice", "No files", null)));
        PostsAdapter.PostsViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.post_download).performClick();
        Waits.until("the failure", () -> ShadowToast.showedToast("Could not download the file. Please check your internet connection.."));
        assertNull(shadowOf((DrawerActivity) screen.getContext()).getNextStartedActivity());
        adapter.onBindViewHolder(holder, 1);
        // Rebinding the holder to a post without files hides the download button that the document
        // post had shown.
        assertFalse(visible(holder.itemView, R.id.post_download));
    }

    @Test
    public void postsGoneOnReloadLeaveOnlyTheMessage() {
        // The drawer controller is kept so the screen can be paused and resumed to force a reload.
        ActivityController<DrawerActivity> drawer = CoreJobs.login("S1001", "pass1001", false);
        CoreJobs.shown(drawer.get(), com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment.class).requireView()
                .findViewById(R.id.img_posts).performClick();
        View screen = CoreJobs.shown(drawer.get(), PostsFragment.class).requireView();
        Waits.until("the posts", () -> count(screen, R.id.postsRv) == 4);
        // The backend's record for student 1001 is changed in place by setPackage, so the finally
        // block puts package 11 back.
        Object student = StandIn.call("Backend", "find", "students", "id", "1001");
        try {
            setPackage(student, 99); // the student's class moved to another package: it has no posts
            // Pausing and resuming the drawer reloads the posts, which now come back empty.
            drawer.pause().resume();
            Waits.until("the reload", () -> visible(screen, R.id.noPostsTextView));
            assertEquals(0, count(screen, R.id.postsRv));
        } finally {
            setPackage(student, 11);
        }
    }

    /**
     * Calls addProperty(String, Number) reflectively on the record; any
     * ReflectiveOperationException, such as a missing method, fails the test as an AssertionError.
     */
    private static void setPackage(Object student, int packageId) {
        try {
            student.getClass().getMethod("addProperty", String.class, Number.class).invoke(student, "packageId", packageId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
