/*
 * Draws a square focus marker as four coloured corner brackets centred in the view, and animates
 * it through focusing, success and failure. A caller starts with startFocus, which shrinks the box
 * from scale 1.3 to 1.0, then calls focusSuccess or focusFailed. Success starts fading at once;
 * failure holds for 500 ms before fading. The animators write mScale and mAlpha and call
 * invalidate, and onDraw reads both fields. Each of the four public methods first cancels any
 * running animator and the posted fade, so only one sequence is active; when a fade ends the view
 * goes idle and GONE.
 */
package com.cynelor.customcamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 自定义对焦视图
 * 以手动渲染的方式绘制对焦框，包含对焦加载和对焦结果动画
 */
public class FocusView extends View {
    private static final String TAG = "FocusView";

    // 对焦状态
    public static final int STATE_IDLE = 0;
    public static final int STATE_FOCUSING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    // 对焦框尺寸配置
    private static final int BOX_SIZE_DP = 80;
    /**
     * Sizes are in dp and are converted to pixels in init.
     */
    private static final int BOX_STROKE_WIDTH_DP = 3;
    private static final int CORNER_LENGTH_DP = 20;

    // 颜色配置
    private static final int COLOR_FOCUSING = 0xFFFFEB3B; // 黄色
    private static final int COLOR_SUCCESS = 0xFF4CAF50;  // 绿色
    private static final int COLOR_FAILED = 0xFFF44336;   // 红色

    // 动画时长
    private static final long SCALE_DURATION = 300;       // 缩放动画时长
    /**
     * How long the red failure box stays at full alpha before fading; focusSuccess does not wait.
     */
    private static final long SUCCESS_DURATION = 500;     // 成功状态显示时长
    private static final long FADE_OUT_DURATION = 300;    // 淡出动画时长

    // 画笔和状态
    private Paint mPaint;
    private int mCurrentState = STATE_IDLE;
    private RectF mBoxRect;
    private float mBoxSize;
    private float mStrokeWidth;
    private float mCornerLength;

    // 动画相关
    private ValueAnimator mScaleAnimator;
    private ValueAnimator mFadeOutAnimator;
    /**
     * Written by the scale animator and read by onDraw and drawCorners; 1.0 means the box spans
     * the view's shorter side.
     */
    private float mScale = 1.0f;
    /**
     * Paint alpha from 0 to 255, written by the fade animator and reset to 255 whenever a new
     * state is shown.
     */
    private int mAlpha = 255;

    // 延迟淡出任务，保存引用以便取消
    private final Runnable mFadeOutRunnable = () -> fadeOut();

