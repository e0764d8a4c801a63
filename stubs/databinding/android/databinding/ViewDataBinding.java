/*
 * Stand-in for the Android data-binding library's ViewDataBinding (no registry serves it):
 * only what this project calls. A binding holds the root view of the layout it was made from.
 */
package android.databinding;

import android.view.View;

/**
 * Only keeps the root; binds nothing.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
