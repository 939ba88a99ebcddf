/*
 * Displays a stack of bitmap layers and edits the selected one. In EDIT mode touches go to
 * MultiTouchController, which reads and writes each layer's centre position, uniform scale and
 * rotation through the callback methods below. In ERASE and CL modes each drag adds a path, in the
 * layer's own pixel coordinates, that either cuts pixels away or blends a colour over them. onDraw
 * rebuilds each stroked layer's composite bitmap from its source image and stroke lists on every
 * frame, then draws it through a matrix built from the layer's transform, so strokes follow the
 * layer when it is later moved or rotated. The list order is the draw order, and currentLayer (an
 * index, not an id) picks the layer that touches, the dashed border and the layer operations act
 * on.
 */
package com.mireza.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mireza.makeupphoto.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Image Editor with layers and multi-touch support
 */
public class ImageEditor extends View implements MultiTouchController.MultiTouchObjectCanvas<ImageEditor.EImage> {
    private static String TAG = "ImageEditor";

    /**
     * The controller is given this view as its callback target, so it calls
     * getDraggableObjectAtPoint, getPositionAndScale, setPositionAndScale and selectObject.
     */
    private MultiTouchController<EImage> multiTouchController = new MultiTouchController<>(this);
    /**
     * Lower bound on the fitted scale chosen in addImageBitmap; scales set later by gestures are
     * not clamped here.
     */
    private float minScale = 0.1f;
    /**
     * Index into images of the selected layer, not a layer id; -1 or an index past the end means
     * nothing is selected, which onDraw, onTouchEvent and the layer operations check before using
     * it.
     */
    private int currentLayer = 0;
    /**
     * Id counter read by getLayerId; reset does not clear it, so ids keep increasing and are not
     * reused.
     */
    private int maxLayer = 0;
    /**
     * Layer-local coordinates where the current stroke went down, used by isScratch to measure how
     * far the finger has travelled.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Starts true and is set false on ACTION_UP, so on each later stroke the move events add
     * nothing until the finger is more than a stroke width from the down point; it then turns true
     * for the rest of that stroke.
     */
    private boolean mScratchStart = true;
    /**
     * Erase stroke width in image pixels; on the first draw it is replaced by a twentieth of the
     * view width, e.g. 1080 wide gives 54.
     */
    private int mRevealSize = 10;
    private int mColorSize = 10;
    private PointF eraserPos = new PointF();
    /**
     * Touch point mapped into the selected layer's bitmap pixels, recomputed on every ERASE or CL
     * touch event.
     */
    private PointF localPos = new PointF();
    private Bitmap tmpBitmap;
    private Canvas tmpCanvas;
    /**
     * Stroke being built; the same object is stored in the layer's list at ACTION_DOWN, so the
     * lineTo calls made on later moves grow the stored path.
     */
    private Path path;
    /**
     * Colour recorded with each new colour stroke at ACTION_DOWN; changing it does not recolour
     * earlier strokes.
     */
    public int curColor = Color.RED;

    public enum Mode {
        FINAL,
        EDIT,
        ERASE,
        CL
    }

    private Mode mode = Mode.EDIT;
    /**
     * Mode that definalize restores; finalize saves the current mode here before switching to
     * FINAL.
     */
    private Mode oldMode = mode;

    /**
     * Layers in draw order: index 0 is drawn first and so lies at the bottom, the last entry is on
     * top.
     */
    private ArrayList<EImage> images = new ArrayList<>();

    /**
     * One layer: the source bitmap, a composite bitmap named erase with its canvas where strokes
     * are replayed, the transform (centre position, scale, rotation in degrees, original pixel
     * size) and the stroke lists. clPath and clColor are parallel lists, the colour at index i
     * belonging to path i.
     */
    public class EImage {
        public Bitmap image = null;
        public Bitmap erase = null;
        public Bitmap clbtm = null;
        public Canvas canvas = null;
        public Canvas clcanvas = null;
        public PointF position = new PointF();
        public PointF scale = new PointF();
        public PointF size = new PointF();
        public float rotation = 0;
        public boolean active = true;
        public boolean mirror = false;
        public int id = -1;
        public ArrayList<Path> path = new ArrayList<>();
        public ArrayList<Path> clPath = new ArrayList<>();
        public ArrayList<Integer> clColor = new ArrayList<>();

