package com.fendetor.android.plugin.http;

import android.content.Context;

import com.fendetor.android.plugin.http.signature.SignatureEncoder;
import com.fendetor.android.plugin.util.DateUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.URI;
import java.util.Arrays;

/**
 * Class responsible for sending GET and POST requests. Requests are signed with the
 * configured secret key.
 */
public class KgAsyncHttpClient extends AsyncHttpClient {

    public static final String CONTENT_TYPE = "application/json";

    /**
     * The trailing quote closes the Credential value that buildAuthHeader opens.
     */
    public static final String CREDENTIAL_SUFFIX = "/default/sdk/kg_request\"";

    private String secretKey;
    private String secretKeyId;

    /**
     * Must be called after all other headers are set, since the signed header list and the
     * signature are computed from the request as it stands.
     */
    private Header buildAuthHeader(HttpRequestBase request) {
        SignatureEncoder encoder = new SignatureEncoder();
        String shortDate = encoder.getShortDate(DateUtil.nowISO8601());
        String signedHeaders = "SignedHeaders=\"" + encoder.getSignedHeaders(request) + "\"";
        String signature = "Signature=\"" + encoder.getSignature(secretKey, request) + "\"";
        String credential = "Credential=\"" + secretKeyId + "/" + shortDate + CREDENTIAL_SUFFIX;
        // Result shape: KG-HMAC-SHA256 Credential="keyId/shortDate/default/sdk/kg_request",
        // SignedHeaders="...", Signature="...".
        String kgAuth = "KG-HMAC-SHA256 " + credential + ", " + signedHeaders + ", " + signature;
        return new BasicHeader("Authorization", kgAuth);
    }

    private Header[] buildDefaultHeaders(String contentType) {
        return new Header[] {
                new BasicHeader("X-Kg-Date", DateUtil.nowISO8601()),
                new BasicHeader("Content-Type", contentType),
                new BasicHeader("X-Kg-ApiVersion", "1.0"),
                new BasicHeader("X-Kg-Platform", "GOOGLE_PLAY")
        };
    }

    /**
     * Utility method to concatenate two arrays. The concatenated array takes the runtime type
     * of the first argument and has a length equal to the sum of lengths of both arrays.
     *
     * @param arr1 first array
     * @param arr2 second array
     * @param <T> generic type
     * @return concatenated array.
     */
    public static <T> T[] concat(T[] arr1, T[] arr2) {
        // copyOf keeps the runtime type of arr1, so two Header arrays give a Header array. For
        // example, lengths 2 and 4 give 6, with arr2 placed at indexes 2 to 5.
        T[] arr3 = Arrays.copyOf(arr1, arr1.length + arr2.length);
        System.arraycopy(arr2, 0, arr3, arr1.length, arr2.length);
        return arr3;
    }

    /**
     * Sends a GET request to the API endpoint.
     *
     * @param context corresponding activity or fragment
     * @param url of the request.
     * @param headers added to the request, or null if not available.
     * @param requestParams added to the request, or null if not available.
     * @param responseHandler that handles the response.
     * @return RequestHandle object.
     */
    @Override
    public RequestHandle get(Context context,
                             String url,
                             Header[] headers,
                             RequestParams requestParams,
                             ResponseHandlerInterface responseHandler) {
        // The URI is normalized before signing, so "." and ".." segments are resolved in the
        // signed request.
        HttpRequestBase request = new HttpGet(URI.create(url).normalize());
        Header[] defaultHeaders = buildDefaultHeaders(CONTENT_TYPE);
        if (headers != null) {
            // Caller headers come before the defaults, and setHeaders replaces every header
            // already on the request.
            request.setHeaders(concat(request.getAllHeaders(), concat(headers, defaultHeaders)));
        } else {
            request.setHeaders(concat(request.getAllHeaders(), defaultHeaders));
        }
        // Must follow setHeaders, which would otherwise discard the Authorization header, and the
        // signature has to cover the final headers.
        request.addHeader(buildAuthHeader(request));
        return sendRequest(
                (DefaultHttpClient) getHttpClient(),
                getHttpContext(),
                request,
                CONTENT_TYPE,
                responseHandler,
                context);
    }

    /**
     * Sends POST request
     *
     * @param context corresponding activity or fragment
     * @param url of the request.
     * @param headers added to the request, or null if not available.
     * @param entity request body.
     * @param contentType type of entity
     * @param responseHandler that handles the response.
     * @return RequestHandle object.
     */
    @Override
    public RequestHandle post(Context context,
                              String url,
                              Header[] headers,
                              HttpEntity entity,
                              String contentType,
                              ResponseHandlerInterface responseHandler) {
        HttpEntityEnclosingRequestBase request = new HttpPost(URI.create(url).normalize());
        // A null entity is skipped, and the request is sent without a body.
        if (entity != null) {
            request.setEntity(entity);
        }
        // The Content-Type header takes the caller's contentType, not the JSON constant used for
        // GET.
        Header[] defaultHeaders = buildDefaultHeaders(contentType);
        if (headers != null) {
            request.setHeaders(concat(request.getAllHeaders(), concat(headers, defaultHeaders)));
        } else {
            request.setHeaders(concat(request.getAllHeaders(), defaultHeaders));
        }
        // Added last, for the same reason as in get: setHeaders replaces all headers, and the
        // signature covers the final set.
        request.addHeader(buildAuthHeader(request));
        return sendRequest(
                (DefaultHttpClient) getHttpClient(),
                getHttpContext(),
                request,
                contentType,
                responseHandler,
                context);
    }

    void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    void setSecretKeyId(String secretKeyId) {
        this.secretKeyId = secretKeyId;
    }
}
