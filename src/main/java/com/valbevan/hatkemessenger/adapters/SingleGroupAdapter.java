/*
 * Binds an SMS cursor to a RecyclerView of message rows, showing each body as plain text, an
 * embedded image or an embedded audio clip with a play button and seek bar. Image and audio bodies
 * carry a Base64 payload that is written once to a file named from the payload's last ten
 * characters, and later binds and clicks reuse that file. One MediaPlayer serves the whole list: a
 * click on a row's play button records that row in playingPosition and playingHolder. While the
 * clip plays, updatePlayingView posts message 1845 every 100 ms to the supplied Handler, and
 * updateseekbarhandler reads the player and refreshes that row. The cursor is shared by every
 * method, so each reader moves it to its row first.
 */
package com.valbevan.hatkemessenger.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.valbevan.hatkemessenger.R;
import com.valbevan.hatkemessenger.activity_next.ImageDetail;
import com.valbevan.hatkemessenger.utils.ColorGeneratorModified;
import com.valbevan.hatkemessenger.utils.Helpers;
import com.valbevan.hatkemessenger.utils.Recorder;
import com.valbevan.hatkemessenger.utils.StringConversionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Rows are split by the cursor's type column into received and sent layouts, but one holder type
 * serves both, so both layouts must contain the seek bar and play views the holder attaches
 * listeners to.
 */
public class SingleGroupAdapter extends RecyclerView.Adapter<SingleGroupAdapter.MyViewHolder>  {

