/*
 * Feeds pictures to the editor through the gallery picker and checks the layer that results. The
 * path runs from a more_btn tap to READ_EXTERNAL_STORAGE, then to a chooser for ACTION_GET_CONTENT
 * with request code 1. The returned Uri becomes a file path through SFun.getPath and is turned by
 * getCameraPhotoOrientation.
 */
package com.mireza.makeup;

import static com.mireza.makeup.App.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.mireza.makeupphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** A photo from the gallery (SFun.getPath and getCameraPhotoOrientation). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * The picked picture becomes the current layer at its own pixel size, with width and height
     * swapped when EXIF marks it as turned.
     */
    private static void assertEditorShows(MainActivity a, int w, int h) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_layout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(w, App.current(a).image.getWidth());
        assertEquals(h, App.current(a).image.getHeight());
    }

    @Test
    public void fileUri() throws Exception {
        MainActivity a = App.start();
        App.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(a, R.id.more_btn);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        // The started intent is a chooser; the image GET_CONTENT request rides inside it as
        // EXTRA_INTENT.
        Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // A file Uri takes getPath's first branch, returning its path without any query.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(App.jpeg(120, 90))));
        assertEditorShows(a, 120, 90);
    }

    @Test
    public void contentUri() throws Exception {
        MainActivity a = App.start();
        Uri image = Uri.parse("content://gallery/images/42");
        // One row whose DATA column holds a real JPEG path; getPath queries the content Uri, moves
        // to this row and reads that path.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{App.jpeg(80, 140).getPath()}});
        shadowOf(a.getContentResolver()).setCursor(image, row);
        App.pick(a, image);
        assertEditorShows(a, 80, 140);
    }

    @Test
    public void readRefused() {
        MainActivity a = App.start();
        // The permission was never granted, so the tap asks for it instead of opening the picker.
        click(a, R.id.more_btn);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Empties the started-activity queue so the final null check sees only what follows the
        // refusal.
        shadowOf(a).clearNextStartedActivities();
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void pickerCancelled() {
        MainActivity a = App.start();
        App.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(a, R.id.more_btn);
        // A cancelled pick with null data leaves the main menu up and the save menu hidden.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.saveMenu).getVisibility());
    }

    @Test
    public void exifOrientation() throws Exception {
        File turned = App.jpeg(40, 20);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // Saved into the file before the pick, so the orientation reads 90 and the 40 x 20 picture
        // arrives as 20 x 40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        MainActivity a = App.start();
        App.pick(a, Uri.fromFile(turned));
        assertEditorShows(a, 20, 40);
        // Turned a quarter clockwise: the stored picture's red left half is now on top.
        assertTrue(Color.red(App.current(a).image.getPixel(10, 5)) > 200);
    }
}
