package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the SimpleCropView library: shows the loaded picture with the largest centred
 * frame of the crop mode's ratio, turns the picture, and cuts that frame out, scaled down to the
 * output maximum, as a JPEG. The picture, the mode and the output maximum outlive the activity's
 * recreation.
 */
public class CropImageView extends ImageView {
    public enum CropMode { FREE, SQUARE, RATIO_4_3, RATIO_16_9 }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.SQUARE;
    private int outputMaxWidth;
    private int outputMaxHeight;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.WHITE);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    public void setOutputMaxSize(int width, int height) {
        outputMaxWidth = width;
        outputMaxHeight = height;
    }

    /**
     * Decodes the picture and calls back on the calling thread before returning, whereas the
     * library loads in the background.
     */
    public void startLoad(Uri uri, LoadCallback callback) {
        Bitmap loaded = null;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            loaded = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (loaded == null) {
            callback.onError();
            return;
        }
        bitmap = loaded;
        setImageBitmap(bitmap);
        callback.onSuccess();
    }

    public void rotateImage(RotateDegrees rotation) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation.degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        setImageBitmap(bitmap);
    }

    /** The largest centred frame of the crop mode's ratio, in the picture's pixels. */
    private Rect frame() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio;
        switch (cropMode) {
            case SQUARE:
                ratio = 1f;
                break;
            case RATIO_4_3:
                ratio = 4f / 3f;
                break;
            case RATIO_16_9:
                ratio = 16f / 9f;
                break;
            // FREE keeps the whole picture here, whereas in the library's free mode the frame
            // takes any shape the user drags it to.
            default:
                return new Rect(0, 0, width, height);
        }
        // The frame is fixed, where the library lets the user move and resize it. For example, a
        // 64x48 picture in RATIO_16_9 gives a width of min(64, 85) = 64 and a height of min(48,
        // 36) = 36, placed at top 6.
        int frameWidth = Math.min(width, Math.round(height * ratio));
        int frameHeight = Math.min(height, Math.round(frameWidth / ratio));
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF shown = new RectF(frame());
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(shown, framePaint);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("view", super.onSaveInstanceState());
        state.putParcelable("bitmap", bitmap);
        state.putSerializable("mode", cropMode);
        state.putIntArray("outputMax", new int[]{outputMaxWidth, outputMaxHeight});
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable saved) {
        Bundle state = (Bundle) saved;
        super.onRestoreInstanceState(state.getParcelable("view"));
        bitmap = state.getParcelable("bitmap");
        setImageBitmap(bitmap);
        cropMode = (CropMode) state.getSerializable("mode");
        outputMaxWidth = state.getIntArray("outputMax")[0];
        outputMaxHeight = state.getIntArray("outputMax")[1];
    }

    /**
     * Cuts, scales and writes the JPEG on the calling thread, with both callbacks run before it
     * returns, whereas the library does this work in the background.
     */
    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        if (bitmap == null) {
            cropCallback.onError();
            return;
        }
        Rect frame = frame();
        Bitmap cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        if (outputMaxWidth > 0 && outputMaxHeight > 0) {
            float scale = Math.min((float) outputMaxWidth / frame.width(), (float) outputMaxHeight / frame.height());
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(frame.width() * scale)),
                        Math.max(1, Math.round(frame.height() * scale)), true);
            }
        }
        cropCallback.onSuccess(cropped);
        try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("JPEG not written to " + saveUri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            saveCallback.onError();
            return;
        }
        saveCallback.onSuccess(saveUri);
    }
}
