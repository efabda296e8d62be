/*
 * Shows the finished image passed in the starting intent's data and offers three actions: restart
 * at IntroActivity, share the image, or open a web page. The image view cannot be sized in
 * onCreate because its parent has no width yet, so a one-shot global-layout listener computes the
 * size, moves the view, and decodes a downsampled bitmap to fit. That listener also rewrites
 * mImageUri into a file URI, which onShareSelected later attaches to the share intent. Back
 * presses are ignored, and result code 2 is set whenever the activity stops or is destroyed.
 */
package com.fentalix.abeautifulmess;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class ShareActivity extends ActionBarActivity {

    private static final String TAG = "ShareActivity";

    private ImageView mFinishedImage;

    private Uri mImageUri;

    /**
     * Aspect-ratio id, not a ratio; it is converted with ABMConstants.getAspectRatioFromId and
     * compared with ASPECT_RATIO_WIDE_ID.
     */
    private int mAspectRatio;

    private ImageButton mRestartButton;
    private ImageButton mShareButton;
    private ImageButton mBlogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        mRestartButton = (ImageButton) findViewById(R.id.restartButton);
        mRestartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent restart_intent = new Intent(ShareActivity.this, IntroActivity.class);
                // With CLEAR_TOP, an IntroActivity already in the task is brought forward and the
                // activities above it are removed; this one is also finished explicitly.
                restart_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restart_intent);
                ShareActivity.this.finish();
            }
        });

        mShareButton = (ImageButton) findViewById(R.id.shareButton);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareSelected();
            }
        });

        mBlogButton = (ImageButton) findViewById(R.id.blogButton);
        mBlogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri blogUrl = Uri.parse("http://www.sample-studio.example");
                Intent blog_intent = new Intent(Intent.ACTION_VIEW, blogUrl);
                startActivity(blog_intent);
            }
        });

        System.gc();

        mFinishedImage = (ImageView) findViewById(R.id.finishedPicture);

        final Intent intent = getIntent();
        // Defaults to id 0 when the extra is absent.
        mAspectRatio = getIntent().getIntExtra(ABMConstants.ASPECT_RATIO_ID, 0);
        mImageUri = intent.getData();

        ViewTreeObserver vto = mFinishedImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // While the URI is null, the listener is not removed and does nothing on each
                // layout pass.
                if (mImageUri != null) {
                    Log.i("onGlobalLayout", "onGlobalyLayout called");

                    // we can remove this listener after just one call
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mFinishedImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mFinishedImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    Log.i(TAG, mImageUri.toString());

                    // The parent's width is only known after layout, which is why this work runs
                    // in a layout listener and not in onCreate.
                    View parentView = (View) mFinishedImage.getParent();
                    Log.i("onGlobalLayout", "parent width = " + parentView.getWidth());

                    int width = parentView.getWidth();
                    // The ratio is treated as width over height: for example, a ratio of 1.5 and a
                    // parent width of 1080 give a height of 720.
                    int height = (int) (width / ABMConstants.getAspectRatioFromId(mAspectRatio));

                    // Constrain the height to 60% of the screen height.
                    Display display = getWindowManager().getDefaultDisplay();
                    int max_height;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point size = new Point();
                        display.getSize(size);
                        max_height = (int) (size.y * 0.6f);
                    } else {
                        max_height = (int) (display.getHeight() * 0.6f);
                    }

                    // If the height is over the cap, the width is scaled back to keep the ratio;
                    // for example, a screen height of 1000 gives a cap of 600, so 1080x720 becomes
                    // 900x600.
                    if (height > max_height) {
                        height = max_height;
                        width = (int) (height * ABMConstants.getAspectRatioFromId(mAspectRatio));
                    }
                    Log.i("setAspectRatio", "dimensions: width = " + width + ", height = " + height);

                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mFinishedImage.getLayoutParams();
                    rlp.width = width;
                    rlp.height = height;
                    // The wide ratio id is pinned to the top with a 64 px margin. Every other id is also
                    // top-aligned, but with CENTER_VERTICAL cleared and no margin.
                    if (mAspectRatio == ABMConstants.ASPECT_RATIO_WIDE_ID) {
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        rlp.topMargin = 64;
                    } else {
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        rlp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        rlp.topMargin = 0;
                    }

                    // The raw data is prefixed with the file scheme. Because the listener is
                    // removed before this step, the prefix is added only once; onShareSelected
                    // sends the prefixed form once layout has run.
                    mImageUri = Uri.parse("file://" + mImageUri);
                    mFinishedImage.setLayoutParams(rlp);
                    Bitmap bitmap = null;
                    try {
                        // On IOException the bitmap stays null, so the image view is left empty.
                        bitmap = decodeSampledBitmapFromUri(ShareActivity.this, mImageUri, width, height);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mFinishedImage.setImageBitmap(bitmap);
                }
            }
        });

        //get reference to the ActionBar
        ActionBar actionBar = getSupportActionBar();

        //hide the ActionBar
        actionBar.hide();
    }

    /**
     * Decodes in two passes. The first reads only the dimensions; the second decodes downsampled
     * toward reqWidth x reqHeight, so memory follows the display size rather than the file size.
     * The stream is opened twice because the first pass consumes it, and closed after each pass.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context,
                                                           Uri data, int reqWidth, int reqHeight) throws IOException {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; it returns
        // null.
        options.inJustDecodeBounds = true;
        ContentResolver cr = context.getContentResolver();
        InputStream is = cr.openInputStream(data);
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        is = cr.openInputStream(data);
        // This flag must be cleared, or the second decode would also return only bounds and a null
        // bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        return bitmap;
    }

    /**
     * Returns the downsampling factor as the smaller of the rounded height and width ratios, so
     * the decoded image is not made smaller than needed on the tighter side. For example, a
     * 4000x3000 source with a request of 1000x600 gives a width ratio of 4 and a height ratio of
     * 5, so the factor is 4. An image already within both limits gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                              int reqWidth, int reqHeight) {
        /* Raw height and width of image */
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    /**
     * Builds an ACTION_SEND intent for a JPEG stream with a subject and a body. It wraps the
     * intent in a chooser, so the user always picks the target app.
     */
    public void onShareSelected() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("image/jpeg");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample Studio photo");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy my photo!");

        emailIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
        startActivity(Intent.createChooser(emailIntent, "Share:"));
    }



    /**
     * super is not called, so the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing

        Log.i("onBackPressed", "do nothing");
    }

    @Override
    protected void onStop() {
        // Result code 2 is set both here and in onDestroy, so it is in place however the activity
        // goes away.
        setResult(2);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        setResult(2);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }
}
