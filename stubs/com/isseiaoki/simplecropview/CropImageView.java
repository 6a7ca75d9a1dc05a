// Stand-in for SimpleCropView's CropImageView (not served here): an ImageView with a movable, resizable crop frame that crops the bitmap to it.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a bitmap fitted and centred, with a crop frame of the crop mode's aspect ratio over it.
 * Dragging inside the frame moves it, dragging a corner handle resizes it (keeping the ratio, never
 * smaller than the minimum frame size and never outside the image). getCroppedBitmap cuts the frame
 * out of the image in image pixels; saveAsync writes a bitmap, shrunk to the output maximum size,
 * as JPEG to a uri. Loading and saving run on a background thread and report on the UI thread.
 */
public class CropImageView extends ImageView {

    /**
     * Aspect ratio of the frame. CIRCLE_SQUARE shows a circle guide in a square frame; the crop is
     * the square.
     */
    public enum CropMode {
        /**
         * Only two modes exist in this stub; SimpleCropView's CropMode also offers others, such as
         * FREE and SQUARE.
         */
        RATIO_16_9(16, 9, false),
        CIRCLE_SQUARE(1, 1, true);

        final float ratio;
        final boolean circleGuide;

        CropMode(int width, int height, boolean circleGuide) {
            this.ratio = width / (float) height;
            this.circleGuide = circleGuide;
        }
    }

    public enum RotateDegrees {
        /**
         * Only a 90 degree turn exists in this stub; SimpleCropView's RotateDegrees also has
         * values such as ROTATE_180D and ROTATE_270D.
         */
        ROTATE_90D(90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    // Loaded images are decoded to at most this side length
    private static final int MAX_LOAD_SIDE = 2048;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_RESIZE = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Image pixels to the content area (inside the padding), as ImageView draws it
    private final Matrix fitMatrix = new Matrix();
    // Where the image shows, in view coordinates (like frameRect and touches)
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path overlayPath = new Path();

    private Bitmap sourceBitmap;
    private CropMode cropMode = CropMode.CIRCLE_SQUARE;
    private float minFrameSize;
    private float initialFrameScale = 1f;
    private float handleSize;
    private int outputMaxWidth;
    private int outputMaxHeight;

    private int touchMode = TOUCH_NONE;
    private float lastX;
    private float lastY;
    // The corner that stays put while another corner is dragged
    private float anchorX;
    private float anchorY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        float density = getResources().getDisplayMetrics().density;
        minFrameSize = 50 * density;
        handleSize = 14 * density;
        overlayPaint.setColor(0xAA000000);
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(density);
        handlePaint.setColor(Color.WHITE);
    }

    // ---- Settings

    public void setCropMode(CropMode mode) {
        this.cropMode = mode;
        resetFrame();
    }

    public void setMinFrameSizeInPx(int minSize) {
        this.minFrameSize = minSize;
    }

    public void setInitialFrameScale(float scale) {
        this.initialFrameScale = Math.max(0.01f, Math.min(1f, scale));
        resetFrame();
    }

