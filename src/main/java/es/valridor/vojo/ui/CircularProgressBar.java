/*
 * Draws a square circular progress ring with a full background circle and a progress arc that
 * starts at the top and runs clockwise. An optional radial marker line and an optional
 * diamond-shaped thumb at the arc's end sit on top. The constructor reads styled attributes into
 * the size, colour and progress fields and builds the Paints from them. onMeasure then derives the
 * radius, circle bounds and centre offset, and onDraw translates the canvas by that offset so the
 * ring's centre is the origin. Progress above 1 sets an overdraw flag that paints the whole ring
 * in the progress colour. Progress, marker progress, overdraw and both colours survive
 * instance-state saving through a Bundle.
 */
package es.valridor.vojo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import es.valridor.vojoapp.R;

public class CircularProgressBar extends View {

    /**
     * Keys under which onSaveInstanceState stores each value and onRestoreInstanceState reads it
     * back; the parent View's own state is nested under the saved_state key.
     */
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";
    private static final String INSTANCE_STATE_PROGRESS_COLOR = "progress_color";
    private static final String INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR = "progress_background_color";
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String INSTANCE_STATE_OVERDRAW = "overdraw";

    /**
     * True only while the constructor runs; setProgress checks it to skip invalidate() during
     * construction.
     */
    private boolean mIsInitializing = true;

    // Sizes (with defaults)
    private int mCircleStrokeWidth = 10;
    /**
     * Stroke width of the progress arc, while mCircleStrokeWidth is the background ring width and
     * also sizes the thumb, marker and ring inset.
     */
    private int mCircleProgressWidth = 5;
    private int mThumbRadius = 20; // = strokeWidth * 2

    // Colors (with defaults)
    private int mProgressBackgroundColor;
    private int mProgressColor;

    // Paints
    private Paint mProgressColorPaint;
    /**
     * The update*Color methods replace these Paint instances instead of modifying them, so these
     * initial objects are overwritten during construction.
     */
    private Paint mBackgroundColorPaint = new Paint();
    private Paint mThumbColorPaint = new Paint();
    private Paint mMarkerColorPaint;

    // Progress properties
    private float mMarkerProgress = 0f;
    /**
     * Fraction of a full turn shown by the arc; setProgress keeps it inside (-1, 1) or exactly 1
     * and records whole turns above that in mOverdraw.
     */
    private float mProgress = 0.3f;
    private boolean mIsMarkerEnabled = false;
    private boolean mIsThumbEnabled = true;

    // Other
    private final int mGravity;
    /**
     * Ring bounds are centred on the origin because onDraw translates the canvas to the view
     * centre first.
     */
    private final RectF mCircleBounds = new RectF();
    /**
     * Reused for the thumb square on every draw rather than allocated each time.
     */
    private final RectF mSquareRect = new RectF();
    /**
     * Extra offsets added to the centre translation according to gravity; computeInsets fills
     * them.
     */
    private int mVerticalInset = 0;
    private int mHorizontalInset = 0;

