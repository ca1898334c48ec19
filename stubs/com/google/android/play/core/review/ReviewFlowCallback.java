package com.google.android.play.core.review;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

import app.review.service.ReviewClient;
import app.review.service.UnbindTask;

/**
 * Stand-in for the Play Core review callback binder (not a served class): the review service
 * answers a launchReviewFlow call through it with a Bundle holding the flow's PendingIntent
 * ("confirmation_intent"), which completes the request with a ReviewInfo.
 */
public final class ReviewFlowCallback extends app.review.service.ReviewServiceStub {
    public final ReviewClient client;
    public final TaskCompletionSource source;

    public ReviewFlowCallback(ReviewClient client, TaskCompletionSource source) {
        attachInterface(this, "com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback");
        this.client = client;
        this.source = source;
    }

    public void onReviewFlowInfo(Bundle bundle) {
        // The connection is released once the service has answered.
        client.connection.getHandler().post(new UnbindTask(0, client.connection));
        PendingIntent flow = bundle == null ? null : (PendingIntent) bundle.getParcelable("confirmation_intent");
        if (flow == null)
            source.trySetException(new IllegalStateException("No review flow"));
        else
            source.trySetResult(ReviewInfo.zzc(flow, false));
    }
}
