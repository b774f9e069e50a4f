package com.ixravio.ion.error;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixravio.cameracapture.production.R;

/**
 * Shows an {@link IonError} at the top of an activity's content with a retry button. The retry goes
 * to the activity when it implements {@link RetryListener}.
 */
public class IonErrorFragment extends Fragment {
    private static final String ERROR_FRAGMENT_TAG = "ION_ERROR_FRAGMENT_TAG";
    private static final String ERROR_KEY = "ION_ERROR_KEY";

    /**
     * Implemented by activities that can retry what failed.
     */
    public interface RetryListener {
        void onRetry();
    }

    /**
     * Shows the error, replacing one already shown. Nothing is shown once the state is saved.
     */
    public static void showErrorFragment(final FragmentActivity activity, final IonError error) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        removeErrorFragment(activity);
        final IonErrorFragment fragment = new IonErrorFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable(ERROR_KEY, error);
        fragment.setArguments(arguments);
        fragmentManager.beginTransaction().add(android.R.id.content, fragment, ERROR_FRAGMENT_TAG).commit();
    }

    public static void removeErrorFragment(final FragmentActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG);
        if (fragment != null && !fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Retry button: removes the error and asks the activity to retry.
     */
    public static void handleClick(final IonErrorFragment fragment, final View view) {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        removeErrorFragment(activity);
        if (activity instanceof RetryListener) {
            ((RetryListener) activity).onRetry();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ion_error, container, false);
        final IonError error = (IonError) requireArguments().getSerializable(ERROR_KEY);
        ((TextView) view.findViewById(R.id.errorTextMessageView)).setText(error.getMessageId());
        ((TextView) view.findViewById(R.id.errorDetailTextView)).setText(getString(R.string.ion_error_detail, error.getStatusCode()));
        view.findViewById(R.id.retryButton).setOnClickListener(new OnClickDispatcher(0, this));
        return view;
    }
}
