package com.fendetor.android.plugin.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Static entry point for the plugin UI. It checks whether the parent app is installed, opens its
 * store page, and starts Ui with the dialog to show.
 */
public class Fendetor {

    /**
     * Package name for the parent app
     */
    private static final String PARENT_APP_ID = "com.fendetor.parentapp";

    /**
     * A dialog will show the "Get the parent app" dialog
     */
    public static final String DIALOG_GET_APP = "DialogGetApp";

    /**
     * A dialog will show the "App doesn't exist anymore" dialog
     */
    public static final String DIALOG_UNINSTALLED = "DialogUninstalled";

    /**
     * A dialog with just an OK button
     */
    public static final String DIALOG_OK = "DialogOk";

    /**
     * The bundle key that tells the Ui activity what dialog to display
     */
    public static final String DIALOG_OPTION = "DialogOption";

    /**
     * Used to pass to the dialog for whatever purposes that app requires
     */
    public static final String DIALOG_MESSAGE = "DialogMessage";

    /**
     * Check if the parent app is installed on device yet
     * @param ctx the context of the calling activity
     * @return true if already installed, false otherwise
     */
    public static boolean HasParentApp(Context ctx) {
        return appInstalledOrNot(ctx, PARENT_APP_ID);
    }

    /**
     * Checks if the package is already installed
     * @param ctx The android activity context
     * @param packageName The package name
     * @return true if installed already, false otherwise
     */
    private static boolean appInstalledOrNot(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed. The returned info is never read.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) { // the package isnt installed
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * This will take the user to the Google Play store to find the app.
     * Will default to the https link if the market link doesnt work.
     * @param ctx The android activity context
     */
    public static void FindAppInMarket(Context ctx)
    {
        try
        {
            // The market scheme needs a store app to handle it. If none exists,
            // ActivityNotFoundException falls back to the web URL, and a failure there is not
            // caught.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+PARENT_APP_ID)));
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="+PARENT_APP_ID)));
        }
    }

    /**
     * Opens up a dialog appropriate to the option passed in. Only one fragment at a time may be displayed;
     * @param ctx The android activity context
     * @param bun The bundle of custom attributes
     */
    private static void NewIntentWithBundle(Context ctx, Bundle bun)
    {
        // Every caller puts DIALOG_OPTION into the bundle. Ui switches on that value and fails if
        // it is missing.
        Intent intent = new Intent(ctx, Ui.class);
        intent.putExtras(bun);
        // This flag is needed because ctx may be an application context, as in
        // UninstalledAppFragment.onError. Starting an activity from a non-activity context without
        // NEW_TASK throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Open up the 'Get the parent app' dialog
     * @param ctx The android activity context
     */
    public static void ShowGetAppDialog(Context ctx)
    {
        Bundle bun = new Bundle();
        bun.putString(DIALOG_OPTION, DIALOG_GET_APP);
        NewIntentWithBundle(ctx, bun);
    }

    /**
     * Open up a dialog with a single 'OK' button. Will close when OK is clicked.
     * @param ctx The android activity context
     * @param message the message to display
     */
    public static void ShowOkDialog(Context ctx, String message)
    {
        Bundle bun = new Bundle();
        bun.putString(DIALOG_OPTION, DIALOG_OK);
        // The message may be null. Ui copies it unchanged into the fragment's arguments.
        bun.putString(DIALOG_MESSAGE, message);
        NewIntentWithBundle(ctx, bun);
    }

    /**
     * Open up the 'App doesnt exist' dialog.
     * @param ctx The android activity context
     * @param emailAddress the connected email address
     */
    public static void ShowUninstalledAppDialog(Context ctx, String emailAddress) {
        Bundle bun = new Bundle();
        bun.putString(DIALOG_OPTION, DIALOG_UNINSTALLED);
        // The email travels under the DIALOG_MESSAGE key. UninstalledAppFragment reads it from
        // there to fill the email field and to authenticate.
        bun.putString(DIALOG_MESSAGE, emailAddress);
        NewIntentWithBundle(ctx, bun);
    }

}
