/*
 * Drives the editor through the activity's own buttons and touches, then checks two things: the
 * model (the current EImage's position, scale, rotation and path lists) and what is drawn, by
 * sampling pixels of the editor rendered to a bitmap. Every test starts from setUp, where the
 * gallery photo is the only layer and the current one. So thumbnail 0 is the background and items
 * added later take indexes 1, 2 and on. Native graphics mode makes screen() return real drawn
 * pixels.
 */
package com.mireza.makeup;

import static com.mireza.makeup.App.click;
import static com.mireza.makeup.App.current;
import static com.mireza.makeup.App.item;
import static com.mireza.makeup.App.screen;
import static com.mireza.makeup.App.stroke;
import static com.mireza.makeup.App.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mireza.editor.ImageEditor;
import com.mireza.makeupphoto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The editor with a gallery photo as background and hair items unlocked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Set afresh by setUp before each test; thumbs holds one child per layer in stacking order,
     * background first.
     */
    private MainActivity a;
    private ImageEditor editor;
    private ViewGroup thumbs;

    @Before
    public void setUp() throws Exception {
        // Written to the same SharedPreferences file that SFun wraps, before editorWithPhoto
        // starts the activity.
        new SFun(RuntimeEnvironment.getApplication()).setVar("choose1", "1");
        a = App.editorWithPhoto();
        editor = App.editor(a);
        thumbs = a.findViewById(R.id.thumbs);
    }

    /**
     * Index of the thumbnail whose background came from item_current, or -1 when there is none; a
     * second match fails the test, so selection is also checked to be exclusive.
     */
    private int selected() {
        int found = -1;
        for (int i = 0; i < thumbs.getChildCount(); i++)
            if (shadowOf(thumbs.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.item_current) {
                assertEquals("one thumbnail selected", -1, found);
                found = i;
            }
        return found;
    }

    /**
     * Colour at the editor's middle, where both the photo and a newly added item sit, so it reads
     * the topmost layer there.
     */
    private int centre() {
        return screen(editor).getPixel(editor.getWidth() / 2, editor.getHeight() / 2);
    }

    @Test
    public void addItem() {
        // Category 1, item 2 adds a second layer above the photo, which becomes both the selected
        // thumbnail and the active object.
        item(a, 1, 2);
        assertEquals(2, thumbs.getChildCount());
        assertEquals(1, selected());
        ImageEditor.EImage hair = current(a);
        assertTrue(hair.active);
        assertEquals(160, hair.size.x, 0);
        assertEquals(0xFFE3C16F, centre());
    }

    @Test
    public void colourStrokesAndUndo() {
        // The photo is current before any item is added; colour strokes land on it rather than on
        // a new layer.
        ImageEditor.EImage photo = current(a);
        item(a, 0, 2);
        assertEquals(ImageEditor.Mode.CL, editor.getMode());
        // Starts 40 px left of centre and samples 10 px into the 30 px stroke, so the sample lies
        // on the stroke.
        float x = editor.getWidth() / 2f - 40, y = editor.getHeight() / 2f;
        int before = screen(editor).getPixel((int) x + 10, (int) y);
        stroke(editor, x, y, x + 30, y);
        // One stroke adds one path to clPath, with its colour at the same index in clColor.
        assertEquals(1, photo.clPath.size());
        assertEquals(0x11017f94, (int) photo.clColor.get(0));
        assertNotEquals(before, screen(editor).getPixel((int) x + 10, (int) y));
        // The same undo button serves colour strokes and erase strokes; here it drops the colour
        // path and the pixel returns to its earlier value.
        click(a, R.id.btn_erase_undo);
        assertEquals(0, photo.clPath.size());
        assertEquals(before, screen(editor).getPixel((int) x + 10, (int) y));
        // A stroke after the undo takes the newly chosen colour.
        item(a, 0, 4);
        stroke(editor, x, y, x + 30, y);
        assertEquals(0x1185d44c, (int) photo.clColor.get(photo.clPath.size() - 1));
    }

    @Test
    public void moveScaleTurn() {
        ImageEditor.EImage photo = current(a);
        float px = photo.position.x, py = photo.position.y;
        item(a, 1, 0);
        ImageEditor.EImage hair = current(a);
        float x = hair.position.x, y = hair.position.y, s = hair.scale.x;
        // A one-finger drag starting on the item moves it by exactly the finger's offset, 30 px
        // right and 40 px down.
        touch(editor, MotionEvent.ACTION_DOWN, x, y);
        touch(editor, MotionEvent.ACTION_MOVE, x + 30, y + 40);
        touch(editor, MotionEvent.ACTION_UP, x + 30, y + 40);
        assertEquals(x + 30, hair.position.x, 0.01);
        assertEquals(y + 40, hair.position.y, 0.01);
        x += 30;
        y += 40;
        // ACTION_POINTER_DOWN with pointer index 1 packed into the index bits, announcing the
        // second finger.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(editor, MotionEvent.ACTION_DOWN, x - 20, y);
        touch(editor, second, x - 20, y, x + 20, y);
        // The fingers go from 40 px to 80 px apart on one horizontal line: the distance doubles,
        // so the scale doubles, and their angle is unchanged, so the rotation stays 0.
        touch(editor, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
        assertEquals(2 * s, hair.scale.x, 0.001);
        assertEquals(0, hair.rotation, 0.01);
        // Now the fingers are vertical, still 80 px apart around the same midpoint, so the scale
        // stays at 2s, the line between them has turned to 90, and the midpoint's x keeps the
        // item's x.
        touch(editor, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        assertEquals(90, hair.rotation, 0.01);
        assertEquals(2 * s, hair.scale.y, 0.001);
        assertEquals(x, hair.position.x, 0.01);
        touch(editor, MotionEvent.ACTION_UP, x, y + 40);
        // The background layer does not move.
        thumbs.getChildAt(0).performClick();
        assertSame(photo, current(a));
        touch(editor, MotionEvent.ACTION_DOWN, px, py);
        touch(editor, MotionEvent.ACTION_MOVE, px + 50, py + 50);
        assertEquals(px, photo.position.x, 0);
        assertEquals(py, photo.position.y, 0);
    }

    @Test
    public void eraseAndUndo() {
        item(a, 1, 0);
        ImageEditor.EImage hair = current(a);
        int hairColour = centre();
        // The erase button toggles: the first tap enters ERASE, shows the undo button and sets the
        // btn_erase_on icon; the second tap returns to EDIT.
        click(a, R.id.btn_erase);
        assertEquals(ImageEditor.Mode.ERASE, editor.getMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_erase_undo).getVisibility());
        assertEquals(R.drawable.btn_erase_on, shadowOf(((ImageView) a.findViewById(R.id.btn_erase)).getDrawable()).getCreatedFromResId());
        float x = hair.position.x, y = hair.position.y;
        // A 60 px stroke through the item's centre. Erase strokes go to the layer's path list, not
        // clPath, and the point x - 10 on the stroke stops showing the hair.
        stroke(editor, x - 30, y, x + 30, y);
        assertEquals(1, hair.path.size());
        assertNotEquals(hairColour, screen(editor).getPixel((int) x - 10, (int) y));
        click(a, R.id.btn_erase_undo);
        assertEquals(0, hair.path.size());
        assertEquals(hairColour, screen(editor).getPixel((int) x - 10, (int) y));
        click(a, R.id.btn_erase);
        assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
    }

    @Test
    public void flip() {
        ImageEditor.EImage photo = current(a);
        // App.jpeg paints the left half red, so pixel (5, 5) of the unflipped photo is red.
        assertTrue(Color.red(photo.image.getPixel(5, 5)) > 200);
        item(a, 0, 2);
        stroke(editor, photo.position.x - 40, photo.position.y, photo.position.x - 10, photo.position.y);
        RectF before = new RectF(), after = new RectF();
        photo.clPath.get(0).computeBounds(before, true);
        // Flip mirrors the photo's bitmap left to right, putting blue at x = 5 and red near the
        // right edge.
        click(a, R.id.btn_flip);
        assertTrue(Color.blue(photo.image.getPixel(5, 5)) > 200);
        assertTrue(Color.red(photo.image.getPixel(photo.image.getWidth() - 5, 5)) > 200);
        // The colour stroke is mirrored with the picture.
        photo.clPath.get(0).computeBounds(after, true);
        // Mirroring maps x to width - x, so the old right bound becomes the new left bound: on a
        // 200 px wide bitmap, a right bound of 90 gives a left bound of 110.
        assertEquals(photo.image.getWidth() - before.right, after.left, 0.01);
    }

    @Test
    public void layerOrder() {
        // With only the photo there is nothing to reorder, so layer-up is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_layer_up).getVisibility());
        item(a, 1, 0);
        ImageEditor.EImage brown = current(a);
        item(a, 1, 1);
        ImageEditor.EImage black = current(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_layer_down).getVisibility());
        // Black was added last, so it is on top at index 2 and shows at the centre.
        View blackThumb = thumbs.getChildAt(2);
        assertEquals(0xFF111111, centre());
        // Layer-down moves black's thumbnail to index 1, with the selection and current object
        // following it, and brown, now above it, shows at the centre.
        click(a, R.id.btn_layer_down);
        assertSame(blackThumb, thumbs.getChildAt(1));
        assertEquals(1, selected());
        assertSame(black, current(a));
        assertEquals(0xFF3B2412, centre());
        // Thumbnail 2 now selects brown, so the layers themselves swapped, not just the
        // thumbnails.
        thumbs.getChildAt(2).performClick();
        assertSame(brown, current(a));
        thumbs.getChildAt(1).performClick();
        // Reselecting black and moving it up restores the thumbnail order, the selection and the
        // centre colour.
        click(a, R.id.btn_layer_up);
        assertSame(blackThumb, thumbs.getChildAt(2));
        assertEquals(2, selected());
        assertEquals(0xFF111111, centre());
    }

    @Test
    public void selectAndRemove() {
        ImageEditor.EImage photo = current(a);
        item(a, 1, 0);
        ImageEditor.EImage brown = current(a);
        item(a, 1, 1);
        ImageEditor.EImage black = current(a);
        thumbs.getChildAt(1).performClick();
        assertEquals(1, selected());
        assertSame(brown, current(a));
        // Removing the selected brown leaves the photo and black; selection falls back to 0 with
        // the photo current, and black shifts to index 1.
        click(a, R.id.btn_remove);
        assertEquals(2, thumbs.getChildCount());
        assertEquals(0, selected());
        assertSame(photo, current(a));
        thumbs.getChildAt(1).performClick();
        assertSame(black, current(a));
        // With every layer removed, a colour stroke finds no layer and is ignored.
        click(a, R.id.btn_remove);
        // The two removals take black, then the photo, leaving no thumbnails.
        click(a, R.id.btn_remove);
        assertEquals(0, thumbs.getChildCount());
        item(a, 0, 2);
        stroke(editor, 50, 50, 80, 50);
        // Still null: the stroke created no layer.
        assertNull(current(a));
    }

    @Test
    public void back() {
        // Back first leaves ERASE for EDIT, with no dialog.
        click(a, R.id.btn_erase);
        click(a, R.id.btn_back);
        assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // From FINAL, reached through btn_ok, back returns to EDIT and hides the save menu, again
        // with no dialog.
        click(a, R.id.btn_ok);
        click(a, R.id.btn_back);
        assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.saveMenu).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only in EDIT does back ask before quitting.
        click(a, R.id.btn_back);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.really_quit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog button click queued before the checks.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        // Going back to the menu clears every layer.
        assertEquals(0, thumbs.getChildCount());
    }

    @Test
    public void finish() {
        // btn_ok ends editing: FINAL mode, save menu shown, bottom toolbar hidden.
        click(a, R.id.btn_ok);
        assertEquals(ImageEditor.Mode.FINAL, editor.getMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.saveMenu).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.bot_layout).getVisibility());
    }
}
