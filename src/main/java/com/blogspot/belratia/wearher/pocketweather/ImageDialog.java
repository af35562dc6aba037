/*
 * An activity whose only content is one ImageView showing the bitmap decoded from the file named
 * moon in the app's private files directory. A tap on the image finishes the activity.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the moon picture that ImageLoadTask cached under the name "moon"; a tap closes it.
 */
public class ImageDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // the view then stays empty instead of failing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), "moon").getPath()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setContentView(imageView);
    }
}
