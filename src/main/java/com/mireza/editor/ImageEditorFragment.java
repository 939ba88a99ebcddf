/*
 * Hosts an ImageEditor view with controls for stacking pictures as layers, choosing a layer from a
 * strip of thumbnails, and erasing, flipping, reordering and removing layers. It also builds a
 * catalog of categories whose items either set editor.curColor or add a new layer. The list images
 * and the children of thumbs are kept in the same order, and currentImage indexes both, so each
 * change to one is repeated in the other. setEditorMode updates the buttons and then passes the
 * mode to the editor, and the host hears of add, back, done and undone actions through
 * ImageEditorCallback.
 */
package com.mireza.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mireza.editor.ImageEditor.Mode;
import com.mireza.makeup.MainActivity;
import com.mireza.makeupphoto.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditorFragment extends Fragment {

    private View rootView = null;
    private ImageEditor editor = null;
    /**
     * Starts at 0 by 0 and is filled from the thumbnail strip's height by initSizes, so thumbnails
     * come out square.
     */
    private Point thumb_size = new Point();
    private ImageEditorCallback callback;
    private LinearLayout thumbs, bot_layout;
    private ImageView btn_add, btn_add_hint, btn_ok, btn_back;
    private ImageView btn_erase, btn_flip, btn_erase_undo;
    private ImageView btn_layer_up, btn_layer_down, btn_remove;
    /**
     * Kept in the same order as the children of thumbs, so entry i always describes thumbnail i.
     */
    private ArrayList<EditorImage> images = new ArrayList<EditorImage>();
    /**
     * Index of the selected layer in both images and thumbs, or -1 when none is selected; the
     * button handlers check it against images.size() before using it.
     */
    private int currentImage = -1;

    /**
     * Darkens a pressed button with a color filter on its drawable and clears the filter on
     * release or cancel. Returning false leaves the event unconsumed, so the view's click listener
     * still fires.
     */
    View.OnTouchListener hoverTouch = new OnTouchListener() {

        private Rect rect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            ImageView image = (ImageView) v;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    image.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    image.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    image.getDrawable().clearColorFilter();
                    image.invalidate();
                    break;
            }
            return false;
        }
    };

    /**
     * Shared by every thumbnail; because it selects by the clicked view rather than by a stored
     * index, it stays correct after thumbnails move.
     */
    View.OnClickListener thumb_click = new OnClickListener() {
        @Override
        public void onClick(View view) {
            setCurrentImage(view);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public int dpToPx(int dp) {

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 baseline. For example, 70 dp at a densityDpi of 320
        // gives 140 px.
        return Math.round(dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);

        editor = (ImageEditor) rootView.findViewById(R.id.editor);
        btn_add = (ImageView) rootView.findViewById(R.id.btn_add);
        btn_add_hint = (ImageView) rootView.findViewById(R.id.btn_add_hint);
        btn_erase = (ImageView) rootView.findViewById(R.id.btn_erase);
        btn_flip = (ImageView) rootView.findViewById(R.id.btn_flip);
        btn_erase_undo = (ImageView) rootView.findViewById(R.id.btn_erase_undo);
        btn_ok = (ImageView) rootView.findViewById(R.id.btn_ok);
        btn_back = (ImageView) rootView.findViewById(R.id.btn_back);
        btn_layer_up = (ImageView) rootView.findViewById(R.id.btn_layer_up);
        btn_layer_down = (ImageView) rootView.findViewById(R.id.btn_layer_down);
        btn_remove = (ImageView) rootView.findViewById(R.id.btn_remove);
        // initViews searches rootView, so it can only run after the inflate above.
        initViews();
        // attach press highlight listener
        btn_add.setOnTouchListener(hoverTouch);
        btn_add_hint.setOnTouchListener(hoverTouch);
        btn_erase.setOnTouchListener(hoverTouch);
        btn_flip.setOnTouchListener(hoverTouch);
        btn_erase_undo.setOnTouchListener(hoverTouch);
        btn_ok.setOnTouchListener(hoverTouch);
        btn_back.setOnTouchListener(hoverTouch);
        btn_layer_up.setOnTouchListener(hoverTouch);
        btn_layer_down.setOnTouchListener(hoverTouch);
        btn_remove.setOnTouchListener(hoverTouch);
        thumbs = (LinearLayout) rootView.findViewById(R.id.thumbs);
        // bot_layout must be found before the setEditorMode call at the end of this method, which
        // changes its visibility.
        bot_layout = (LinearLayout) rootView.findViewById(R.id.bot_layout);
        btn_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditorMode(Mode.EDIT);
                btn_add_hint.clearAnimation();
                btn_add_hint.setVisibility(View.INVISIBLE);
                if (callback != null) {
                    callback.ImageEditorAdd();
                }
            }
        });
        btn_layer_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a selected layer that is not already last. For example, with three layers
                // and currentImage 1, layer 1 is raised, entries 1 and 2 swap in images and
                // thumbs, and currentImage becomes 2 so the same layer stays selected.
                if (currentImage >= 0 && currentImage < images.size() - 1) {
                    setEditorMode(Mode.EDIT);
                    editor.bringLayerUp(images.get(currentImage).layerId);
                    Collections.swap(images, currentImage, currentImage + 1);
                    swapViews(currentImage, currentImage + 1);
                    currentImage++;
                }
            }
        });
        btn_layer_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of layer up: with currentImage 2, entries 2 and 1 swap and currentImage
                // becomes 1; the layer at index 0 cannot move lower.
                if (currentImage > 0 && currentImage < images.size()) {
                    setEditorMode(Mode.EDIT);
                    editor.bringLayerDown(images.get(currentImage).layerId);
                    Collections.swap(images, currentImage, currentImage - 1);
                    swapViews(currentImage, currentImage - 1);
                    currentImage--;
                }
            }
        });
        btn_erase_undo.setVisibility(View.INVISIBLE);
        btn_erase.setImageResource(R.drawable.btn_erase);
        btn_erase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between ERASE and EDIT. From CL a tap also enters ERASE, and in FINAL a
                // tap does nothing.
                if (currentImage >= 0 && currentImage < images.size()) {
                    if (editor.getMode() == Mode.ERASE) {
                        setEditorMode(Mode.EDIT);
                    } else if (editor.getMode() == Mode.EDIT || editor.getMode() == Mode.CL){
                        setEditorMode(Mode.ERASE);
                    }
                }
            }
        });
        btn_erase_undo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentImage >= 0 && currentImage < images.size()) {
                    // Undo only acts in ERASE or CL, the two modes in which setEditorMode makes
                    // this button visible.
                    if (editor.getMode() == Mode.ERASE || editor.getMode() == Mode.CL) {
                        editor.undoErase();
                    }
                }
            }
        });
        btn_flip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentImage >= 0 && currentImage < images.size()) {
                    editor.flipCurrent();
                }
            }
        });
        btn_remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor drops its current layer first, then the same index is removed from
                // images and thumbs. The first remaining thumbnail becomes selected, or
                // currentImage goes to -1 when none remain. checkLayers then hides reordering once
                // fewer than two layers are left.
                if (currentImage >= 0 && currentImage < images.size()) {
                    setEditorMode(Mode.EDIT);
                    editor.removeCurrent();
                    images.remove(currentImage);
                    thumbs.removeViewAt(currentImage);
                    if (thumbs.getChildCount() > 0) {
                        setCurrentImage(thumbs.getChildAt(0));
                    } else {
                        currentImage = -1;
                    }
                    checkLayers();
                }
            }
        });
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back steps out of FINAL or ERASE into EDIT; the host is told to go back only
                // when the mode is EDIT or CL.
                if (editor.getMode() == Mode.FINAL) {
                    setEditorMode(Mode.EDIT);
                    callback.ImageEditorUnDone();
                } else if (editor.getMode() == Mode.ERASE) {
                    setEditorMode(Mode.EDIT);
                } else {
                    if (callback != null) {
                        callback.ImageEditorBack();
                    }
                }
            }
        });
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // FINAL hides this button and the bottom bar before the host is told.
                setEditorMode(Mode.FINAL);
                if (callback != null) {
                    callback.ImageEditorDone();
                }
            }
        });
        // Hides the layer buttons unless more than one layer is held, and puts the controls and
        // the editor into EDIT.
        checkLayers();
        setEditorMode(Mode.EDIT);
        return rootView;
    }
    /**
     * Builds one square category button per entry of cats and, for each, a horizontal strip of
     * item buttons; all strips are stacked in catalog and start invisible. Both containers are
     * emptied first, so a second call rebuilds them instead of adding duplicates.
     */
    public void initViews() {
        final int[] cats = {R.drawable.color, R.drawable.haircut, R.drawable.eye};
        // catalogImg holds the thumbnails shown in each strip and catalogImgBig the values used
        // when an item is tapped, index for index, so each row must have the same length in both
        // arrays.
        final int[][] catalogImg = {{R.drawable.color_01, R.drawable.color_02,
                R.drawable.color_03, R.drawable.color_04, R.drawable.color_05,
                R.drawable.color_06, R.drawable.color_07, R.drawable.color_08,
                R.drawable.color_09, R.drawable.color_10},
                {R.drawable.haircut_01_01, R.drawable.haircut_02_01,
                R.drawable.haircut_03_01, R.drawable.haircut_04_01,
                R.drawable.haircut_05_01},
                {R.drawable.eye_01, R.drawable.eye_02, R.drawable.eye_03,
                        R.drawable.eye_04, R.drawable.eye_05},
        };
        // Row 0 holds values that are stored in editor.curColor, not resource ids; rows 1 and 2
        // are drawables that are added as layers.
        final int[][] catalogImgBig = {{0x11f73977, 0x11970294, 0x11017f94, 0x11c76106,
                0x1185d44c, 0x11754c23, 0x11fbca9f, 0x11faad81, 0x11533320,
                0x11251b17},
                {R.drawable.haircut_01, R.drawable.haircut_02,
                R.drawable.haircut_03, R.drawable.haircut_04,
                R.drawable.haircut_05},
                {R.drawable.eye_01, R.drawable.eye_02,
                        R.drawable.eye_03, R.drawable.eye_04,
                        R.drawable.eye_05},
        };
        final LinearLayout cat_btn_layout = (LinearLayout) rootView.findViewById(R.id.cat_buttons);
        cat_btn_layout.removeAllViews();
        final RelativeLayout catalog = (RelativeLayout) rootView.findViewById(R.id.catalog);
        catalog.removeAllViews();
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Screen width in pixels, used as the width of every strip.
        int swidth = display.getWidth();
        for (int i = 0; i < cats.length; i++) {
            // Category and item buttons are both 70 dp square; for example, at a densityDpi of 480
            // that is 210 px.
            int width = this.dpToPx(70);
            int height = this.dpToPx(70);
            RelativeLayout rl = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
            rl.setLayoutParams(lp);

            ImageView cat_button = new ImageView(getActivity());
            cat_button.setOnTouchListener(hoverTouch);
            cat_button.setImageResource(cats[i]);
            rl.addView(cat_button);
            // Categories after the first get a lock overlay when getVar for their "choose" key
            // returns an empty string; the first category never gets one.
            if (MainActivity.sFun.getVar("choose" + i).equals("") && i>0) {
                ImageView cat_lock = new ImageView(getActivity());
                cat_lock.setImageResource(R.drawable.lockpad_locked);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, width);
                lp2.setMargins(10, 10, 10, 10);
                cat_lock.setLayoutParams(lp2);
                rl.addView(cat_lock);
            }
            cat_btn_layout.addView(rl);
            final int finalI = i;
            final HorizontalScrollView hsv = new HorizontalScrollView(getActivity());
            final LinearLayout catalogIn = new LinearLayout(getActivity());
            catalogIn.setOrientation(LinearLayout.HORIZONTAL);
            lp = new LinearLayout.LayoutParams(catalogImg[i].length * height, height);
            catalogIn.setLayoutParams(lp);
            // This assignment replaces the one just above, so the strip is laid out one item high
            // and a full screen wide.
            lp = new LinearLayout.LayoutParams(swidth, height);
            catalogIn.setLayoutParams(lp);
            hsv.setLayoutParams(lp);
            hsv.setVisibility(View.INVISIBLE);
            for(int j = 0; j < catalogImg[i].length; j++) {
                ImageView item_button = new ImageView(getActivity());
                item_button.setOnTouchListener(hoverTouch);
                item_button.setImageResource(catalogImg[i][j]);
                item_button.setPadding(10, 10, 10, 10);
                lp = new LinearLayout.LayoutParams(height, height);
                item_button.setLayoutParams(lp);
                catalogIn.addView(item_button);
                // finalI and finalJ are copied so each listener keeps its own category and item
                // index.
                final int finalJ = j;
                item_button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first category sets the editor's color and enters CL mode. The other
                        // categories add the chosen drawable as a new active layer on top and
                        // return to EDIT.
                        if (finalI == 0) {
                            editor.curColor = catalogImgBig[finalI][finalJ];
                            setEditorMode(Mode.CL);
                        } else {
                            addImageResource(catalogImgBig[finalI][finalJ]);
                            setEditorMode(Mode.EDIT);
                        }
                    }
                });
            }
            hsv.addView(catalogIn);
            catalog.addView(hsv);

            cat_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The lock is checked again at tap time, so a category unlocked after
                    // initViews opens even though its lock image is still shown. A locked tap
                    // shows MainActivity.unityAd and stores the category index in
                    // MainActivity.choose; an open one hides every strip and shows only its own.
                    if (MainActivity.sFun.getVar("choose" + finalI).equals("") && finalI > 0) {
                        MainActivity.unityAd.show();
                        MainActivity.choose = finalI;
                    } else {
                        for (int i = 0; i < catalog.getChildCount(); i++) {
                            catalog.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                        hsv.setVisibility(View.VISIBLE);
                        setEditorMode(Mode.EDIT);
                    }
                }
            });
        }
    }
    /**
     * Reordering needs at least two layers, so with zero or one layer the buttons are GONE and
     * take no space.
     */
    private void checkLayers() {
        if (images.size() > 1) {
            btn_layer_up.setVisibility(View.VISIBLE);
            btn_layer_down.setVisibility(View.VISIBLE);
        } else {
            btn_layer_up.setVisibility(View.GONE);
            btn_layer_down.setVisibility(View.GONE);
        }
    }
    /**
     * Reads the strip's height once and uses it for both sides. If the strip has not been laid out
     * yet, its height is 0, x stays 0, and the next call tries again.
     */
    private void initSizes() {
        if (thumb_size.x == 0) {
            thumb_size.x = thumbs.getHeight();
            thumb_size.y = thumbs.getHeight();
        }
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    public void show() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public void reset() {
        // Clears thumbnails, layer records and the editor together so their shared indices stay
        // aligned.
        thumbs.removeAllViews();
        images.clear();
        editor.reset();
        checkLayers();
    }

    public void setCallback(ImageEditorCallback callback) {
        this.callback = callback;
    }

    public Bitmap getResult() {
        // Enters FINAL before the capture, so the bitmap is taken with the editor in that mode;
        // the drawing cache is switched on only for the copy and off again afterwards.
        setEditorMode(Mode.FINAL);
        editor.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(editor.getDrawingCache());
        editor.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Each branch sets only some controls: FINAL leaves the erase icon and the undo button as they
     * were, and CL leaves the erase icon unchanged. In every case the editor receives the mode
     * last.
     */
    public void setEditorMode(Mode mode) {
        if (mode == Mode.ERASE) {
            btn_erase.setImageResource(R.drawable.btn_erase_on);
            btn_erase_undo.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            bot_layout.setVisibility(View.VISIBLE);
        } else if (mode == Mode.EDIT) {
            btn_erase.setImageResource(R.drawable.btn_erase);
            btn_erase_undo.setVisibility(View.INVISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            bot_layout.setVisibility(View.VISIBLE);
        } else if (mode == Mode.FINAL) {
            btn_ok.setVisibility(View.INVISIBLE);
            bot_layout.setVisibility(View.INVISIBLE);
        } else if (mode == Mode.CL) {
            btn_erase_undo.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.VISIBLE);
            bot_layout.setVisibility(View.VISIBLE);
        }
        editor.setMode(mode);
    }

    public void addImageResource(int res) {
        addImageResource(res, true);
    }

    /**
     * An inactive image goes to index 0 of both images and thumbs, below the others; an active one
     * is appended. Either way the new thumbnail becomes selected, which also calls
     * editor.chooseLayer with its layer id.
     */
    public void addImageResource(int res, boolean isActive) {
        // The thumbnail size must be known before the layout params below are built from it.
        initSizes();
        int layerId = editor.addImageResource(res, isActive);
        if (!isActive) {
            images.add(0, new EditorImage(res, isActive, layerId));
        } else {
            images.add(new EditorImage(res, isActive, layerId));
        }
        ImageView thumb = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
        thumb.setScaleType(ScaleType.CENTER_CROP);
        thumb.setImageResource(res);
        lp.rightMargin = 5;
        thumb.setLayoutParams(lp);
        thumb.setOnClickListener(thumb_click);
        thumb.setPadding(10, 10, 10, 10);
        if (!isActive) {
            thumbs.addView(thumb, 0);
        } else {
            thumbs.addView(thumb);
        }
        setCurrentImage(thumb);
        checkLayers();
    }

    public void addImageBitmap(Bitmap res) {
        addImageBitmap(res, true);
    }

    /**
     * Unlike the resource version, the bitmap layer is always appended to images and thumbs,
     * whatever isActive is.
     */
    public void addImageBitmap(Bitmap res, boolean isActive) {
        initSizes();
        int layerId = editor.addImageBitmap(res, isActive);
        images.add(new EditorImage(res, isActive, layerId));

        ImageView thumb = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
        lp.rightMargin = 3;
        thumb.setScaleType(ScaleType.CENTER_CROP);
        thumb.setImageBitmap(res);
        thumb.setLayoutParams(lp);
        thumb.setOnClickListener(thumb_click);
        thumb.setPadding(10, 10, 10, 10);
        thumbs.addView(thumb);
        setCurrentImage(thumb);
        checkLayers();
    }

    /**
     * Moves child v1 to position v2, which for adjacent indices is a swap. With children A, B, C,
     * swapViews(1, 2) removes B to give A, C and inserts it at 2 to give A, C, B. Equal or
     * out-of-range indices leave the strip unchanged.
     */
    private void swapViews(int v1, int v2) {
        if (v1 != v2 && thumbs.getChildCount() > Math.max(v1, v2)) {
            ImageView iv = (ImageView) thumbs.getChildAt(v1);
            thumbs.removeViewAt(v1);
            thumbs.addView(iv, v2);
        }
    }

    /**
     * Matches by view identity, so it still works after thumbnails have moved. The matching index
     * picks the layer from images, highlights its thumbnail and becomes currentImage, while every
     * other thumbnail gets the normal background. A view not in the strip leaves currentImage
     * unchanged.
     */
    private void setCurrentImage(View view) {
        for (int i = 0; i < thumbs.getChildCount(); i++) {
            if (thumbs.getChildAt(i).equals(view)) {
                thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_current);
                editor.chooseLayer(images.get(i).layerId);
                currentImage = i;
            } else {
                thumbs.getChildAt(i).setBackgroundResource(R.drawable.item_normal);
            }
        }
    }

    /**
     * Records one layer, holding either a resource id or a bitmap, together with the layer id the
     * editor returned, which the button handlers pass back to the editor.
     */
    private class EditorImage {
        private int resId = -1;
        private int layerId = -1;
        private Bitmap bitmap = null;
        private boolean isActive = true;

        public EditorImage(int resId, boolean isActive, int layerId) {
            this.resId = resId;
            this.isActive = isActive;
            this.layerId = layerId;
        }

        public EditorImage(Bitmap bitmap, boolean isActive, int layerId) {
            this.bitmap = bitmap;
            this.isActive = isActive;
            this.layerId = layerId;
        }
    }

    /**
     * Implemented by the host: ImageEditorAdd fires from the add button, ImageEditorDone from OK,
     * ImageEditorBack from back in EDIT or CL, and ImageEditorUnDone from back in FINAL.
     */
    public interface ImageEditorCallback {
        public void ImageEditorDone();

        public void ImageEditorAdd();

        public void ImageEditorBack();

        public void ImageEditorUnDone();
    }

}
