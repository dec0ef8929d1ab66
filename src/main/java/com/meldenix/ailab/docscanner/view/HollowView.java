/*
 * Draws a shade over the whole view with a transparent window cut out of it, then outlines that
 * window as a rectangle, rounded rectangle or circle, and can add a caption beneath it. onMeasure
 * takes the exact size it is given, turns dp defaults into pixels and calls initRect, which places
 * the window from the view width and builds the shade path with the window as a hole. onDraw
 * paints that path, then the outline chosen by drawStyle and the static flag, then any text.
 * initRect reads drawStyle and orientation, and none of the setters call invalidate, so values set
 * after layout take effect only on a later measure or draw pass.
 */
package com.meldenix.ailab.docscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.meldenix.ailab.docscanner.R;

public class HollowView extends View {
    private static final int DEFAULT_RECT_WIDTH = 255;
    private static final int DEFAULT_RECT_HEIGHT = 255;
    private static final int DEFAULT_LINE_WIDTH = 3;
    /**
     * Corner radius for both axes, in raw pixels rather than dp.
     */
    private static final int roundRect = 10;
    private Paint paint;
    private RectF rect;
    private RectF rectSuccess;
    private Path outerPath;
    private int viewWidth;
    private int viewHeight;
    private int circleCenterX;
    private int circleCenterY;
    private int circleRadius;
    private Paint textPaint;
    private String text;
    private float pop;
    public static final int DRAW_TYPE_RECT = 0;
    public static final int DRAW_TYPE_ROUND_RECT = 1;
    public static final int DRAW_TYPE_CIRCLE = 2;
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;
    /**
     * Static, so every instance shares it; false adds the inset second outline in the rectangle
     * and rounded-rectangle styles.
     */
    public static boolean flag = true;

