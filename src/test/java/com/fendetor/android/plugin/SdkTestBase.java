package com.fendetor.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.fendetor.android.plugin.analytics.FendetorAnalytics;
import com.fendetor.android.plugin.controller.DeviceStorage;
import com.fendetor.android.plugin.controller.FendetorSdk;
import com.fendetor.android.plugin.controller.SdkResponseHandler;
import com.fendetor.android.plugin.model.AccountContract;
import com.fendetor.android.plugin.ui.Fendetor;
import com.fendetor.android.plugin.ui.Ui;
import com.fendetor.stubs.AccountProviderStandIn;
import com.fendetor.stubs.ApiStandIn;
import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the API and provider stand-ins for each test, points the SDK at them, and resets the
 * statics that the SDK keeps across Robolectric tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String EMAIL = "parent@example.com";
    protected static final String PIN = "2468";
    protected static final String KEY = "app-key";
    protected static final String SECRET = "app-secret";
    protected static final UUID PARENT = UUID.randomUUID();
    protected static final UUID CHILD = UUID.randomUUID();
    protected static final UUID LIMIT = UUID.randomUUID();
    /** 2026-01-05T00:00Z */
    protected static final long RESET = 1767571200000L;

    protected Application app;
    protected ApiStandIn api;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        setStatic(FendetorSdk.class, "instance", null);
        setStatic(DeviceStorage.class, "instance", null);
        setStatic(DeviceStorage.class, "cached", null);
        setStatic(FendetorAnalytics.class, "instance", null);
        api = new ApiStandIn(EMAIL, PIN, KEY, SECRET);
        api.addLimit(PARENT, CHILD, LIMIT, 50.0, 20.0, "USD", "W", RESET);
        System.setProperty("fendetor.host", api.start(0));
        Robolectric.setupContentProvider(AccountProviderStandIn.class, AccountContract.AUTHORITY);
    }

    @After
    public void stopStandIns() throws Exception {
        // Segment's client may be built once per process: drop the one this test built. Its one
        // thread first fetches the settings and then hands each event to the main looper; shutting
        // it down before that fetch ends loses the settings, and a later event then fails. So let
        // the thread and the looper finish this test's work first.
        Analytics segment = (Analytics) getStatic(Analytics.class, "singleton");
        if (segment != null) {
            Field executor = Analytics.class.getDeclaredField("analyticsExecutor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(segment)).submit(() -> { }).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            setStatic(Analytics.class, "singleton", null);
            segment.shutdown();
        }
        api.stop();
        System.clearProperty("fendetor.host");
    }

    /** Inserts the parent app's account row and initializes the SDK with analytics off. */
    protected void linkAndInitialize(int enabled) {
        link(enabled);
        assertEquals(0, FendetorSdk.initialize(app, KEY, SECRET, 0, true));
    }

    protected void link(int enabled) {
        ContentValues row = new ContentValues();
        row.put(AccountContract.Ids._ID, 1L);
        row.put(AccountContract.Ids.IS_ENABLED, enabled);
        row.put(AccountContract.Ids.PARENT_ID, PARENT.toString());
        row.put(AccountContract.Ids.CHILD_ID, CHILD.toString());
        row.put(AccountContract.Ids.LIMIT_ID, LIMIT.toString());
        row.put(AccountContract.Ids.EMAIL_ADDRESS, EMAIL);
        app.getContentResolver().insert(AccountContract.Ids.CONTENT_URI, row);
    }

    /** Runs the main looper until done holds, as the answers of the API arrive on it. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** @return the next Ui intent that the SDK started, checked to ask for the given dialog. */
    protected Intent nextDialog(String option) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Ui.class.getName(), intent.getComponent().getClassName());
        assertEquals(option, intent.getStringExtra(Fendetor.DIALOG_OPTION));
        return intent;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Records what a handler is given. */
    public static class Result<T> extends SdkResponseHandler<T> {
        public T value;
        public Object errorData;
        public Throwable error;
        public int calls;

        @Override
        public void onSuccess(T t) {
            value = t;
            calls++;
        }

        @Override
        public void onError(Object data, Throwable throwable) {
            errorData = data;
            error = throwable;
            calls++;
        }

        public Result<T> await() {
            SdkTestBase.await(() -> calls > 0);
            return this;
        }
    }
}
