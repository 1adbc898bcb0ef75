/*
 * Robolectric tests that run SingleGroupActivity against the in-memory SMS store set up by Start.
 * Each test inserts rows, opens thread 1 and then checks the rendered rows, cached files, started
 * intents and toasts. The main looper runs only when idle() advances its clock, so the adapter's
 * 100 ms playback ticks can be counted. sample() takes real picture and voice bodies from
 * stubs/sms.csv, and key() recomputes their cache file name.
 */
package com.valbevan.hatkemessenger.activity_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.text;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.valbevan.hatkemessenger.R;
import com.valbevan.hatkemessenger.adapters.SingleGroupAdapter;
import com.valbevan.hatkemessenger.utils.Helpers;
import com.valbevan.hatkemessenger.utils.Recorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class SingleGroupActivityTest {

    private ActivityController<SingleGroupActivity> controller;
    private RecyclerView list;
    /**
     * Uses the same application context as the activity, so its paths point at the files the
     * activity's own Recorder writes.
     */
    private final Recorder recorder = new Recorder(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // Each call builds a fresh provider whose onCreate makes an empty in-memory table, so no
        // test sees another test's rows.
        Start.setUpHost();
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleGroupActivity.class)
                .putExtra("thread_id", "1");
        // setup() takes the activity through create, start, resume and visible; the "1" extra
        // narrows the query, so thread-2 rows must not appear.
        controller = Robolectric.buildActivity(SingleGroupActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.list);
        // Runs work that is already due, such as the list's first layout, without moving the
        // clock.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int playIcon(View row) {
        // Compares the icon by the drawable resource it was made from, not by its pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    /** The body of the sample's picture or voice message. */
    private static String sample(String kind) throws Exception {
        // Lines are thread_id,address,date,type,body; the limit of 5 keeps the commas inside the
        // body, which sits at index 4.
        for (String line : Files.readAllLines(Paths.get("stubs/sms.csv"))) {
            if (line.contains("SVC_CLone," + kind)) {
                return line.split(",", 5)[4];
            }
        }
        throw new AssertionError(kind);
    }

    /** The cache file key: the payload's last 10 characters. */
    private static String key(String body) {
        // The body splits into marker, kind, caption, payload and more, so index 3 is the payload.
        // A payload ending "b/cdEfGhIj" gives the key "b_cdEfGhIj", since a '/' would add a folder
        // level to the path.
        String payload = body.split(",")[3];
        return payload.substring(payload.length() - 10).replace('/', '_');
    }

    @Test
    public void opensTheThreadOldestFirst() {
        // The rows are inserted out of date order, with another thread's row between them, so the
        // two expected rows prove both the thread filter and the date ASC sort.
        Start.insert("1", "+15550101", 2000, 1, "Hi");
        Start.insert("2", "+15550199", 1500, 1, "Other thread");
        Start.insert("1", "+15550101", 1000, 2, "Yes");
        open();

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Yes", text(row(0), R.id.message));
        // Type 2 rows get the 0xFFDCF8C6 background and type 1 rows get 0xFFEEEEEE; the letter
        // avatar is checked only on the type 1 row.
        assertEquals(0xFFDCF8C6, ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals("Hi", text(row(1), R.id.message));
        assertEquals(0xFFEEEEEE, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(Helpers.getDate(2000), text(row(1), R.id.time));
        assertTrue(((ImageView) row(1).findViewById(R.id.smsImage)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void showsAndCachesAPicture() throws Exception {
        String body = sample("Image");
        Start.insert("1", "+15550101", 1000, 1, body);
        open();

        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lin_image).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.message).getVisibility());
        assertEquals("The venue", text(row(0), R.id.text_image_caption));
        ImageView picture = row(0).findViewById(R.id.img_message);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        // Showing the picture also writes it to the image cache under the payload key, and the tap
        // test relies on that file.
        assertTrue(new File(recorder.getFilename_image_rec(key(body))).exists());
    }

    @Test
    public void tappingAPictureOpensItOrToastsWhenItsFileIsGone() throws Exception {
        String body = sample("Image");
        Start.insert("1", "+15550101", 1000, 1, body);
        open();
        String path = recorder.getFilename_image_rec(key(body));

        row(0).findViewById(R.id.img_message).performClick();
        // getNextStartedActivity removes the intent from the queue, so the null check after the
        // second tap proves that no new activity started.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ImageDetail.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra("ImgUrl"));
        ImageDetail detail = Robolectric.buildActivity(ImageDetail.class, started).setup().get();
        assertNotNull(((ImageView) detail.findViewById(R.id.image)).getDrawable());

        new File(path).delete();
        row(0).findViewById(R.id.img_message).performClick();
        assertEquals("file not exist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void showsAVoiceMessagesLength() throws Exception {
        String body = sample("Audio");
        Start.insert("1", "+15550101", 1000, 2, body);
        open();

        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lin_audio).getVisibility());
        // The length comes from Start's media info provider, which reads it from the cached WAV
        // header; that file must exist under the payload key.
        assertEquals("00:03", text(row(0), R.id.total_time));
        assertTrue(new File(recorder.getFilename_audio(key(body))).exists());
    }

    @Test
    public void playsPausesResumesSwitchesAndSeeks() throws Exception {
        Start.insert("1", "+15550101", 1000, 1, sample("Audio"));
        Start.insert("1", "+15550101", 2000, 2, sample("Audio"));
        open();
        SeekBar first = row(0).findViewById(R.id.media_seekbar);

        row(0).findViewById(R.id.play).performClick();
        assertEquals(R.drawable.pause_btn, playIcon(row(0)));
        // 1.5 s covers fifteen 100 ms ticks; a progress of at least 1000 shows that the seek bar
        // counts in milliseconds.
        idle(1500);
        assertEquals("00:01", text(row(0), R.id.run_time));
        assertTrue(first.getProgress() >= 1000);

        row(0).findViewById(R.id.play).performClick();
        assertEquals(R.drawable.play_btn, playIcon(row(0)));
        int progress = first.getProgress();
        idle(1000);
        assertEquals(progress, first.getProgress());
        // Nothing is left scheduled on the main looper, so pausing ended the ticks instead of only
        // freezing the bar.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        row(0).findViewById(R.id.play).performClick();
        assertEquals(R.drawable.pause_btn, playIcon(row(0)));
        idle(500);
        assertTrue(first.getProgress() > progress);

        // Starting the second clip fully resets the first row, so only one voice message plays at
        // a time.
        row(1).findViewById(R.id.play).performClick();
        assertEquals(R.drawable.play_btn, playIcon(row(0)));
        assertEquals(0, first.getProgress());
        assertEquals("00:00", text(row(0), R.id.run_time));
        assertEquals(R.drawable.pause_btn, playIcon(row(1)));

        SeekBar second = row(1).findViewById(R.id.media_seekbar);
        ((SeekBar.OnSeekBarChangeListener) list.findViewHolderForAdapterPosition(1))
                .onProgressChanged(second, 2000, true);
        idle(100);
        assertTrue(second.getProgress() >= 2000);
        // This runs past the clip's end, so the row returns to the play icon and the ticks stop.
        idle(1500);
        assertEquals(R.drawable.play_btn, playIcon(row(1)));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void leavingTheScreenStopsThePlayer() throws Exception {
        Start.insert("1", "+15550101", 1000, 1, sample("Audio"));
        open();
        row(0).findViewById(R.id.play).performClick();
        idle(500);

        controller.pause();
        // Waiting after the pause shows that no leftover tick brings the progress back.
        idle(500);
        assertEquals(R.drawable.play_btn, playIcon(row(0)));
        assertEquals(0, ((SeekBar) row(0).findViewById(R.id.media_seekbar)).getProgress());
        assertEquals("00:00", text(row(0), R.id.run_time));
    }

    @Test
    public void swapCursorShowsTheNewRowsAndHandsBackTheOld() {
        Start.insert("1", "+15550101", 1000, 1, "Old");
        Start.insert("2", "+15550199", 1000, 1, "New");
        open();
        SingleGroupAdapter adapter = (SingleGroupAdapter) list.getAdapter();
        android.database.Cursor other = controller.get().getContentResolver().query(
                Uri.parse("content://sms"), null, "thread_id=?", new String[]{"2"}, null);

        // swapCursor hands back the cursor it replaced; given the cursor it already holds, it
        // changes nothing and returns null.
        assertNotNull(adapter.swapCursor(other));
        idle(0);
        assertEquals("New", text(row(0), R.id.message));
        assertNull(adapter.swapCursor(other));
    }

    @Test
    public void oddRowsFallBackWithoutACrash() {
        // A null address with type 3 still gets the 0xFFEEEEEE background.
        Start.insert("1", null, 1000, 3, "Draft");
        // A body with no field after the payload is shown as ordinary text.
        Start.insert("1", "", 2000, 1, "SVC_CLone,Image,cap,payload-with-no-end");
        // A five-part body whose payload "short" is not a decodable picture keeps the picture area
        // hidden and empty.
        Start.insert("1", "+15550101", 3000, 1, "SVC_CLone,Image,cap,short,end");
        open();

        assertEquals(0xFFEEEEEE, ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals("SVC_CLone,Image,cap,payload-with-no-end", text(row(1), R.id.message));
        assertEquals(View.GONE, row(2).findViewById(R.id.lin_image).getVisibility());
        assertNull(((ImageView) row(2).findViewById(R.id.img_message)).getDrawable());
    }
}
