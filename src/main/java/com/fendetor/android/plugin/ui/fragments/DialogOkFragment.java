/*
 * Shows a message taken from its arguments under a title drawn in an asset font, with a single OK
 * button. Tapping OK, pressing back or touching outside the dialog all finish the host activity,
 * so the empty title-less activity is not left on screen.
 */
package com.fendetor.android.plugin.ui.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.ui.Fendetor;

import java.io.File;

/**
 * Dialog showing a message with a single OK button.
 */
public class DialogOkFragment extends DialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling only dismisses the dialog; finishing here also closes the host activity
        // behind it.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View v = inf.inflate(R.layout.fragment_fendetor_dialog_ok, container, false);

        Typeface fendetorFont = null;
        try {
            // Builds "fonts/Lobster.otf" under the assets folder; if it cannot be loaded, the
            // title falls back to the default normal typeface.
            String font_file = "fonts" + File.separator + "Lobster.otf";
            fendetorFont = Typeface.createFromAsset(getActivity().getAssets(), font_file);
        } catch (Exception x) {
            fendetorFont = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        TextView title = (TextView) v.findViewById(R.id.label_wordmark);
        TextView content = (TextView) v.findViewById(R.id.label_description);
        Button ok = (Button) v.findViewById(R.id.button_ok);

        title.setTypeface(fendetorFont);
        content.setText(args.getString(Fendetor.DIALOG_MESSAGE));

        // An outside touch cancels the dialog, which runs onCancel above.
        getDialog().setCanceledOnTouchOutside(true);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return v;

    }

}
