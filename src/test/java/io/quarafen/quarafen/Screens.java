/*
 * Renders a stack of windows into one PNG and prints an indented text outline of a view tree.
 * saveScreen gets the windows bottom first. The first window sets the picture's size, and every
 * window after it is drawn at its place on screen. A window that asks to dim what lies behind it
 * darkens everything drawn so far. dump walks a tree depth first. Each view gets one line with its
 * class, its id name, its text and its size, and children are indented one step deeper.
 */
package io.quarafen.quarafen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Draws every window on screen into a PNG (needs @GraphicsMode(NATIVE)), and outlines view trees. */
final class Screens {
    /**
     * Only static helpers, so no instances.
     */
    private Screens() {}

    /** The windows (activity, dialogs, bottom sheets), bottom first, with their dim. */
    static File saveScreen(String name, List<View> windows) throws IOException {
        View first = windows.get(0);
        // Math.max(1, …) keeps a window that has not been laid out (width or height 0) from asking
        // for an empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, first.getWidth()), Math.max(1, first.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Black shows where no window covers the screen.
        canvas.drawColor(Color.BLACK);
        for (View w : windows) {
            // Hidden windows and windows not yet laid out (width 0) add nothing to the picture.
            if (w.getVisibility() != View.VISIBLE || w.getWidth() == 0) continue;
            if (w.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // The dim amount becomes the alpha of black over what is already drawn. For
                    // example, a dimAmount of 0.6 gives an alpha of 153.
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
            }
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            canvas.save();
            // The screen offset places each window correctly, for example a dialog centred over
            // the activity.
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
            // Restoring undoes the translation, so the next window starts again from the screen's
            // origin.
            canvas.restore();
        }
        // The screens.dir system property can move the output. Otherwise files go to
        // target/screens, and a file with the same name is overwritten.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // compress reports failure by returning false, so that result is turned into an
            // exception.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("compress failed");
        }
        return out;
    }

    /** A text outline of a view tree, for a person reading a terminal. */
    static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        // A GONE view is left out together with its whole subtree, while an INVISIBLE one is still
        // listed.
        if (v.getVisibility() == View.GONE) return;
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" \"").append(t).append('"');
        }
        // A line ends up like `  TextView #title "Hi" [200x48]`, with two spaces of indent for
        // each level.
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
