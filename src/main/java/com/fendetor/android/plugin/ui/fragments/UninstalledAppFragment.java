/*
 * Lets the user sign out of the link with the parent app by re-entering their password, or
 * continue without signing out. The email field is prefilled from the DialogMessage argument. Sign
 * out shows a spinner and calls FendetorSdk.authenticate. A true answer clears the stored link
 * fields and finishes the activity. A false answer flags the password field and hides the spinner.
 * An error finishes the activity and opens a generic OK dialog instead. Continue and cancel only
 * finish the activity, so the stored settings stay unchanged.
 */
package com.fendetor.android.plugin.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.analytics.FendetorAnalytics;
import com.fendetor.android.plugin.controller.DeviceStorage;
import com.fendetor.android.plugin.controller.FendetorSdk;
import com.fendetor.android.plugin.controller.SdkResponseHandler;
import com.fendetor.android.plugin.model.StoredSettings;
import com.fendetor.android.plugin.ui.Fendetor;

import java.io.File;

/**
 * Dialog shown when the parent app is gone; lets the user sign out with
 * their password or continue.
 */
public class UninstalledAppFragment extends DialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View v = inf.inflate(R.layout.fragment_fendetor_uninstalled_app, container, false);
        // The view's context is kept for the analytics call made inside the asynchronous handler.
        final Context c = v.getContext();
        // The answer to sign-out may arrive after the dialog is closed and the fragment detached.
        final Activity activity = getActivity();

        Typeface fendetorFont = null;
        try {
            String font_file = "fonts" + File.separator + "Lobster.otf";
            fendetorFont = Typeface.createFromAsset(getActivity().getAssets(), font_file);
        } catch (Exception x) {
            fendetorFont = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        TextView title = (TextView) v.findViewById(R.id.label_wordmark);
        title.setTypeface(fendetorFont);

        // For this dialog, Fendetor.ShowUninstalledAppDialog puts the email address under the
        // DialogMessage key.
        final String emailAddress = args.getString(Fendetor.DIALOG_MESSAGE);
        ((EditText)v.findViewById(R.id.editText_email)).setText(emailAddress);

        final EditText passwordText = (EditText) v.findViewById(R.id.editText_password);

        //Initially hide the progress bar
        final ProgressBar progress = (ProgressBar)v.findViewById(R.id.progressBarIndeterminate);
        // The spinner is visible only while an authenticate call is waiting for its answer.
        progress.setVisibility(View.INVISIBLE);

        Button signOutButton = (Button) v.findViewById(R.id.button_signout);
        Button continueButton = (Button) v.findViewById(R.id.button_continue);

        getDialog().setCanceledOnTouchOutside(true);

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                // Authenticate with the entered details; on success clear the stored link.
                FendetorSdk.authenticate(emailAddress, passwordText.getText().toString(), new SdkResponseHandler<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        // A false answer means the credentials were rejected, not that the request
                        // failed; request failures go to onError.
                        if(response) {
                            FendetorAnalytics.getInstance(c).unlink();

                            // Takes the whole settings object from storage, clears the fields that
                            // tie the device to the parent account, then writes it back with put.
                            DeviceStorage devStore = DeviceStorage.getInstance(activity.getApplicationContext());
                            StoredSettings ss = devStore.get();
                            // The value 0 for the transaction id and empty strings for the ids and
                            // email are used as the cleared values.
                            ss.setTransactionId(0L);
                            ss.setParentId("");
                            ss.setChildId("");
                            ss.setLimitId("");
                            ss.setEmailAddress("");
                            devStore.put(ss);

                            activity.finish();
                        }
                        else {
                            // The dialog stays open with the error shown on the password field,
                            // and the spinner is hidden so the user can try again.
                            passwordText.setError(activity.getResources().getString(R.string.error_incorrectpassword));
                            progress.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onError(Object response, Throwable throwable) {
                        // The generic error is shown through the application context, which relies
                        // on Fendetor's NEW_TASK flag.
                        activity.finish();
                        // Starts a new Ui activity with the OK option, which shows the generic
                        // error text after this one has closed.
                        Fendetor.ShowOkDialog(activity.getApplicationContext(), activity.getResources().getString(R.string.error_generic));
                    }
                });
            }

        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing does not change the stored settings or the analytics link.
                getActivity().finish();
            }
        });

        return v;
    }

}
