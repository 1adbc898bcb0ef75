/*
 * Full-screen viewer that decodes one cached picture file, once, in onCreate; tapping a picture in
 * the conversation list starts it.
 */
package com.valbevan.hatkemessenger.activity_next;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.valbevan.hatkemessenger.R;

/** Shows the picture whose file path comes in the "ImgUrl" extra. */
public class ImageDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        ImageView image = findViewById(R.id.image);
        // decodeFile gives null for a missing or undecodable file, which leaves the ImageView
        // empty instead of throwing.
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("ImgUrl")));
    }
}
