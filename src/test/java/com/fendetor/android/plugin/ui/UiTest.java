/*
 * Drives each dialog end to end. An SDK or Fendetor call starts an intent, nextDialog checks which
 * dialog it asks for, and show builds the activity from it under Robolectric and returns the
 * dialog fragment's view. Tests then click buttons and assert on finishing, on newly started
 * intents, or on the settings DeviceStorage keeps. The controller and ui fields always hold the
 * activity built by the latest show.
 */
package com.fendetor.android.plugin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.SdkTestBase;
import com.fendetor.android.plugin.analytics.DisabledAnalyticsImpl;
import com.fendetor.android.plugin.analytics.FendetorAnalytics;
import com.fendetor.android.plugin.controller.DeviceStorage;
import com.fendetor.android.plugin.controller.FendetorSdk;
import com.fendetor.android.plugin.model.StoredSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class UiTest extends SdkTestBase {

    /**
     * Replaced by each show; signOutAndClose uses it to tear the activity down.
     */
    private ActivityController<Ui> controller;
    private Ui ui;

    /** Builds Ui from the intent that the SDK started and returns its dialog's view. */
    private View show(Intent intent) {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(Ui.class, intent).setup();
        ui = controller.get();
        // Idling lets the fragment transaction commit, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        String tag = intent.getStringExtra(Fendetor.DIALOG_OPTION);
        // The fragment is looked up under the dialog option string as its tag.
        return ((DialogFragment) ui.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void okDialogShowsTheMessageAndOkCloses() {
        Fendetor.ShowOkDialog(app, "Limit reached");
        View dialog = show(nextDialog(Fendetor.DIALOG_OK));
        assertEquals("Limit reached", ((TextView) dialog.findViewById(R.id.label_description)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(ui.isFinishing());
    }

    @Test
    public void initializeWithoutSecretShowsTheFailure() {
        // An empty secret makes initialize return -1 and ask for the OK dialog with the
        // failed-to-initialize text.
        assertEquals(-1, FendetorSdk.initialize(app, "key", "", 0));
        View dialog = show(nextDialog(Fendetor.DIALOG_OK));
        assertEquals(app.getString(R.string.error_failedtoinitialize),
                ((TextView) dialog.findViewById(R.id.label_description)).getText().toString());
    }

    @Test
    public void getAppOpensTheStoreAndMaybeLaterCloses() throws Exception {
        FendetorSdk.initialize(app, KEY, SECRET, 0, true);
        final List<Boolean> shown = new ArrayList<>();
        // Replaces the analytics instance with one that records each showDialog argument.
        setStatic(FendetorAnalytics.class, "instance", new DisabledAnalyticsImpl(app) {
            @Override
            public void showDialog(boolean clicked) {
                shown.add(clicked);
            }
        });
        FendetorSdk.showGetAppDialog();
        Intent intent = nextDialog(Fendetor.DIALOG_GET_APP);

        // Clicking get-app must start ACTION_VIEW on the store link for the parent app's package.
        show(intent).findViewById(R.id.button_getapp).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.fendetor.parentapp"), store.getData());

        // The same intent builds a fresh activity, so maybe-later is clicked on a new dialog. The
        // recorded list reads true for the get-app click and false for maybe-later.
        show(intent).findViewById(R.id.button_maybelater).performClick();
        assertTrue(ui.isFinishing());
        assertEquals(List.of(true, false), shown);
    }

    @Test
    public void getAppIsDisabledWithTheParentAppInstalled() {
        PackageInfo parentApp = new PackageInfo();
        parentApp.packageName = "com.fendetor.parentapp";
        // With that package installed, the get-app button must be disabled.
        shadowOf(app.getPackageManager()).installPackage(parentApp);
        Fendetor.ShowGetAppDialog(app);
        assertFalse(show(nextDialog(Fendetor.DIALOG_GET_APP)).findViewById(R.id.button_getapp).isEnabled());
    }

    @Test
    public void continueKeepsTheStoredLink() {
        linkAndInitialize(1);
        FendetorSdk.showUninstalledAppDialog(EMAIL);
        View dialog = show(nextDialog(Fendetor.DIALOG_UNINSTALLED));
        assertEquals(EMAIL, ((EditText) dialog.findViewById(R.id.editText_email)).getText().toString());
        dialog.findViewById(R.id.button_continue).performClick();
        assertTrue(ui.isFinishing());
        assertEquals(LIMIT.toString(), DeviceStorage.getInstance(app).get().getLimitId());
    }

    @Test
    public void signOutNeedsTheParentPassword() {
        linkAndInitialize(1);
        FendetorSdk.showUninstalledAppDialog(EMAIL);
        View dialog = show(nextDialog(Fendetor.DIALOG_UNINSTALLED));
        final EditText password = dialog.findViewById(R.id.editText_password);

        // With the wrong PIN, the error appears on the password field only once the answer
        // arrives; the activity stays open.
        password.setText("1357");
        dialog.findViewById(R.id.button_signout).performClick();
        await(() -> password.getError() != null);
        assertEquals(app.getString(R.string.error_incorrectpassword), password.getError().toString());
        assertFalse(ui.isFinishing());

        // With the right PIN, the activity finishes and the stored email and limit id are emptied.
        password.setText(PIN);
        dialog.findViewById(R.id.button_signout).performClick();
        await(() -> ui.isFinishing());
        StoredSettings settings = DeviceStorage.getInstance(app).get();
        assertEquals("", settings.getEmailAddress());
        assertEquals("", settings.getLimitId());
    }

    /** The answer to a sign-out may arrive after the user has closed the dialog. */
    @Test
    public void signOutAnswersAfterTheDialogIsGone() {
        link(1);
        String host = System.getProperty("fendetor.host");
        // Points the SDK at a path that the test expects to fail. initialize runs after each
        // change of the property, as in SdkTestBase.
        System.setProperty("fendetor.host", host + "/gone");
        FendetorSdk.initialize(app, KEY, SECRET, 0, true);
        signOutAndClose();
        // peekNextStartedActivity only waits for the intent without taking it; nextDialog then
        // consumes it. A failed sign-out must still ask for the generic-error dialog after the
        // activity is gone.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.error_generic),
                nextDialog(Fendetor.DIALOG_OK).getStringExtra(Fendetor.DIALOG_MESSAGE));

        System.setProperty("fendetor.host", host);
        FendetorSdk.initialize(app, KEY, SECRET, 0, true);
        signOutAndClose();
        // Against the working host, the sign-out still clears the stored email after the dialog
        // has been destroyed.
        await(() -> "".equals(DeviceStorage.getInstance(app).get().getEmailAddress()));
    }

    private void signOutAndClose() {
        FendetorSdk.showUninstalledAppDialog(EMAIL);
        View dialog = show(nextDialog(Fendetor.DIALOG_UNINSTALLED));
        ((EditText) dialog.findViewById(R.id.editText_password)).setText(PIN);
        dialog.findViewById(R.id.button_signout).performClick();
        // The activity is destroyed right after the click and before the looper runs, so the
        // answer always arrives with no dialog.
        controller.pause().stop().destroy();
    }

    /** Each dialog's running text (the view after the title) is tall enough for all its lines. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogsShowTheirWholeText() {
        // Native graphics mode makes TextView layout measure real line heights.
        Fendetor.ShowOkDialog(app, "Not enough funds. The balance is 24.50 EUR.");
        assertWholeText(show(nextDialog(Fendetor.DIALOG_OK)));
        Fendetor.ShowGetAppDialog(app);
        assertWholeText(show(nextDialog(Fendetor.DIALOG_GET_APP)));
        Fendetor.ShowUninstalledAppDialog(app, EMAIL);
        assertWholeText(show(nextDialog(Fendetor.DIALOG_UNINSTALLED)));
    }

    private static void assertWholeText(View dialog) {
        // Takes child 1 of the dialog's root view as the running text.
        TextView text = (TextView) ((ViewGroup) dialog).getChildAt(1);
        Layout layout = text.getLayout();
        // The laid-out text height must fit within the view's height minus its top and bottom
        // padding.
        assertTrue(text.getText() + " is cut off", layout.getHeight()
                <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
    }
}
