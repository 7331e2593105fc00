/*
 * Exercises WebFragmentActivity, which loads app pages into a WebView and acts on links the pages
 * follow. Page URLs are checked for the query parameters the activity appends from LocalSettings.
 * Most tests then feed URLs to the WebView client's shouldOverrideUrlLoading through the link
 * helper, as a page's own links would, and check the activity started, the setting changed, the
 * result code set or the toolbar state that follows. Result codes are checked as a child's result
 * reaches its parent, and the image test serves a picture through the Gallery provider and checks
 * the rotated upload on the test server.
 */
package com.zalnezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class WebPagesTest extends AppTest {

    /**
     * Base that relative page names are expected to resolve against.
     */
    private static final String BASE = "http://127.0.0.1:18080/ZalnezoPhone/en/";

    /**
     * Passes the page through the URL extra and runs the activity through setup, so its first load
     * has already happened.
     */
    private WebFragmentActivity open(String page) {
        return Robolectric.buildActivity(WebFragmentActivity.class, new Intent().putExtra("URL", page)).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static ShadowWebView shadow(Activity activity) {
        return shadowOf(webView(activity));
    }

    /** The page asks the app for something, as its links do. */
    private static boolean link(Activity activity, String url) {
        // Calls the installed WebViewClient directly; true means the activity handled the link
        // itself rather than letting the WebView load it.
        return shadow(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    private static String alertMessage() {
        // Alerts appear after a posted step, so this waits until the latest dialog is an
        // AlertDialog before reading its message view.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pageUrlsCarryTheUserLocationDateAndNights() throws Exception {
        String uuid = LocalSettings.getUUID(app);
        // While signed out, the profile tab is replaced by the not-signed-in page with a type, the
        // device UUID and the language tag appended.
        assertEquals(BASE + "not_signed_in.html?type=2&uuid=" + uuid + "&lang=en-US",
                shadow(open("tab_v3_profile.html")).getLastLoadedUrl());

        WebFragmentActivity welcome = open("hints_ios.html");
        assertEquals(BASE + "hints_ios.html", shadow(welcome).getLastLoadedUrl());
        // The finish callback is called by hand since nothing really loads; it must record the
        // welcome page as shown and hide the progress bar.
        shadow(welcome).getWebViewClient().onPageFinished(webView(welcome), BASE + "hints_ios.html");
        assertTrue(LocalSettings.instance().getWelcomePageShown(app));
        assertEquals(View.GONE, welcome.findViewById(R.id.progressBar).getVisibility());

        // A PDF name is resolved against the API base and wrapped in an online document viewer,
        // and the last loaded URL must be unchanged after pause and resume.
        String viewer = "https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:18080/MooringoAPI/v1/terms.pdf";
        ActivityController<WebFragmentActivity> pdf = Robolectric.buildActivity(WebFragmentActivity.class,
                new Intent().putExtra("URL", "terms.pdf")).setup();
        assertEquals(viewer, shadow(pdf.get()).getLastLoadedUrl());
        pdf.pause().resume();
        assertEquals(viewer, shadow(pdf.get()).getLastLoadedUrl());
        // A full https URL is loaded as given, with nothing appended.
        assertEquals("https://pods.example.org/21", shadow(open("https://pods.example.org/21")).getLastLoadedUrl());

        String token = signIn(7);
        deviceAt(59.2870, 18.9130);
        // With user, location, nights and date set, harbor.html keeps its own harborId first, then
        // gets user id, token, language, UUID, location without trailing zeros (59.2870 becomes
        // 59.287), the date as yyyy-MM-dd and the nights.
        LocalSettings.instance().setCurrentNights(3);
        LocalSettings.instance().saveCurrentSelectedDate(new Date());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(BASE + "harbor.html?harborId=1&userId=7&token=" + token + "&lang=en-US&uuid=" + uuid
                        + "&lat=59.287&lng=18.913&date=" + today + "&nights=3",
                shadow(open("harbor.html?harborId=1")).getLastLoadedUrl());
        // The more tab gets an id equal to the user id plus the same user and location parameters,
        // but no date or nights.
        assertEquals(BASE + "tab_v3_more.html?id=7&userId=7&token=" + token + "&lang=en-US&uuid=" + uuid + "&lat=59.287&lng=18.913",
                shadow(open("tab_v3_more.html")).getLastLoadedUrl());
    }

    @Test
    public void linksOpenPagesAndReturnToTheMap() {
        WebFragmentActivity activity = open("tab_v3_more.html");

        // Each of these four prefixes opens the named page in a new WebFragmentActivity and
        // reports the link as handled.
        for (String link : new String[]{"j2n:popover:a.html", "j2n:push:a.html", "j2n:showPopover:a.html", "j2n:popovernoreload:a.html"}) {
            assertTrue(link(activity, link));
            assertEquals(link, "a.html", started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));
        }
        // This form also sets the activity's task to 1; the result-code test shows such a parent
        // treating a child's POP_TASK differently.
        link(activity, "j2n:showPopoverWithPush:b.html");
        assertEquals("b.html", started(activity, WebFragmentActivity.class.getName()).intent.getStringExtra("URL"));
        assertEquals(1, activity.getTask());

        // A target without a scheme gets http prepended and goes to ACTION_VIEW; tel links dial,
        // and mailto links become a send intent with the address in the EMAIL extra.
        link(activity, "j2n:openExternally:www.example.org");
        assertEquals(Uri.parse("http://www.example.org"), started(activity, Intent.ACTION_VIEW).intent.getData());
        link(activity, "tel:+46701234567");
        assertEquals(Uri.parse("tel:+46701234567"), started(activity, Intent.ACTION_DIAL).intent.getData());
        link(activity, "mailto:info@example.org?subject=Hi");
        assertArrayEquals(new String[]{"info@example.org"},
                started(activity, Intent.ACTION_SEND).intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // An ordinary https link is not handled, so the WebView loads it itself.
        assertFalse(link(activity, "https://example.org/page"));

        // Clearing the stack returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and parks the
        // page in LocalSettings to open on resume.
        link(activity, "j2n:pushClearStack:c.html");
        Intent root = started(activity, MainActivity.class.getName()).intent;
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("c.html", LocalSettings.instance().getOpenOnResumeURL());

        // showMap takes latitude, longitude, date and zoom and stores them for MainActivity; the
        // float-literal comparison shows coordinates keep float precision, and the negative pair
        // checks that signs survive parsing.
        link(activity, "j2n:showMap(57.887,11.586,2027-01-05,12)");
        started(activity, MainActivity.class.getName());
        assertEquals(new LatLng(57.887f, 11.586f), LocalSettings.instance().getCenterCoord());
        assertEquals(12f, LocalSettings.instance().getCenterCoordZoomLevel(), 0);
        assertEquals("2027-01-05", LocalSettings.instance().getCurrentSelectedDateArg());
        link(activity, "j2n:showMap(-33.45,-70.66,2027-01-05,12)");
        started(activity, MainActivity.class.getName());
        assertEquals(new LatLng(-33.45f, -70.66f), LocalSettings.instance().getCenterCoord());

        // Header text is URL-decoded and upper-cased before becoming the title; alert text is
        // decoded and shown in an AlertDialog.
        link(activity, "j2n:setHeader(My%20boat)");
        assertEquals("MY BOAT", activity.getTitle().toString());
        link(activity, "j2n:showAlert(Saved%20it)");
        assertEquals("Saved it", alertMessage());
    }

    @Test
    public void signInAccountDeletionAndBackCloseThePage() {
        WebFragmentActivity activity = open("signin.html");
        // setUser stores the user id and an access token and finishes with POP_TASK; the wait is
        // needed because finishing comes after a later step.
        link(activity, "j2n:setUser(7,true)");
        idleUntil(activity::isFinishing);
        assertEquals("7", LocalSettings.getUserId(app));
        assertNotNull(LocalSettings.getAccessToken(app));
        assertEquals(WebFragmentActivity.POP_TASK, shadowOf(activity).getResultCode());

        activity = open("tab_v3_profile.html");
        // Account deletion clears both the user id and the token and returns to MainActivity.
        link(activity, "j2n:accountDeleted()");
        assertNull(LocalSettings.getUserId(app));
        assertNull(LocalSettings.getAccessToken(app));
        started(activity, MainActivity.class.getName());

        activity = open("a.html");
        // back() also closes the page with POP_TASK.
        link(activity, "j2n:back()");
        assertTrue(activity.isFinishing());
        assertEquals(WebFragmentActivity.POP_TASK, shadowOf(activity).getResultCode());
    }

    @Test
    public void resultCodesPassUpTheStack() {
        WebFragmentActivity activity = open("a.html");
        link(activity, "j2n:popover:b.html");
        Intent child = started(activity, WebFragmentActivity.class.getName()).intent;
        // A child's POP_TO_ROOT makes a popover parent finish with POP_TO_ROOT too, so the request
        // keeps travelling up the stack.
        shadowOf(activity).receiveResult(child, WebFragmentActivity.POP_TO_ROOT, null);
        assertTrue(activity.isFinishing());
        assertEquals(WebFragmentActivity.POP_TO_ROOT, shadowOf(activity).getResultCode());

        activity = open("a.html");
        link(activity, "j2n:showPopoverWithPush:b.html");
        child = started(activity, WebFragmentActivity.class.getName()).intent;
        // A parent that followed a showPopoverWithPush link absorbs a child's POP_TASK: it
        // finishes but reports RESULT_CANCELED, so the pop goes no further.
        shadowOf(activity).receiveResult(child, WebFragmentActivity.POP_TASK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void toolbarButtonsFollowThePageAndCallIt() {
        WebFragmentActivity activity = open("booking.html");
        View save = activity.findViewById(R.id.button_action_save);
        View book = activity.findViewById(R.id.button_action_book);
        // The save button starts hidden until the page asks for it.
        assertEquals(View.GONE, save.getVisibility());

        link(activity, "j2n:showSave()");
        // The links change the views after a posted step, hence the waits.
        idleUntil(() -> save.getVisibility() == View.VISIBLE);
        // Tapping save calls the page's save function through a javascript: URL and shows the
        // button progress bar.
        save.performClick();
        assertEquals("javascript:save();", shadow(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnProgressBar).getVisibility());

        link(activity, "j2n:showBookButton()");
        idleUntil(() -> book.getVisibility() == View.VISIBLE);
        // Tapping book calls next() and swaps the book button for the save button.
        book.performClick();
        assertEquals("javascript:next();", shadow(activity).getLastLoadedUrl());
        assertEquals(View.GONE, book.getVisibility());
        assertEquals(View.VISIBLE, save.getVisibility());

        // hideSave clears both the save and the book flags, not just the visible button.
        link(activity, "j2n:hideSave()");
        idleUntil(() -> save.getVisibility() == View.GONE);
        assertFalse(activity.isShowSave());
        assertFalse(activity.isShowBook());
    }

    @Test
    public void stripeCodeReachesTheServer() throws Exception {
        signIn(7);
        WebFragmentActivity activity = open("tab_v3_profile.html");
        // A stripe redirect with a code is handled by the app, which sends the code to the server
        // under user 7 and then shows the confirmation alert.
        assertTrue(link(activity, "https://connect.example.org/stripe_redirect?code=ac_42"));
        idleUntil(() -> "ac_42".equals(server.stripeCodes.get(7L)));
        assertEquals("You are now connected to stripe.", alertMessage());
    }

    /** Serves one picture and its orientation, as the gallery's provider does. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is used; openFile serves this file for any URI.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query answers a single row with orientation 90, whatever the URI or projection,
            // so the app must turn the picked image a quarter turn.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[]{90});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Wrapped because this override declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // PNG for any URI, matching the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Native graphics mode gives bitmaps real pixels, so the PNG written here can be decoded and
     * its rotated size checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsRotatedAndUploadedAnd401IsShown() throws Exception {
        Gallery.picture = File.createTempFile("boat", ".png");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            // A 40 by 20 picture; after Gallery's 90 degree orientation it must arrive 20 wide and
            // 40 tall.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the authority gallery, so the content URI below resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri picked = Uri.parse("content://gallery/images/boat.png");

        signIn(7);
        WebFragmentActivity activity = open("boat.html");
        // The two arguments, 11 and 2, are expected to arrive with the upload as its first and
        // second values, along with the picked file's name.
        link(activity, "j2n:selectImage(11,2)");
        Intent chooser = started(activity, Intent.ACTION_CHOOSER).intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The page is refreshed through javascript:refresh() once the upload is done, which is the
        // cue to inspect the server.
        idleUntil(() -> "javascript:refresh();".equals(shadow(activity).getLastLoadedUrl()));
        assertEquals(1, server.images.size());
        assertEquals("11", server.images.get(0).first);
        assertEquals("2", server.images.get(0).second);
        assertEquals("boat.png", server.images.get(0).fileName);
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(server.images.get(0).data));
        assertEquals(20, uploaded.getWidth());
        assertEquals(40, uploaded.getHeight());

        // Without an access token the upload is refused with 401, shown as the image_401 alert,
        // and the server still holds only the first image.
        LocalSettings.setAccessToken(app, null);
        WebFragmentActivity signedOut = open("boat.html");
        link(signedOut, "j2n:selectImage(11,3)");
        shadowOf(signedOut).receiveResult(started(signedOut, Intent.ACTION_CHOOSER).intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(app.getString(R.string.image_401), alertMessage());
        assertEquals(1, server.images.size());
    }
}
