package io.quarafen.quarafen.view.customview.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Material's bottom sheet behavior, except that the list whose scrolling drives the sheet can be
 * chosen. The stock behavior takes the first nested-scrolling view it finds in the sheet at each
 * layout; a sheet that hosts several lists (the community chat) points it at the one being
 * touched. Set on the sheet views in the layout through app:layout_behavior.
 */
public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Name of BottomSheetBehavior's package-private reference to its scrolling child (material
     * 1.4.0); the behavior reads it on every touch and nested scroll.
     */
    private static final String SCROLLING_CHILD_FIELD = "nestedScrollingChildRef";

    private WeakReference<View> scrollingChildRef;

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> CustomBottomSheetBehavior<V> from(V view) {
        // Throws like BottomSheetBehavior.from when the view has no such behavior.
        return (CustomBottomSheetBehavior<V>) BottomSheetBehavior.from(view);
    }

    public void setNestedScrollingChildRef(View scrollingChild) {
        scrollingChildRef = new WeakReference<>(scrollingChild);
        applyScrollingChild();
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        // Each layout looks the scrolling child up again, so the chosen one is put back.
        applyScrollingChild();
        return handled;
    }

    private void applyScrollingChild() {
        if (scrollingChildRef == null || scrollingChildRef.get() == null) return;
        try {
            Field field = BottomSheetBehavior.class.getDeclaredField(SCROLLING_CHILD_FIELD);
            field.setAccessible(true);
            field.set(this, scrollingChildRef);
        } catch (ReflectiveOperationException e) {
            Log.e("CustomBottomSheet", "Cannot set the scrolling child", e);
        }
    }
}
