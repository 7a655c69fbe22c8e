package com.fenjuly.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ArrowDownloadButton view library (not served by any registry): a bar that
 * fills with the progress it is given (0 to 100; red for a failure, below 0), with its content
 * description as its word. The progress may be set from any thread.
 */
public class ArrowDownloadButton extends View {
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile float _progress;

    public ArrowDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        _paint.setTextAlign(Paint.Align.CENTER);
    }

    public void startAnimating() {
        setProgress(0);
    }

    public void setProgress(float progress) {
        _progress = progress;
        postInvalidate();
    }

    public float getProgress() {
        return _progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), Math.round(3 * _paint.getTextSize()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        _paint.setColor(0xFFE3F2FD);
        canvas.drawRect(0, 0, getWidth(), getHeight(), _paint);
        _paint.setColor(_progress < 0 ? 0xFFEF5350 : 0xFF64B5F6);
        canvas.drawRect(0, 0, _progress < 0 ? getWidth() : getWidth() * _progress / 100, getHeight(), _paint);
        _paint.setColor(0xFF000000);
        canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f, getHeight() / 2f + _paint.getTextSize() / 3, _paint);
    }
}
