/*
 * Callback pair through which SdkServiceImpl delivers asynchronous results.
 */
package com.fendetor.android.plugin.http;

public abstract class SdkServiceResponseHandler<A> {

    public abstract void onSuccess(A response);

    /**
     * errorData may be null, an Integer status or a Hashtable.
     */
    public abstract void onError(Object errorData, Throwable throwable);
}
