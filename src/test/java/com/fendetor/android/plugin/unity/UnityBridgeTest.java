/*
 * Checks that UnityBridge passes SDK answers and errors on to Unity. Each message is read from the
 * log under the tag Unity, as the target class and method, a space, then a JSON body. Balance and
 * limit details come from the seeded 20.0 balance and 50.0 limit, and error codes are checked for
 * both SdkException and other throwables. When there is no network, the test expects no message at
 * all.
 */
package com.fendetor.android.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fendetor.android.plugin.SdkTestBase;
import com.fendetor.android.plugin.model.ErrorCode;
import com.fendetor.android.plugin.model.SdkException;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class UnityBridgeTest extends SdkTestBase {

    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.clear();
    }

    /** @return the JSON of the last Unity message, which must go to the given method. */
    private JSONObject lastMessage(String method) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Splits at the first space only, so spaces inside the JSON stay intact.
        String[] message = logs.get(logs.size() - 1).msg.split(" ", 2);
        assertEquals(UnityBridge.UNITY_CLASS + "." + method, message[0]);
        return new JSONObject(message[1]);
    }

    @Test
    public void balanceReachesUnity() throws Exception {
        link(1);
        UnityBridge bridge = UnityBridge.getInstance();
        assertEquals(0, bridge.initialize(KEY, SECRET));
        assertEquals(0, bridge.getBalance());
        await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        JSONObject json = lastMessage(UnityBridge.UNITY_ON_GET_BALANCE);
        assertEquals(20.0, json.getDouble("balance"), 0);
        assertEquals("USD", json.getString("currencyCode"));
    }

    @Test
    public void limitDetailsSendTheResetInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Sets a non-UTC default zone, so the test fails if the reset is formatted in local time.
        // The default zone is JVM-wide, so finally restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            link(1);
            UnityBridge bridge = UnityBridge.getInstance();
            assertEquals(0, bridge.initialize(KEY, SECRET));
            assertEquals(0, bridge.getLimitDetails());
            await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
            JSONObject json = lastMessage(UnityBridge.UNITY_ON_GET_LIMIT_DETAILS);
            assertEquals("2026-01-05T00:00Z", json.getString("reset"));
            assertEquals(50.0, json.getDouble("amount"), 0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void errorsReachUnityAsJson() throws Exception {
        UnityBridge bridge = UnityBridge.getInstance();
        // An SdkException reaches Unity with its error code name as code.
        bridge.handleOnError(null, new SdkException(ErrorCode.INVALID_JSON), UnityBridge.UNITY_ERROR_ON_GET_LIMIT);
        assertEquals("INVALID_JSON", lastMessage(UnityBridge.UNITY_ERROR_ON_GET_LIMIT).getString("code"));

        // Any other throwable reaches Unity with code -1 and its message.
        bridge.handleOnError(null, new IllegalStateException("lost"), UnityBridge.UNITY_ERROR_ON_START_DEBIT);
        JSONObject json = lastMessage(UnityBridge.UNITY_ERROR_ON_START_DEBIT);
        assertEquals(-1, json.getInt("code"));
        assertEquals("lost", json.getString("message"));
    }

    @Test
    public void offlineCallsReturnNotConnected() {
        linkAndInitialize(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the bridge must return NOT_CONNECTED_RETVAL and send Unity
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(UnityBridge.NOT_CONNECTED_RETVAL, UnityBridge.getInstance().getBalance());
        assertEquals(0, ShadowLog.getLogsForTag("Unity").size());
    }
}
