package com.es.CEdev.fragments2;

import com.es.Baker.R;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.fragments3.BaseFragment;

/**
 * Sign-in page that AuthenticationFragmentActivity creates and wires when it is the current
 * fragment. No path shows it, so it holds only what the activity sets and subscribes to.
 */
public class SignInWithPasswordFragment extends BaseFragment {
    public UserController signInManager;
    public EntitlementWaitingPopup progressHelper;
    public rx.subjects.PublishSubject<Object> resultSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> signInSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> confirmSubject = rx.subjects.PublishSubject.create();

    @Override
    protected int getLayoutId() {
        return R.layout.profile_sign_in;
    }
}
