/*
 * Runs the in-app review flow on the current Unity activity and reports the outcome through the
 * listener's onSuccess or onFail.
 */
package com.valtavik.googleplay.service;

import android.os.Build;

import com.valtavik.utils.Log;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

public class AppReview {
	public interface IAppReviewListener {
		void onFail();
		void onSuccess();
	}

	public void startReview(IAppReviewListener listener) {
		// Below Lollipop the flow is never attempted and onFail is called at once.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			Log.e("In-app Google play review not supported");
			listener.onFail();
			return;
		}
		ReviewManager manager = ReviewManagerFactory.create(UnityPlayer.currentActivity);
		manager.requestReviewFlow().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				// onSuccess fires when the launch task completes, whatever its outcome; when
				// task.isSuccessful() returns false, onFail is called instead.
				manager.launchReviewFlow(UnityPlayer.currentActivity, reviewInfo).addOnCompleteListener(_task -> {
					listener.onSuccess();
				});
			} else {
				listener.onFail();
			}
		});
	}
}
