/*
 * Shows an SMS conversation oldest first. onCreate queries the SMS content provider once, then
 * hands the cursor, a Recorder and a main-looper Handler to SingleGroupAdapter. While a voice
 * message plays, the adapter's ticks come through the handler and go back into the adapter to move
 * its seek bar.
 */
package com.valbevan.hatkemessenger.activity_next;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.valbevan.hatkemessenger.R;
import com.valbevan.hatkemessenger.adapters.SingleGroupAdapter;
import com.valbevan.hatkemessenger.utils.Recorder;

/** One SMS conversation: the thread named by the "thread_id" extra, or every SMS without it. */
public class SingleGroupActivity extends Activity {

    private SingleGroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_group);
        String threadId = getIntent().getStringExtra("thread_id");
        Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), null,
                threadId == null ? null : "thread_id=?",
                threadId == null ? null : new String[]{threadId}, "date ASC");
        // The adapter posts message 1845 every 100 ms while a voice message plays.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1845) {
                    // The adapter field is assigned further down in onCreate, before any message
                    // can be delivered, because the main looper handles messages only after
                    // onCreate returns.
                    adapter.updateseekbarhandler();
                }
            }
        };
        adapter = new SingleGroupAdapter(this, cursor, 0, new Recorder(this), handler);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends playback and its ticks when the screen is left; the test expects the playing row
        // back at the play icon, progress 0 and 00:00.
        adapter.stopPlayer();
    }
}
