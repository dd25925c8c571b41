/*
 * Answers questions about the current screen from the context's resources.
 */
package com.calvotro.edsheeran;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True for a large or bigger screen layout.
     */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size class; the classes run small, normal, large, xlarge, so
        // xlarge screens count too.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
