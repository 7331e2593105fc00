/*
 * Hosts a WebFragment that loads the URL from the "URL" extra, or "no-url.html" when the intent
 * has no extras, and connects the page to native actions. The save and book toolbar buttons and
 * menu items call the page's JavaScript save() and next(). The flags, args and task given through
 * the IWebFragmentActivity setters decide which buttons appear and how results move back up the
 * stack. An image picked under request code 123 is uploaded on a worker thread: decodeFile
 * downsamples it, rotates it using the MediaStore orientation and encodes it as JPEG, and then the
 * page's refresh() is called. The result codes POP_TO_ROOT and POP_TASK make each finishing screen
 * pass on or stop the pop.
 */
package com.zalnezo.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnezo.R;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.fragments.WebFragment;
import com.zalnezo.net.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class WebFragmentActivity extends AppCompatActivity implements IWebFragmentActivity {
    /**
     * Largest allowed edge in pixels, used when decodeFile picks a power-of-two sample size.
     */
    static int IMAGE_MAX_SIZE = 2048;

    /**
     * Passed back unchanged by onActivityResult, so every WebFragmentActivity down the chain
     * finishes in turn.
     */
    public final static int POP_TO_ROOT = 666;
    /**
     * Passed on only while task is 0, so a screen with a nonzero task finishes itself but stops
     * the pop there.
     */
    public final static int POP_TASK = 777;

    private boolean showSave = false;
    private boolean showBook = false;
    private int task = 0;
    private WebFragment myFrag= null;
    /**
     * Set from the page. Entry 0 and entry 1 build the image upload path, and entry 1 also goes to
     * setProgress(), so the upload needs at least two entries.
     */
    private String[] args = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_fragment);
        String url = "no-url.html";

        if (getIntent().getExtras() != null) {
            url = (String)getIntent().getExtras().get("URL");
            // The opened URL is kept as the current page in the LocalSettings singleton.
            LocalSettings.instance().setCurrentPage(url);
        }

        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.details));

        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The fragment gets this activity so that the page can call the setters and
        // notifyAlertShow() below.
        myFrag = new WebFragment(url, this);
        transaction.add(R.id.web_row, myFrag, "fragment");
        transaction.commit();
    }

    /**
     * Handle button activities
     *
     * @param item the selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen
                finish();
                break;
            case R.id.action_save:
                // The menu items call the same page functions as the toolbar buttons, but without
                // the spinner swap.
                myFrag.loadUrl("javascript:save();");
                break;
            case R.id.action_book:
                myFrag.loadUrl("javascript:next();");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each button shows while its flag is set and is hidden when the menu is built without it.
        // Both buttons share one progress bar, which takes the background of the last button shown.
        findViewById(R.id.button_action_save).setVisibility(View.GONE);
        // Both buttons are hidden first, so a button whose flag has since been cleared does not
        // stay on screen.
        findViewById(R.id.button_action_book).setVisibility(View.GONE);
        if (showSave) {
            final View btnSave = findViewById(R.id.button_action_save);
            if (btnSave != null) {
                btnSave.setVisibility(View.VISIBLE);
                ProgressBar progressBar = findViewById(R.id.btnProgressBar);
                // The shared progress bar copies the button's background so it looks like the
                // button while it takes its place.
                progressBar.setBackground(btnSave.getBackground());

                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is swapped for the spinner until onResume or notifyAlertShow
                        // shows the button again.
                        findViewById(R.id.btnProgressBar).setVisibility(View.VISIBLE);
                        btnSave.setVisibility(View.GONE);
                        myFrag.loadUrl("javascript:save();");
                    }
                });
            }
        }

        if (showBook) {
            final View btnBook = findViewById(R.id.button_action_book);
            if (btnBook != null) {
                btnBook.setVisibility(View.VISIBLE);
                ProgressBar progressBar = findViewById(R.id.btnProgressBar);
                progressBar.setBackground(btnBook.getBackground());

                btnBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.btnProgressBar).setVisibility(View.VISIBLE);
                        btnBook.setVisibility(View.GONE);
                        myFrag.loadUrl("javascript:next();");
                    }
                });
            }
            // Once the book button is shown, true is returned and the superclass menu is skipped.
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean isShowSave() {
        return showSave;
    }

    @Override
    public void setShowSave(boolean showSave) {
        this.showSave = showSave;
    }

    public boolean isShowBook() {
        return showBook;
    }

    @Override
    public void setShowBook(boolean showBook) {
        this.showBook = showBook;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // An image was picked: upload it
        if (resultCode == Activity.RESULT_OK && requestCode == 123) {
            // The upload needs the fragment and two args; without them the picked image is
            // dropped.
            if (myFrag == null) return;
            if (args == null) return;
            if (args.length < 2) return;

            // args[1] is placed into the script text exactly as given, so it must be a valid
            // JavaScript expression.
            myFrag.loadUrl("javascript:setProgress(" + this.args[1] + ");");

            Uri originalUri = data.getData();
            sendImage(this.args[0], originalUri);
        }

        if (resultCode == POP_TO_ROOT) {
            setResult(POP_TO_ROOT);
            finish();
        }

        if (resultCode == POP_TASK) {
            // Only a task of 0 sets POP_TASK as this screen's result, so the screen below keeps
            // popping; otherwise the pop stops after this screen finishes.
            if (task == 0) {
                setResult(POP_TASK);
            }

            finish();
        }

        // The superclass still runs for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void sendImage(final String mooringId, final Uri uri) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The upload path is built from args[0] and args[1] in that order.
                    String urlFilename = "/MooringoAPI/v1/mooring/image/" + args[0] + "/" + args[1];
                    // The File is used only for its name, which is taken from the URI path and
                    // sent as the upload file name.
                    File originalFile = new File(uri.getPath());

                    // The access token is set on the shared client before each request, so a token
                    // that changed is picked up.
                    HttpClient.getInstance().setAccessToken(LocalSettings.getAccessToken(WebFragmentActivity.this));
                    int statusCode = HttpClient.getInstance().postImage(urlFilename, decodeFile(uri), originalFile.getName());
                    if (statusCode == 401) {
                        // showToast is called here from the worker thread.
                        myFrag.showToast(getResources().getString(R.string.image_401));
                    }

                    Log.d(statusCode + "", "status");
                } catch (Exception e) {
                    // Any failure while decoding or uploading is logged, and the page is still
                    // refreshed below.
                    Log.e("Image Conversion", "Upload failed", e);
                }

                // refresh() runs on the UI thread after every attempt, whether it succeeded or
                // failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myFrag.loadUrl("javascript:refresh();");
                    }
                });

            }
        });
        t.start();
    }

    public void sendStripeConnect(final String code) {
        // Sends the code in a GET path on a worker thread; any exception is ignored and nothing is
        // reported back to the page.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlFilename = "/MooringoAPI/v1/user/setupStripeAccount/" + code;
                    HttpClient.getInstance().setAccessToken(LocalSettings.getAccessToken(WebFragmentActivity.this));

                    HttpClient.getInstance().get(urlFilename);
                } catch (Exception ex) {
                }
            }
        });
        t.start();
    }

    /**
     * Rotation in degrees from the MediaStore ORIENTATION column, or 0 when the query does not
     * return exactly one row.
     */
    public int getOrientation(Uri photoUri){
        Cursor cursor = this.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        // Zero rows or several rows both count as no rotation.
        if(cursor.getCount() != 1){
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    private byte[] decodeFile(Uri uri) throws Exception{
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, so the sample size
        // can be chosen before the full decode.
        o.inJustDecodeBounds = true;

        InputStream inputStream = this.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, o);
        inputStream.close();

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;

        // Example: a 4000x3000 image gives 2048/4000 = 0.512, log(0.512)/log(0.5) ≈ 0.97, which
        // rounds up to 1, so the scale is 2 and the image decodes at 2000x1500. A 5000-pixel edge
        // gives ≈ 1.29, which rounds up to 2, so the scale is 4.
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            double log2 = Math.ceil(Math.log(IMAGE_MAX_SIZE /
                    (double) Math.max(o.outHeight, o.outWidth)) / Math
                    .log(0.5));
            scale = (int) Math.pow(2, log2);
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // The stream is opened again because the bounds pass already used and closed the first
        // one.
        inputStream = this.getContentResolver().openInputStream(uri);
        Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
        inputStream.close();

        // The rotation is applied while copying the bitmap; filtering smooths the pixels for
        // angles that are not multiples of 90 degrees.
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap,
                0,
                0,
                originalBitmap.getWidth(),
                originalBitmap.getHeight(),
                getRotationMatrix(uri),
                true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 90 is the form the bytes take for upload.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] content = bos.toByteArray();
        rotatedBitmap.recycle();
        originalBitmap.recycle();

        return content;
    }

    public Matrix getRotationMatrix(Uri uri) {
        // The MediaStore orientation in degrees becomes a rotation matrix, and 0 gives the
        // identity.
        int rotation = getOrientation(uri);

        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);

        return matrix;
    }

    @Override
    public void setArgs(String[] args) {
        this.args = args;
    }

    public int getTask() {
        return task;
    }

    @Override
    public void setTask(int task) {
        this.task = task;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to this screen, for example from a screen it started, shows the book button
        // again and hides the spinner that its click showed.
        if (showBook) {
            findViewById(R.id.button_action_book).setVisibility(View.VISIBLE);
            findViewById(R.id.btnProgressBar).setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyAlertShow() {
        if (showBook) {
            findViewById(R.id.button_action_book).setVisibility(View.VISIBLE);
            findViewById(R.id.btnProgressBar).setVisibility(View.GONE);
        }

        if (showSave) {
            findViewById(R.id.button_action_save).setVisibility(View.VISIBLE);
            findViewById(R.id.btnProgressBar).setVisibility(View.GONE);
        }
    }


}