        public EImage() {
        }

        /**
         * Only references are assigned, so the image and the position, scale and size objects are
         * shared with the source and moving one layer moves the other. The path list is a new list
         * holding the same Path objects; clPath, clColor and mirror keep their defaults, and fresh
         * blank composite bitmaps are made.
         */
        public EImage(EImage another) {
            image = another.image;
            position = another.position;
            scale = another.scale;
            size = another.size;
            rotation = another.rotation;
            active = another.active;
            id = another.id;
            path = (ArrayList<Path>) another.path.clone();
            erase = Bitmap.createBitmap(image.getWidth(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(erase);
            clbtm = Bitmap.createBitmap(image.getWidth(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            clcanvas = new Canvas(clbtm);
        }

        /**
         * Allocates blank bitmaps of the image's pixel size, so image must be set first, as
         * addImageBitmap does. While canvas and clcanvas stay null, onDraw draws the plain source
         * image and ignores strokes.
         */
        public void initEraser() {
            erase = Bitmap.createBitmap(image.getWidth(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(erase);
            clbtm = Bitmap.createBitmap(image.getWidth(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            clcanvas = new Canvas(clbtm);
        }

    }

    public ImageEditor(Context context) {
        super(context);
        init(null, 0);
    }

    public ImageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImageEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private boolean isInited = false;
    /**
     * Configures the four paints; the stroke widths set here are provisional until the first
     * onDraw replaces them.
     */
    private void init(AttributeSet attrs, int defStyle) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Load attributes
        getContext().obtainStyledAttributes(
                attrs, R.styleable.ImageEditor, defStyle, 0).recycle();

        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paintBorder.setAntiAlias(true);
        paintBorder.setColor(Color.BLACK);
        paintBorder.setStrokeWidth(1);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));

        // CLEAR makes every stroked pixel fully transparent in the layer composite, which is how
        // erasing works.
        mOverlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mOverlayPaint.setStyle(Paint.Style.STROKE);
        mOverlayPaint.setStrokeCap(Paint.Cap.ROUND);
        mOverlayPaint.setStrokeJoin(Paint.Join.ROUND);
        mOverlayPaint.setAntiAlias(true);
        mOverlayPaint.setStrokeWidth(mRevealSize);

        mColorPaint.setStyle(Paint.Style.STROKE);
        mColorPaint.setStrokeCap(Paint.Cap.ROUND);
        mColorPaint.setStrokeJoin(Paint.Join.ROUND);
        mColorPaint.setAntiAlias(true);
        mColorPaint.setStrokeWidth(mColorSize);
        // OVERLAY blends the stroke colour with the layer pixels beneath it instead of painting an
        // opaque colour.
        mColorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
    }

    private void initGraph() {
    }

    private Paint paint = new Paint();
    private Paint paintBorder = new Paint();
    private Paint mOverlayPaint = new Paint();
    private Paint mColorPaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the layout editor preview the whole view is filled with the red paint.
        if (isInEditMode()) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        // Done on the first draw, when the view has its size; these allocations and widths are not
        // redone if the view is resized later.
        if (!isInited) {
            initGraph();
            tmpBitmap = Bitmap.createBitmap(getWidth(),
                    getHeight(), Bitmap.Config.ARGB_8888);
            tmpCanvas = new Canvas(tmpBitmap);
            mRevealSize = getWidth() / 20;
            mOverlayPaint.setStrokeWidth(mRevealSize);
            mColorSize = getWidth()/20;
            mColorPaint.setStrokeWidth(mColorSize);
            isInited = true;
        }

        for (int i = 0; i < images.size(); i++) {
            // The net mapping scales the bitmap, rotates it about its scaled centre and shifts it
            // so that centre lands on position; e.g. size 200x100, scale 2, position (500,500) and
            // rotation 0 give a 400x200 image whose top-left corner is at (300,400).
            matrix.reset();
            matrix.postTranslate(-images.get(i).size.x * images.get(i).scale.x / 2,
                    -images.get(i).size.y * images.get(i).scale.y / 2);
            matrix.setScale(images.get(i).scale.x, images.get(i).scale.y);
            matrix.postRotate(images.get(i).rotation,
                    images.get(i).size.x * images.get(i).scale.x / 2,
                    images.get(i).size.y * images.get(i).scale.y / 2);
            matrix.postTranslate(images.get(i).position.x - images.get(i).size.x
                    * images.get(i).scale.x / 2, images.get(i).position.y
                    - images.get(i).size.y * images.get(i).scale.y / 2);
            // With erase strokes present the composite is rebuilt from scratch on every frame:
            // clear it, copy the source, cut each erase path, then blend the colour strokes.
            // Undoing a stroke therefore only needs it removed from its list.
            if (images.get(i).path.size() != 0 && images.get(i).canvas != null) {
                images.get(i).canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                images.get(i).canvas.drawBitmap(images.get(i).image, 0, 0, paint);
                for (Path path : images.get(i).path) {
                    images.get(i).canvas.drawPath(path, mOverlayPaint);
                }
                if (images.get(i).clPath.size() != 0 && images.get(i).clcanvas != null) {
                    // colorIndex walks clColor alongside clPath, so both lists must stay the same
                    // length; ACTION_DOWN and undoErase keep them paired.
                    colorIndex = 0;
                    for (Path path : images.get(i).clPath) {
                        mColorPaint.setColor(images.get(i).clColor.get(colorIndex));
                        images.get(i).canvas.drawPath(path, mColorPaint);
                        colorIndex++;
                    }
                }
                canvas.drawBitmap(images.get(i).erase, matrix, paint);
            } else if (images.get(i).clPath.size() != 0 && images.get(i).clcanvas != null) {
                images.get(i).canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                images.get(i).canvas.drawBitmap(images.get(i).image, 0, 0, paint);
                colorIndex = 0;
                for (Path path : images.get(i).clPath) {
                    mColorPaint.setColor(images.get(i).clColor.get(colorIndex));
                    images.get(i).canvas.drawPath(path, mColorPaint);
                    colorIndex++;
                }
                canvas.drawBitmap(images.get(i).erase, matrix, paint);
            } else {
                // No strokes, so the source is drawn directly and the composite is left alone.
                canvas.drawBitmap(images.get(i).image, matrix, paint);
            }
        }
        // The border is shown only outside FINAL and only when the selection index is valid.
        if ((mode == Mode.EDIT || mode == Mode.ERASE || mode == Mode.CL) && currentLayer >= 0
                && currentLayer < images.size()) {
            //recompute border
            double radius = Math
                    .sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x
                            * images.get(currentLayer).size.x
                            * images.get(currentLayer).scale.x
                            + images.get(currentLayer).size.y
                            * images.get(currentLayer).scale.y
                            * images.get(currentLayer).size.y
                            * images.get(currentLayer).scale.y)
                    / 2;
            // Corners lie on a circle around position whose radius is half the scaled diagonal, at
            // rotation +225, -45, +45 and -225 (the same point as +135) degrees; the four lines
            // join consecutive corners to close the box. E.g. size 200x100 at scale 1 gives a
            // radius of about 111.8.
            canvas.drawLine(
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation + 225)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation + 225)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation - 45)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation - 45)
                            / 180 * Math.PI) * radius), paintBorder);
            canvas.drawLine(
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation - 45)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation - 45)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation + 45)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation + 45)
                            / 180 * Math.PI) * radius), paintBorder);
            canvas.drawLine(
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation + 45)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation + 45)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation - 225)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation - 225)
                            / 180 * Math.PI) * radius), paintBorder);
            canvas.drawLine(
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation + 225)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation + 225)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.x + Math.cos((images
                            .get(currentLayer).rotation + 135)
                            / 180 * Math.PI) * radius),
                    (float) (images.get(currentLayer).position.y + Math.sin((images
                            .get(currentLayer).rotation + 135)
                            / 180 * Math.PI) * radius), paintBorder);
        }
    }

    /* Motion */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Strokes need a selected layer; with none, ERASE and CL touches are ignored.
        if ((mode == Mode.ERASE || mode == Mode.CL) && (currentLayer < 0 || currentLayer >= images.size())) {
            // Returning true still consumes the touch, so no other view receives it.
            return true;
        }
        // FINAL breaks out to the final return true, so its touches are consumed with no effect.
        switch(mode) {
            case FINAL:
                break;
            case EDIT:
                // The controller's result decides whether the gesture is consumed.
                return multiTouchController.onTouchEvent(event);
            case ERASE:
                eraserPos.x = event.getX();
                eraserPos.y = event.getY();

                //get point related to current layer
                double oangle = Math
                        .atan2(event.getY()
                                        - images.get(currentLayer).position.y,
                                event.getX()
                                        - images.get(currentLayer).position.x);
                double nangle = images.get(currentLayer).rotation
                        * Math.PI / 180;
                double diff = oangle - nangle;
                double radius = Math.hypot(event.getX() - images.get(currentLayer).position.x,
                        event.getY() - images.get(currentLayer).position.y);

                // Inverse of onDraw's matrix: the touch angle about the layer centre minus the
                // layer rotation undoes the rotation at the same distance, adding half the scaled
                // size moves the origin to the top-left, and dividing by scale gives bitmap
                // pixels. E.g. rotation 0, position (500,500), image 200x100, scale 2, touch
                // (600,500): x = (100 + 200) / 2 = 150, y = (0 + 100) / 2 = 50.
                localPos.x = (float) (Math.cos(diff)
                        * radius
                        + images.get(currentLayer).image.getWidth()
                        * images.get(currentLayer).scale.x / 2)
                        / images.get(currentLayer).scale.x;
                localPos.y = (float) (Math.sin(diff)
                        * radius
                        + images.get(currentLayer).image.getHeight()
                        * images.get(currentLayer).scale.y / 2)
                        / images.get(currentLayer).scale.y;


                // getAction is not masked, so extra fingers' pointer down and up events match none
                // of these cases; move events still report the first pointer's position.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        eraserPos.x = 0;
                        eraserPos.y = 0;
                        // A new path per stroke, in layer-local coordinates, is added to the
                        // layer's erase list at once, so it is drawn while it grows and can be
                        // undone.
                        path = new Path();
                        path.moveTo(localPos.x, localPos.y);
                        startX = localPos.x;
                        startY = localPos.y;
                        images.get(currentLayer).path.add(path);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mScratchStart) {
                            path.lineTo(localPos.x, localPos.y);
                        } else {
                            if (isScratch(startX, localPos.x, startY, localPos.y, mRevealSize)) {
                                mScratchStart = true;
                                path.lineTo(localPos.x, localPos.y);
                            }
                        }
                        // Only moves trigger a redraw; down and up change nothing visible.
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        eraserPos.x = 0;
                        eraserPos.y = 0;
                        mScratchStart = false;
                        break;
                }
                break;
            // Same mapping and stroke logic as ERASE, but strokes go to clPath with the current
            // colour, and mColorSize is the distance threshold.
            case CL:
                eraserPos.x = event.getX();
                eraserPos.y = event.getY();

                //get point related to current layer
                double oangle2 = Math
                        .atan2(event.getY()
                                        - images.get(currentLayer).position.y,
                                event.getX()
                                        - images.get(currentLayer).position.x);
                double nangle2 = images.get(currentLayer).rotation
                        * Math.PI / 180;
                double diff2 = oangle2 - nangle2;
                double radius2 = Math.hypot(event.getX() - images.get(currentLayer).position.x,
                        event.getY() - images.get(currentLayer).position.y);

                localPos.x = (float) (Math.cos(diff2)
                        * radius2
                        + images.get(currentLayer).image.getWidth()
                        * images.get(currentLayer).scale.x / 2)
                        / images.get(currentLayer).scale.x;
                localPos.y = (float) (Math.sin(diff2)
                        * radius2
                        + images.get(currentLayer).image.getHeight()
                        * images.get(currentLayer).scale.y / 2)
                        / images.get(currentLayer).scale.y;


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        eraserPos.x = 0;
                        eraserPos.y = 0;
                        path = new Path();
                        path.moveTo(localPos.x, localPos.y);
                        startX = localPos.x;
                        startY = localPos.y;
                        images.get(currentLayer).clPath.add(path);
                        // The colour is added together with its path so both lists keep matching
                        // indices.
                        images.get(currentLayer).clColor.add(curColor);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mScratchStart) {
                            path.lineTo(localPos.x, localPos.y);
                        } else {
                            if (isScratch(startX, localPos.x, startY, localPos.y, mColorSize)) {
                                mScratchStart = true;
                                path.lineTo(localPos.x, localPos.y);
                            }
                        }
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        eraserPos.x = 0;
                        eraserPos.y = 0;
                        mScratchStart = false;
                        break;
                }
                break;


        }

        return true;
    }

    /**
     * True when the straight-line distance is strictly greater than the threshold; e.g. from (0,0)
     * to (30,40) the distance is 50, which passes a threshold of 40 but not one of 50.
     */
    private boolean isScratch(float oldX, float x, float oldY, float y,float revealSize) {
        float distance = (float) Math.sqrt(Math.pow(oldX - x, 2) + Math.pow(oldY - y, 2));
        return distance > revealSize;
    }

    /**
     * Returns the selected layer whatever the touch point, so a drag anywhere on the view moves
     * it.
     */
    public EImage getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
        if (currentLayer >= 0 && currentLayer < images.size()) {
            return images.get(currentLayer); // no hit test needed
        }
        return null; // no images
    }

    /**
     * EImage does not override equals, so this matches by identity; a layer not in the list leaves
     * the selection unchanged.
     */
    public void selectObject(EImage img, MultiTouchController.PointInfo touchPoint) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).equals(img)) {
                currentLayer = i;
                invalidate();
                break;
            }
        }
    }

    /**
     * Layers keep rotation in degrees while the controller works in radians, so it is converted
     * here and back in setPositionAndScale, e.g. 90 becomes pi/2. Only scale.x is passed, as
     * layers are scaled uniformly.
     */
    public void getPositionAndScale(EImage img, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(img.position.x, img.position.y, true, img.scale.x, false,
                0, 0, true, (float) (img.rotation / 180 * Math.PI));
    }

    /**
     * Reused by onDraw for every layer on every frame instead of allocating a new matrix.
     */
    Matrix matrix = new Matrix();
    /**
     * Cursor into clColor, used only while onDraw replays colour strokes.
     */
    int colorIndex = 0;

    public boolean setPositionAndScale(EImage img,
                                       MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
        // Inactive layers, i.e. backgrounds added with activeImage false, ignore gestures, yet
        // true is returned either way. Both axes receive the same scale.
        if (img.active) {
            img.scale.x = newImgPosAndScale.getScale();
            img.scale.y = newImgPosAndScale.getScale();
            img.position.x = newImgPosAndScale.getXOff();
            img.position.y = newImgPosAndScale.getYOff();
            img.rotation = (float) (newImgPosAndScale.getAngle() * 180 / Math.PI);
            Log.d(TAG, "scale: " + img.scale);
            Log.d(TAG, "position: " + img.position);
            Log.d(TAG, "rotation: " + img.rotation);
            invalidate();
        }
        return true;
    }

    /* Layer management */

    public int addImageBitmap(Bitmap res) {
        // Adds the bitmap as a movable layer on top.
        return addImageBitmap(res, true);
    }

    /**
     * Switches to EDIT and centres the new layer. The scale is min(width/3/sizeX, width/3/sizeY),
     * both taken from the view width; e.g. a 1080-wide view and a 720x360 image give 0.5 and 1.0,
     * so scale 0.5 and a 360x180 image. The returned id is what chooseLayer and bringLayerUp/Down
     * expect.
     */
    public int addImageBitmap(Bitmap res, boolean activeImage) {
        mode = Mode.EDIT;
        EImage newImage = new EImage();
        newImage.image = res;
        newImage.size = new PointF(newImage.image.getWidth(),
                newImage.image.getHeight());
        // Before layout the view size is 0, so the layer lands at (0,0) and the fitted scale of 0
        // is raised to minScale.
        newImage.position = new PointF(getWidth() / 2, getHeight() / 2);
        newImage.id = getLayerId();
        float sX = getWidth() / 3 / newImage.size.x;
        float sY = getWidth() / 3 / newImage.size.y;
        newImage.scale = new PointF(Math.min(sX, sY), Math.min(sX, sY));
        if (newImage.scale.x < minScale || newImage.scale.y < minScale) {
            newImage.scale.x = minScale;
            newImage.scale.y = minScale;
        }
        if (activeImage) {
            images.add(newImage);
            currentLayer = images.size() - 1;
            if (currentLayer < 0) {
                currentLayer = 0;
            }
        } else {
            // Background layer: inserted at index 0 so it is drawn beneath all others, scaled by
            // the larger ratio so it covers the whole view, and made inactive so gestures cannot
            // move it. E.g. a 1080x1920 view and a 1000x1000 image give max(1.08, 1.92) = 1.92.
            // The selection still goes to the top layer at size - 1.
            images.add(0, newImage);
            currentLayer = images.size() - 1;
            if (currentLayer < 0) {
                currentLayer = 0;
            }
            sX = getWidth() / newImage.size.x;
            sY = getHeight() / newImage.size.y;
            newImage.scale = new PointF(Math.max(sX, sY), Math.max(sX, sY));
            newImage.active = false;
        }
        // Composite bitmaps can only be made now that the image is set.
        newImage.initEraser();
        invalidate();
        return newImage.id;
    }

    public int addImageResource(int res) {
        return addImageResource(res, true);
    }

    /**
     * Works only in EDIT mode; toFront is passed as activeImage, so false adds a background. Any
     * exception while decoding or adding gives -1, the same result as the other modes.
     */
    public int addImageResource(int res, boolean toFront) {
        if (mode == Mode.EDIT) {
            try {
                return addImageBitmap(
                        BitmapFactory.decodeResource(getContext()
                                .getResources(), res), toFront);
            } catch (Exception e) {

            }
        }
        return -1;
    }

    /**
     * Hands out the counter's previous value, so the first id is 0.
     */
    private int getLayerId() {
        maxLayer++;
        return maxLayer - 1;
    }

    /**
     * After removal the top layer becomes selected; removing the last layer leaves -1, meaning no
     * selection.
     */
    public void removeCurrent() {
        if (currentLayer >= 0 && currentLayer < images.size()) {
            images.remove(currentLayer);
            currentLayer = images.size() - 1;
        }
    }

    /**
     * Mirrors the selected layer horizontally by redrawing its source into a new bitmap of the
     * same size and config; the composite keeps that size, so it needs no reallocation.
     */
    public void flipCurrent() {
        if (currentLayer >= 0 && currentLayer < images.size()) {
            Bitmap alteredBitmap = Bitmap.createBitmap(images.get(currentLayer).image.getWidth(), images.get(currentLayer).image.getHeight(), images.get(currentLayer).image.getConfig());
            Canvas cvs = new Canvas(alteredBitmap);
            Matrix matrix = new Matrix();
            // Scaling by -1 and then shifting by the width maps x to width - x. The same matrix is
            // applied to the erase and colour paths so they stay on the same pixels.
            matrix.setScale(-1, 1);
            matrix.postTranslate(images.get(currentLayer).image.getWidth(), 0);
            cvs.drawBitmap(images.get(currentLayer).image, matrix, paint);
            images.get(currentLayer).image = alteredBitmap;
            for (Path path : images.get(currentLayer).path) {
                path.transform(matrix);
            }
            for (Path path : images.get(currentLayer).clPath) {
                path.transform(matrix);
            }
            invalidate();
        }
    }

    /**
     * Takes a list index, not an id; moving the layer to the end puts it on top, and it becomes
     * selected.
     */
    private void bringLayerToFront(int layer) {
        EImage img = images.get(layer);
        images.remove(layer);
        images.add(img);
        currentLayer = images.size() - 1;
        invalidate();
    }

    /**
     * Finds the layer by id and swaps it with the one above; the top layer stays put and the
     * selection is then unchanged. A moved layer becomes selected.
     */
    public void bringLayerUp(int layerId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).id == layerId) {
                if (i < images.size() - 1) {
                    Collections.swap(images, i, i + 1);
                    currentLayer = i + 1;
                    invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Finds the layer by id and swaps it with the one below; the bottom layer stays put and the
     * selection is then unchanged. A moved layer becomes selected.
     */
    public void bringLayerDown(int layerId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).id == layerId) {
                if (i > 0) {
                    Collections.swap(images, i, i - 1);
                    currentLayer = i - 1;
                    invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Selects by id; an unknown id leaves the selection unchanged.
     */
    public void chooseLayer(int layerId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).id == layerId) {
                currentLayer = i;
                invalidate();
                break;
            }
        }
    }

    /**
     * Removes the selected layer's newest stroke of the current mode's kind, trimming the colour
     * list along with its path in CL. In EDIT and FINAL nothing happens.
     */
    public void undoErase() {
        if (currentLayer >= 0 && currentLayer < images.size()) {
            if (mode == Mode.ERASE) {
                if (images.get(currentLayer).path.size() > 0) {
                    images.get(currentLayer).path.remove(images.get(currentLayer).path.size() - 1);
                    invalidate();
                }
            } else  if (mode == Mode.CL) {
                if (images.get(currentLayer).clPath.size() > 0) {
                    images.get(currentLayer).clPath.remove(images.get(currentLayer).clPath.size() - 1);
                    images.get(currentLayer).clColor.remove(images.get(currentLayer).clColor.size() - 1);
                    invalidate();
                }
            }
        }
    }

    /**
     * Clears every layer and returns to EDIT; maxLayer is kept, so new ids continue. currentLayer
     * 0 on an empty list means no selection until a layer is added.
     */
    public void reset() {
        currentLayer = 0;
        images.clear();
        mode = Mode.EDIT;
        oldMode = mode;
        invalidate();
    }

    /**
     * Saves the current mode so definalize can restore it.
     */
    public void finalize() {
        oldMode = mode;
        mode = Mode.FINAL;
        invalidate();
    }

    public void definalize() {
        mode = oldMode;
        invalidate();
    }

    /**
     * For non-FINAL modes, definalize first restores the saved mode and it is then overwritten
     * with the requested one, so the net result is the requested mode with oldMode unchanged.
     */
    public void setMode(Mode mode) {
        switch(mode) {
            case FINAL:
                finalize();
                break;
            case CL:
                definalize();
                this.mode = Mode.CL;
                break;
            case ERASE:
                definalize();
                this.mode = Mode.ERASE;
                break;
            case EDIT:
                definalize();
                this.mode = Mode.EDIT;
                break;
        }
        invalidate();
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isFinalized() {
        return mode == Mode.FINAL;
    }

}
