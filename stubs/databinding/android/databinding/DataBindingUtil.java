/*
 * Stand-in for the Android data-binding library's DataBindingUtil (no registry serves it):
 * inflates the layout and binds it with the class a data-binding build generates for it,
 * <package>.databinding.<LayoutNameInCamelCase>Binding, through that class's static bind(View).
 */
package android.databinding;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent)
            view = parent.getChildAt(parent.getChildCount() - 1);
        Resources res = inflater.getContext().getResources();
        StringBuilder name = new StringBuilder(res.getResourcePackageName(layoutId)).append(".databinding.");
        for (String part : res.getResourceEntryName(layoutId).split("_"))
            if (!part.isEmpty())
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        try {
            return (T) Class.forName(name.append("Binding").toString())
                    .getMethod("bind", View.class).invoke(null, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding for layout " + res.getResourceEntryName(layoutId), e);
        }
    }
}