    public HollowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.shadeColor = this.getResources().getColor(R.color.shade);
        this.lineColor = this.getResources().getColor(R.color.white);
        this.lineSuccessColor = this.getResources().getColor(R.color.black);
        // Starts as a plain rectangle in horizontal layout.
        this.drawStyle = DRAW_TYPE_RECT;
        this.orientation = HORIZONTAL;
        this.init();
    }

    public int getDrawStyle() {
        return this.drawStyle;
    }

    public void setDrawStyle(int drawStyle) {
        this.drawStyle = drawStyle;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public HollowView(Context context) {
        this(context, null);
    }

    public HollowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Without an EXACTLY spec, getWidth() is used, which is 0 before the first layout;
        // initView then skips, and the view measures 0 in that dimension.
        if (widthMode == MeasureSpec.EXACTLY) {
            this.viewWidth = widthSize;
        } else {
            this.viewWidth = this.getWidth();
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            this.viewHeight = heightSize;
        } else {
            this.viewHeight = this.getHeight();
        }

        // Geometry is rebuilt on every measure pass, so a new size or orientation is picked up
        // here.
        this.initView(this.viewWidth, this.viewHeight);
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shade first, outlines after, so the outline strokes sit on top of the shade edge.
        canvas.save();
        this.drawCenterBackground(canvas);
        this.drawOuterBackground(canvas);
        // Any drawStyle other than DRAW_TYPE_RECT and DRAW_TYPE_CIRCLE takes the rounded-rectangle
        // branch.
        if (this.drawStyle == DRAW_TYPE_CIRCLE) {
            this.drawCircle(canvas);
        } else if (this.drawStyle == DRAW_TYPE_RECT) {
            if (flag) {
                this.drawRect(canvas);
            } else {
                this.drawRect(canvas);
                this.drawRectSuccess(canvas);
            }
        } else if (flag) {
            this.drawRoundRect(canvas);
        } else {
            this.drawRoundRect(canvas);
            this.drawRoundRectSuccess(canvas);
        }

        if (!TextUtils.isEmpty(this.text)) {
            this.drawText(canvas);
        }

        canvas.restore();
    }

    private void init() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.rect = new RectF();
        this.rectSuccess = new RectF();
        this.outerPath = new Path();
        this.textPaint = new Paint();
        this.textPaint.setStyle(Style.FILL);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStrokeWidth(8.0F);
        this.textPaint.setTextSize(54.0F);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Align.CENTER);
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    private void initView(int viewWidth, int viewHeight) {
        // Guards against the zero sizes an unlaid-out view reports, leaving rect and outerPath as
        // they were.
        if (viewWidth > 0 && viewHeight > 0) {
            this.lineWidth = dip2px(this.getContext(), DEFAULT_LINE_WIDTH);
            this.rectWidth = dip2px(this.getContext(), DEFAULT_RECT_WIDTH);
            this.rectHeight = dip2px(this.getContext(), DEFAULT_RECT_HEIGHT);
            this.initRect();
        }
    }

    private void drawCenterBackground(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.FILL);
        // Transparent paint leaves the window unchanged; the hole itself comes from the winding of
        // outerPath.
        this.paint.setColor(this.getResources().getColor(android.R.color.transparent));
        if (this.drawStyle == DRAW_TYPE_RECT) {
            canvas.drawRect(this.rect, this.paint);
        } else if (this.drawStyle == DRAW_TYPE_ROUND_RECT) {
            canvas.drawRoundRect(this.rect, roundRect, roundRect, this.paint);
        } else {
            canvas.drawCircle(this.circleCenterX, this.circleCenterY, this.circleRadius, this.paint);
        }

        canvas.restore();
    }

    private void drawOuterBackground(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.FILL);
        this.paint.setColor(this.shadeColor);
        canvas.drawPath(this.outerPath, this.paint);
        canvas.restore();
    }

    private void drawRect(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.STROKE);
        this.paint.setStrokeWidth(this.lineWidth);
        this.paint.setColor(this.lineColor);
        canvas.drawRect(this.rect, this.paint);
        canvas.restore();
    }

    private void drawRoundRect(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.STROKE);
        this.paint.setStrokeWidth(this.lineWidth);
        this.paint.setColor(this.lineColor);
        canvas.drawRoundRect(this.rect, roundRect, roundRect, this.paint);
        canvas.restore();
    }

    private void drawRectSuccess(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.STROKE);
        this.paint.setStrokeWidth(this.lineWidth);
        this.paint.setColor(this.lineSuccessColor);
        canvas.drawRect(this.rectSuccess, this.paint);
        canvas.restore();
    }

    private void drawRoundRectSuccess(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.STROKE);
        this.paint.setStrokeWidth(this.lineWidth);
        this.paint.setColor(this.lineSuccessColor);
        canvas.drawRoundRect(this.rectSuccess, roundRect, roundRect, this.paint);
        canvas.restore();
    }

    private void drawCircle(Canvas canvas) {
        canvas.save();
        this.paint.setStyle(Style.STROKE);
        this.paint.setStrokeWidth(this.lineWidth);
        this.paint.setColor(this.lineColor);
        canvas.drawCircle(this.circleCenterX, this.circleCenterY, this.circleRadius, this.paint);
        canvas.restore();
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    private void initRect() {
        // Example with viewWidth 1000, vertical: left 180, top 330, right 820, bottom 330 + 640 /
        // 0.68 ≈ 1271, a portrait window.
        if (this.orientation == VERTICAL) {
            this.rect.left = this.viewWidth * 0.18F;
            this.rect.top = this.viewWidth * 0.33F;
            this.rect.right = this.viewWidth - this.rect.left;
            this.rect.bottom = this.rect.top + (this.rect.right - this.rect.left) / 0.68F;
        } else {
            // Example with viewWidth 1000, horizontal: left 83, top 430, right 917, bottom 430 +
            // 834 * 0.68 ≈ 997, a landscape window.
            this.rect.left = this.viewWidth * 0.083F;
            this.rect.top = this.viewWidth * 0.43F;
            this.rect.right = this.viewWidth - this.rect.left;
            this.rect.bottom = this.rect.top + (this.rect.right - this.rect.left) * 0.68F;
        }

        // The second outline is inset 6 px on every side so its stroke lies inside the main one.
        this.rectSuccess.left = this.rect.left + 6.0F;
        this.rectSuccess.top = this.rect.top + 6.0F;
        this.rectSuccess.right = this.rect.right - 6.0F;
        this.rectSuccess.bottom = this.rect.bottom - 6.0F;
        this.circleCenterX = (int)(this.rect.left + this.rect.width() / 2.0F);
        this.circleCenterY = (int)(this.rect.top + this.rect.height() / 2.0F);
        // Radius is half the longer side, so the circle spans at least the rectangle's width and
        // height; for 834 by 567 it is 417.
        if (this.rect.width() > this.rect.height()) {
            this.circleRadius = (int)(this.rect.width() / 2.0F);
        } else {
            this.circleRadius = (int)(this.rect.height() / 2.0F);
        }

        // Clearing first keeps repeated measure passes from piling shapes into the path.
        this.outerPath.reset();
        // The hole shape is fixed here, so changing drawStyle later alters the outline in onDraw
        // but not the hole until initRect runs again.
        if (this.drawStyle == DRAW_TYPE_CIRCLE) {
            this.outerPath.addCircle(this.circleCenterX, this.circleCenterY, this.circleRadius, Direction.CW);
        } else if (this.drawStyle == DRAW_TYPE_RECT) {
            this.outerPath.addRect(this.rect, Direction.CW);
        } else {
            this.outerPath.addRoundRect(this.rect, roundRect, roundRect, Direction.CW);
        }

        // Opposite winding leaves the inner shape as a hole in the shade
        this.outerPath.addRect(0.0F, 0.0F, this.viewWidth, this.viewHeight, Direction.CCW);
    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating, rounding to the nearest pixel;
     * 3 dp at density 2.75 gives 8.75, so 8.
     */
    public static int dip2px(Context ctx, float dpValue) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5F);
    }

    public int getShadeColor() {
        return this.shadeColor;
    }

    public void setShadeColor(int shadeColor) {
        this.shadeColor = shadeColor;
    }

    public int getLineColor() {
        return this.lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineSuccessColor() {
        return this.lineSuccessColor;
    }

    public void setLineSuccessColor(int lineSuccessColor) {
        this.lineSuccessColor = lineSuccessColor;
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        // initRect places the window from viewWidth, so before measurement it lays everything out
        // at zero.
        this.initRect();
    }

    @RequiresApi(
            api = Build.VERSION_CODES.LOLLIPOP
    )
    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
        this.initRect();
    }

    public RectF getRect() {
        return this.rect;
    }

    /**
     * Keeps the caller's RectF object itself, so later initRect passes write into it; rectSuccess,
     * the circle and outerPath are not updated until initRect runs.
     */
    public void setRect(RectF mCenterRectF, float poo) {
        this.rect = mCenterRectF;
        this.pop = poo;
    }

    private void drawText(Canvas canvas) {
        // Baseline sits below the window by a tenth of its shorter side, 56.7 px for an 834 by 567
        // window; Align.CENTER centres the text on rect.centerX().
        float baseY = (float)(this.rect.bottom + Math.min(this.rect.width(), this.rect.height()) * 0.1D);
        canvas.drawText(this.text, this.rect.centerX(), baseY, this.textPaint);
    }

    /**
     * Only stores the text; it appears on the next draw, and null or empty text draws nothing.
     */
    public void upLoadText(String cardText) {
        this.text = cardText;
    }

    private int shadeColor;
    private int lineColor;
    private int lineWidth;
    private int rectWidth;
    private int rectHeight;
    private int lineSuccessColor;
    /**
     * Public, so it can be set directly; other values are drawn as a rounded rectangle in onDraw,
     * cut as a rounded rectangle in initRect, and filled as a circle in drawCenterBackground.
     */
    public int drawStyle = DRAW_TYPE_RECT;
    /**
     * Only VERTICAL selects the portrait layout; any other value uses the landscape proportions.
     */
    public int orientation;
}
