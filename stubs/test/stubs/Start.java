/*
 * The start: Robolectric is the app's host here. Run it with `mvn -q test -Dtest=Start`
 * (-Dsms=FILE for other messages, -Dthread=ID to open one thread). It fills the SmsProvider
 * stand-in from a CSV file (thread_id,address,date,type,body), opens SingleGroupActivity and
 * prints each row as it stands on the screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valbevan.hatkemessenger.R;
import com.valbevan.hatkemessenger.activity_next.SingleGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Registers the SMS store and lets Robolectric's media stand-in play every voice file, with
     * the length that the file's WAV header gives: data bytes over bytes per second.
     */
    public static void setUpHost() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try (RandomAccessFile wav = new RandomAccessFile(
                    (String) ReflectionHelpers.getField(source, "dataSource"), "r")) {
                wav.seek(28);
                int byteRate = Integer.reverseBytes(wav.readInt());
                return new ShadowMediaPlayer.MediaInfo((int) ((wav.length() - 44) * 1000 / byteRate), 0);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Inserts one message through the ContentResolver, as the phone's SMS store holds it. */
    public static void insert(String threadId, String address, long date, int type, String body) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        values.put("date", date);
        values.put("type", type);
        values.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://sms"), values);
    }

    @Test
    public void start() throws Exception {
        setUpHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("sms", "stubs/sms.csv")))) {
            String[] f = line.split(",", 5);
            insert(f[0], f[1], Long.parseLong(f[2]), Integer.parseInt(f[3]), f[4]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleGroupActivity.class);
        if (System.getProperty("thread") != null) {
            intent.putExtra("thread_id", System.getProperty("thread"));
        }
        SingleGroupActivity activity = Robolectric.buildActivity(SingleGroupActivity.class, intent)
                .create().start().resume().visible().get();
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getLayoutManager().findViewByPosition(i);
            boolean audio = row.findViewById(R.id.lin_audio).getVisibility() == View.VISIBLE;
            boolean image = row.findViewById(R.id.lin_image).getVisibility() == View.VISIBLE;
            System.out.println((list.getAdapter().getItemViewType(i) == 1 ? "sent     | " : "received | ")
                    + (audio ? "voice message " + text(row, R.id.total_time)
                    : image ? "picture: " + text(row, R.id.text_image_caption) : text(row, R.id.message))
                    + " | " + text(row, R.id.time));
        }
    }

    /** The text that a row's TextView shows. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
