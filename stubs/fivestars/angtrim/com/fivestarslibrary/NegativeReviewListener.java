/*
 * Stand-in for the Five Stars rating dialog library (angtrim), which no registry serves: called
 * with a rating at or below the dialog's upper bound.
 */
package angtrim.com.fivestarslibrary;

public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