    private Context context;
    /**
     * Shared by binding, view-type lookup and click handlers; each moves it to its own row before
     * reading, since any of them may have left it elsewhere.
     */
    private Cursor dataCursor;
    /**
     * 0 asks for a per-address colour from generator; any other value is used for every avatar.
     */
    private int color;
    private ColorGeneratorModified generator;
    Recorder recorder;
    /**
     * Adapter position of the row owning the player, or -1 when none does; binding compares
     * against it to choose the playing or idle look.
     */
    private int playingPosition;
    /**
     * Holder showing the playing row; it changes when that row is bound into another holder and is
     * cleared when its holder is recycled.
     */
    private MyViewHolder playingHolder;
    /**
     * One player for the whole list; starting another row releases the previous one first.
     */
    private MediaPlayer mediaPlayer;
    private Handler uiUpdateHandler;
    /**
     * Run time in ms, read from the player on each 100 ms tick. It is reset to 0 on start, pause,
     * resume and release.
     */
    long timeadd = 0;
    public SingleGroupAdapter(Context context, Cursor cursor, int color, Recorder recorder, Handler handler){
        this.context = context;
        this.dataCursor = cursor;
        this.color = color;
        this.recorder = recorder;
        playingPosition = -1;
        uiUpdateHandler = handler;
        // Any non-zero colour leaves generator null, which turns off per-address colours in
        // onBindViewHolder.
        if(color == 0)
            generator = ColorGeneratorModified.MATERIAL;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MyViewHolder myHolder = null;
        // getItemViewType returns 0 for inbox rows and as its fallback, and 1 for sent rows, which
        // picks the sent layout.
        if(viewType==0){
            View v = vi.inflate(R.layout.single_sms_detailed, parent, false);
            myHolder = new MyViewHolder(v);

        }else{
            View v = vi.inflate(R.layout.single_sms_detailed_view_sent, parent, false);
            myHolder = new MyViewHolder(v);

        }

        return myHolder;

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {


        // The cursor must sit on this row before any column is read below.
        dataCursor.moveToPosition(position);

        // A holder bound to the playing row takes over as playingHolder, so ticks update whatever
        // view now shows that row; any other holder is reset, which also drops pending ticks if it
        // was the old playing holder.
        if (position == playingPosition) {
            playingHolder = holder;
            updatePlayingView();

        } else {
            updateNonPlayingView(holder);
        }

        // Image and audio messages are comma-separated and end with ",end"; the Base64 payload is the second-to-last field
        if (dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).startsWith("SVC_CLone,Image,")&&
                dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).endsWith(",end")) {

            try {

                String[] arr= dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).split(",");
                // Fields are counted from the end: in "SVC_CLone,Image,hi,<payload>,end" the
                // caption is hi and the payload is the field before end.
                String text = arr[arr.length - 3];
                holder.text_image_caption.setText(text);
                String temp = arr[arr.length - 2];
                int index = temp.length();
                // The last ten characters of the payload become the file key; a payload shorter
                // than ten characters throws here, and the catch below leaves the row's views as
                // they were.
                temp = temp.substring(index - 10, index);
                temp = toFileKey(temp);

                final File file = new File(recorder.getFilename_image_rec(temp));

                // The file is written only once; later binds of the same message find it and skip
                // writing to disk.
                if (file.exists()) {
                    Log.i("tag image"," file exists");
                }else{
                    //create image file from the message payload
                    Bitmap b = StringConversionBase.decodeToBase64(arr[arr.length - 2]);

                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // A write failure is only logged; the row is still shown from the payload
                        // below.
                        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                holder.lin_image.setVisibility(View.VISIBLE);
                // The on-screen bitmap is decoded again from the payload rather than read from the
                // file, so display does not depend on the write above succeeding.
                holder.img_message.setImageBitmap(StringConversionBase.decodeToBase64(arr[arr.length - 2]));
                holder.message.setVisibility(View.GONE);

                holder.lin_audio.setVisibility(View.GONE);
                holder.img_message.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).startsWith("SVC_CLone,Audio,")&&
                dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).endsWith(",end")) {

            try {

                String[] arr= dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).split(",");
                String temp = arr[arr.length - 2];
                int index = temp.length();
                temp = temp.substring(index - 10, index);
                temp = toFileKey(temp);

                // Audio files use the same ten-character key as images but the recorder's audio
                // path.
                final File file = new File(recorder.getFilename_audio(temp));

                if (!file.exists()) {
                    //create audio file from the message payload
                    StringConversionBase.decodeToBase64_audio(arr[arr.length - 2],recorder.getFilename_audio(temp));

                }
                // The recorder returns the clip length as text; it is read as milliseconds and
                // shown as mm:ss, and a value that fails to parse is only logged while the row
                // still switches to the audio layout.
                String timestamp = recorder.get_audio_lenth(recorder.getFilename_audio(temp));

                try{
                    holder.mTotalTime.setText(getHumanTimeText(Long.parseLong(timestamp)));
                }catch (Exception e){
                    e.printStackTrace();
                }

                holder.lin_image.setVisibility(View.GONE);
                holder.message.setVisibility(View.GONE);
                holder.lin_audio.setVisibility(View.VISIBLE);
                holder.img_message.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Every view the other branches may have shown is hidden again, since a recycled
                // holder keeps the last row's state; clearing the bitmap also drops the old image.
                holder.lin_image.setVisibility(View.GONE);
                holder.img_message.setImageBitmap(null);
                holder.img_message.setVisibility(View.GONE);
                holder.lin_audio.setVisibility(View.GONE);
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long time = dataCursor.getLong(dataCursor.getColumnIndexOrThrow("date"));
        holder.time.setText(Helpers.getDate(time));

        String address = dataCursor.getString(dataCursor.getColumnIndexOrThrow("address"));
        // A draft can have a null or empty address; its avatar then shows no letter.
        String letter = TextUtils.isEmpty(address) ? "" : String.valueOf(address.charAt(0));

        // The generated colour is stored in the field, so after the first bind color is non-zero
        // and later rows reuse it. String.valueOf turns a null address into "null", so the
        // generator still gets a key.
        if (color == 0 && generator != null) {
            color = generator.getColor(String.valueOf(address));
        }

        TextDrawable textDrawable = TextDrawable.builder()
                .buildRound(letter, color);
        holder.image.setImageDrawable(textDrawable);

        // The listener is set on every row, including text rows where the image view is hidden,
        // and it uses the position captured at bind time.
        holder.img_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    // The cursor may have moved since binding, so it is set back to the captured
                    // row before the key is rebuilt the same way as in the image branch.
                    dataCursor.moveToPosition(position);
                    String[] arr= dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).split(",");
                    String temp = arr[arr.length - 2];
                    int index = temp.length();
                    temp = temp.substring(index - 10, index);
                    temp = toFileKey(temp);

                    final File file_chk = new File(recorder.getFilename_image_rec(temp));

                    if (file_chk.exists()) {
                        Log.i("tag image"," file exists");
                        // The same file path goes into both extras, picked_img_url and ImgUrl.
                        Intent intent = new Intent(context,ImageDetail.class);
                        intent.putExtra("picked_img_url", recorder.getFilename_image_rec(temp));
                        intent.putExtra("ImgUrl", recorder.getFilename_image_rec(temp));


                        context.startActivity(intent);


                    }else{
                        // Reached when the image file was never written, such as when decoding or
                        // saving failed during binding.
                        Toast.makeText(context, "file not exist", Toast.LENGTH_SHORT).show();

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });


    }

    @Override
    public int getItemViewType(int position) {
        // Example: type "2" gives 1 and the sent layout; "1", any other value or a read failure
        // gives 0. The checks run in order, so a value containing both digits counts as inbox.
        dataCursor.moveToPosition(position);
        try{
            if (dataCursor.getString(dataCursor.getColumnIndexOrThrow("type")).contains("1"))//inbox
            {
                return 0;
            }
            else if (dataCursor.getString(dataCursor.getColumnIndexOrThrow("type")).contains("2"))//sent message
            {
                return 1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the previous cursor for the caller to close, or null when the same cursor is passed
     * again. A null cursor empties the list through getItemCount but does not notify the view.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (dataCursor == cursor) {
            return null;
        }
        Cursor oldCursor = dataCursor;
        this.dataCursor = cursor;
        if (cursor != null) {
            this.notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        return (dataCursor == null) ? 0 : dataCursor.getCount();
    }

    /**
     * Holds one row's views and, for audio rows, acts as both the play-button click handler and
     * the seek bar listener, working on the adapter's shared player state.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {
        private ImageView image;
        RelativeLayout rel_top_main;

        private TextView message;
        private ImageView img_message;
        private TextView time;
        private TextView text_image_caption;
        LinearLayout lin_image;

        LinearLayout lin_audio;
        View pickAudio;
        private SeekBar mMediaSeekBar;
        private TextView mPlaybackTime;
        private TextView mRunTime;
        private TextView mTotalTime;
        ImageView play,pause;

        public MyViewHolder(View itemView) {
            super(itemView);
            rel_top_main = itemView.findViewById(R.id.rel_top_main);
            img_message = itemView.findViewById(R.id.img_message);

            message = itemView.findViewById(R.id.message);
            image = itemView.findViewById(R.id.smsImage);
            time = itemView.findViewById(R.id.time);
            text_image_caption = itemView.findViewById(R.id.text_image_caption);
            lin_image = itemView.findViewById(R.id.lin_image);

            lin_audio = itemView.findViewById(R.id.lin_audio);


                    mMediaSeekBar = itemView.findViewById(R.id.media_seekbar);
            mMediaSeekBar.setOnSeekBarChangeListener(this);
            mRunTime = itemView.findViewById(R.id.run_time);
            mTotalTime = itemView.findViewById(R.id.total_time);
             play = itemView.findViewById(R.id.play);
            play.setOnClickListener(this);

            pause = itemView.findViewById(R.id.pause);

        }


        /**
         * Handles only the play button: on the playing row it toggles pause and resume; on another
         * row it stops the old clip and starts this one.
         */
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == playingPosition) {
                timeadd = 0;
                // Pausing makes updatePlayingView below cancel the tick and show the play icon;
                // resuming makes it post the tick again.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }

            } else {
                playingPosition = getAdapterPosition();
                // The old row is reset before playingHolder moves to this holder, because
                // updateNonPlayingView cancels pending ticks only for the current playingHolder.
                if (mediaPlayer != null) {
                    if (playingHolder != null) {
                        updateNonPlayingView(playingHolder);
                    }
                    // release is called directly here, not through releaseMediaPlayer, so
                    // playingPosition keeps the new value set above; startMediaPlayer then
                    // replaces the field.
                    mediaPlayer.release();
                }
                playingHolder = MyViewHolder.this;
                // The audio file is found or rebuilt from this row's payload exactly as during
                // binding, in case it was not written then.
                dataCursor.moveToPosition(getAdapterPosition());
                String[] arr= dataCursor.getString(dataCursor.getColumnIndexOrThrow("body")).split(",");
                String temp = arr[arr.length - 2];
                int index = temp.length();
                temp = temp.substring(index - 10, index);
                temp = toFileKey(temp);

                final File file = new File(recorder.getFilename_audio(temp));

                if (!file.exists()) {
                    //create audio file from the message payload
                    StringConversionBase.decodeToBase64_audio(arr[arr.length - 2],recorder.getFilename_audio(temp));

                }
                String audio = recorder.getFilename_audio(temp);
                startMediaPlayer(audio);
            }
            // Runs in both branches to match the seek bar range, progress and icon to the player's
            // new state.
            updatePlayingView();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags on the playing row seek. Progress set by the ticks comes back with
            // fromUser false and is ignored.
            if (fromUser && getAdapterPosition() == playingPosition) {
                try {
                    mediaPlayer.seekTo(progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {
        super.onViewRecycled(holder);

        // When the playing row's holder is recycled it is reset and dropped, and the reset also
        // cancels pending ticks, so no tick runs against a null playingHolder. playingPosition
        // stays set, so binding that row again makes its new holder the playing holder.
        if (playingPosition == holder.getAdapterPosition()) {
            updateNonPlayingView(playingHolder);
            playingHolder = null;
        }
    }

    private void updatePlayingView() {
        // Seek bar units are player milliseconds, the same units onProgressChanged passes to
        // seekTo. Needs both mediaPlayer and playingHolder non-null.
        playingHolder.mMediaSeekBar.setMax(mediaPlayer.getDuration());
        playingHolder.mMediaSeekBar.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.mMediaSeekBar.setEnabled(true);
        if (mediaPlayer.isPlaying()) {
            // One tick waits at a time, even when the playing row is bound again.
            uiUpdateHandler.removeMessages(1845);
            uiUpdateHandler.sendEmptyMessageDelayed(1845, 100L);
            playingHolder.play.setImageResource(R.drawable.pause_btn);
        } else {
            uiUpdateHandler.removeMessages(1845);
            playingHolder.play.setImageResource(R.drawable.play_btn);
        }
    }

    /**
     * prepare() blocks until the file is ready. On IOException the error is logged and the player
     * is not started.
     */
    private void startMediaPlayer(String audio) {
        // Any previous player must already be released, since this replaces the field.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audio);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        timeadd = 0;
        mediaPlayer.start();
    }

    /**
     * Public stop for callers; it does nothing when no player exists, so calling it twice has no
     * further effect.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }
    }

    /**
     * Requires a non-null player. Setting playingPosition to -1 makes every later bind show the
     * idle look, and nulling the player makes the next stopPlayer call skip this.
     */
    private void releaseMediaPlayer() {
        if (playingHolder != null) {
            updateNonPlayingView(playingHolder);
        }
        timeadd = 0;
        mediaPlayer.release();
        mediaPlayer = null;
        playingPosition = -1;
    }

    private void updateNonPlayingView(MyViewHolder holder) {
        // Ticks are cancelled only when the playing holder itself is reset, so resetting some
        // other recycled holder leaves the running clip's updates alone.
        if (holder == playingHolder) {
            uiUpdateHandler.removeMessages(1845);
        }
        try {
            holder.mMediaSeekBar.setProgress(0);
            holder.mRunTime.setText("00:00");

            holder.play.setImageResource(R.drawable.play_btn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64 payloads can contain '/', which would act as a path separator in a file name, so both
     * slash kinds become '_'. Example: ab/cd+ef12 becomes ab_cd+ef12.
     */
    private static String toFileKey(String key) {
        return key.replace('/', '_').replace('\\', '_');
    }

    private String getHumanTimeText(long milliseconds) {
        // Whole minutes, then the seconds left over. Example: 125000 ms gives 2 minutes and 125 -
        // 120 = 5 seconds, so "02:05"; minutes past 99 print in full, as in "100:00".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }

    /**
     * The run time text changes only while playing; updatePlayingView() moves the seek bar and
     * re-posts message 1845 while the player plays. Once it stops, as at the clip's end, the row
     * shows the play icon again.
     */
    public void updateseekbarhandler() {
        // The player's position feeds both the run time text and, through updatePlayingView, the
        // seek bar; a null player or playingHolder here would throw.
        timeadd = mediaPlayer.getCurrentPosition();

        if (mediaPlayer.isPlaying()) {
            playingHolder.mRunTime.setText(getHumanTimeText(timeadd));
        }
        updatePlayingView();
    }

}