    public FocusView(Context context) {
        super(context);
        init(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // At density 2.0 the box is 160 px, the stroke 6 px and each corner arm 40 px.
        float density = context.getResources().getDisplayMetrics().density;

        // 初始化尺寸
        mBoxSize = BOX_SIZE_DP * density;
        mStrokeWidth = BOX_STROKE_WIDTH_DP * density;
        mCornerLength = CORNER_LENGTH_DP * density;

        // 初始化画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A stroke style with round caps makes each corner two rounded line segments rather than a
        // filled shape.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // 初始化对焦框矩形
        mBoxRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored and a square of the box size is reported, truncated to
        // whole pixels, e.g. 160.5 px becomes 160.
        int size = (int) mBoxSize;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In the idle state nothing is drawn, even while the view is laid out.
        if (mCurrentState == STATE_IDLE) {
            return;
        }

        // 根据状态设置颜色
        switch (mCurrentState) {
            case STATE_FOCUSING:
                mPaint.setColor(COLOR_FOCUSING);
                break;
            case STATE_SUCCESS:
                mPaint.setColor(COLOR_SUCCESS);
                break;
            case STATE_FAILED:
                mPaint.setColor(COLOR_FAILED);
                break;
        }

        // setColor replaces the paint's alpha with the colour's own 0xFF, so the fade alpha must
        // be applied after it.
        mPaint.setAlpha(mAlpha);

        // 计算对焦框位置（居中）
        float width = getWidth();
        float height = getHeight();
        // The box is sized from the real view size, not from mBoxSize. In a 160 px view at scale
        // 1.3 it is 208 px, so left and top are -24 and the corners begin outside the view's
        // bounds.
        float scaledBoxSize = Math.min(width, height) * mScale;
        float left = (width - scaledBoxSize) / 2f;
        float top = (height - scaledBoxSize) / 2f;
        float right = left + scaledBoxSize;
        float bottom = top + scaledBoxSize;

        // One RectF is reused, so no rectangle is allocated on each animation frame.
        mBoxRect.set(left, top, right, bottom);

        // 绘制对焦框四个角
        drawCorners(canvas, mBoxRect);
    }

    /**
     * 绘制对焦框的四个角
     */
    private void drawCorners(Canvas canvas, RectF rect) {
        // Corner arms scale with the box, so at scale 1.3 a 40 px arm becomes 52 px.
        float cornerLen = mCornerLength * mScale;

        // 左上角
        canvas.drawLine(rect.left, rect.top + cornerLen, rect.left, rect.top, mPaint);
        canvas.drawLine(rect.left, rect.top, rect.left + cornerLen, rect.top, mPaint);

        // 右上角
        canvas.drawLine(rect.right - cornerLen, rect.top, rect.right, rect.top, mPaint);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + cornerLen, mPaint);

        // 左下角
        canvas.drawLine(rect.left, rect.bottom - cornerLen, rect.left, rect.bottom, mPaint);
        canvas.drawLine(rect.left, rect.bottom, rect.left + cornerLen, rect.bottom, mPaint);

        // 右下角
        canvas.drawLine(rect.right - cornerLen, rect.bottom, rect.right, rect.bottom, mPaint);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - cornerLen, mPaint);
    }

    /**
     * 开始对焦动画
     */
    public void startFocus() {
        // Cancelling first stops a pending fade from an earlier focus from hiding this one.
        cancelAllAnimations();

        mCurrentState = STATE_FOCUSING;
        mAlpha = 255;
        setVisibility(VISIBLE);

        // 启动缩放动画
        mScaleAnimator = ValueAnimator.ofFloat(1.3f, 1.0f);
        mScaleAnimator.setDuration(SCALE_DURATION);
        mScaleAnimator.setInterpolator(new DecelerateInterpolator());
        mScaleAnimator.addUpdateListener(animation -> {
            mScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        mScaleAnimator.start();
    }

    /**
     * 显示对焦成功动画
     */
    public void focusSuccess() {
        cancelAllAnimations();

        mCurrentState = STATE_SUCCESS;
        // Cancelling a running fade hid the view, so it is shown again.
        setVisibility(VISIBLE);
        // The scale is reset because a cancelled focus animation can leave it mid-way, e.g. at
        // 1.15.
        mScale = 1f;
        mAlpha = 255;
        invalidate();

        // 立即淡出
        fadeOut();
    }

    /**
     * 显示对焦失败动画
     */
    public void focusFailed() {
        cancelAllAnimations();

        // The red box stays opaque for SUCCESS_DURATION before mFadeOutRunnable starts the fade; a
        // later call to any public method removes the pending runnable first.
        mCurrentState = STATE_FAILED;
        // Cancelling a running fade hid the view, so it is shown again.
        setVisibility(VISIBLE);
        mScale = 1f;
        mAlpha = 255;
        invalidate();

        // 延迟后淡出
        postDelayed(mFadeOutRunnable, SUCCESS_DURATION);
    }

    /**
     * 淡出动画
     */
    private void fadeOut() {
        // Alpha runs from 255 to 0 over 300 ms, and each call builds a new animator that replaces
        // the field.
        mFadeOutAnimator = ValueAnimator.ofInt(255, 0);
        mFadeOutAnimator.setDuration(FADE_OUT_DURATION);
        mFadeOutAnimator.addUpdateListener(animation -> {
            mAlpha = (int) animation.getAnimatedValue();
            invalidate();
        });
        mFadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs on cancel as well as on normal completion, so cancelling a running
                // fade leaves the state idle and the view GONE.
                mCurrentState = STATE_IDLE;
                setVisibility(GONE);
            }
        });
        mFadeOutAnimator.start();
    }

    /**
     * 取消所有动画
     */
    private void cancelAllAnimations() {
        // The isRunning checks skip animators that were never created or have already finished.
        if (mScaleAnimator != null && mScaleAnimator.isRunning()) {
            mScaleAnimator.cancel();
        }
        if (mFadeOutAnimator != null && mFadeOutAnimator.isRunning()) {
            mFadeOutAnimator.cancel();
        }
        removeCallbacks(mFadeOutRunnable); // 移除延迟淡出回调
    }

    /**
     * 隐藏对焦视图
     */
    public void hide() {
        cancelAllAnimations();
        // The idle state makes onDraw return early even if the view is later made visible.
        mCurrentState = STATE_IDLE;
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animators and the posted fade are stopped so that none of them redraw or hide the
        // view after it leaves the window.
        cancelAllAnimations();
    }
}
