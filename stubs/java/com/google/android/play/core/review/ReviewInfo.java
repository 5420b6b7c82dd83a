// Stand-in for Play in-app review (com.google.android.play.core.review): no Play Store here, so a review flow cannot be had.
package com.google.android.play.core.review;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
