/*
 * Counts launches in the "apprater" preferences and, from the third counted call on, requests a
 * Play in-app review flow, then launches it once that request succeeds.
 */
package app.finddevice;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.quasarel.bluetoothscanner.MainActivity;

public final class AppRater {
    public static final AppRater INSTANCE = new AppRater();
    private static String packageName = "";

    private AppRater () {
    }

    /**
     * Completion listener for the review request; a failed request shows nothing.
     */
    private static final void launchReview(final ReviewManager reviewManager, final MainActivity mainActivity, final Task task) {
        if (task.isSuccessful()) {
            Object result = task.getResult();
            reviewManager.launchReviewFlow(mainActivity, (ReviewInfo) result);
        }
    }

    public final void maybeShowRatingPrompt(MainActivity mainActivity) {
        ReviewManager reviewManager = ReviewManagerFactory.create(mainActivity);

        SharedPreferences prefs = mainActivity.getSharedPreferences("apprater", 0);
        packageName = mainActivity.getPackageName();

        // A true flag returns before counting, so no prompt appears.
        if (prefs.getBoolean("dontshowagain", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        // Example: a stored count of 2 becomes 3 here, so this call and every later one requests a
        // review.
        long launch_count = prefs.getLong("launch_count", 0L) + 1L;
        editor.putLong("launch_count", launch_count);
        if (launch_count >= 3L) {
            Task request = 
                    reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> launchReview(reviewManager, mainActivity, task));
        }
        // The new count is saved asynchronously even when no review is requested.
        editor.apply();
    }
}
