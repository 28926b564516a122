/*
 * Shows one of three dialog fragments inside a title-less activity, picking it from the
 * DialogOption extra that Fendetor's Show methods put on the launching intent. The OK and
 * uninstalled options copy the DialogMessage extra into the fragment's arguments; the get-app
 * option passes none. The activity itself has no controls, so it ends only when touched outside or
 * when the fragment finishes it.
 */
package com.fendetor.android.plugin.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.ui.fragments.DialogOkFragment;
import com.fendetor.android.plugin.ui.fragments.GetAppFragment;
import com.fendetor.android.plugin.ui.fragments.UninstalledAppFragment;

/**
 * Hosts the Fendetor dialogs.
 *
 * Only one dialog is shown at a time.
 */
public class Ui extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DialogFragment newFrag = null;
        Bundle args = null;

        String TAG = "";
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_ui);

        Bundle extras = getIntent().getExtras();

        // An option string that matches none of the three constants leaves newFrag null, so only
        // the bare layout is shown.
        switch(extras.getString(Fendetor.DIALOG_OPTION)) {
            case Fendetor.DIALOG_GET_APP:
                newFrag = new GetAppFragment();
                TAG = Fendetor.DIALOG_GET_APP;
                break;

            case Fendetor.DIALOG_OK:
                newFrag = new DialogOkFragment();
                TAG = Fendetor.DIALOG_OK;
                args = new Bundle();
                args.putString(Fendetor.DIALOG_MESSAGE, extras.getString(Fendetor.DIALOG_MESSAGE));
                break;

            case Fendetor.DIALOG_UNINSTALLED:
                newFrag = new UninstalledAppFragment();
                TAG = Fendetor.DIALOG_UNINSTALLED;
                args = new Bundle();
                args.putString(Fendetor.DIALOG_MESSAGE, extras.getString(Fendetor.DIALOG_MESSAGE));
                break;
        }

        // A recreated activity gets its dialog back from the fragment manager.
        if(newFrag != null && savedInstanceState == null) {
            if(args != null) {
                newFrag.setArguments(args);
            }
            // STYLE_NO_FRAME drops the standard dialog frame so the inflated layout supplies all
            // of the look; theme 0 keeps the default theme.
            newFrag.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
            // The tag is the option constant itself, for example "DialogOk" for the OK dialog.
            newFrag.show(getFragmentManager(), TAG);
        }
    }
}