    /**
     * Anchor of the thumb and marker in the unrotated frame, (radius, 0) on the positive x axis,
     * which onDraw rotates into place.
     */
    private float mThumbPosY;
    private float mThumbPosX;
    private float mRadius;
    private float mTranslationOffsetY;
    private float mTranslationOffsetX;
    /**
     * Set when setProgress receives a value above 1; onDraw then paints the full ring in the
     * progress colour and skips the background.
     */
    private boolean mOverdraw = false;


    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        // Uses the theme attribute circularProgressBarStyle as the default style, so themed values
        // apply when the layout sets none.
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.CircularProgressBar, defStyle, 0);

        // The colour setters build paints with the still-default widths; the update calls at the
        // end of the constructor rebuild them once the widths are loaded.
        setProgressColor(attributes.getColor(R.styleable.CircularProgressBar_progress_color, Color.CYAN));
        setProgressBackgroundColor(attributes.getColor(R.styleable.CircularProgressBar_progress_background_color, Color.MAGENTA));

        setProgress(attributes.getFloat(R.styleable.CircularProgressBar_progress, 0));
        // setMarkerProgress forces the marker on, so marker_visible is read after it for the
        // attribute to take effect.
        setMarkerProgress(attributes.getFloat(R.styleable.CircularProgressBar_marker_progress, 0));
        // Dimensions are truncated to whole pixels.
        setWheelSize((int) attributes.getDimension(R.styleable.CircularProgressBar_wheel_size, 10f));
        setProgressSize((int) attributes.getDimension(R.styleable.CircularProgressBar_progress_size, 10f));
        mIsThumbEnabled = attributes.getBoolean(R.styleable.CircularProgressBar_thumb_visible, true);
        mIsMarkerEnabled = attributes.getBoolean(R.styleable.CircularProgressBar_marker_visible, true);

        mGravity = attributes.getInt(R.styleable.CircularProgressBar_android_gravity, Gravity.CENTER);

        attributes.recycle();

        // Derived after setWheelSize so the thumb, and with it the ring inset, scales with the
        // wheel; a 10px wheel gives a 20px thumb radius.
        mThumbRadius = mCircleStrokeWidth * 2;

        // Rebuilt here because the colour setters above created the paints before the stroke
        // widths were read.
        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();

        // From here on setProgress invalidates the view when the value changes.
        mIsInitializing = false;
    }

    /**
     * Forces a square of the smaller side. For example, 300x200 gives 200x200, and with a 20px
     * thumb radius the ring radius is 100 - 20 = 80, bounds run from -80 to 80, and the thumb
     * anchor is (80, 0).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int min = Math.min(width, height);

        setMeasuredDimension(min, min);

        float halfWidth = (min * 0.5f);
        // Leaves the thumb radius free outside the ring so the thumb and marker fit inside the
        // view.
        mRadius = halfWidth - mThumbRadius;
        mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);

        mThumbPosX = (float) (mRadius * Math.cos(0));
        mThumbPosY = (float) (mRadius * Math.sin(0));

        // Called with zero slack, so both insets come out 0 for every gravity and the ring sits at
        // the view centre.
        computeInsets(0, 0);
        mTranslationOffsetX = halfWidth + mHorizontalInset;
        mTranslationOffsetY = halfWidth + mVerticalInset;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

        // All of our positions are using our internal coordinate system.
        // Instead of translating them we let Canvas do the work for us.

        float progressRotation = getCurrentRotation();

        // With overdraw the full progress ring covers the background, so the background circle is
        // not drawn.
        if (!mOverdraw) {
            // A start angle of 270 is the top, and a sweep of -360 draws the whole circle.
            canvas.drawArc(mCircleBounds, 270, -360, false, mBackgroundColorPaint);
        }

        // A positive sweep runs clockwise from the top; progress 0.25 gives 90 degrees, ending at
        // the right-hand side.
        canvas.drawArc(mCircleBounds, 270, mOverdraw ? 360f : progressRotation, false, mProgressColorPaint);

        if (mIsMarkerEnabled) {
            float markerRotation = getMarkerRotation();

            canvas.save();
            // Subtracting 90 moves the anchor from the x axis to the top before the marker angle
            // applies, matching the arc's start.
            canvas.rotate(markerRotation - 90);

            // Draws a radial tick across the ring centred on the anchor; with a 20px thumb radius,
            // integer 20 / 2 = 10 and 10 * 1.4 = 14px to each side.
            canvas.drawLine((float) (mThumbPosX + ((mThumbRadius / 2) * 1.4)), mThumbPosY, (float) (mThumbPosX - ((mThumbRadius / 2) * 1.4)), mThumbPosY, mMarkerColorPaint);
            canvas.restore();
        }

        if (isThumbEnabled()) {
            canvas.save();
            canvas.rotate(progressRotation - 90);
            // Turning 45 degrees about the anchor makes the square below appear as a diamond.
            canvas.rotate(45, mThumbPosX, mThumbPosY);


            // Integer division: a 20px thumb radius gives a half-size of 6, so a 12px square.
            mSquareRect.left = mThumbPosX - (mThumbRadius / 3);
            mSquareRect.right = mThumbPosX + (mThumbRadius / 3);
            mSquareRect.top = mThumbPosY - (mThumbRadius / 3);
            mSquareRect.bottom = mThumbPosY + (mThumbRadius / 3);
            canvas.drawRect(mSquareRect, mThumbColorPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Only a Bundle is unpacked here; any other Parcelable goes straight to View.
        if (state instanceof Bundle) {

            Bundle bundle = (Bundle) state;

            // setProgress recomputes mOverdraw from the stored value, which is below 1 or exactly
            // 1, so the saved flag must be applied after it.
            setProgress(bundle.getFloat(INSTANCE_STATE_PROGRESS));
            mOverdraw = bundle.getBoolean(INSTANCE_STATE_OVERDRAW);
            // Assigned directly, so unlike setMarkerProgress this leaves the marker's visibility
            // as it is.
            mMarkerProgress = bundle.getFloat(INSTANCE_STATE_MARKER_PROGRESS);

            // Paints are rebuilt only when a restored colour differs from the current one.
            int color = bundle.getInt(INSTANCE_STATE_PROGRESS_COLOR);
            if (color != mProgressColor) {
                mProgressColor = color;
                updateProgressColor();
            }

            color = bundle.getInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR);
            if (color != mProgressBackgroundColor) {
                mProgressBackgroundColor = color;
                updateBackgroundColor();
            }

            // The parent state is nested inside the Bundle, so it is unwrapped before being passed
            // up.
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SAVEDSTATE));

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putFloat(INSTANCE_STATE_PROGRESS, mProgress);
        bundle.putBoolean(INSTANCE_STATE_OVERDRAW, mOverdraw);
        bundle.putFloat(INSTANCE_STATE_MARKER_PROGRESS, mMarkerProgress);

        bundle.putInt(INSTANCE_STATE_PROGRESS_COLOR, mProgressColor);
        bundle.putInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR,
                mProgressBackgroundColor);
        return bundle;
    }

    /**
     * Splits the slack dx and dy by gravity: left or top gets 0, right or bottom the full amount,
     * and centre or any other value half, so dx 40 centred gives 20.
     */
    private void computeInsets(int dx, int dy) {
        int absoluteGravity = mGravity;
        // From Jelly Bean on, relative gravities such as START and END are resolved to LEFT or
        // RIGHT against the layout direction; earlier releases use the raw value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int layoutDirection = ViewCompat.getLayoutDirection(this);
            absoluteGravity = GravityCompat.getAbsoluteGravity(mGravity,
                    layoutDirection);
        }

        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                mHorizontalInset = 0;
                break;
            case Gravity.RIGHT:
                mHorizontalInset = dx;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                mHorizontalInset = dx / 2;
                break;
        }
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                mVerticalInset = 0;
                break;
            case Gravity.BOTTOM:
                mVerticalInset = dy;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                mVerticalInset = dy / 2;
                break;
        }
    }

    private float getCurrentRotation() {
        // Maps progress to degrees, so 0.5 gives 180.
        return 360 * mProgress;
    }

    private float getMarkerRotation() {
        return 360 * mMarkerProgress;
    }

    /**
     * Sets the size of the progress wheel.
     */
    private void setWheelSize(int dimension) {
        this.mCircleStrokeWidth = dimension;
    }

    /**
     * Sets the height of the progress.
     */
    private void setProgressSize(int dimension) {
        this.mCircleProgressWidth = dimension;
    }

    /**
     * Each update method builds a fresh anti-aliased stroke paint from the current colour and
     * width fields and requests a redraw, so widths must be set before these are called.
     */
    private void updateBackgroundColor() {
        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(mProgressBackgroundColor);
        mBackgroundColorPaint.setStyle(Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mCircleStrokeWidth);

        invalidate();
    }

    private void updateMarkerColor() {
        mMarkerColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerColorPaint.setColor(mProgressBackgroundColor);
        mMarkerColorPaint.setStyle(Style.STROKE);
        // The marker uses the background colour at half the wheel width, by integer division, so
        // 11 gives 5.
        mMarkerColorPaint.setStrokeWidth(mCircleStrokeWidth / 2);

        invalidate();
    }

    private void updateProgressColor() {
        mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressColorPaint.setColor(mProgressColor);
        mProgressColorPaint.setStyle(Style.STROKE);
        // The arc uses the progress width while the thumb uses the wheel width, both in the
        // progress colour.
        mProgressColorPaint.setStrokeWidth(mCircleProgressWidth);

        mThumbColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbColorPaint.setColor(mProgressColor);
        mThumbColorPaint.setStyle(Style.FILL_AND_STROKE);
        mThumbColorPaint.setStrokeWidth(mCircleStrokeWidth);

        invalidate();
    }

    /**
     * @return the marker progress
     */
    public float getMarkerProgress() {
        return mMarkerProgress;
    }

    /**
     * @return the currentProgress
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * @return the mProgressColor
     */
    public int getProgressColor() {
        return mProgressColor;
    }

    public boolean isMarkerEnabled() {
        return mIsMarkerEnabled;
    }

    public boolean isThumbEnabled() {
        return mIsThumbEnabled;
    }

    public void setMarkerEnabled(boolean isEnabled) {
        this.mIsMarkerEnabled = isEnabled;
    }

    /**
     * Sets the progress of the Marker of the wheel and enables the Marker.
     *
     * @param progress the new Marker's progress
     */
    public void setMarkerProgress(float progress) {
        // Any call turns the marker on, including calls from the constructor.
        this.mIsMarkerEnabled = true;
        this.mMarkerProgress = progress;

    }


    /**
     * Stores progress modulo one turn and tracks turns beyond it. Exactly 1 keeps a full arc, 1.5
     * sets overdraw and stores 0.5, 2 sets overdraw and stores 0, and 0.4 clears overdraw. An
     * unchanged value returns without touching overdraw or redrawing.
     */
    public void setProgress(float progress) {
        if (progress != this.mProgress) {

            // Handled apart because 1 % 1 is 0, which would draw an empty arc.
            if (progress == 1f) {
                mOverdraw = false;
                this.mProgress = 1f;
            } else {
                if (progress >= 1f) {
                    mOverdraw = true;
                } else {
                    mOverdraw = false;
                }
                this.mProgress = progress % 1f;
            }

            if (!mIsInitializing) {
                invalidate();
            }

        }
    }

    /**
     * Sets the background colour.
     *
     * @param color the color to use
     */
    public void setProgressBackgroundColor(int color) {
        // Both the background ring and the marker use this colour, so both paints are rebuilt.
        this.mProgressBackgroundColor = color;
        updateMarkerColor();
        updateBackgroundColor();
    }

    /**
     * Sets the progress colour.
     *
     * @param color the color to use
     */
    public void setProgressColor(int color) {
        this.mProgressColor = color;
        updateProgressColor();
    }

    public void setThumbEnabled(boolean isEnabled) {
        mIsThumbEnabled = isEnabled;
    }

}
