/*
 * Static helpers that send signed GET and POST requests through KgAsyncHttpClient. Each full
 * overload first puts a new client into the shared static field. It then optionally builds
 * username and Base64-encoded pin headers, copies the key id and secret from the credentials tuple
 * into that client, and passes the request on. setCredentials must run after the client is
 * replaced, since it writes into whichever instance the field holds at that moment.
 */
package com.fendetor.android.plugin.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.fendetor.android.plugin.Tuple;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class KgHttpClient {
    /**
     * Shared static field, replaced at the start of every full get or post overload;
     * setCredentials and the send both act on the newest instance.
     */
    private static KgAsyncHttpClient client = new KgAsyncHttpClient();

    /**
     * Passes null username and pin, so the header block is skipped and only the client's default
     * and Authorization headers go out.
     */
    public static void get(
            Tuple<String, String> credentials,
            Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        get(credentials, null, null, context, url, params, responseHandler);
    }

    public static void get(
            Tuple<String, String> credentials,
            String userName, String pinCode,
            Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // a new client is created for every request
        client = new KgAsyncHttpClient();
        String encodedPin = null;
        Header[] headers = null;
        // Both values must be non-null and non-empty; otherwise headers stays null and the client
        // adds only its defaults.
        if (userName != null && pinCode != null && !userName.isEmpty() && !pinCode.isEmpty()) {
            try {
                // Uses the URL-safe alphabet with no line breaks so the value fits on one header
                // line; if UTF-8 lookup throws, encodedPin stays null and the password header is
                // built with a null value.
                encodedPin = Base64.encodeToString(pinCode.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (UnsupportedEncodingException e) {
                Log.e("FendetorSdk", "UTF-8 isn't supported", e);
            }
            headers = new Header[] {
                new BasicHeader("X-Kg-Username", userName),
                new BasicHeader("X-Kg-Password", encodedPin)
            };
        }
        // The tuple's left value becomes the key id and its right value the secret used for
        // signing.
        setCredentials(credentials);
        client.get(context, url, headers, params, responseHandler);
    }

    public static void post(
            Tuple<String, String> credentials,
            Context context, String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        post(credentials, null, null, context, url, jsonParams, responseHandler);
    }

    public static void post(
            Tuple<String, String> credentials,
            String userName, String pinCode,
            Context context, String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        // a new client is created for every request
        client = new KgAsyncHttpClient();
        String encodedPin = null;
        Header[] headers = null;
        // jsonParams must be non-null because toString is called on it; the body is its JSON text
        // encoded as UTF-8.
        StringEntity se = new StringEntity(jsonParams.toString(), "UTF-8");
        if (userName != null && pinCode != null && !userName.isEmpty() && !pinCode.isEmpty()) {
            try {
                encodedPin = Base64.encodeToString(pinCode.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (UnsupportedEncodingException e) {
                Log.e("FendetorSdk", "UTF-8 isn't supported", e);
            }
            headers = new Header[] {
                    new BasicHeader("X-Kg-Username", userName),
                    new BasicHeader("X-Kg-Password", encodedPin)
            };
        }
        setCredentials(credentials);
        client.post(context, url, headers, se, "application/json", responseHandler);
    }

    private static void setCredentials(Tuple<String, String> credentials) {
        client.setSecretKeyId(credentials.getLeft());
        client.setSecretKey(credentials.getRight());
    }
}
