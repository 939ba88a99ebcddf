/*
 * Covers the activity outside the editing tools: the launch layout, the camera permission and
 * preview, taking a photo from a preview frame, the finish screen's repeat and back buttons, the
 * more-apps link, the catalog button, device keys, and the camera's release on pause.
 * Robolectric's ShadowCamera supplies the cameras, whose CameraInfo each test registers. The
 * activity's open Camera is read through its private mCam field, so renaming that field breaks
 * these tests.
 */
package com.mireza.makeup;

import static com.mireza.makeup.App.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mireza.editor.ImageEditorFragment;
import com.mireza.makeupphoto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** Launch, the camera, and the screens around the editor: keys, repeat, more apps, catalog, pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Before
    public void oneCamera() {
        // Every test has one back-facing camera with id 0; otherCamera adds a front one.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Camera camera(MainActivity a) {
        // Reads the private field mCam by reflection; it is null after a pause.
        return ReflectionHelpers.getField(a, "mCam");
    }

    /** Taps start_btn with CAMERA granted and lets the posted preview start. */
    private static MainActivity cameraScreen() {
        App.grant(Manifest.permission.CAMERA);
        MainActivity a = App.start();
        click(a, R.id.start_btn);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
        return a;
    }

    @Test
    public void launch() {
        MainActivity a = App.start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.editor) instanceof ImageEditorFragment);
        ViewGroup cats = a.findViewById(R.id.cat_buttons);
        // Three category groups, each holding its button.
        assertEquals(3, cats.getChildCount());
        // The lock is a second child over the category's button.
        assertEquals(1, ((ViewGroup) cats.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) cats.getChildAt(1)).getChildCount());
        assertEquals(2, ((ViewGroup) cats.getChildAt(2)).getChildCount());
    }

    @Test
    public void cameraAskedThenRefusedOrGranted() {
        MainActivity a = App.start();
        click(a, R.id.start_btn);
        // Without CAMERA granted, the tap asks for it; the test then delivers the results by hand
        // under request code 1.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(a.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
        // A refusal shows the permission toast and leaves the camera not previewing.
        assertFalse(shadowOf(camera(a)).isPreviewing());

        App.grant(Manifest.permission.CAMERA);
        // The permission is granted on the application as well as reported in the result, and the
        // preview then starts.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(shadowOf(camera(a)).isPreviewing());
        View surface = a.findViewById(R.id.surface_camera);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bbg).getVisibility());
        // Height over width is 640:480, so a 480 px wide surface is 640 px high and a 300 px one
        // 400, with the int cast dropping any fraction.
        assertEquals((int) (surface.getWidth() * 640f / 480), surface.getLayoutParams().height);
    }

    @Test
    public void otherCamera() {
        // With one camera there is nothing to switch to, so useOtherCamera stays hidden.
        assertEquals(View.INVISIBLE, cameraScreen().findViewById(R.id.useOtherCamera).getVisibility());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity a = cameraScreen();
        assertEquals(View.VISIBLE, a.findViewById(R.id.useOtherCamera).getVisibility());
        // With a front camera present, the screen opens id 1 first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Each tap releases the held camera and opens the other, from 1 to 0 and then back to 1,
        // previewing each time.
        for (int id : new int[]{0, 1}) {
            Camera before = camera(a);
            click(a, R.id.useOtherCamera);
            assertTrue(shadowOf(before).isReleased());
            assertEquals(id, ShadowCamera.getLastOpenedCameraId());
            assertTrue(shadowOf(camera(a)).isPreviewing());
        }
    }

    @Test
    @Config(shadows = ShadowYuvImage.class)
    public void takePhoto() {
        // ShadowYuvImage stands behind YuvImage's JPEG step so the frame's pixels reach the photo.
        MainActivity a = cameraScreen();
        // A 640x480 NV21 frame, white in its top-left quarter and black elsewhere.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // NV21 puts 640 x 480 luma bytes first, then half as many interleaved chroma bytes, 460800
        // in all. 128 in every chroma byte gives zero u and v in ShadowYuvImage, so a luma of 235
        // turns into red 235 and 16 into red 16.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) frame[y * 640 + x] = (byte) (x < 320 && y < 240 ? 235 : 16);
        // The photo is made from the preview frame delivered after the shot tap.
        click(a, R.id.shot);
        shadowOf(camera(a)).invokePreviewCallback(frame);
        assertEquals(View.VISIBLE, a.findViewById(R.id.flash).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_layout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bbg).getVisibility());
        Bitmap photo = App.current(a).image;
        View surface = a.findViewById(R.id.surface_camera);
        // The photo takes the surface's width.
        assertEquals(surface.getWidth(), photo.getWidth());
        // Turned 90 degrees clockwise: the white quarter is now the top right one.
        int w = photo.getWidth(), h = photo.getHeight();
        assertTrue(android.graphics.Color.red(photo.getPixel(w * 3 / 4, h / 4)) > 200);
        assertTrue(android.graphics.Color.red(photo.getPixel(w / 4, h / 4)) < 50);
        assertTrue(android.graphics.Color.red(photo.getPixel(w * 3 / 4, h * 3 / 4)) < 50);

        // A second frame after the shot adds no further layer.
        shadowOf(camera(a)).invokePreviewCallback(frame);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.thumbs)).getChildCount());
    }

    @Test
    public void repeatAndBackToEditor() throws Exception {
        MainActivity a = App.editorWithPhoto();
        // btn_ok opens the finish screen. back2cat returns to the editor with the photo layer
        // kept, while repeat goes to the main menu and drops every layer.
        click(a, R.id.btn_ok);
        click(a, R.id.back2cat);
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_layout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.saveMenu).getVisibility());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.thumbs)).getChildCount());
        click(a, R.id.btn_ok);
        click(a, R.id.repeat);
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.thumbs)).getChildCount());
    }

    @Test
    public void moreApps() {
        MainActivity a = App.start();
        click(a, R.id.other);
        // Activity checks are still off, so the market Uri intent is recorded as started.
        assertEquals(Uri.parse("market://search?q=pub:ExamplePublisher"), shadowOf(a).getNextStartedActivity().getData());

        // Without a store app the web page opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher"));
        App.install(a, web, "browser");
        // With checks on, starting an intent that nothing resolves throws. Only the web Uri has a
        // handler, and the test expects the app to open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, R.id.other);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void catalogList() throws Exception {
        MainActivity a = App.editorWithPhoto();
        // btn_add shows the category list and hides its hint.
        click(a, R.id.btn_add);
        assertEquals(View.VISIBLE, a.findViewById(R.id.catlist).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_add_hint).getVisibility());
    }

    @Test
    public void deviceKeys() throws Exception {
        MainActivity a = App.editorWithPhoto();
        // The menu key is consumed and the editor stays open.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_layout).getVisibility());
        // Back from the editor returns to the main menu without finishing the activity.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pauseAndResume() {
        // setup runs the activity through create, start and resume, and a camera is open by then.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Camera opened = camera(c.get());
        // Pausing releases the camera and clears mCam; resuming opens a new one that is not
        // released.
        c.pause();
        assertTrue(shadowOf(opened).isReleased());
        assertNull(camera(c.get()));
        c.resume();
        assertFalse(shadowOf(camera(c.get())).isReleased());
    }
}
