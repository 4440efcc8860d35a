/*
 * Puts a fragment page into the card's frame when the card's view is attached to the window. The
 * page is given the saved branch, or null when none is set. subscribe() pushes the current branch
 * at once, then again on each emission of the controller's updateSubject. Detaching unsubscribes,
 * and reattaching subscribes again only if subscribe() was called earlier.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.utils.AppServiceLocator;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Card of the user's branch. It shows a NearestBranchCardFragment page, put into the card once
 * the card is on screen, and hands it the saved branch (none while no branch is set) whenever the
 * branch changes.
 */
public class NearestBranchCardHolder extends RecyclerView.ViewHolder
{
    private final NearestBranchCardFragment branchPage = new NearestBranchCardFragment();
    private final BranchInformationController branchService;
    private Subscription branchSubscription;

    public NearestBranchCardHolder( View itemView, final Activity activity )
    {
        super( itemView );
        branchService = AppServiceLocator.getInstance().getCartService( activity );
        itemView.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow( View v )
            {
                // The isAdded check keeps each reattach, such as scrolling back, from putting the
                // same fragment in again; commitAllowingStateLoss lets the transaction run even
                // after the activity saved its state.
                if ( !branchPage.isAdded() )
                {
                    ( ( FragmentActivity ) activity ).getSupportFragmentManager().beginTransaction()
                            .replace( R.id.fl_nearest_branch_page, branchPage ).commitAllowingStateLoss();
                }
                // A null subscription means subscribe() was never called, so only a subscription
                // dropped on detach is started again.
                if ( branchSubscription != null && branchSubscription.isUnsubscribed() )
                {
                    subscribe();
                }
            }

            @Override
            public void onViewDetachedFromWindow( View v )
            {
                if ( branchSubscription != null )
                {
                    branchSubscription.unsubscribe();
                }
            }
        } );
    }

    public void subscribe()
    {
        branchPage.setBranch( branchService.hasBranch() ? branchService.getSavedBranchModel() : null );
        // Dropping the earlier subscription keeps repeated calls from leaving several listeners
        // that all update the page.
        if ( branchSubscription != null )
        {
            branchSubscription.unsubscribe();
        }
        branchSubscription = branchService.updateSubject.subscribe( new Action1<Object>()
        {
            @Override
            public void call( Object updated )
            {
                // The emitted value is ignored; the branch is read again from the controller.
                branchPage.setBranch( branchService.hasBranch() ? branchService.getSavedBranchModel() : null );
            }
        } );
    }
}
