package com.fendetor.android.plugin.controller;

/**
 * Handler for SDK requests that receives either data or an error response.
 */
public abstract class SdkResponseHandler<A> {
    public abstract void onSuccess(A a);
    /**
     * errorData is null when a request failed synchronously, and holds the TxnStatus when a
     * transaction ended in an unexpected state.
     */
    public abstract void onError(Object errorData, Throwable throwable);
}
