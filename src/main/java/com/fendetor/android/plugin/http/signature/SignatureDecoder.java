package com.fendetor.android.plugin.http.signature;

import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

/**
 *  Decoding side of the signature process; only the canonical request
 *  assembly is implemented.
 */
public class SignatureDecoder extends Signature {

		protected String getCanonicalHeaders(String[] names, HttpRequestBase request) {
			throw new UnsupportedOperationException();
		}
			
		/**
		 * The fields and their order must match SignatureEncoder.getCanonicalRequest line for
		 * line, or the two sides hash different text for the same request.
		 */
		protected String getCanonicalRequest(String[] names, HttpRequestBase request) {
			StringBuilder canonicalRequest = new StringBuilder();
			canonicalRequest.append(getHttpRequestMethod(request)).append(LF)
			        .append(getCanonicalURI(request)).append(LF)
			        .append(getCanonicalQueryString(request)).append(LF)
			        .append(getCanonicalHeaders(names, request)).append(LF)
			        .append(getSignedHeaders(names)).append(LF)
			        .append(getHashedPayload(request));
			return canonicalRequest.toString();
		}
		
		protected String getHashedCanonicalRequest(String[] names, HttpRequestBase request) {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Unlike the encoder, this takes the signed header names as an argument instead of using
		 * every header on the request.
		 */
		public String getSignature(String secretKey, String[] names, HttpRequestBase request) {
			throw new UnsupportedOperationException();
		}
		
		protected String getSignedHeaders(String[] names) {
			throw new UnsupportedOperationException();
		}
		
		protected String getStringToSign(String[] names, HttpRequestBase request) {
			throw new UnsupportedOperationException();
		}
	
}
