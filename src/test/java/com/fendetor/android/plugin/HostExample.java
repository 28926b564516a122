package com.fendetor.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.fendetor.android.plugin.unity.UnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.function.IntSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does a Unity game's part under Robolectric, against the API and provider stand-ins
 * that SdkTestBase starts, and prints every message that the game receives.
 * Run with: mvn -q test -Dtest=HostExample
 */
public class HostExample extends SdkTestBase {

    private int printed;

    /** Runs one bridge call, then the main looper until its Unity message arrives, and prints it. */
    private void call(String name, IntSupplier bridgeCall) {
        System.out.println("> " + name + " returned " + bridgeCall.getAsInt());
        await(() -> ShadowLog.getLogsForTag("Unity").size() > printed);
        System.out.println("  Unity received " + ShadowLog.getLogsForTag("Unity").get(printed++).msg);
    }

    @Test
    public void playAsAGame() {
        link(1);
        PackageInfo parentApp = new PackageInfo();
        parentApp.packageName = "com.fendetor.parentapp";
        shadowOf(app.getPackageManager()).installPackage(parentApp);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.clear();

        UnityBridge bridge = UnityBridge.getInstance();
        System.out.println("> initialize returned " + bridge.initialize(KEY, SECRET));
        System.out.println("> isEnabled returned " + bridge.isEnabled());
        call("getBalance", bridge::getBalance);
        call("getLimit", bridge::getLimit);
        call("getLimitDetails", bridge::getLimitDetails);
        call("startDebit(5.00 USD)", () -> bridge.startDebit(5.0, "USD"));
        call("completeDebit", bridge::completeDebit);
        call("getBalance", bridge::getBalance);
        call("startDebit(2.50 USD)", () -> bridge.startDebit(2.5, "USD"));
        call("cancelDebit", bridge::cancelDebit);
        call("startDebit(100.00 USD)", () -> bridge.startDebit(100.0, "USD"));
    }
}
