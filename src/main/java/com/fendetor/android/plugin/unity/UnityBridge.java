/*
 * Exposes the payment SDK to a Unity app through one shared bridge object. The bridge stores an
 * Android Context and checks network state before most calls. It then posts each SDK call to the
 * current Unity activity's UI thread and returns at once. The int methods return 0 once the call
 * is queued, or -4 when offline. SDK results come back through SdkResponseHandler callbacks. These
 * build small JSON payloads and send them with UnityPlayer.UnitySendMessage to the FendetorManager
 * object, under a success method name or, through handleOnError, the matching error name.
 */
package com.fendetor.android.plugin.unity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.Tuple4;
import com.fendetor.android.plugin.controller.FendetorSdk;
import com.fendetor.android.plugin.controller.SdkResponseHandler;
import com.fendetor.android.plugin.model.SdkException;
import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards calls from the Unity app to FendetorSdk and sends the results back to Unity as messages.
 */
public class UnityBridge {
    /**
     * Created on the first getInstance call and reused by every later call; there is no reset.
     */
    private static UnityBridge instance;
    /**
     * Name of the Unity GameObject that receives every success and error message sent from this
     * bridge.
     */
    public final static String UNITY_CLASS = "FendetorManager";
    /**
     * Returned by the int request methods when isConnected is false; no SDK call is made and no
     * Unity message is sent in that case.
     */
    public final static int NOT_CONNECTED_RETVAL = -4;


    /**
     * Unity-side method names called with a JSON payload after a successful SDK response; each
     * pairs with one error name below.
     */
    public final static String UNITY_ON_CANCEL_DEBIT = "onCancelDebitSuccess";
    public final static String UNITY_ON_COMPLETE_DEBIT = "onCompleteDebitSuccess";
    public final static String UNITY_ON_GET_BALANCE = "onGetBalanceSuccess";
    public final static String UNITY_ON_GET_LIMIT = "onGetLimitSuccess";
    public final static String UNITY_ON_GET_LIMIT_DETAILS = "onGetLimitDetailsSuccess";
    public final static String UNITY_ON_START_DEBIT = "onStartDebitSuccess";
    public final static String UNITY_ON_CHECK_FOR_PARENT = "onCheckForParentSuccess";

    /**
     * Unity-side method names called with the JSON built by handleOnError when the SDK reports an
     * error or the payload cannot be built.
     */
    public final static String UNITY_ERROR_ON_CANCEL_DEBIT = "onCancelDebitError";
    public final static String UNITY_ERROR_ON_COMPLETE_DEBIT = "onCompleteDebitError";
    public final static String UNITY_ERROR_ON_GET_BALANCE = "onGetBalanceError";
    public final static String UNITY_ERROR_ON_GET_LIMIT = "onGetLimitError";
    public final static String UNITY_ERROR_ON_GET_LIMIT_DETAILS = "onGetLimitDetailsError";
    public final static String UNITY_ERROR_ON_START_DEBIT = "onStartDebitError";
    public static final String UNITY_ERROR_ON_CHECK_FOR_PARENT = "onCheckForParentError";



    /**
     * Overwritten on each getInstance(Context) call and read by isConnected and both initialize
     * overloads.
     */
    private Context context;

