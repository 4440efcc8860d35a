/*
 * Stand-in for the Five Stars rating dialog library (angtrim), which no registry serves. Counts
 * the calls to showAfter and, once their number is reached, asks for a 1-5 star rating. A rating
 * at or below the upper bound goes to the negative review listener, a higher one to the review
 * listener. Rating or "Never" ends the prompts; "Not now" starts the count again.
 */
package angtrim.com.fivestarslibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

public class FiveStarsDialog {

    private static final String PREFS = "five_stars_dialog";
    private static final String KEY_DISABLED = "disabled";
    private static final String KEY_COUNT = "numOfAccess";

    private final Context context;
    private final SharedPreferences prefs;
    private String rateText = "";
    private String title = "";
    private boolean forceMode;
    private int upperBound = 4;
    private NegativeReviewListener negativeReviewListener;
    private ReviewListener reviewListener;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** In force mode the dialog offers no "Never" and no "Not now". */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener listener) {
        this.reviewListener = listener;
        return this;
    }

    public void showAfter(int numberOfAccess) {
        if (prefs.getBoolean(KEY_DISABLED, false)) return;
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count >= numberOfAccess) show();
    }

    public void show() {
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        LinearLayout frame = new LinearLayout(context);
        frame.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(rateText)
                .setView(frame)
                .setCancelable(!forceMode)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> rated((int) ratingBar.getRating()));
        if (!forceMode) {
            builder.setNeutralButton("Not now", (dialog, which) -> prefs.edit().putInt(KEY_COUNT, 0).apply());
            builder.setNegativeButton("Never", (dialog, which) -> disable());
        }
        builder.show();
    }

    private void rated(int stars) {
        disable();
        if (stars <= upperBound) {
            if (negativeReviewListener != null) negativeReviewListener.onNegativeReview(stars);
        } else if (reviewListener != null) {
            reviewListener.onReview(stars);
        }
    }

    private void disable() {
        prefs.edit().putBoolean(KEY_DISABLED, true).apply();
    }
}
