// Stand-in for Play in-app review (com.google.android.play.core.review): no Play Store here, so a review flow cannot be had.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