    /**
     * Uses the application context of UnityPlayer.currentActivity, so it can only be called once
     * Unity has an activity.
     */
    public static UnityBridge getInstance() {
        return getInstance(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * The context is replaced on every call, even when the instance already exists, so the last
     * caller's context is the one used.
     */
    public static UnityBridge getInstance(Context context) {
        if (instance == null)
            instance = new UnityBridge();
        instance.context = context;
        return instance;
    }

    /**
     * Returns false without logging when no context has been set; with a context it is true only
     * when an active network exists and reports itself connected.
     */
    private boolean isConnected() {
        if(context!=null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = false;
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isConnected = true;
            }
            else
            {
                Log.e("FendetorSdk", "UnityBridge.IsNotConnected");
            }

            return isConnected;
        }

        return  false;
    }

    public int cancelDebit(){
        if (isConnected()){
            // The SDK call runs later on the UI thread, so the 0 returned below means only that
            // the request was queued; the outcome reaches Unity as a message.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FendetorSdk.cancelDebit(new SdkResponseHandler<Boolean>() {

                        @Override
                        public void onSuccess(Boolean enabled) {

                            // A successful response is sent as, for example, {"enabled":true}.
                            JSONObject json = new JSONObject();
                            try {
                                json.put("enabled", enabled);

                                UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                        UNITY_ON_CANCEL_DEBIT,
                                        json.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in cancelDebit", e);
                                // The sender argument is not used by handleOnError; only the
                                // exception and callback name shape the error message.
                                handleOnError(enabled, e,UNITY_ERROR_ON_CANCEL_DEBIT);
                            }
                        }

                        @Override
                        public void onError(Object sender, Throwable exception) {
                            Log.e("FendetorSdk", "error cancelling debit", exception);
                            handleOnError(sender, exception,UNITY_ERROR_ON_CANCEL_DEBIT);
                        }
                    });
                }
            });
            // 0 signals that the request was queued.
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    /**
     * Unlike the int methods, this returns nothing, so when offline Unity gets neither a return
     * code nor any message.
     */
    public void checkForParent(final boolean showDialog){
        if(isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        // The SDK's checkForParent returns its answer directly, so the success
                        // message is sent within the same UI-thread runnable without a response
                        // handler.
                        json.put("hasParentApp", FendetorSdk.checkForParent(showDialog));
                        UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                UNITY_ON_CHECK_FOR_PARENT,
                                json.toString());
                    } catch (JSONException e) {
                        Log.e("FendetorSdk", "error creating json in checkForParent", e);
                        // There is no response object to pass here, so the sender is null.
                        handleOnError(null, e, UNITY_ERROR_ON_CHECK_FOR_PARENT);
                    }
                }
            });
        }
    }

    /**
     * Follows the same queue-then-callback pattern as cancelDebit, with the complete-debit message
     * names.
     */
    public int completeDebit(){
        if (isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FendetorSdk.completeDebit(new SdkResponseHandler<Boolean>() {

                        @Override
                        public void onSuccess(Boolean enabled) {

                            JSONObject json = new JSONObject();
                            try {
                                json.put("enabled", enabled);

                                UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                        UNITY_ON_COMPLETE_DEBIT,
                                        json.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in completeDebit", e);
                                handleOnError(enabled, e,UNITY_ERROR_ON_COMPLETE_DEBIT);
                            }
                        }

                        @Override
                        public void onError(Object sender, Throwable exception) {
                            Log.e("FendetorSdk", "error completing debit", exception);
                            handleOnError(sender, exception,UNITY_ERROR_ON_COMPLETE_DEBIT);
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    public int getBalance(){
        if(isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The tuple's left value is the amount and its right value is the currency
                    // code.
                    FendetorSdk.getBalance(new SdkResponseHandler<Tuple<Double, String>>() {
                        @Override
                        public void onSuccess(Tuple<Double, String> data) {
                            Double balance = data.getLeft();
                            String currencyCode = data.getRight();
                            JSONObject json = new JSONObject();
                            try {
                                // Android's JSONObject.put rejects NaN and infinite doubles with
                                // JSONException. A NaN balance therefore reaches handleOnError and
                                // is sent as an error with code -1.
                                json.put("balance", balance.doubleValue());
                                json.put("currencyCode", currencyCode);

                                UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                        UNITY_ON_GET_BALANCE,
                                        json.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in getBalance", e);
                                // The whole tuple is passed as sender, which handleOnError
                                // ignores.
                                handleOnError(data, e, UNITY_ERROR_ON_GET_BALANCE);
                            }


                        }

                        @Override
                        public void onError(Object sender, Throwable exception) {
                            Log.e("FendetorSdk", "error retrieving balance", exception);
                            handleOnError(sender, exception,UNITY_ERROR_ON_GET_BALANCE);
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    public int getLimit(){
        if(isConnected() ){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Same handling as getBalance, but the amount is sent under the key "limit".
                    FendetorSdk.getLimit(new SdkResponseHandler<Tuple<Double, String>>() {
                        @Override
                        public void onSuccess(Tuple<Double, String> data) {
                            Double limit = data.getLeft();
                            String currencyCode = data.getRight();
                            JSONObject json = new JSONObject();
                            try {
                                json.put("limit", limit.doubleValue());
                                json.put("currencyCode", currencyCode);

                                UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                        UNITY_ON_GET_LIMIT,
                                        json.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in getLimit", e);
                                handleOnError(data, e, UNITY_ERROR_ON_GET_LIMIT);
                            }
                        }

                        @Override
                        public void onError(Object sender, Throwable exception) {
                            Log.e("FendetorSdk", "error retrieving limit", exception);
                            handleOnError(sender, exception,UNITY_ERROR_ON_GET_LIMIT);
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    public int getLimitDetails(){
        if (isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tuple4 order here is balance, limit, reset date, currency code.
                    FendetorSdk.getLimitDetails(new SdkResponseHandler<Tuple4<Double, Double, Date, String>>() {
                        @Override
                        public void onSuccess(Tuple4<Double, Double, Date, String> data) {
                            Double balance = data.get_1();
                            Double limit = data.get_2();
                            Date reset = data.get_3();
                            String currencyCode = data.get_4();

                            // Output is minute precision with a literal Z appended. Seconds and
                            // milliseconds of the reset time are dropped. A new formatter is made
                            // for each callback, so no formatter state is shared between calls.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                            // The pattern writes a literal Z, so the zone must be UTC for that
                            // suffix to be accurate; without this line the device's default zone
                            // would be used under the same suffix.
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            JSONObject json = new JSONObject();
                            try {
                                json.put("balance", balance.doubleValue());
                                // The limit is sent under "amount" here, not under "limit" as in
                                // getLimit, so the Unity side must read different keys for the two
                                // calls.
                                json.put("amount", limit.doubleValue());
                                json.put("reset", dateFormat.format(reset));
                                json.put("currencyCode", currencyCode);

                                UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                        UNITY_ON_GET_LIMIT_DETAILS,
                                        json.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in getLimitDetails", e);
                                handleOnError(data, e, UNITY_ERROR_ON_GET_LIMIT_DETAILS);
                            }


                        }

                        @Override
                        public void onError(Object sender, Throwable exception) {
                            Log.e("FendetorSdk", "error retrieving limit details", exception);
                            handleOnError(sender, exception,UNITY_ERROR_ON_GET_LIMIT_DETAILS);
                        }
                    });
                }
            });

            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    /**
     * Builds the error payload and sends it to the named Unity method on the calling thread. An
     * SdkException supplies its own JSON. Any other exception becomes code -1 with its message.
     * Android's JSONObject.put drops a key whose value is null, so an exception with no message
     * yields {"code":-1}.
     */
    public void handleOnError(Object sender, Throwable exception, String callback) {
        String errorJson;
        try {
            if (exception instanceof SdkException) {
                errorJson = ((SdkException) exception).toJSON().toString();
            } else {
                JSONObject error = new JSONObject();
                error.put("code", -1);
                error.put("message", exception.getMessage());
                errorJson = error.toString();
            }
        } catch (JSONException e) {
            // If building the JSON itself fails, a code -2 payload is assembled by string
            // concatenation so Unity still receives an error.
            errorJson = "{\"code\":-2,\"message\":\"" + e.getMessage() + "\"}";
        }
        UnityPlayer.UnitySendMessage(UNITY_CLASS,
                callback,
                errorJson);
    }

    /**
     * No connectivity check and no thread hop; the SDK's int result is returned to Unity
     * unchanged.
     */
    public int initialize(String sdkKey, String secretKey) {
        return FendetorSdk.initialize(context, sdkKey, secretKey);
    }

    /**
     * The environment value is forwarded as given, with a fixed true as the final argument.
     */
    public int initialize(String sdkKey, String secretKey, int environment) {
        return FendetorSdk.initialize(context, sdkKey, secretKey, environment, true);
    }

    /**
     * Answered synchronously on the calling thread, with no connectivity check.
     */
    public boolean isEnabled(){
        return FendetorSdk.isEnabled();
    }

    /**
     * Returns nothing, so when offline the call is silently skipped. The activity is read again
     * inside the runnable, at the moment it runs on the UI thread.
     */
    public void showProtected(){
        if(isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FendetorSdk.showProtected(UnityPlayer.currentActivity);
                }
            });
        }
    }

    /**
     * The address is captured by the runnable and forwarded unchanged. The return value follows
     * the same 0 or -4 rule as the other request methods.
     */
    public int showUninstallDialog(final String emailAddress){
        if(isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FendetorSdk.showUninstalledAppDialog(emailAddress);
                }
            });
            return 0;
        }

        return NOT_CONNECTED_RETVAL;
    }

    /**
     * Amount and currency code are passed through to the SDK without validation. A success is
     * reported as {"enabled":...} to onStartDebitSuccess.
     */
    public int startDebit(final double amount, final String currencyCode) {
        if (isConnected()){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FendetorSdk.startDebit(amount, currencyCode, new SdkResponseHandler<Boolean>() {

                        @Override
                        public void onSuccess(Boolean enabled) {

                            JSONObject json = new JSONObject();
                            try {
                                json.put("enabled", enabled);

                                UnityPlayer.UnitySendMessage(UNITY_CLASS,
                                        UNITY_ON_START_DEBIT,
                                        json.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in startDebit", e);
                                handleOnError(enabled, e,UNITY_ERROR_ON_START_DEBIT);
                            }
                        }

                        @Override
                        public void onError(Object sender, Throwable exception) {
                            Log.e("FendetorSdk", "error starting debit", exception);
                            handleOnError(sender, exception,UNITY_ERROR_ON_START_DEBIT);
                        }
                    });
                }
            });
            return 0;
        }else{
            return NOT_CONNECTED_RETVAL;
        }
    }
}
