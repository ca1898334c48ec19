package com.google.android.play.core.review;

import android.app.Activity;
import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.review.service.ReviewClient;

/**
 * Stand-in for the Play Core review manager (not a served class): it holds the project's review
 * client and launches the review flow that a ReviewInfo describes.
 */
public final class ReviewFlowManager {
    public final ReviewClient client;

    public ReviewFlowManager(ReviewClient client) {
        this.client = client;
    }

    /** Starts the flow's confirmation screen; the task completes once it has been started. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        PendingIntent flow = info.zza();
        try {
            activity.startIntentSender(flow.getIntentSender(), null, 0, 0, 0);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }
}
