/*
 * Asks the user to install the parent app and records their answer through FendetorAnalytics.
 * Listeners are attached only when Fendetor.HasParentApp reports the package missing. In that case
 * "get app" records true and opens the store listing, while "maybe later" and cancelling record
 * false and finish the activity. When the app is already installed, the get-app button is disabled
 * and "maybe later" has no listener, so only cancelling closes the dialog.
 */
package com.fendetor.android.plugin.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.analytics.FendetorAnalytics;
import com.fendetor.android.plugin.ui.Fendetor;

import java.io.File;

/**
 * Screen to tell the user to download the parent app.
 */
public class GetAppFragment extends DialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch counts as a decline, the same as tapping "maybe
        // later".
        FendetorAnalytics.getInstance(getActivity().getApplicationContext()).showDialog(false);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        View v = inf.inflate(R.layout.fragment_fendetor_get_app, container, false);
        // Taken from the inflated view so the click listeners can use it for analytics and the
        // store intent.
        final Context ctx = v.getContext();

        Typeface fendetorFont = null;
        try {
            String font_file = "fonts" + File.separator + "Lobster.otf";
            fendetorFont = Typeface.createFromAsset(getActivity().getAssets(), font_file);
        } catch (Exception x) {
            fendetorFont = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        TextView title = (TextView) v.findViewById(R.id.fendetorTitle);
        Button getAppButton = (Button) v.findViewById(R.id.button_getapp);
        Button maybeLaterButton = (Button) v.findViewById(R.id.button_maybelater);

        title.setTypeface(fendetorFont);
        getDialog().setCanceledOnTouchOutside(true);

        // Checked once, when the view is created; installing the app while the dialog is open does
        // not change the buttons.
        if (!Fendetor.HasParentApp(ctx)) {
            getAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FendetorAnalytics.getInstance(ctx).showDialog(true);
                    // The activity is not finished, so the dialog is still there when the user
                    // comes back from the store.
                    Fendetor.FindAppInMarket(ctx);
                }
            });

            maybeLaterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FendetorAnalytics.getInstance(ctx).showDialog(false);
                    getActivity().finish();
                }
            });
        }
        else
        {
            // The "maybe later" button is left without a listener in this branch.
            getAppButton.setEnabled(false);
        }

        return v;
    }
}
