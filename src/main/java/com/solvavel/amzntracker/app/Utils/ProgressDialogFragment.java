/*
 * A non-cancelable progress dialog built in code. newInstance stores the message's string resource
 * id in the fragment arguments, and onCreateView reads it back to lay out a spinner next to the
 * text.
 */
package com.solvavel.amzntracker.app.Utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message, shown while a call to the seller API runs.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment newInstance(int messageResId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // The message goes in the arguments rather than a field, so it survives when the system
        // recreates the fragment.
        args.putInt(ARG_MESSAGE, messageResId);
        fragment.setArguments(args);
        // Back and taps outside do not close the dialog, so whoever shows it must dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 24dp in pixels; at density 2.0 this gives 48 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getActivity()));
        TextView message = new TextView(getActivity());
        // Only left padding, which separates the text from the spinner.
        message.setPadding(padding, 0, 0, 0);
        message.setText(getArguments().getInt(ARG_MESSAGE));
        layout.addView(message);
        return layout;
    }
}
