/*
 * Wraps a drawable and keeps a PorterDuffColorFilter on it whose colour follows the tint list as
 * the drawable state changes. The wrapper registers itself as the inner drawable's callback and
 * relays its redraw and scheduling requests upward. State, bounds, alpha and size queries pass
 * down to the inner drawable. tintColor remembers the colour last applied, so a new filter is set
 * only when the colour changes.
 */
package com.garrorel.android.internal;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable tinted with the colour the tint list gives for the current state,
 * and passes bounds, padding and size through to it.
 */
final class TintedDrawable extends Drawable implements Drawable.Callback {
    private final Drawable drawable;
    private final ColorStateList tintList;
    private final PorterDuff.Mode tintMode;
    private int tintColor;

    TintedDrawable(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.drawable = drawable;
        this.tintList = tintList;
        this.tintMode = tintMode;
        // Taking the callback lets the inner drawable's redraws reach whatever hosts this wrapper.
        drawable.setCallback(this);
        // Starts from the default colour, before any state has been applied.
        tintColor = tintList.getDefaultColor();
        drawable.setColorFilter(new PorterDuffColorFilter(tintColor, tintMode));
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so views pass their state here even when the wrapped drawable is not
        // stateful itself.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        drawable.setState(state);
        // A state the list does not name falls back to its default colour.
        int color = tintList.getColorForState(state, tintList.getDefaultColor());
        // Returning false tells the caller nothing visible changed; for example, two states that
        // both map to the default colour skip the new filter and the redraw.
        if (color == tintColor) {
            return false;
        }
        tintColor = color;
        drawable.setColorFilter(new PorterDuffColorFilter(color, tintMode));
        invalidateSelf();
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return drawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return drawable.getMinimumHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // A filter set here replaces the tint filter until a later state change picks a different
        // colour.
        drawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Relays the inner drawable's requests so they go through this drawable's own callback.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
