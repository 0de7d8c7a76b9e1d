// Stand-in for stfalcon's com.stfalcon.frescoimageviewer.ImageViewer (not served): a full-screen
// dialog showing a list of images with Fresco, one page each in a ViewPager, on a background
// colour, with an optional overlay view on top. Page changes are reported to a listener.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer {

    /**
     * Gives the image URL (or content URI) to show for an item.
     */
    public interface Formatter<T> {
        String format(T t);
    }

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Dialog dialog;

    private ImageViewer(Builder<?> builder, List<String> urls) {
        final Context context = builder.context;
        final View overlayView = builder.overlayView;
        final OnImageChangeListener listener = builder.imageChangeListener;

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(builder.backgroundColor);

        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new ImagesAdapter(urls));
        int start = Math.max(0, Math.min(builder.startPosition, urls.size() - 1));
        pager.setCurrentItem(start, false);
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        if (overlayView != null) {
            if (overlayView.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            root.addView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        if (listener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    listener.onImageChange(position);
                }
            });
        }

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Lets the caller put its overlay view into another viewer.
                if (overlayView != null && overlayView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                }
            }
        });
        dialog.show();

        if (listener != null && !urls.isEmpty()) {
            listener.onImageChange(start);
        }
    }

    /**
     * Closes the viewer.
     */
    public void onDismiss() {
        dialog.dismiss();
    }

    public static class Builder<T> {

        private final Context context;
        private final List<T> images;
        private Formatter<T> formatter;
        private OnImageChangeListener imageChangeListener;
        private int backgroundColor = Color.BLACK;
        private View overlayView;
        private int startPosition;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener imageChangeListener) {
            this.imageChangeListener = imageChangeListener;
            return this;
        }

        public Builder<T> setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        /**
         * Opens the viewer. Every item is formatted now, so later changes to the list do not
         * reach the open viewer.
         */
        public ImageViewer show() {
            List<String> urls = new ArrayList<>(images.size());
            for (T image : images) {
                urls.add(formatter != null ? formatter.format(image) : String.valueOf(image));
            }
            return new ImageViewer(this, urls);
        }
    }

    private static final class ImagesAdapter extends PagerAdapter {

        private final List<String> urls;

        ImagesAdapter(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a plain drawee view with no pinch zoom, and the dialog has no
            // swipe-to-dismiss, unlike the library's viewer, which offers both.
            SimpleDraweeView imageView = new SimpleDraweeView(container.getContext());
            imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            imageView.setImageURI(urls.get(position));
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
