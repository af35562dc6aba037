/*
 * Draws a horizontally scrollable chart as a ViewGroup in which every rectangle, line, point and
 * label the caller adds gets its own child View that paints just that item. The add methods store
 * items in data units and call refresh. onSizeChanged derives the outer, inner and clip rectangles
 * and the two insets, and onLayout places the children and maps data onto innerRect by linear
 * scaling of minX..maxX and minY..maxY. Touch drags, flings (Scroller ticked by a ValueAnimator)
 * and setScroll all change the shared scrollOffset, after which refreshPositions re-maps x
 * positions without a new layout. setup must run once items are added: until then touch events are
 * not handled and icon points have no bitmap.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class Plot extends ViewGroup {
    /**
     * Label on the horizontal axis. value is a data x value; position is its pixel x, which is
     * value mapped onto innerRect's width plus scrollOffset. size is the marker circle radius and
     * the spacing unit for text. Labels with inverted set live in yLabels and are drawn in the
     * band above innerRect; the others are drawn in the band below it.
     */
    private class AxisLabel {
        String text;
        public float value;
        float position;
        int size;
        Paint circlePaint;
        Paint textPaint;
        AxisLabelView view;
        boolean vertical;
        boolean inverted;
    }

    /**
     * Line segment whose start and end are in data units. bounds is used as two pixel points
     * rather than as a rectangle: (left, top) holds the start and (right, bottom) the end, so left
     * may be larger than right.
     */
    private class LineItem {
        Paint paint;
        float startX;
        float startY;
        float endX;
        float endY;
        Rect bounds;
        LineView view;
    }

    /**
     * One plotted point. value and position hold x in data units and pixels. yValue and yPosition
     * hold y, with yPosition measured upward from the bottom of innerRect. angle is negated and
     * passed to Canvas.rotate, so it is in degrees. iconResId, iconWidth and iconHeight are used
     * only when hasBitmap is set.
     */
    private class PointItem {
        String text;
        public float value;
        float position;
        float yValue;
        float yPosition;
        int radius;
        Paint circlePaint;
        Paint textPaint;
        PointView view;
        boolean hasBitmap;
        boolean circled;
        boolean showLabel;
        int iconResId = 0;
        int iconWidth = 0;
        int iconHeight = 0;
        public double angle;
    }

    /**
     * Filled rectangle given by two corners in data units; bounds holds the corners in pixels, set
     * in the same unsorted way as LineItem.bounds. gradientSource, if set, may give this rect's
     * paint a vertical gradient in onLayout.
     */
    private class RectItem {
        float startX;
        float startY;
        float endX;
        float endY;
        Paint paint;
        Rect bounds;
        RectView view;
        GradientShader gradientSource;
    }

    /**
     * Label for a y value. value is in data units and position is its pixel distance up from the
     * bottom of innerRect; onLayout sets it, and it does not scroll. The vertical and inverted
     * flags together choose one of three drawing styles in TextLabelView.
     */
    private class TextLabel {
        String text;
        float value;
        float position;
        int size;
        Paint circlePaint;
        Paint textPaint;
        TextLabelView view;
        boolean vertical;
        boolean inverted;
    }

    /**
     * Child view for one point. onLayout gives it the plot area from innerRect.left to viewWidth -
     * rightInset, so an x position of 0 is the left edge of that area.
     */
    private class PointView extends View {
        PointItem item;
        Rect clipBounds = new Rect();
        Rect textBounds = new Rect();
        public Bitmap bitmap = null;

        public PointView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            // Its clip width and height serve as the drawing area; the y flips below use its
            // height.
            canvas.getClipBounds(this.clipBounds);
            // A point scrolled outside the view horizontally draws nothing at all, including its
            // icon and label.
            if (!(this.item.position < 0.0f) && !(this.item.position > ((float) this.clipBounds.width()))) {
                if (this.item.circled) {
                    // yPosition counts upward from the bottom, so the canvas y is the height minus
                    // yPosition.
                    canvas.drawCircle(this.item.position, ((float) this.clipBounds.height()) - this.item.yPosition, (float) this.item.radius, this.item.circlePaint);
                }
                if (this.item.hasBitmap && this.bitmap != null) {
                    // Centres the icon on the point. Half sizes use integer division, so a 25 px
                    // wide icon is shifted 12 px.
                    canvas.drawBitmap(this.bitmap, this.item.position - ((float) (this.bitmap.getWidth() / 2)), (((float) this.clipBounds.height()) - this.item.yPosition) - ((float) (this.bitmap.getHeight() / 2)), this.item.circlePaint);
                }
                // When labels are hidden, only the circle or icon is drawn.
                if (!this.item.showLabel) {
                    return;
                }
                // The measured text bounds drive the centring and edge fading below.
                this.item.textPaint.getTextBounds(this.item.text, 0, this.item.text.length(), this.textBounds);
                if (this.item.hasBitmap && this.bitmap != null) {
                    // Puts the text baseline at the icon's top edge, moved left by half the text
                    // width.
                    canvas.drawText(this.item.text, this.item.position - ((float) (this.textBounds.width() / 2)), (((float) this.clipBounds.height()) - this.item.yPosition) - ((float) (this.bitmap.getHeight() / 2)), this.item.textPaint);
                } else if (this.item.circled) {
                    // This paint belongs to this point alone (addPoint copies it), so changing its
                    // alignment and alpha here does not reach the caller's paint. Centre alignment
                    // makes every x below the text's centre.
                    this.item.textPaint.setTextAlign(Paint.Align.CENTER);
                    // Near the left edge, alpha grows with position and the text is pinned so it
                    // does not clip. For a text 40 px wide, half is 20; a point at x 10 gets alpha
                    // 10*255/20 = 127, and its text is centred at x 20.
                    if (this.item.position < ((float) (this.textBounds.width() / 2))) {
                        this.item.textPaint.setAlpha((int) ((this.item.position * 255.0f) / ((float) (this.textBounds.width() / 2))));
                        // When there is room above (height larger than yPosition plus text
                        // height), the text goes two radii above the circle; otherwise it goes
                        // below, with its top two radii under the point.
                        if (((float) this.clipBounds.height()) > this.item.yPosition + ((float) this.textBounds.height())) {
                            canvas.drawText(this.item.text, (float) (this.textBounds.width() / 2), (((float) this.clipBounds.height()) - this.item.yPosition) - ((float) (this.item.radius * 2)), this.item.textPaint);
                            return;
                        }
                        canvas.drawText(this.item.text, (float) (this.textBounds.width() / 2), (((float) this.clipBounds.height()) - this.item.yPosition) + ((float) this.textBounds.height()) + ((float) (this.item.radius * 2)), this.item.textPaint);
                        return;
                    } else if (this.item.position + ((float) (this.textBounds.width() / 2)) > ((float) this.clipBounds.width())) {
                        this.item.textPaint.setAlpha((int) (255.0d * (1.0d - ((double) ((this.item.position - ((float) this.clipBounds.width())) / ((float) this.textBounds.width()))))));
                        if (((float) this.clipBounds.height()) > this.item.yPosition + ((float) this.textBounds.height())) {
                            canvas.drawText(this.item.text, (float) (this.clipBounds.width() - (this.textBounds.width() / 2)), (((float) this.clipBounds.height()) - this.item.yPosition) - ((float) (this.item.radius * 2)), this.item.textPaint);
                            return;
                        } else {
                            canvas.drawText(this.item.text, (float) (this.clipBounds.width() - (this.textBounds.width() / 2)), (((float) this.clipBounds.height()) - this.item.yPosition) + ((float) this.textBounds.height()) + ((float) (this.item.radius * 2)), this.item.textPaint);
                            return;
                        }
                    } else {
                        // Alpha must be reset to full here because an earlier frame near an edge
                        // may have lowered it on this same paint.
                        this.item.textPaint.setAlpha(255);
                        if (((float) this.clipBounds.height()) > this.item.yPosition + ((float) this.textBounds.height())) {
                            canvas.drawText(this.item.text, this.item.position, (((float) this.clipBounds.height()) - this.item.yPosition) - ((float) (this.item.radius * 2)), this.item.textPaint);
                            return;
                        }
                        canvas.drawText(this.item.text, this.item.position, (((float) this.clipBounds.height()) - this.item.yPosition) + ((float) this.textBounds.height()) + ((float) (this.item.radius * 2)), this.item.textPaint);
                        return;
                    }
                } else {
                    // Points with neither circle nor icon get their text one radius above the
                    // point, shifted left by half its width.
                    canvas.drawText(this.item.text, this.item.position - ((float) (this.textBounds.width() / 2)), (((float) this.clipBounds.height()) - this.item.yPosition) - ((float) this.item.radius), this.item.textPaint);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Child view for one axis label. bounds holds the text size measured when the label was added,
     * not the view's size.
     */
    private class AxisLabelView extends View {
        AxisLabel label;
        Rect bounds = new Rect();

        public AxisLabelView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            // Labels outside 0..viewWidth are skipped. The test uses the whole view width, not
            // this child's width.
            if (!(this.label.position < 0.0f) && !(this.label.position > Plot.this.viewWidth)) {
                // Fades in at the left edge. For text 30 px wide and position 5: alpha = 5*255/15
                // = 85.
                if (this.label.position < ((float) (this.bounds.width() / 2))) {
                    this.label.textPaint.setAlpha((int) ((this.label.position * 255.0f) / ((float) (this.bounds.width() / 2))));
                } else if (this.label.position > Plot.this.viewWidth - ((float) this.bounds.width())) {
                    this.label.textPaint.setAlpha((int) (255.0d * (1.0d - ((double) (((this.label.position - Plot.this.viewWidth) + ((float) this.bounds.width())) / ((float) this.bounds.width()))))));
                } else {
                    this.label.textPaint.setAlpha(255);
                }
                // There are four layouts. Non-inverted labels sit in the bottom band: text only
                // for vertical, or a circle at the top edge with text below it. Inverted labels
                // sit in the top band: text at the top for vertical, or a circle at the bottom
                // edge with text above it.
                if (!this.label.inverted) {
                    if (this.label.vertical) {
                        // The clamp writes back into label.position so the text stays between half
                        // its width and viewWidth - width - rightInset. The next refreshPositions
                        // or onLayout overwrites it again from value.
                        if (this.label.position < ((float) (this.bounds.width() / 2))) {
                            this.label.position = (float) (this.bounds.width() / 2);
                        } else if (this.label.position > (Plot.this.viewWidth - ((float) this.bounds.width())) - Plot.this.rightInset) {
                            this.label.position = (Plot.this.viewWidth - ((float) this.bounds.width())) - Plot.this.rightInset;
                        }
                        this.label.textPaint.setTextAlign(Paint.Align.CENTER);
                        // Baseline is three circle sizes plus two text heights down, which keeps
                        // it below where the circle style would draw.
                        canvas.drawText(this.label.text, Math.max(this.label.position, 0.0f), (float) ((this.label.size * 3) + (this.bounds.height() * 2)), this.label.textPaint);
                    } else {
                        // The circle centre sits at y = size with radius size, so it touches the
                        // band's top edge.
                        canvas.drawCircle(this.label.position, (float) this.label.size, (float) this.label.size, this.label.circlePaint);
                        this.label.textPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(this.label.text, Math.max(this.label.position, 0.0f), (float) ((this.label.size * 2) + this.bounds.height()), this.label.textPaint);
                    }
                } else if (this.label.vertical) {
                    if (this.label.position < ((float) (this.bounds.width() / 2))) {
                        this.label.position = (float) (this.bounds.width() / 2);
                    } else if (this.label.position > (Plot.this.viewWidth - ((float) this.bounds.width())) - Plot.this.rightInset) {
                        this.label.position = (Plot.this.viewWidth - ((float) this.bounds.width())) - Plot.this.rightInset;
                    }
                    this.label.textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(this.label.text, Math.max(this.label.position, 0.0f), (float) this.bounds.height(), this.label.textPaint);
                } else {
                    // The circle touches the band's bottom edge, and the text baseline sits two
                    // sizes above that edge.
                    canvas.drawCircle(this.label.position, ((float) canvas.getHeight()) - ((float) this.label.size), (float) this.label.size, this.label.circlePaint);
                    this.label.textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(this.label.text, Math.max(this.label.position, 0.0f), (float) (canvas.getHeight() - (this.label.size * 2)), this.label.textPaint);
                }
            }
        }
    }

    /**
     * Child view for one y-value label. Plain and vertical labels get the band left of the plot
     * (0..leftInset); inverted ones get the full view width.
     */
    private class TextLabelView extends View {
        TextLabel label;
        Rect bounds = new Rect();

        public TextLabelView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            // If inverted is set, the text is rotated +90 whatever vertical is. If only vertical
            // is set, it is rotated -90. If neither is set, a circle and right-aligned text are
            // drawn.
            if (this.label.vertical || this.label.inverted) {
                if (!this.label.vertical || this.label.inverted) {
                    this.label.textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.save();
                    // After rotating +90, a canvas point (x', y') lands on the screen at (-y',
                    // x'). So x' = height - position becomes the label's screen height, and y' =
                    // -width + textHeight puts the baseline one text height in from the right
                    // edge; the text reads top to bottom.
                    canvas.rotate(90.0f);
                    canvas.drawText(this.label.text, ((float) canvas.getHeight()) - this.label.position, ((float) (-canvas.getWidth())) + ((float) this.bounds.height()), this.label.textPaint);
                    canvas.restore();
                    return;
                }
                this.label.textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.save();
                // After rotating -90, (x', y') lands on the screen at (y', -x'). So x' = position
                // - height again gives screen y = height - position, and the baseline sits one
                // text height in from the left edge; the text reads bottom to top.
                canvas.rotate(-90.0f);
                canvas.drawText(this.label.text, (-((float) canvas.getHeight())) + this.label.position, (float) this.bounds.height(), this.label.textPaint);
                canvas.restore();
                return;
            }
            // The circle touches the right edge of the left band, at the label's height.
            canvas.drawCircle(((float) canvas.getWidth()) - ((float) this.label.size), ((float) canvas.getHeight()) - this.label.position, (float) this.label.size, this.label.circlePaint);
            this.label.textPaint.setTextAlign(Paint.Align.RIGHT);
            // Near the bottom (position below half the text height) the baseline is put on the
            // marker so the text stays inside. Elsewhere it moves down half a text height so the
            // text is centred on the marker.
            if (((float) (this.bounds.height() / 2)) > this.label.position) {
                canvas.drawText(this.label.text, (((float) canvas.getWidth()) - ((float) (this.label.size * 2))) - (Plot.this.smallPadding / 2.0f), ((float) canvas.getHeight()) - this.label.position, this.label.textPaint);
                return;
            }
            canvas.drawText(this.label.text, (((float) canvas.getWidth()) - ((float) (this.label.size * 2))) - (Plot.this.smallPadding / 2.0f), (((float) canvas.getHeight()) - this.label.position) + ((float) (this.bounds.height() / 2)), this.label.textPaint);
        }
    }

    /**
     * Child view spanning the plot area that fills one rectangle's pixel bounds.
     */
    private class RectView extends View {
        RectItem rect;

        public RectView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            // Skips rectangles that are wholly scrolled off to the left.
            if (this.rect.bounds.right < 0) {
                return;
            }
            // leftInset equals innerRect.left when outerRect.left is the left padding, so this
            // limit is this child's width. Rectangles that start past it are skipped.
            if (!(this.rect.bounds.left > Plot.this.viewWidth - Plot.this.rightInset - Plot.this.leftInset)) {
                canvas.drawRect(this.rect.bounds, this.rect.paint);
            }
        }
    }

    /**
     * Child view spanning the plot area that draws one line, using the same off-screen tests as
     * RectView.
     */
    private class LineView extends View {
        LineItem line;
        Path path = new Path();

        public LineView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            if (this.line.bounds.right < 0) {
                return;
            }
            if (!(this.line.bounds.left > Plot.this.viewWidth - Plot.this.rightInset - Plot.this.leftInset)) {
                // addLine clears the path effect, so the curved branch is taken only if a path
                // effect is set on the paint afterwards. The curve is a quadratic from the start
                // point to the end, with its control point at half the end x and at the end's y.
                if (this.line.paint.getPathEffect() != null) {
                    this.path.moveTo((float) this.line.bounds.left, (float) this.line.bounds.top);
                    this.path.quadTo((float) (this.line.bounds.right / 2), (float) this.line.bounds.bottom, (float) this.line.bounds.right, (float) this.line.bounds.bottom);
                    canvas.drawPath(this.path, this.line.paint);
                    return;
                }
                canvas.drawLine((float) this.line.bounds.left, (float) this.line.bounds.top, (float) this.line.bounds.right, (float) this.line.bounds.bottom, this.line.paint);
            }
        }
    }

    /**
     * Turns a fling into a Scroller fling that starts at the current scrollOffset with unbounded
     * limits; setScrollValue does the clamping on each tick. The shared animator then runs for the
     * scroller's duration to step it.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Replaces the horizontal velocity with the full speed, signed as signedVelocity
            // decides.
            velocityX = Plot.signedVelocity(velocityX, velocityY, e2.getX(), e2.getY());
            Plot.this.scroller.fling((int) Plot.this.scrollOffset, 0, (int) (-velocityX), 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            Plot.this.animator.setDuration(Plot.this.scroller.getDuration());
            Plot.this.animator.start();
            return false;
        }
    }

    /**
     * Log tag used for touch and layout errors.
     */
    static final String TAG = ("weatherCode" + Plot.class.getSimpleName());
    /**
     * Created in setup; holds the fling's current x, which is fed into setScrollValue.
     */
    Scroller scroller;
    /**
     * Made in setup with values 0..3. Its update callback serves as a per-frame tick that advances
     * the scroller, and it cancels itself once the scroller finishes.
     */
    ValueAnimator animator;
    /**
     * Null until setup runs. Until then onTouchEvent logs and returns false.
     */
    GestureDetector gestureDetector;
    /**
     * Raw screen coordinates of the last touch event, used to tell mostly vertical moves from
     * horizontal ones.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Item lists in the order they were added. Add methods return indexes into them, which stay
     * valid until clearAll.
     */
    private List<PointItem> pointItems = new ArrayList();
    private List<RectItem> rectItems = new ArrayList();
    private List<LineItem> lineItems = new ArrayList();
    /**
     * Labels drawn in the bottom band. addVerticalAxisLabel puts its second copy here.
     */
    private List<AxisLabel> xLabels = new ArrayList();
    private List<TextLabel> textLabels = new ArrayList();
    /**
     * Labels drawn in the top band; only addVerticalAxisLabel adds to this list.
     */
    private List<AxisLabel> yLabels = new ArrayList();
    /**
     * Title text, drawn at titleX/titleY when it is not null.
     */
    String labelText = "";
    String labelTextX = "";
    String labelTextY = "";
    /**
     * Colour for the title, axis captions and axis lines.
     */
    int color = Color.BLACK;
    /**
     * Default label visibility given to points added later; setShowLabel also updates existing
     * points.
     */
    boolean showLabel = false;
    float titleTextSize = WeatherUnits.spToPixels(getContext(), 12.0f);
    float yTextSize = WeatherUnits.spToPixels(getContext(), 10.0f);
    float xTextSize = WeatherUnits.spToPixels(getContext(), 12.0f);
    int titleX = 0;
    int titleY = 0;
    Paint titlePaint = null;
    Paint labelXPaint = null;
    Paint labelYPaint = null;
    Paint rectPaint = null;
    Paint shadowPaint = null;
    int rectColor = -5051406;
    /**
     * Padded drawing area. It extends to extentWidth when that is wider than the view.
     */
    RectF outerRect = null;
    /**
     * Background rectangle filled with rectPaint: innerRect clipped on the right to viewWidth -
     * rightInset.
     */
    RectF clipRect = null;
    /**
     * Area that data ranges map onto; its width may exceed the view, which is what makes scrolling
     * possible.
     */
    RectF innerRect = null;
    /**
     * The mapping divides by maxX - minX and maxY - minY, so each pair must differ; equal values
     * give infinite or NaN positions.
     */
    float minY = 0.0f;
    float maxY = 1.0f;
    float minX = 0.0f;
    float maxX = 1.0f;
    float suggestedMinWidth = 100.0f;
    float suggestedMinHeight = 100.0f;
    /**
     * Width of the scrollable content. When it is larger than viewWidth, the plot can scroll and
     * bounceBack acts.
     */
    float extentWidth;
    /**
     * Both start at suggestedMinWidth (100). onSizeChanged replaces viewWidth and the XML
     * attributes may replace extentWidth.
     */
    float viewWidth = this.extentWidth = this.suggestedMinWidth;
    float viewHeight = this.suggestedMinHeight;
    float unitPadding = WeatherUnits.spToPixels(getContext(), 10.0f);
    float smallPadding = WeatherUnits.dpToPixels(getContext(), 5.0f);
    /**
     * Space left of the plot for y labels. The XML constructor sets it to four times unitPadding,
     * and onSizeChanged widens it to fit the widest plain text label.
     */
    float leftPadding = this.unitPadding;
    /**
     * Distances from the view's left and right edges to the plot area, set in onSizeChanged.
     */
    float leftInset = 0.0f;
    float rightInset = 0.0f;
    /**
     * Set only by the copy constructor; setup passes it to the GestureDetector.
     */
    Context context = null;
    /**
     * Horizontal pixel shift added to every mapped x. The setters keep it between -(innerRect
     * width) + viewWidth - leftInset - rightInset and 0.
     */
    float scrollOffset = 1.0f;
    /**
     * Value scrollOffset had before its latest change.
     */
    float previousScroll = 0.0f;
    /**
     * Raw x of the previous drag event; each move shifts scrollOffset by the distance from it.
     */
    float scrollAnchor = 0.0f;

    /**
     * Reads the PlotTemp styled attributes by index, keeping the field defaults for any that are
     * missing. An exception is printed and stops the remaining reads, and the array is recycled in
     * every case before the paints are built.
     */
    public Plot(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlotTemp, 0, 0);
        try {
            this.labelText = a.getString(6);
            this.color = a.getColor(1, this.color);
            this.showLabel = a.getBoolean(2, this.showLabel);
            this.titleTextSize = a.getDimension(3, this.titleTextSize);
            this.yTextSize = a.getDimension(4, this.yTextSize);
            this.labelTextX = a.getString(7);
            this.xTextSize = a.getDimension(5, this.xTextSize);
            this.labelTextY = a.getString(8);
            this.rectColor = a.getColor(0, this.rectColor);
            this.minY = a.getFloat(14, this.minY);
            this.maxY = a.getFloat(10, this.maxY);
            this.minX = a.getFloat(13, this.minX);
            this.maxX = a.getFloat(9, this.maxX);
            this.unitPadding = a.getDimension(15, this.unitPadding);
            // leftPadding is derived from the unitPadding just read, so it follows a custom value.
            this.leftPadding = this.unitPadding * 4.0f;
            this.suggestedMinWidth = a.getDimension(12, this.suggestedMinWidth);
            this.suggestedMinHeight = a.getDimension(11, this.suggestedMinHeight);
            this.extentWidth = a.getDimension(16, this.extentWidth);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
        initPaints();
    }

    /**
     * Copies the settings of another Plot but none of its items or scroll state. The paints and
     * rectangles copied from it are replaced by new ones in initPaints, so the two plots share no
     * Paint or RectF.
     */
    public Plot(Context context, Plot plot) {
        super(context);
        this.context = context;
        this.labelText = plot.labelText;
        this.labelTextX = plot.labelTextX;
        this.labelTextY = plot.labelTextY;
        this.color = plot.color;
        this.showLabel = plot.showLabel;
        this.titleTextSize = plot.titleTextSize;
        this.yTextSize = plot.yTextSize;
        this.xTextSize = plot.xTextSize;
        this.titleX = plot.titleX;
        this.titleY = plot.titleY;
        this.titlePaint = plot.titlePaint;
        this.labelXPaint = plot.labelXPaint;
        this.labelYPaint = plot.labelYPaint;
        this.rectPaint = plot.rectPaint;
        this.shadowPaint = plot.shadowPaint;
        this.rectColor = plot.rectColor;
        this.outerRect = plot.outerRect;
        this.clipRect = plot.clipRect;
        this.innerRect = plot.innerRect;
        this.minY = plot.minY;
        this.maxY = plot.maxY;
        this.minX = plot.minX;
        this.maxX = plot.maxX;
        this.suggestedMinWidth = plot.suggestedMinWidth;
        this.suggestedMinHeight = plot.suggestedMinHeight;
        this.extentWidth = plot.extentWidth;
        this.unitPadding = plot.unitPadding;
        this.smallPadding = plot.smallPadding;
        this.leftPadding = plot.leftPadding;
        initPaints();
    }

    /**
     * Returns the fling speed sqrt(vx² + vy²), signed by the cross product x*vy - y*vx of the end
     * point and the velocity. For a fling ending at (100, 200) with velocity (-300, 0): speed 300,
     * cross 60000, result +300.
     */
    private static float signedVelocity(float xVelocity, float yVelocity, float lastX, float lastY) {
        return ((float) Math.sqrt((xVelocity * xVelocity) + (yVelocity * yVelocity))) * Math.signum(((-lastY) * xVelocity) + (lastX * yVelocity));
    }

    /**
     * Builds new rectangles and paints from the current colour and size fields.
     * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default.
     */
    private void initPaints() {
        // Requests a hardware layer, except in the layout editor.
        setLayerToHW(this);
        this.outerRect = new RectF();
        this.clipRect = new RectF();
        this.innerRect = new RectF();
        this.titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.titlePaint.setColor(this.color);
        this.titlePaint.setTextSize(this.titleTextSize);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        // labelXPaint takes yTextSize and labelYPaint takes xTextSize.
        this.labelXPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelXPaint.setColor(this.color);
        this.labelXPaint.setTextSize(this.yTextSize);
        this.labelXPaint.setTextAlign(Paint.Align.RIGHT);
        this.labelYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelYPaint.setColor(this.color);
        this.labelYPaint.setTextSize(this.xTextSize);
        this.labelYPaint.setTextAlign(Paint.Align.LEFT);
        this.rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.rectPaint.setColor(this.rectColor);
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shadowPaint.setColor(Color.GRAY);
        this.shadowPaint.setMaskFilter(new BlurMaskFilter(4.0f, BlurMaskFilter.Blur.NORMAL));
        setWillNotDraw(false);
    }

    /**
     * Invalidates and requests a new layout, so onLayout re-maps every item and re-attaches the
     * child views.
     */
    private void refresh() {
        invalidate();
        requestLayout();
    }

    /**
     * Returns the rect's index in rectItems. The paint is kept by reference, so a gradient shader
     * set in onLayout lands on the caller's paint.
     */
    public int addRect(float x1, float y1, float x2, float y2, Paint paint) {
        RectItem rect = new RectItem();
        rect.startX = x1;
        rect.startY = y1;
        rect.endX = x2;
        rect.endY = y2;
        rect.paint = paint;
        rect.bounds = new Rect();
        rect.view = new RectView(getContext());
        rect.gradientSource = null;
        this.rectItems.add(rect);
        rect.view.rect = rect;
        refresh();
        return this.rectItems.size() - 1;
    }

    /**
     * Same as the other addRect, but the rect may also supply the gradient chosen in onLayout.
     */
    public int addRect(float x1, float y1, float x2, float y2, Paint paint, GradientShader gradientSource) {
        RectItem rect = new RectItem();
        rect.startX = x1;
        rect.startY = y1;
        rect.endX = x2;
        rect.endY = y2;
        rect.paint = paint;
        rect.bounds = new Rect();
        rect.view = new RectView(getContext());
        rect.gradientSource = gradientSource;
        this.rectItems.add(rect);
        rect.view.rect = rect;
        refresh();
        return this.rectItems.size() - 1;
    }

    /**
     * Returns the point's index. textPaint is copied so PointView can change alignment and alpha
     * per point; circlePaint is shared with the caller.
     */
    public int addPoint(String text, float x, float y, Paint circlePaint, Paint textPaint) {
        PointItem point = new PointItem();
        point.text = text;
        point.value = x;
        // value holds the x data value and yValue the y data value; refreshPositions and onLayout
        // map them to pixels.
        point.yValue = y;
        // Circle radius in pixels; label offsets are counted in multiples of it.
        point.radius = 3;
        point.circlePaint = circlePaint;
        point.textPaint = new Paint(textPaint);
        point.view = new PointView(getContext());
        this.pointItems.add(point);
        point.view.item = point;
        point.circled = true;
        point.showLabel = getShowLabel();
        refresh();
        return this.pointItems.size() - 1;
    }

    /**
     * Adds a plain y label to the left band. The text bounds are measured now with the caller's
     * paint, which is kept, not copied, so later paint changes do not update the bounds.
     */
    public int addTextLabel(String text, float position, Paint circlePaint, Paint textPaint) {
        TextLabel label = new TextLabel();
        label.text = text;
        label.value = position;
        label.size = 3;
        label.circlePaint = circlePaint;
        label.textPaint = textPaint;
        label.vertical = false;
        label.inverted = false;
        TextLabelView view = new TextLabelView(getContext());
        label.view = view;
        this.textLabels.add(label);
        view.label = label;
        label.textPaint.getTextBounds(label.text, 0, label.text.length(), view.bounds);
        refresh();
        return this.textLabels.size() - 1;
    }

    /**
     * Adds a point drawn as an icon. The bitmap is built only in setup, so setup must be called
     * after this. setup also puts a colour filter on the caller's circlePaint.
     */
    public void addIconPoint(String text, float x, float y, Paint circlePaint, Paint textPaint, int iconResId, int iconWidth, int iconHeight, double angle) {
        PointItem point = new PointItem();
        point.text = text;
        point.value = x;
        point.yValue = y;
        point.radius = 3;
        point.circlePaint = circlePaint;
        point.textPaint = new Paint(textPaint);
        point.iconResId = iconResId;
        point.iconWidth = iconWidth;
        point.iconHeight = iconHeight;
        point.angle = angle;
        point.view = new PointView(getContext());
        this.pointItems.add(point);
        point.view.item = point;
        point.hasBitmap = true;
        point.circled = false;
        point.showLabel = getShowLabel();
        refresh();
    }

    /**
     * Adds a label to the bottom band and returns its index in xLabels. vertical chooses the
     * text-only style over the circle style.
     */
    public int addAxisLabel(String text, float position, Paint circlePaint, Paint textPaint, boolean vertical) {
        AxisLabel label = new AxisLabel();
        label.text = text;
        label.value = position;
        label.size = 3;
        label.circlePaint = circlePaint;
        label.textPaint = new Paint(textPaint);
        label.vertical = vertical;
        AxisLabelView view = new AxisLabelView(getContext());
        label.view = view;
        this.xLabels.add(label);
        view.label = label;
        label.textPaint.getTextBounds(label.text, 0, label.text.length(), view.bounds);
        refresh();
        return this.xLabels.size() - 1;
    }

    /**
     * Stores the caller's paint and clears its path effect, which turns the line drawn by LineView
     * from a curve into a straight line. Returns the line's index.
     */
    public int addLine(float x1, float y1, float x2, float y2, Paint paint) {
        LineItem line = new LineItem();
        line.startX = x1;
        line.startY = y1;
        line.endX = x2;
        line.endY = y2;
        line.paint = paint;
        line.paint.setPathEffect(null);
        line.bounds = new Rect();
        line.view = new LineView(getContext());
        this.lineItems.add(line);
        line.view.line = line;
        refresh();
        return this.lineItems.size() - 1;
    }

    /**
     * Adds a y label drawn rotated at the right edge: inverted labels are laid out over the full
     * view width. Both paints are copied.
     */
    public void addRightTextLabel(String text, float position, Paint circlePaint, Paint textPaint) {
        TextLabel label = new TextLabel();
        label.text = text;
        label.value = position;
        label.size = 3;
        label.circlePaint = new Paint(circlePaint);
        label.textPaint = new Paint(textPaint);
        label.vertical = false;
        label.inverted = true;
        TextLabelView view = new TextLabelView(getContext());
        label.view = view;
        this.textLabels.add(label);
        view.label = label;
        label.textPaint.getTextBounds(label.text, 0, label.text.length(), view.bounds);
        refresh();
    }

    /**
     * Adds a y label drawn rotated -90 at the left edge of the left band. Both paints are kept by
     * reference.
     */
    public void addVerticalTextLabel(String text, float position, Paint circlePaint, Paint textPaint) {
        TextLabel label = new TextLabel();
        label.text = text;
        label.value = position;
        label.size = 3;
        label.circlePaint = circlePaint;
        label.textPaint = textPaint;
        label.vertical = true;
        label.inverted = false;
        TextLabelView view = new TextLabelView(getContext());
        label.view = view;
        this.textLabels.add(label);
        view.label = label;
        label.textPaint.getTextBounds(label.text, 0, label.text.length(), view.bounds);
        refresh();
    }

    /**
     * Empties every list and removes the child views; indexes returned earlier no longer refer to
     * anything.
     */
    public void clearAll() {
        this.pointItems.clear();
        this.rectItems.clear();
        this.lineItems.clear();
        this.xLabels.clear();
        this.yLabels.clear();
        this.textLabels.clear();
        removeAllViews();
        refresh();
    }

    /**
     * Re-maps all horizontally scrolling items from data units to pixels with the current
     * scrollOffset, then invalidates them; it runs on every scroll step instead of a full layout.
     * With minX 0, maxX 24, an inner width of 480, value 6 and scrollOffset -100: 6*480/24 - 100 =
     * 20. Text labels are left alone because they do not scroll.
     */
    void refreshPositions() {
        for (AxisLabel label : this.xLabels) {
            label.position = ((label.value - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX);
            label.position += this.scrollOffset;
            label.view.invalidate();
        }
        for (AxisLabel yLabel : this.yLabels) {
            yLabel.position = ((yLabel.value - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX);
            yLabel.position += this.scrollOffset;
            yLabel.view.invalidate();
        }
        for (RectItem rect : this.rectItems) {
            float x1 = ((rect.startX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
            float y1 = ((rect.startY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
            float x2 = ((rect.endX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
            float y2 = ((rect.endY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
            rect.bounds.set((int) x1, (int) (this.innerRect.bottom - this.innerRect.top - y1), (int) x2, (int) (this.innerRect.bottom - this.innerRect.top - y2));
            rect.view.invalidate();
        }
        for (LineItem line : this.lineItems) {
            // lines drawn as curves keep their bounds
            if (line.paint.getPathEffect() == null) {
                float x1 = ((line.startX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
                float y1 = ((line.startY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                float x2 = ((line.endX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
                float y2 = ((line.endY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                line.bounds.set((int) x1, (int) (this.innerRect.bottom - this.innerRect.top - y1), (int) x2, (int) (this.innerRect.bottom - this.innerRect.top - y2));
            }
            line.view.invalidate();
        }
        // Points keep yPosition measured upward; PointView does the flip.
        for (PointItem point : this.pointItems) {
            point.position = ((point.value - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX);
            point.position += this.scrollOffset;
            // For points, value holds the x data value and yValue holds the y data value.
            point.yPosition = ((point.yValue - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
            point.view.invalidate();
        }
        invalidate();
    }

    /**
     * Readies the plot for touch and builds icon bitmaps; call it after adding items. It resets
     * the scroll to its initial value and creates the scroller (with flywheel) and the tick
     * animator.
     */
    public void setup() {
        this.scrollOffset = 1.0f;
        this.scroller = new Scroller(getContext(), null, true);
        // The animated values are never read. Each update moves the scroller one step, applies its
        // x and re-maps positions, and the animator cancels itself once the scroller is done.
        this.animator = ValueAnimator.ofFloat(0.0f, 3.0f);
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!Plot.this.scroller.isFinished()) {
                    Plot.this.scroller.computeScrollOffset();
                    Plot.this.setScrollValue((float) Plot.this.scroller.getCurrX());
                    Plot.this.refreshPositions();
                    return;
                }
                Plot.this.animator.cancel();
            }
        });
        this.gestureDetector = new GestureDetector(this.context, new FlingListener());
        this.gestureDetector.setIsLongpressEnabled(true);
        boolean refresh = false;
        for (PointItem point : this.pointItems) {
            if (point.hasBitmap) {
                // The icon is drawn into a new iconWidth × iconHeight bitmap, rotated by -angle
                // about the bitmap's centre.
                Drawable myDrawable = getResources().getDrawable(point.iconResId);
                point.view.bitmap = Bitmap.createBitmap(point.iconWidth, point.iconHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(point.view.bitmap);
                myDrawable.setBounds(0, 0, point.iconWidth, point.iconHeight);
                canvas.save();
                canvas.rotate((float) (-point.angle), (float) (point.iconWidth / 2), (float) (point.iconHeight / 2));
                myDrawable.draw(canvas);
                canvas.restore();
                // SRC_IN tints every drawn pixel with circlePaint's colour and keeps its alpha.
                // The filter stays on circlePaint, which PointView also uses to draw this bitmap.
                point.circlePaint.setColorFilter(new PorterDuffColorFilter(point.circlePaint.getColor(), PorterDuff.Mode.SRC_IN));
                Bitmap colorizedBitmap = Bitmap.createBitmap(point.view.bitmap.getWidth(), point.view.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(colorizedBitmap).drawBitmap(point.view.bitmap, 0.0f, 0.0f, point.circlePaint);
                point.view.bitmap = colorizedBitmap;
                refresh = true;
            }
        }
        // Re-maps and redraws only if at least one icon bitmap was built.
        if (refresh) {
            refreshPositions();
        }
    }

    /**
     * Adds a point with no circle or icon, whose text is drawn with circlePaint one radius (5 px)
     * above the point.
     */
    public void addPlainPoint(String text, float x, float y, Paint circlePaint) {
        PointItem point = new PointItem();
        point.text = text;
        point.value = x;
        point.yValue = y;
        point.radius = 5;
        point.circlePaint = circlePaint;
        point.textPaint = circlePaint;
        point.view = new PointView(getContext());
        this.pointItems.add(point);
        point.view.item = point;
        point.circled = false;
        point.showLabel = this.showLabel;
        refresh();
    }

    /**
     * Adds two labels with the same text and value: an inverted one in yLabels for the top band
     * and a plain one in xLabels for the bottom band. Each gets its own copy of textPaint, and
     * both share circlePaint.
     */
    public void addVerticalAxisLabel(String text, float position, Paint circlePaint, Paint textPaint, boolean vertical) {
        AxisLabel labelStart = new AxisLabel();
        labelStart.text = text;
        labelStart.value = position;
        labelStart.size = 3;
        labelStart.circlePaint = circlePaint;
        labelStart.textPaint = new Paint(textPaint);
        labelStart.vertical = vertical;
        labelStart.inverted = true;
        AxisLabelView viewStart = new AxisLabelView(getContext());
        labelStart.view = viewStart;
        this.yLabels.add(labelStart);
        viewStart.label = labelStart;
        labelStart.textPaint.getTextBounds(labelStart.text, 0, labelStart.text.length(), viewStart.bounds);
        AxisLabel labelEnd = new AxisLabel();
        labelEnd.text = text;
        labelEnd.value = position;
        labelEnd.size = 3;
        labelEnd.circlePaint = circlePaint;
        labelEnd.textPaint = new Paint(textPaint);
        labelEnd.vertical = vertical;
        labelEnd.inverted = false;
        AxisLabelView viewEnd = new AxisLabelView(getContext());
        labelEnd.view = viewEnd;
        this.xLabels.add(labelEnd);
        viewEnd.label = labelEnd;
        labelEnd.textPaint.getTextBounds(labelEnd.text, 0, labelEnd.text.length(), viewEnd.bounds);
        refresh();
    }

    /**
     * Clears the finished bounce so its fill-after translation does not stay on the view.
     */
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        clearAnimation();
    }

    /**
     * Clears to transparent, fills the plot background and draws the axes. The y axis is a
     * vertical line one pixel left of the plot, topped by two arrowhead strokes; the x axis runs
     * along the bottom 2*smallPadding past the plot's right edge and ends in an arrowhead. The
     * child views draw over this afterwards.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0, PorterDuff.Mode.SRC);
        canvas.drawRect(this.clipRect, this.rectPaint);
        canvas.drawLine(this.leftInset - 1.0f, this.innerRect.top - (this.smallPadding * 2.0f), this.leftInset - 1.0f, this.innerRect.bottom, this.titlePaint);
        canvas.drawLine(this.leftInset - 1.0f, this.innerRect.top - (this.smallPadding * 2.0f), (this.leftInset - this.smallPadding) - 1.0f, this.innerRect.top, this.titlePaint);
        canvas.drawLine(this.leftInset - 1.0f, this.innerRect.top - (this.smallPadding * 2.0f), (this.leftInset + this.smallPadding) - 1.0f, this.innerRect.top, this.titlePaint);
        canvas.drawLine(this.leftInset, this.innerRect.bottom + 1.0f, (this.smallPadding * 2.0f) + (this.viewWidth - this.rightInset), this.innerRect.bottom + 1.0f, this.titlePaint);
        canvas.drawLine(this.viewWidth - this.rightInset, (this.innerRect.bottom - this.smallPadding) + 1.0f, (this.viewWidth - this.rightInset) + (this.smallPadding * 2.0f), this.innerRect.bottom + 1.0f, this.titlePaint);
        canvas.drawLine(this.viewWidth - this.rightInset, (this.innerRect.bottom + this.smallPadding) + 1.0f, (this.viewWidth - this.rightInset) + (this.smallPadding * 2.0f), this.innerRect.bottom + 1.0f, this.titlePaint);
        // The captions can be null, because styled attribute strings are null when not set.
        if (this.labelText != null) {
            canvas.drawText(this.labelText, (float) this.titleX, (float) this.titleY, this.titlePaint);
        }
        if (this.labelTextX != null) {
            // x caption, right-aligned at the plot's right edge, with its baseline at the bottom
            // of outerRect.
            canvas.drawText(this.labelTextX, this.viewWidth - this.rightInset, this.outerRect.bottom, this.labelXPaint);
        }
        if (this.labelTextY != null) {
            // y caption, left-aligned, on the title's baseline.
            canvas.drawText(this.labelTextY, this.smallPadding, (float) this.titleY, this.labelYPaint);
        }
    }

    /**
     * Detaches all children, then lays out, maps and re-adds each item. Adding order sets drawing
     * order: text labels, bottom labels, top labels, rects, lines, then points on top. If anything
     * throws, the failure is logged and the whole pass runs again until it completes.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean success;
        do {
            try {
                success = true;
                removeAllViews();
                for (TextLabel label : this.textLabels) {
                    if (label.inverted) {
                        // Inverted text labels span the whole width so they can draw at the right
                        // edge; the others get only the band left of the plot.
                        label.view.layout(0, (int) this.outerRect.top, (int) this.viewWidth, (int) this.innerRect.bottom);
                    } else {
                        label.view.layout(0, (int) this.outerRect.top, (int) this.leftInset, (int) this.innerRect.bottom);
                    }
                    // Pixel height above the bottom of innerRect, without scrollOffset.
                    label.position = ((label.value - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                    addView(label.view);
                }
                for (AxisLabel xLabel : this.xLabels) {
                    // Bottom band: from the bottom of innerRect to the bottom of outerRect.
                    xLabel.view.layout((int) this.leftInset, (int) this.innerRect.bottom, (int) (this.viewWidth - this.rightInset), (int) this.outerRect.bottom);
                    xLabel.position = ((xLabel.value - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX);
                    xLabel.position += this.scrollOffset;
                    addView(xLabel.view);
                }
                for (AxisLabel yLabel : this.yLabels) {
                    // Top band: from the top of outerRect to the top of innerRect.
                    yLabel.view.layout((int) this.leftInset, (int) this.outerRect.top, (int) (this.viewWidth - this.rightInset), (int) this.innerRect.top);
                    yLabel.position = ((yLabel.value - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX);
                    yLabel.position += this.scrollOffset;
                    addView(yLabel.view);
                }
                // the gradient spans the rect with the highest start among those with a gradient source
                RectItem gradientRect = null;
                // Because gradientTop starts at 0, a rect whose start maps at or below the bottom
                // (y1 ≤ 0) is never chosen. gradientBottom is replaced whenever a rect is chosen.
                float gradientTop = 0.0f;
                float gradientBottom = 1.0E7f;
                for (RectItem rect : this.rectItems) {
                    rect.view.layout((int) this.innerRect.left, (int) this.innerRect.top, (int) (this.viewWidth - this.rightInset), (int) this.innerRect.bottom);
                    float x1 = ((rect.startX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
                    float y1 = ((rect.startY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                    float x2 = ((rect.endX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
                    float y2 = ((rect.endY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                    if (rect.gradientSource != null && gradientTop < y1) {
                        gradientRect = rect;
                        gradientTop = y1;
                        gradientBottom = y2;
                    }
                    rect.bounds.set((int) x1, (int) (this.innerRect.bottom - this.innerRect.top - y1), (int) x2, (int) (this.innerRect.bottom - this.innerRect.top - y2));
                    addView(rect.view);
                }
                if (gradientRect != null && gradientRect.gradientSource != null) {
                    // The vertical gradient runs in child coordinates from the pixel y of the
                    // chosen rect's end (start colour) to that of its start (end colour), and
                    // mirrors beyond them. It goes on that rect's paint, so any item sharing the
                    // paint gets it too.
                    Shader shader = new LinearGradient(0.0f, (float) ((int) (this.innerRect.bottom - this.innerRect.top - gradientBottom)), 0.0f, (float) ((int) (this.innerRect.bottom - this.innerRect.top - gradientTop)), gradientRect.gradientSource.getStartColor(), gradientRect.gradientSource.getEndColor(), Shader.TileMode.MIRROR);
                    gradientRect.paint.setShader(shader);
                }
                for (LineItem line : this.lineItems) {
                    line.view.layout((int) this.innerRect.left, (int) this.innerRect.top, (int) (this.viewWidth - this.rightInset), (int) this.innerRect.bottom);
                    float x1 = ((line.startX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
                    float y1 = ((line.startY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                    float x2 = ((line.endX - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX) + this.scrollOffset;
                    float y2 = ((line.endY - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                    line.bounds.set((int) x1, (int) (this.innerRect.bottom - this.innerRect.top - y1), (int) x2, (int) (this.innerRect.bottom - this.innerRect.top - y2));
                    addView(line.view);
                }
                for (PointItem point : this.pointItems) {
                    point.view.layout((int) this.innerRect.left, (int) this.innerRect.top, (int) (this.viewWidth - this.rightInset), (int) this.innerRect.bottom);
                    point.position = ((point.value - this.minX) * (this.innerRect.right - this.innerRect.left)) / (this.maxX - this.minX);
                    point.position += this.scrollOffset;
                    point.yPosition = ((point.yValue - this.minY) * (this.innerRect.bottom - this.innerRect.top)) / (this.maxY - this.minY);
                    addView(point.view);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                success = false;
                Log.e(TAG, "OnLayout fail");
            }
        } while (!success);
    }

    /**
     * The check uses the view passed in, but the layer type is set on this plot.
     */
    private void setLayerToHW(View v) {
        if (!v.isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Takes the larger of the spec size and padding plus the suggested minimum, whatever the spec
     * mode. An unspecified width of 0 with padding 8 + 8 and a minimum of 100 measures 116.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int minw = (getPaddingLeft() + getPaddingRight()) + getSuggestedMinimumWidth();
        int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
        int h = Math.max(MeasureSpec.getSize(heightMeasureSpec), (getPaddingBottom() + getPaddingTop()) + getSuggestedMinimumHeight());
        setMeasuredDimension(w, h);
    }

    /**
     * Works out the geometry everything else relies on. With no padding, w 400, h 300, extentWidth
     * 800, leftPadding 40, smallPadding 10, unitPadding 20 and titleTextSize 30: outerRect is
     * (0,0,800,300) and innerRect (42,52,768,218). leftInset is 42 and rightInset 32, so clipRect
     * is (42,52,368,218) and scrollOffset ranges from -(726) + 400 - 42 - 32 = -400 to 0.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = (float) w;
        this.viewHeight = (float) h;
        Rect bounds = new Rect();
        for (TextLabel label : this.textLabels) {
            label.textPaint.getTextBounds(label.text, 0, label.text.length(), bounds);
            // leftPadding only grows, to fit the widest plain text label plus smallPadding; a
            // later, narrower set of labels does not shrink it.
            if (this.leftPadding < ((float) bounds.width()) + this.smallPadding && !label.vertical && !label.inverted) {
                this.leftPadding = ((float) bounds.width()) + this.smallPadding;
            }
        }
        if (this.extentWidth > this.viewWidth) {
            this.outerRect.set((float) getPaddingLeft(), (float) getPaddingTop(), this.extentWidth - ((float) getPaddingRight()), ((float) h) - ((float) getPaddingBottom()));
        } else {
            this.outerRect.set((float) getPaddingLeft(), (float) getPaddingTop(), (this.viewWidth - ((float) getPaddingRight())) - ((float) getPaddingLeft()), ((float) h) - ((float) getPaddingBottom()));
        }
        this.innerRect.set((this.outerRect.left + this.leftPadding) + 2.0f, ((this.outerRect.top + 2.0f) + this.titleTextSize) + (this.smallPadding * 2.0f), (this.outerRect.right - 2.0f) - (this.smallPadding * 3.0f), ((this.outerRect.bottom - (this.unitPadding * 3.0f)) - 2.0f) - (this.smallPadding * 2.0f));
        this.leftInset = (((float) getPaddingLeft()) + this.innerRect.left) - this.outerRect.left;
        this.rightInset = (((float) getPaddingRight()) + this.outerRect.right) - this.innerRect.right;
        this.clipRect.set(this.innerRect.left, this.innerRect.top, this.viewWidth - this.rightInset, this.innerRect.bottom);
        // Midpoint between half the left padding and half the width without the right padding; the
        // title paint is centre-aligned, so the title is centred there.
        this.titleX = (getPaddingLeft() / 2) + ((w - getPaddingRight()) / 2);
        this.titleY = (int) (((float) getPaddingTop()) + this.titleTextSize);
        refresh();
    }

    /**
     * When the plot can scroll and scrollOffset sits exactly at a limit, this stops any fling and
     * plays a 200 ms overshoot nudge of 1% of the view width: to the right at the left end, to the
     * left at the right end. Exact comparison works because setScrollValue clamps to exactly these
     * values.
     */
    void bounceBack() {
        if (this.extentWidth > this.viewWidth) {
            TranslateAnimation trans;
            if (this.scrollOffset == 0.0f) {
                this.animator.cancel();
                clearAnimation();
                trans = new TranslateAnimation(0.0f, this.viewWidth / 100.0f, 0.0f, 0.0f);
                trans.setStartOffset(0);
                trans.setDuration(200);
                trans.setFillAfter(true);
                trans.setInterpolator(new OvershootInterpolator());
                startAnimation(trans);
            } else if (this.scrollOffset == (-this.innerRect.width()) + this.viewWidth - this.leftInset - this.rightInset) {
                this.animator.cancel();
                clearAnimation();
                trans = new TranslateAnimation(0.0f, (-this.viewWidth) / 100.0f, 0.0f, 0.0f);
                trans.setStartOffset(0);
                trans.setDuration(200);
                trans.setFillAfter(true);
                trans.setInterpolator(new OvershootInterpolator());
                startAnimation(trans);
            }
        }
    }

    public float getMaxX() {
        return this.maxX;
    }

    /**
     * The largest scroll is the plot area's full width in pixels.
     */
    public float getMaxScroll() {
        return this.innerRect.width();
    }

    public float getMaxY() {
        return this.maxY;
    }

    public float getMinX() {
        return this.minX;
    }

    /**
     * Returns x moved into the range from minX to maxX, so a marker outside it sits on the nearer
     * edge.
     */
    public float clampX(float x) {
        return Math.min(Math.max(x, this.minX), this.maxX);
    }

    public float getMinY() {
        return this.minY;
    }

    public boolean getShowLabel() {
        return this.showLabel;
    }

    /**
     * Used by onMeasure as the minimum height, alongside the vertical padding.
     */
    protected int getSuggestedMinimumHeight() {
        return (int) this.suggestedMinHeight;
    }

    protected int getSuggestedMinimumWidth() {
        return (int) this.suggestedMinWidth;
    }

    /**
     * Each event first goes to the gesture detector so flings are caught; down, move and up are
     * then handled here and return true so the gesture keeps coming. Any other action returns
     * whatever the detector reported.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            Log.e(TAG, "MotionEvent is null!");
        } else if (this.gestureDetector != null) {
            boolean consumed = this.gestureDetector.onTouchEvent(event);
            boolean handled = true;
            // ACTION_UP applies the last drag step and hands interception back to the parent.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setScrollValueMove(event.getRawX());
                refreshPositions();
                getParent().requestDisallowInterceptTouchEvent(false);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.animator.cancel();
                setScrollValueStart(event.getRawX());
                this.lastTouchX = event.getRawX();
                this.lastTouchY = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // let the parent scroll when the move is mostly vertical
                if (Math.abs(event.getRawX() - this.lastTouchX) < Math.abs(event.getRawY() - this.lastTouchY)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                this.lastTouchX = event.getRawX();
                this.lastTouchY = event.getRawY();
                setScrollValueMove(event.getRawX());
                refreshPositions();
            } else {
                handled = consumed;
            }
            return handled;
        } else {
            Log.e(TAG, "GestureDetector is null!");
        }
        return false;
    }

    public void setLabelText(String text) {
        this.labelText = text;
    }

    public void setLabelTextY(String text) {
        this.labelTextY = text;
    }

    public void setMaxX(float maxX) {
        this.maxX = maxX;
    }

    public void setMaxY(float maxY) {
        this.maxY = maxY;
    }

    public void setMinX(float minX) {
        this.minX = minX;
    }

    public void setMinY(float minY) {
        this.minY = minY;
    }

    /**
     * Clamps the requested offset into range and then checks for a bounce. In the example under
     * onSizeChanged, 50 becomes 0 and -500 becomes -400, and both trigger bounceBack.
     */
    void setScrollValue(float value) {
        this.previousScroll = this.scrollOffset;
        this.scrollOffset = Math.max(Math.min(0.0f, value), (-this.innerRect.width()) + this.viewWidth - this.leftInset - this.rightInset);
        bounceBack();
    }

    /**
     * Starts a drag: later moves are measured from x.
     */
    void setScrollValueStart(float x) {
        this.scrollAnchor = x;
        this.previousScroll = this.scrollOffset;
    }

    /**
     * Shifts scrollOffset by the finger's movement since the last event, then clamps it. With
     * anchor 300, x 280 and offset 0: the offset becomes -20 and the anchor 280.
     */
    void setScrollValueMove(float x) {
        this.previousScroll = this.scrollOffset;
        this.scrollOffset += x - this.scrollAnchor;
        this.scrollOffset = Math.max(Math.min(0.0f, this.scrollOffset), (-this.innerRect.width()) + this.viewWidth - this.leftInset - this.rightInset);
        this.scrollAnchor = x;
    }

    /**
     * Scrolls so that the pixel x position inside the plot sits at the view's centre. With
     * viewWidth 400 and leftInset 42, position 500 gives 500 - 158 = 342 and an offset of -342.
     * Positions at or left of the centre leave the scroll unchanged.
     */
    public void setScroll(float position) {
        position = position - ((this.viewWidth / 2.0f) - this.leftInset);
        if (position > 0.0f) {
            setScrollValue(-position);
            refreshPositions();
        }
    }

    /**
     * Animates to the same target as setScroll over 300 ms. Each frame sets the offset to elapsed
     * time / duration times the negated distance, starting from 0 rather than the current offset.
     * For distance 342, at 150 ms the offset is -171.
     */
    public void setScrollWithAnimation(float position) {
        position = position - ((this.viewWidth / 2.0f) - this.leftInset);
        if (position > 0.0f) {
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(300);
            float startValue = this.scrollOffset;
            float distance = position;
            position = -position;
            animator.setFloatValues(startValue, distance);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            final float finalPosition = position;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Plot.this.setScrollValue(((float) animation.getCurrentPlayTime()) * finalPosition / ((float) animation.getDuration()));
                    Plot.this.refreshPositions();
                }
            });
            animator.start();
        }
    }

    /**
     * Applies to existing points and to points added later, and redraws each point's view.
     */
    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        for (PointItem item : this.pointItems) {
            item.showLabel = showLabel;
            item.view.invalidate();
        }
    }

    /**
     * Applies only at the next measure; this does not request a layout.
     */
    public void setSuggestedMinimumHeight(int suggestedMinHeight) {
        this.suggestedMinHeight = (float) suggestedMinHeight;
    }

    /**
     * Child press states show at once; this group is not treated as a scrolling container.
     */
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
