package com.mireza.makeup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mireza.editor.ImageEditor;
import com.mireza.makeupphoto.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper: starts the app and drives it as a person does. */
final class App {
    static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Makes an app of the given package handle the intent, as if it were installed. */
    static void install(Activity a, Intent intent, String app) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A JPEG w x h, red on its left half and blue on its right half. */
    static File jpeg(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < w / 2; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, Color.RED);
        File f = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    /** Picks the given image in the gallery: state 4, the editor with it as background. */
    static void pick(MainActivity a, Uri image) {
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(a, R.id.more_btn);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(image));
    }

    static MainActivity editorWithPhoto() throws Exception {
        MainActivity a = start();
        pick(a, Uri.fromFile(jpeg(200, 300)));
        return a;
    }

    /** Taps category i's button in the editor, then item j of its strip when j >= 0. */
    static void item(Activity a, int i, int j) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.cat_buttons)).getChildAt(i)).getChildAt(0).performClick();
        if (j >= 0) strip(a, i).getChildAt(j).performClick();
    }

    static ViewGroup strip(Activity a, int i) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.catalog)).getChildAt(i)).getChildAt(0);
    }

    /** What the view shows, drawn to a bitmap. */
    static Bitmap screen(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return b;
    }

    static ImageEditor editor(Activity a) {
        return (ImageEditor) ((ViewGroup) a.findViewById(R.id.editor)).getChildAt(0);
    }

    static ImageEditor.EImage current(Activity a) {
        return editor(a).getDraggableObjectAtPoint(null);
    }

    /** Sends a touch with one pointer per (x, y) pair. */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }
}
