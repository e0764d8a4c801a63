/*
 * Static helpers that read attributes from a view's or context's current theme and apply or return
 * them. Each falls back to a caller default, or does nothing, when the attribute doesn't resolve
 * to the expected kind of value.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

final class ThemeUtils {

    /**
     * The deprecated setter exists on every API level, unlike setBackground, which appeared in API
     * 16.
     */
    static void setBackground(View view, Drawable drawable) {
        //noinspection deprecation
        view.setBackgroundDrawable(drawable);
    }

    /**
     * Applies a style only when the attribute resolves to a reference; otherwise the view keeps
     * its current text appearance. API 23 dropped the Context parameter, hence the branch.
     */
    static void setTextAppearanceFromAttr(TextView view, int attrId) {
        TypedValue styleValue = new TypedValue();
        view.getContext().getTheme().resolveAttribute(attrId, styleValue, true);
        if (styleValue.type == TypedValue.TYPE_REFERENCE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setTextAppearance(styleValue.resourceId);
            } else {
                //noinspection deprecation
                view.setTextAppearance(view.getContext(), styleValue.resourceId);
            }
        }
    }

    static int resolveResourceId(Context context, int attrId, int defaultResId) {
        TypedValue resValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, resValue, true);
        // resourceId stays 0 when the attribute is unresolved or isn't backed by a resource, so
        // the default is returned.
        if (resValue.resourceId > 0) {
            return resValue.resourceId;
        } else {
            return defaultResId;
        }
    }

    static float resolveDimension(Context context, int attrId, float defaultDimension) {
        TypedValue resValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, resValue, true);
        // Only dimension values are converted to pixels with the display metrics; any other type
        // yields the default.
        if (resValue.type == TypedValue.TYPE_DIMENSION) {
            return resValue.getDimension(context.getResources().getDisplayMetrics());
        } else {
            return defaultDimension;
        }
    }

}
