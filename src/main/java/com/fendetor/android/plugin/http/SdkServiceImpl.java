/*
 * Exposes the SDK's HTTP endpoints and a local account contract behind SdkService. Each network
 * method builds a path under /sdk/parent/{parent}/child/{child}/limit/{limit}, joins it to the
 * host with buildUrl, and passes it to KgHttpClient with the key/secret pair. The response arrives
 * asynchronously and is either parsed into a TxnStatus or Limit, or mapped to error data, before
 * it reaches the caller's SdkServiceResponseHandler. The context sits in a static field, so every
 * instance uses the one from the most recently constructed instance. readContract needs no
 * network: it reads the contract from a content provider and mirrors it into DeviceStorage.
 */
package com.fendetor.android.plugin.http;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.controller.DeviceStorage;
import com.fendetor.android.plugin.model.AccountContract;
import com.fendetor.android.plugin.model.AccountDetails;
import com.fendetor.android.plugin.model.ErrorCode;
import com.fendetor.android.plugin.model.Limit;
import com.fendetor.android.plugin.model.ResetInterval;
import com.fendetor.android.plugin.model.SdkException;
import com.fendetor.android.plugin.model.StoredSettings;
import com.fendetor.android.plugin.model.TxnState;
import com.fendetor.android.plugin.model.TxnStatus;
import com.fendetor.android.plugin.ui.Fendetor;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from readContract and checkForParentApp, the public methods return nothing useful
 * directly, so callers must wait for the handler callback to get a result.
 */
public class SdkServiceImpl implements SdkService {


    /**
     * Prefix for every request URL; buildUrl appends paths to it unchanged, so a trailing slash
     * here would produce a double slash in each URL.
     */
    private String host;
    /**
     * Key and secret, passed as the first argument of every KgHttpClient call this class makes.
     */
    private Tuple<String,String> creds;
    /**
     * Static, so it is shared by all instances and overwritten by each constructor call; the HTTP
     * calls, readContract and checkForParentApp all read it.
     */
    private static Context sContext;

    /**
     * Host and credentials belong to this instance, but assigning the context also changes it for
     * every earlier instance.
     */
    public SdkServiceImpl(Context c, String host, String key, String secret) {
        this.host = host;
        creds = new Tuple<>(key, secret);
        sContext = c;
    }

    /**
     * Plain concatenation with no separator or encoding: with host "H", buildUrl("/sdk/login")
     * gives "H/sdk/login".
     */
    private String buildUrl(String path) {
        return host + path;
    }

