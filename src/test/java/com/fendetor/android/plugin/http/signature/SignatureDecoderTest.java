/*
 * Checks that SignatureDecoder, given the header names that SignatureEncoder reports as signed,
 * recomputes the encoder's signature for an identical request. The signature must change when the
 * platform header, the body or the secret differs.
 */
package com.fendetor.android.plugin.http.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.junit.Test;

public class SignatureDecoderTest {

    /**
     * The date and the other headers are fixed, so two calls with the same platform and body build
     * requests with identical signed content.
     */
    private static HttpPost request(String platform, String body) {
        HttpPost post = new HttpPost("http://127.0.0.1/sdk/parent/p/child/c/limit/l/debitTxns");
        post.setEntity(new StringEntity(body, "UTF-8"));
        post.addHeader("X-Kg-Date", "20261217T1801Z");
        post.addHeader("Content-Type", "application/json");
        post.addHeader("X-Kg-ApiVersion", "1.0");
        post.addHeader("X-Kg-Platform", platform);
        return post;
    }

    @Test
    public void decoderRecomputesTheEncodersSignature() {
        SignatureEncoder encoder = new SignatureEncoder();
        SignatureDecoder decoder = new SignatureDecoder();
        String body = "{\"amount\":5.5,\"currencyCode\":\"USD\"}";
        HttpPost sent = request("GOOGLE_PLAY", body);
        // The signed header names come back joined by ';'; splitting them gives the array that the
        // decoder takes.
        String[] names = encoder.getSignedHeaders(sent).split(";");
        String signature = encoder.getSignature("secret", sent);

        assertEquals(signature, decoder.getSignature("secret", names, request("GOOGLE_PLAY", body)));
        assertNotEquals(signature, decoder.getSignature("secret", names, request("OTHER", body)));
        assertNotEquals(signature, decoder.getSignature("secret", names, request("GOOGLE_PLAY", "{}")));
        assertNotEquals(signature, decoder.getSignature("other", names, sent));
    }
}
