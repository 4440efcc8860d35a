package com.es.CEdev.fragments3;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.es.CEdev.api.ResponseListener;

/**
 * Base of the app's fragments. Each names its layout through getLayoutId; callbacks is the hosting
 * activity when it listens for failures and colors, else null.
 */
public abstract class BaseFragment extends Fragment
{
    protected ResponseListener callbacks;

    protected abstract int getLayoutId();

    /** The layout that getLayoutId names, for subclasses that build on super.onCreateView. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof ResponseListener)
        {
            callbacks = (ResponseListener) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callbacks = null;
    }
}
