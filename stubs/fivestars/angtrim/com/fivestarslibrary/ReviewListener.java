/*
 * Stand-in for the Five Stars rating dialog library (angtrim), which no registry serves: called
 * with a rating above the dialog's upper bound.
 */
package angtrim.com.fivestarslibrary;

public interface ReviewListener {
    void onReview(int stars);
}