    public void setHandleSizeInDp(int dp) {
        this.handleSize = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /**
     * Bitmaps given to saveAsync are scaled down (keeping their ratio) to fit in width x height.
     */
    public void setOutputMaxSize(int width, int height) {
        this.outputMaxWidth = width;
        this.outputMaxHeight = height;
    }

    // ---- Load, rotate, crop, save

    /**
     * Decodes the image at the uri (scaled down to at most 2048 px a side and turned upright by its
     * EXIF orientation) and shows it with a fresh frame.
     */
    public void startLoad(final Uri uri, final LoadCallback callback) {
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(context, uri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                } catch (final Throwable e) {
                    postError(callback == null ? null : new ErrorTarget() {
                        @Override
                        public void onError(Throwable error) {
                            callback.onError(error);
                        }
                    }, e);
                }
            }
        }, "CropImageView-load").start();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (sourceBitmap == null) {
            return;
        }
        setImageBitmap(rotate(sourceBitmap, degrees.degrees));
    }

    /**
     * The part of the image under the frame, in image pixels, or null without an image.
     */
    public Bitmap getCroppedBitmap() {
        if (sourceBitmap == null || frameRect.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!fitMatrix.invert(inverse)) {
            return null;
        }
        RectF crop = new RectF(frameRect);
        crop.offset(-getPaddingLeft(), -getPaddingTop());
        inverse.mapRect(crop);
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int right = Math.min(sourceBitmap.getWidth(), Math.round(crop.right));
        int bottom = Math.min(sourceBitmap.getHeight(), Math.round(crop.bottom));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(sourceBitmap, left, top, right - left, bottom - top);
    }

    /**
     * Writes the bitmap as JPEG to the uri, first shrinking it to the output maximum size.
     */
    public void saveAsync(final Uri uri, final Bitmap bitmap, final SaveCallback callback) {
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bitmap == null) {
                        throw new IllegalStateException("Nothing to save");
                    }
                    Bitmap output = scaleToOutput(bitmap);
                    OutputStream out = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                            ? new FileOutputStream(uri.getPath())
                            : context.getContentResolver().openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    try {
                        // The output is always JPEG at quality 95 in this stub, whereas
                        // SimpleCropView lets setCompressFormat and setCompressQuality choose the
                        // format and quality.
                        if (!output.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                            throw new IOException("Cannot encode the image");
                        }
                    } finally {
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(uri);
                            }
                        }
                    });
                } catch (final Throwable e) {
                    postError(callback == null ? null : new ErrorTarget() {
                        @Override
                        public void onError(Throwable error) {
                            callback.onError(error);
                        }
                    }, e);
                }
            }
        }, "CropImageView-save").start();
    }

    private interface ErrorTarget {
        void onError(Throwable e);
    }

    private void postError(final ErrorTarget target, final Throwable e) {
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onError(e);
            }
        });
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = open(context, uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_LOAD_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        in = open(context, uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int degrees = 0;
        try {
            in = open(context, uri);
            try {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270;
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // Without readable EXIF data the image is shown as decoded
        }
        return degrees == 0 ? bitmap : rotate(bitmap, degrees);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap scaleToOutput(Bitmap bitmap) {
        if (outputMaxWidth <= 0 || outputMaxHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min(outputMaxWidth / (float) bitmap.getWidth(), outputMaxHeight / (float) bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // ---- Layout of image and frame

    @Override
    public void setImageBitmap(Bitmap bm) {
        sourceBitmap = bm;
        super.setImageBitmap(bm);
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }


    /**
     * Fits the image into the view (centred) and places a new frame on it.
     */
    private void layoutImage() {
        fitMatrix.reset();

        imageRect.setEmpty();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (sourceBitmap != null && viewWidth > 0 && viewHeight > 0) {
            fitMatrix.setRectToRect(new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            imageRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            fitMatrix.mapRect(imageRect);
            imageRect.offset(getPaddingLeft(), getPaddingTop());

        }
        setImageMatrix(fitMatrix);
        resetFrame();
    }

    /**
     * The largest frame of the mode's ratio inside the image, scaled by the initial frame scale and
     * centred.
     */
    private void resetFrame() {
        frameRect.setEmpty();
        if (!imageRect.isEmpty()) {
            float width = imageRect.width();
            float height = width / cropMode.ratio;
            if (height > imageRect.height()) {
                height = imageRect.height();
                width = height * cropMode.ratio;
            }
            width *= initialFrameScale;
            height *= initialFrameScale;
            float left = imageRect.centerX() - width / 2f;
            float top = imageRect.centerY() - height / 2f;
            frameRect.set(left, top, left + width, top + height);
        }
        invalidate();
    }

    // ---- Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameRect.isEmpty()) {
            return;
        }
        overlayPath.reset();
        overlayPath.addRect(imageRect, Path.Direction.CW);
        if (cropMode.circleGuide) {
            overlayPath.addCircle(frameRect.centerX(), frameRect.centerY(), frameRect.width() / 2f, Path.Direction.CW);
        } else {
            overlayPath.addRect(frameRect, Path.Direction.CW);
        }
        canvas.drawPath(overlayPath, overlayPaint);
        canvas.drawRect(frameRect, framePaint);
        if (cropMode.circleGuide) {
            canvas.drawCircle(frameRect.centerX(), frameRect.centerY(), frameRect.width() / 2f, framePaint);
        }
        float radius = handleSize / 2f;
        canvas.drawCircle(frameRect.left, frameRect.top, radius, handlePaint);
        canvas.drawCircle(frameRect.right, frameRect.top, radius, handlePaint);
        canvas.drawCircle(frameRect.left, frameRect.bottom, radius, handlePaint);
        canvas.drawCircle(frameRect.right, frameRect.bottom, radius, handlePaint);
    }

    // ---- Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || frameRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = startTouch(x, y);
                lastX = x;
                lastY = y;
                if (touchMode != TOUCH_NONE) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_MOVE) {
                    moveFrame(x - lastX, y - lastY);
                } else if (touchMode == TOUCH_RESIZE) {
                    resizeFrame(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                invalidate();
                return true;
            default:
                return touchMode != TOUCH_NONE;
        }
    }

    /**
     * A touch near a corner resizes from the opposite corner; one inside the frame moves it.
     */
    private int startTouch(float x, float y) {
        float reach = Math.max(handleSize, 24 * getResources().getDisplayMetrics().density);
        float[][] corners = {
                {frameRect.left, frameRect.top, frameRect.right, frameRect.bottom},
                {frameRect.right, frameRect.top, frameRect.left, frameRect.bottom},
                {frameRect.left, frameRect.bottom, frameRect.right, frameRect.top},
                {frameRect.right, frameRect.bottom, frameRect.left, frameRect.top}};
        for (float[] corner : corners) {
            if (Math.abs(x - corner[0]) <= reach && Math.abs(y - corner[1]) <= reach) {
                anchorX = corner[2];
                anchorY = corner[3];
                return TOUCH_RESIZE;
            }
        }
        if (frameRect.contains(x, y)) {
            return TOUCH_MOVE;
        }
        return TOUCH_NONE;
    }

    private void moveFrame(float dx, float dy) {
        dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, dx));
        dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, dy));
        frameRect.offset(dx, dy);
    }

    /**
     * Makes the frame span from the anchor towards (x, y) with the mode's ratio, within the image
     * and not below the minimum frame size (unless the image itself is smaller).
     */
    private void resizeFrame(float x, float y) {
        float ratio = cropMode.ratio;
        boolean towardsRight = x >= anchorX;
        boolean towardsBottom = y >= anchorY;
        float availableWidth = towardsRight ? imageRect.right - anchorX : anchorX - imageRect.left;
        float availableHeight = towardsBottom ? imageRect.bottom - anchorY : anchorY - imageRect.top;
        float maxWidth = Math.min(availableWidth, availableHeight * ratio);
        float minWidth = Math.max(minFrameSize, minFrameSize * ratio);

        float width = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * ratio);
        width = Math.max(width, minWidth);
        width = Math.min(width, maxWidth);
        float height = width / ratio;

        float left = towardsRight ? anchorX : anchorX - width;
        float top = towardsBottom ? anchorY : anchorY - height;
        frameRect.set(left, top, left + width, top + height);
    }
}
