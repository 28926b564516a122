/*
 * Produces the signature for an outgoing request by signing every header the request carries at
 * the moment of the call. sortHeaders orders the headers case-insensitively by name, and that same
 * order feeds both the canonical headers and the SignedHeaders list, keeping the two in step.
 * getSignature runs the base-class key chain, builds the string to sign and hex-encodes the HMAC
 * over it. X-Kg-Date must be set before signing, and any header added afterwards is not covered.
 */
package com.fendetor.android.plugin.http.signature;

import com.fendetor.android.plugin.util.Hex;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderIterator;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Process the encoding of headers into a signature.
 */
public class SignatureEncoder extends Signature {

		/**
		 * One "name:value" line per sorted header, with the name lowercased, the value trimmed and
		 * no LF after the last line.
		 */
		protected String getCanonicalHeaders(HttpRequestBase request) {
			final Iterator<Header> iter = sortHeaders(request);
			final StringBuilder buffer = new StringBuilder();
			while (iter.hasNext()) {
				Header h = iter.next();
				buffer.append(h.getName().toLowerCase()).append(':')
				        .append(h.getValue().trim());
				if (iter.hasNext()) {
					buffer.append(LF);
				}
			}
			return buffer.toString();
		}
			
		/**
		 * The payload hash ends the text with no LF after it.
		 */
		protected String getCanonicalRequest(HttpRequestBase request) {
			StringBuilder canonicalRequest = new StringBuilder();
			canonicalRequest.append(getHttpRequestMethod(request)).append(LF) //HTTP Request Method
			        .append(getCanonicalURI(request)).append(LF)   			  //Canonical URI
			        .append(getCanonicalQueryString(request)).append(LF)		  //Canonical Query String
			        .append(getCanonicalHeaders(request)).append(LF)		  //Canonical Headers
			        .append(getSignedHeaders(request)).append(LF)			  //Signed Headers
			        .append(getHashedPayload(request));						  //Hashed Payload
			return canonicalRequest.toString();
		}

		/**
		 * Hex form of the SHA-256 of the UTF-8 canonical request; this hash is the last line of
		 * the string to sign.
		 */
		protected String getHashedCanonicalRequest(HttpRequestBase request) {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(getCanonicalRequest(request).getBytes("UTF-8"));
				return Hex.getHexString(digest.digest());
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("SHA-256 Message Digest Not Found", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 Not Supported", e);
			}
		}
		
		/**
		 *  Create a signature for the request from a secret key.
		 */
		public String getSignature(String secretKey, HttpRequestBase request) {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				// All four keys are derived before the string to sign is built, and both need the
				// X-Kg-Date header.
				byte[] dateKey = getKeyDate(secretKey, request);
				byte[] regionKey = getKeyRegion(dateKey);
				byte[] serviceKey = getKeyService(regionKey);
				byte[] signingKey = getSigningKey(serviceKey);
				String stringToSign = getStringToSign(request);
				mac.init(new SecretKeySpec(signingKey, mac.getAlgorithm()));
				byte[] signature = mac.doFinal(stringToSign.getBytes("UTF-8"));
				return Hex.getHexString(signature);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("HMAC-SHA256 Message Digest Not Found", e);
			} catch (InvalidKeyException e) {
				throw new RuntimeException("Invalid Key", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 Not Supported", e);
			}
		}
		
		/**
		 * For headers "X-Kg-Date" and "Host", the result is "host;x-kg-date".
		 */
		public String getSignedHeaders(HttpRequestBase request) {
			final Iterator<Header> iter = sortHeaders(request);
			final StringBuilder buffer = new StringBuilder();
			while (iter.hasNext()) {
				Header h = iter.next();
				buffer.append(h.getName().toLowerCase());
				if (iter.hasNext()) {
					buffer.append(';');
				}
			}
			return buffer.toString();
		}
		
		/**
		 * Same layout as the decoder's string to sign, so matching inputs give matching text.
		 */
		protected String getStringToSign(HttpRequestBase request) {
			
            String requestDate = getRequestDate(request);

			StringBuilder stringToSign = new StringBuilder();
			stringToSign.append(ALGORITHM).append('\n')					// Hash Algorithm
			    .append(requestDate).append('\n')						// Request Date
			    .append(getCredentialScope(requestDate)).append('\n')			//Credential Scope
			    .append(getHashedCanonicalRequest(request));			//Hashed Canonical Request
			return stringToSign.toString();
			
		}
	
		/**
		 *  Perform sorting logic on header values, as required for signatures.
		 */
		protected class HeaderComparator implements Comparator<Header> {

			@Override
			public int compare(final Header o1, final Header o2) {
				return o1.getName().compareToIgnoreCase(
				        o2.getName());
			}

		} // class HeaderComparator
		
		/**
		 *  Stores and sorts supplied headers within a sorted collection.
		 *  
		 *  @param request - HttpRequestBase supplying headers to evaluate.
		 *  
		 *  @return the set of headers stored in the SortedSet
		 */
		protected Iterator<Header> sortHeaders(HttpRequestBase request) {
			// Each add of a header whose name already sorts equal is refused, so only the first
			// header of each case-insensitive name is kept. For example, "Host", "content-type",
			// "X-Kg-Date" iterate as content-type, Host, X-Kg-Date.
			final SortedSet<Header> sorted = new TreeSet<Header>(
			        new HeaderComparator());
			for (HeaderIterator it = request.headerIterator(); it.hasNext();) {
				sorted.add(it.nextHeader());
			}
			return sorted.iterator();
		}
	
}
