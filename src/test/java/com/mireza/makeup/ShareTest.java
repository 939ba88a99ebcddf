/*
 * Checks the menu that btn_ok opens. Saving writes the editor's picture through the content
 * resolver into MediaStore, and a denied write permission stores nothing. The instagram and vk
 * buttons send an image ACTION_SEND to their package when that package is installed. Share, and
 * instagram without its package, go through a chooser, and coming back from it shows saveMenu
 * again. Each test gets a fresh activity, and setUp captures the bytes written for the first
 * stored image so a test can decode them.
 */
package com.mireza.makeup;

import static com.mireza.makeup.App.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.mireza.makeupphoto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;

/** The save menu that btn_ok opens, saving and sharing its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private MainActivity a;
    private ShadowContentResolver resolver;
    /** The first image a test stores. */
    private final Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    /**
     * Receives what the activity writes to stored, because setUp registers it on the shadow
     * resolver.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        a = App.editorWithPhoto();
        click(a, R.id.btn_ok);
        resolver = shadowOf(a.getContentResolver());
        // Registered after btn_ok is clicked, on the resolver of this activity; Robolectric
        // numbers inserted rows from 1, so stored is the URI the first insert returns.
        resolver.registerOutputStream(stored, bytes);
    }

    /**
     * Full post text as four strings joined by single spaces; the vk test expects the same text
     * without post_title.
     */
    private String post() {
        return a.getString(R.string.post_title) + " " + a.getString(R.string.post_desc) + " "
                + a.getString(R.string.hash) + " " + a.getString(R.string.url);
    }

    /**
     * Hands App.install an image ACTION_SEND intent aimed at package app.
     */
    private void installApp(String app) {
        App.install(a, new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(app), app);
    }

    @Test
    public void saveStoresTheResult() {
        // Granted before the click, so save writes at once instead of asking as in
        // saveRefusedStoresNothing.
        App.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, R.id.save);
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // Decoding the captured bytes checks that a readable bitmap was written with the editor's
        // exact size.
        Bitmap saved = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        assertEquals(App.editor(a).getWidth(), saved.getWidth());
        assertEquals(App.editor(a).getHeight(), saved.getHeight());
    }

    @Test
    public void saveRefusedStoresNothing() {
        click(a, R.id.save);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The denial is delivered by hand with request code 2; after it no insert may happen.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, resolver.getInsertStatements().size());
    }

    @Test
    public void instagramAndVk() {
        // Both packages are installed so their buttons target them directly, unlike
        // shareAndMissingAppGoThroughTheChooser.
        installApp("com.instagram.android");
        installApp("com.vkontakte.android");
        click(a, R.id.instagram);
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        // The stream is stored, so sharing first saves the picture and sends the URI of that first
        // insert.
        assertEquals(stored, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(post(), sent.getStringExtra(Intent.EXTRA_TEXT));
        click(a, R.id.vk);
        sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.vkontakte.android", sent.getPackage());
        assertEquals(a.getString(R.string.post_desc) + " " + a.getString(R.string.hash) + " " + a.getString(R.string.url),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAndMissingAppGoThroughTheChooser() {
        click(a, R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(post(), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(stored, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // No instagram package is installed here, so the button falls back to a chooser whose
        // inner intent names no package.
        click(a, R.id.instagram);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void comingBackShowsTheSaveMenu() {
        click(a, R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        click(a, R.id.btn_back);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.saveMenu).getVisibility());
        // A cancelled result from the chooser is enough to make saveMenu visible again.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.saveMenu).getVisibility());
    }
}
