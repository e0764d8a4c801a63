/*
 * Wraps another Drawable and draws it flipped left to right inside its own bounds, forwarding
 * size, visibility, alpha, filter, tint and level calls and swapping left and right padding. As
 * the wrapped drawable's callback, it re-issues that drawable's invalidate and schedule requests
 * as its own. getConstantState hands out its state, from which newDrawable builds a new mirror
 * around a fresh copy of the wrapped drawable. mutate gives an instance a private copy in the same
 * way.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class MirrorDrawable extends Drawable implements Drawable.Callback {

    /**
     * Copying rebuilds the wrapped drawable from that drawable's ConstantState, using the given
     * Resources when not null, and points its callback at the new parent. A null source state
     * leaves drawable unset for the caller to fill.
     */
    static final class MirrorDrawableState extends ConstantState {
        Drawable drawable;
        int changingConfigs;
        /**
         * Caches whether the wrapped drawable has a ConstantState, and stateChecked says whether
         * the cache is filled. A copied state sets both to true, because its drawable was itself
         * built from a ConstantState.
         */
        private boolean stateAvailable;
        private boolean stateChecked;

        MirrorDrawableState(MirrorDrawableState state, MirrorDrawable parent, Resources res) {
            if (state != null) {
                ConstantState constantState = state.drawable.getConstantState();
                if (res != null) {
                    drawable = constantState.newDrawable(res);
                } else {
                    drawable = constantState.newDrawable();
                }
                drawable.setCallback(parent);
                stateAvailable = true;
                stateChecked = true;
            }
        }

        @Override
        public Drawable newDrawable() {
            return new MirrorDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new MirrorDrawable(this, res);
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        /**
         * Asks the wrapped drawable on the first call and reuses that answer on every later call.
         */
        boolean hasConstantState() {
            if (!stateChecked) {
                stateAvailable = drawable.getConstantState() != null;
                stateChecked = true;
            }
            return stateAvailable;
        }
    }

    private MirrorDrawableState state;
    private boolean mutated;

    MirrorDrawable(Drawable drawable) {
        // Starts from an empty state and then fills in the drawable, so the ConstantState check is
        // left to happen lazily.
        this(null, null);
        state.drawable = drawable;
        state.drawable.setCallback(this);
    }

    private MirrorDrawable(MirrorDrawableState state, Resources res) {
        this.state = new MirrorDrawableState(state, this, res);
    }

    /**
     * Requests from the wrapped drawable are re-issued as this drawable's own, so they reach
     * whatever callback is set on the mirror.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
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

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs | state.drawable.getChangingConfigurations();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The mirrored image puts the wrapped drawable's left padding on the right, e.g. left 4
        // and right 10 become left 10 and right 4; top and bottom stay as they are.
        if (state.drawable.getPadding(padding)) {
            int left = padding.left;
            padding.left = padding.right;
            padding.right = left;
            return true;
        }
        return false;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        state.drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(int alpha) {
        state.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        state.drawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return state.drawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The wrapped drawable gets the same bounds, inside which draw then flips it.
        state.drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return state.drawable.setLevel(level);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setTintMode(PorterDuff.Mode mode) {
        state.drawable.setTintMode(mode);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Translating by left + right and then scaling x by -1 maps x to left + right - x, a flip
        // inside the bounds; e.g. bounds 0 to 100 draw x=10 at 90.
        canvas.translate(getBounds().left + getBounds().right, 0);
        canvas.scale(-1, 1);
        state.drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return state.drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return state.drawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return state.drawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return state.drawable.getMinimumHeight();
    }

    @Override
    public Region getTransparentRegion() {
        return null;
    }

    @Override
    public Drawable mutate() {
        // super.mutate returning this confirms the mutation went ahead. The state is then replaced
        // by a copy holding a fresh wrapped drawable, which is mutated too, so changes no longer
        // reach mirrors built from the old state. The mutated flag turns later calls into no-ops.
        if (!mutated && super.mutate() == this) {
            state = new MirrorDrawableState(state, this, null);
            state.drawable.mutate();
            mutated = true;
        }
        return this;
    }

    @Override
    public ConstantState getConstantState() {
        // Returns null when the wrapped drawable has no ConstantState, which tells callers this
        // mirror cannot be cloned. Otherwise it records the current changing configurations in the
        // state before handing it out.
        if (state.hasConstantState()) {
            state.changingConfigs = getChangingConfigurations();
            return state;
        }
        return null;
    }
}
