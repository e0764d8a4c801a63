/*
 * Provides a view that is never visible and draws nothing, yet still takes part in layout. It
 * measures itself at its suggested minimum size, limited by the parent's measure spec.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * An invisible view that never draws anything.
 */
final class HiddenView extends View {

    public HiddenView(Context context) {
        super(context);

        // INVISIBLE rather than GONE, so the view still takes up layout space.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * The body leaves out super.draw, so not even a background is drawn; the suppression silences
     * the lint check that requires that call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
    }

    /**
     * Example with a suggested size of 48: EXACTLY 100 gives 100, AT_MOST 30 gives 30, and
     * UNSPECIFIED gives 48.
     */
    private static int resolveMeasuredSize(int suggestedSize, int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                // Exact measurement
                return specSize;
            case MeasureSpec.AT_MOST:
                // No more than specSize
                return Math.min(suggestedSize, specSize);
        }
        // Unspecified
        return suggestedSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveMeasuredSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        );
    }
}