    @Override
    public void authenticate(String emailAddress, String password, final SdkServiceResponseHandler<Boolean> handler) {
        // The only call that sends the email address and password; the outcome reaches the caller
        // as a Boolean through onSuccess rather than as response data.
        KgHttpClient.get(creds, emailAddress, password, sContext, buildUrl("/sdk/login"), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A success status other than 200, for example 204, is reported as false rather
                // than true.
                if (statusCode == 200) {
                    handler.onSuccess(true);
                } else {
                    handler.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // A 401 means the login was rejected and is reported as a normal false result;
                // every other failure goes to onError with null error data.
                if (statusCode == 401) {
                    handler.onSuccess(false);
                } else {
                    handler.onError(null, error);
                }
            }
        });
    }

    @Override
    public void cancelDebit(
            final UUID parentId,
            final UUID childId,
            final UUID limitId,
            long txnId,
            final SdkServiceResponseHandler<TxnStatus> handler
            ) throws SdkException {

        // The try block exists because JSONObject.put declares JSONException; the catch at the end
        // turns it into SdkException before any request is sent.
        JSONObject payload = null;
        try {
            payload = new JSONObject();
            // cancel true is what separates this call from completeDebit, which posts the same URL
            // with cancel false.
            payload.put("cancel", true);

            // Example: txnId 42 ends the path with "/debitTxn/42", and each UUID is inserted in
            // its hyphenated string form. A null UUID throws NullPointerException here, before any
            // request is made.
            String path = "/sdk/parent/" + parentId.toString() +
                    "/child/" + childId.toString() +
                    "/limit/" + limitId.toString() +
                    "/debitTxn/" + txnId;
            // Returns as soon as the request is handed to KgHttpClient; the handler is invoked
            // later from one of the callbacks below.
            KgHttpClient.post(creds, sContext, buildUrl(path), payload, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The body must be a single JSON object with keys txnId, amount,
                        // currencyCode, complete and status. A missing key throws JSONException,
                        // which is rethrown as RuntimeException, so the handler gets neither
                        // onSuccess nor onError.
                        JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                        TxnStatus txnStatus = new TxnStatus();
                        txnStatus.setTransactionId(response.getLong("txnId"));
                        txnStatus.setAmount(response.getDouble("amount"));
                        txnStatus.setCurrencyCode(response.getString("currencyCode"));
                        txnStatus.setComplete(response.getBoolean("complete"));
                        // The status text is turned into a TxnState by TxnState.fromString.
                        txnStatus.setStatus(TxnState.fromString(response.getString("status")));
                        handler.onSuccess(txnStatus);
                    } catch (UnsupportedEncodingException e) {
                        // this is bad, should never happen
                        throw new RuntimeException("UTF-8 not supported", e);
                    } catch (JSONException e) {
                        // this is bad, should never happen
                        throw new RuntimeException("Error parsing JSON", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    // Logs the error body when one was received, otherwise an empty message with
                    // the throwable.
                    Log.e("FendetorSdk", errorResponse != null ? new String(errorResponse) : "", error);
                    // Every status takes the default branch, so callers of cancelDebit always
                    // receive null error data.
                    switch (statusCode) {
                        default:
                            handler.onError(null, error);
                            break;
                    }
                }
            });
        } catch (JSONException ex) {
            // Reached only when building the payload fails, which happens before anything is sent.
            throw new SdkException(ErrorCode.INVALID_JSON);
        }
    }

    /**
     * The result depends only on the shared context; the debugMode argument is not used.
     */
    @Override
    public boolean checkForParentApp(boolean debugMode) {
        // TODO: Need to pass through debug mode
        return Fendetor.HasParentApp(sContext);
    }

    @Override
    public void completeDebit(
            final UUID parentId,
            final UUID childId,
            final UUID limitId,
            long txnId, final SdkServiceResponseHandler<TxnStatus> handler
            ) throws SdkException {

        JSONObject payload = null;
        try {
            payload = new JSONObject();
            // Same endpoint and response parsing as cancelDebit; cancel false marks the
            // transaction as completed instead.
            payload.put("cancel", false);

            String path = "/sdk/parent/" + parentId.toString() +
                    "/child/" + childId.toString() +
                    "/limit/" + limitId.toString() +
                    "/debitTxn/" + txnId;
            KgHttpClient.post(creds, sContext, buildUrl(path), payload, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                        TxnStatus txnStatus = new TxnStatus();
                        txnStatus.setTransactionId(response.getLong("txnId"));
                        txnStatus.setAmount(response.getDouble("amount"));
                        txnStatus.setCurrencyCode(response.getString("currencyCode"));
                        txnStatus.setComplete(response.getBoolean("complete"));
                        txnStatus.setStatus(TxnState.fromString(response.getString("status")));
                        handler.onSuccess(txnStatus);
                    } catch (UnsupportedEncodingException e) {
                        // this is bad, should never happen
                        throw new RuntimeException("UTF-8 not supported", e);
                    } catch (JSONException e) {
                        // this is bad, should never happen
                        throw new RuntimeException("Error parsing JSON", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    Log.e("FendetorSdk", errorResponse != null ? new String(errorResponse) : "", error);
                    switch (statusCode) {
                        case 409:
                            // conflict: the status code is passed on to the caller
                            handler.onError(statusCode, error);
                            break;
                        // Other failures pass null, so a caller can recognise a conflict by a
                        // non-null Integer in errorData.
                        default:
                            handler.onError(null, error);
                            break;
                    }
                }
            });
        } catch (JSONException ex) {
            throw new SdkException(ErrorCode.INVALID_JSON);
        }
    }

    @Override
    public void debitInquiry(
            UUID parentId,
            UUID childId,
            UUID limitId,
            long txnId,
            final SdkServiceResponseHandler<TxnStatus> handler
            ) {

        // Same transaction path as cancelDebit and completeDebit, but read with GET and no
        // payload, so this method has no SdkException path.
        String path = "/sdk/parent/" + parentId.toString() +
                "/child/" + childId.toString() +
                "/limit/" + limitId.toString() +
                "/debitTxn/" + txnId;
        KgHttpClient.get(creds, sContext, buildUrl(path), null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                    TxnStatus txnStatus = new TxnStatus();
                    txnStatus.setTransactionId(response.getLong("txnId"));
                    txnStatus.setAmount(response.getDouble("amount"));
                    txnStatus.setCurrencyCode(response.getString("currencyCode"));
                    txnStatus.setComplete(response.getBoolean("complete"));
                    txnStatus.setStatus(TxnState.fromString(response.getString("status")));
                    handler.onSuccess(txnStatus);
                } catch (UnsupportedEncodingException e) {
                    // this is bad, should never happen
                    throw new RuntimeException("UTF-8 not supported", e);
                } catch (JSONException e) {
                    // this is bad, should never happen
                    throw new RuntimeException("Error parsing JSON", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Only the status code is logged here, not the error body.
                Log.e("FendetorSdk", "debit inquiry failed with status code = " + statusCode, error);
                switch (statusCode) {
                    default:
                        handler.onError(null, error);
                        break;
                }
            }
        });
    }

    @Override
    public void getLimit(
            UUID parentId,
            UUID childId,
            UUID limitId,
            final SdkServiceResponseHandler<Limit> handler
            ) throws SdkException {

        // The path ends at the limit id; startDebit also calls this method to fetch the balance
        // after a 403.
        String path = "/sdk/parent/" + parentId.toString() +
                "/child/" + childId.toString() +
                "/limit/" + limitId.toString();
        KgHttpClient.get(creds, sContext, buildUrl(path), null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                    Limit limit = new Limit();
                    limit.setAmount(response.getDouble("amount"));
                    limit.setBalance(response.getDouble("balance"));
                    limit.setCurrencyCode(response.getString("currencyCode"));
                    // The reset interval comes from the "interval" key through
                    // ResetInterval.fromString, and "reset" is read as a long.
                    limit.setResetInterval(ResetInterval.fromString(response.getString("interval")));
                    limit.setReset(response.getLong("reset"));
                    handler.onSuccess(limit);
                } catch (UnsupportedEncodingException e) {
                    // this is bad, should never happen
                    throw new RuntimeException("UTF-8 not supported", e);
                } catch (JSONException e) {
                    // this is bad, should never happen
                    throw new RuntimeException("Error parsing JSON", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                Log.e("FendetorSdk", "getLimit failed with status code = " + statusCode, error);
                switch (statusCode) {
                    default:
                        handler.onError(null, error);
                        break;
                }
            }
        });
    }

    /**
     * Always returns a non-null AccountDetails; with no context, or with no provider row and no
     * stored email, its fields stay unset.
     */
    @Override
    public AccountDetails readContract() {

        Log.d("FendetorSdk", "Read Contract 000");

        AccountDetails r = new AccountDetails();

        // Without a context nothing is queried and the empty result is returned.
        if(sContext != null) {

            ContentResolver contentResolver = sContext.getContentResolver();

            Log.d("FendetorSdk", "Read Contract 001");

            // Requests every row with the full projection, but only the first row is used.
            Cursor cur = contentResolver.query(AccountContract.Ids.CONTENT_URI,
                    AccountContract.Ids.PROJECTION_ALL, null, null, null);

            Log.d("FendetorSdk", "Read Contract 002");

            // Settings are loaded before the branch because both paths need them: one saves the
            // provider row into them, the other falls back to them.
            DeviceStorage deviceStorage = DeviceStorage.getInstance(sContext);
                StoredSettings settings = deviceStorage.get();

                Log.d("FendetorSdk", "Read Contract 003");

            // A null cursor and an empty cursor both take the fallback path.
            if (cur != null && cur.moveToFirst()) {

                Log.d("FendetorSdk", "Read Contract 004");

                // The Cursor is now set to the right position
                // Columns are read by position (0 id, 1 enabled, 2 parent, 3 child, 4 limit, 5
                // email), so the projection must list them in this order.
                int enabled = cur.getInt(1);
                String parentId = cur.getString(2);
                String childId = cur.getString(3);
                String limitId = cur.getString(4);
                String emailAddress = cur.getString(5);

                // Any value other than 1, such as 0 or 2, leaves the contract disabled.
                if (enabled == 1) {
                    r.setIsEnabled(true);
                } else {
                    r.setIsEnabled(false);
                }
                r.setParentId(parentId);
                r.setChildId(childId);
                r.setLimitId(limitId);
                r.setEmailAddress(emailAddress);

                // Save contract in settings

                settings.setParentId(parentId);
                settings.setChildId(childId);
                settings.setLimitId(limitId);
                settings.setEmailAddress(emailAddress);

                // Persisting the row means a later call can still return these ids if the provider
                // has no rows.
                deviceStorage.put(settings);

            } else {

                // Db is empty - check if there is a contract saved already

                if (!"".equals(settings.getEmailAddress())) {
                    // Read contract from settings

                    Log.d("FendetorSdk", "Read Contract 005");


                    // Taken only when the stored email is not the empty string; ids and email come
                    // from settings, and isEnabled is not set on this path.
                    r.setParentId(settings.getParentId());
                    r.setChildId(settings.getChildId());
                    r.setLimitId(settings.getLimitId());
                    r.setEmailAddress(settings.getEmailAddress());
                }

                Log.d("FendetorSdk", "Read Contract 006");
            }

            // Closed after either branch; a null cursor is skipped.
            if (cur != null) {
                cur.close();
            }

        }

        return r;
    }

    @Override
    public void startDebit(
            final UUID parentId,
            final UUID childId,
            final UUID limitId,
            double amount,
            String currencyCode,
            final SdkServiceResponseHandler<TxnStatus> handler
            ) throws SdkException {

        JSONObject payload = null;
        try {
            payload = new JSONObject();
            // JSONObject.put rejects a NaN or infinite amount with JSONException, which becomes
            // SdkException with INVALID_JSON before any request is sent.
            payload.put("amount", amount);
            payload.put("currencyCode", currencyCode);

            // The plural "/debitTxns" creates a new transaction; the txnId in its response is what
            // cancelDebit, completeDebit and debitInquiry take later.
            String path = "/sdk/parent/" + parentId.toString() +
                    "/child/" + childId.toString() +
                    "/limit/" + limitId.toString() +
                    "/debitTxns";
            KgHttpClient.post(creds, sContext, buildUrl(path), payload, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody, "UTF-8"));
                        TxnStatus txnStatus = new TxnStatus();
                        txnStatus.setTransactionId(response.getLong("txnId"));
                        txnStatus.setAmount(response.getDouble("amount"));
                        txnStatus.setCurrencyCode(response.getString("currencyCode"));
                        txnStatus.setComplete(response.getBoolean("complete"));
                        txnStatus.setStatus(TxnState.fromString(response.getString("status")));
                        handler.onSuccess(txnStatus);
                    } catch (UnsupportedEncodingException e) {
                        // this is bad, should never happen
                        throw new RuntimeException("UTF-8 not supported", e);
                    } catch (JSONException e) {
                        // this is bad, should never happen
                        throw new RuntimeException("Error parsing JSON", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    Log.e("FendetorSdk", errorResponse != null ? new String(errorResponse) : "", error);
                    // For 403 and 404 this map is passed as errorData and always carries the
                    // status code, boxed as an Integer.
                    final Hashtable data = new Hashtable();
                    data.put("statusCode", statusCode);
                    switch (statusCode) {
                        // A 403 starts a second request, and handler.onError runs only after that
                        // getLimit call finishes, so the caller is notified later than for the
                        // other statuses.
                        case 403:
                            // report the current balance of the limit along with the error
                            try {
                                getLimit(parentId, childId, limitId, new SdkServiceResponseHandler<Limit>(){
                                    @Override
                                    public void onSuccess(Limit l){
                                        data.put("balance", l.getBalance());
                                        data.put("currencyCode", l.getCurrencyCode());
                                        // The throwable passed on is the original debit failure,
                                        // while data now also holds the balance and currency of
                                        // the limit.
                                        handler.onError(data, error);
                                    }
                                    @Override
                                    public void onError(Object d, Throwable e){
                                        // If getLimit fails, data holds only statusCode and the
                                        // throwable is getLimit's own, not the debit failure.
                                        handler.onError(data, e);
                                    }
                                });
                            } catch(SdkException ex) {
                                        // If getLimit throws synchronously, the caller still gets
                                        // the status-only data with the original error.
                                        handler.onError(data, error);
                            }
                            break;

                        // A 404 reports data holding only statusCode, with no follow-up request.
                        case 404:
                            handler.onError(data, error);
                            break;
                        // All other statuses give null error data, as the other debit methods do.
                        default:
                            handler.onError(null, error);
                            break;
                    }
                }
            });
        } catch (JSONException ex) {
            // As in cancelDebit, only payload construction can reach this point.
            throw new SdkException(ErrorCode.INVALID_JSON);
        }
    }

}
