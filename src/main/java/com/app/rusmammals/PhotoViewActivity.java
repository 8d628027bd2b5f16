package com.app.rusmammals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows one photo of an entry (extra "image", its path). Deleting it answers result code 55
 * with the same path, and the form drops that photo.
 */
public class PhotoViewActivity extends Activity {
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        path = getIntent().getStringExtra("image");
        ((ImageView) findViewById(R.id.photo_view)).setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public void deletePhoto(View view) {
        setResult(55, new Intent().putExtra("image", path));
        finish();
    }
}
