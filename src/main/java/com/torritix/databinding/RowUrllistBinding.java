/*
 * Wraps an inflated row_urllist view and looks up its title TextView once, in the constructor, so
 * callers reach it through the field.
 */
package com.torritix.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.torritix.R;

/**
 * The binding a data-binding build generates from layout row_urllist: its view with an id.
 */
public class RowUrllistBinding extends ViewDataBinding {
    public final TextView title;

    private RowUrllistBinding(View root) {
        super(root);
        title = root.findViewById(R.id.title);
    }

    /**
     * No checks are made; a view without that id leaves title null.
     */
    public static RowUrllistBinding bind(View view) {
        return new RowUrllistBinding(view);
    }
}
