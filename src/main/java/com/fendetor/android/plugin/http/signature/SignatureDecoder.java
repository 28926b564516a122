/*
 * Recomputes a request's signature from a caller-supplied list of header names instead of every
 * header on the request. The list fixes which headers enter the canonical headers and
 * SignedHeaders lines, and in what order. getSignature builds the string to sign from the
 * algorithm, the date, the scope and the SHA-256 hex of the canonical request. It then HMACs that
 * string with the key from the base-class chain and returns the hex result. Every listed header
 * and X-Kg-Date must be on the request, or ParseException is thrown.
 */
package com.fendetor.android.plugin.http.signature;

import com.fendetor.android.plugin.util.Hex;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Decoding side of the signature process: recomputes a request's signature over the header
 *  names that its SignedHeaders lists, so a receiver can check it.
 */
public class SignatureDecoder extends Signature {

		/**
		 * One "name:value" line per given name, in the given order, with lowercased names and
		 * the trimmed value of that header, found without regard to case. No trailing LF.
		 */
		protected String getCanonicalHeaders(String[] names, HttpRequestBase request) {
			final StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < names.length; i++) {
				// Only the first value of a repeated header is used. For example, names
				// {"Host","X-Kg-Date"} produce "host:<value>\nx-kg-date:<value>".
				Header[] headers = extractHeader(names[i], true, request);
				buffer.append(names[i].toLowerCase()).append(':')
				        .append(headers[0].getValue().trim());
				if (i < names.length - 1) {
					buffer.append(LF);
				}
			}
			return buffer.toString();
		}
			
		/**
		 * Six LF-joined lines with no trailing LF, the same layout the encoder uses. To reproduce
		 * an encoder signature, names must list the same headers in the encoder's case-insensitive
		 * sorted order.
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
		
		/**
		 * Hex form of the SHA-256 of the UTF-8 canonical request.
		 */
		protected String getHashedCanonicalRequest(String[] names, HttpRequestBase request) {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(getCanonicalRequest(names, request).getBytes("UTF-8"));
				return Hex.getHexString(digest.digest());
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("SHA-256 Message Digest Not Found", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 Not Supported", e);
			}
		}
		
		public String getSignature(String secretKey, String[] names, HttpRequestBase request) {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				// The key chain runs date, then region, then service, then signing. X-Kg-Date is
				// read here and again in getStringToSign.
				byte[] signingKey = getSigningKey(getKeyService(getKeyRegion(getKeyDate(secretKey, request))));
				mac.init(new SecretKeySpec(signingKey, mac.getAlgorithm()));
				return Hex.getHexString(mac.doFinal(getStringToSign(names, request).getBytes("UTF-8")));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("HMAC-SHA256 Message Digest Not Found", e);
			} catch (InvalidKeyException e) {
				throw new RuntimeException("Invalid Key", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("UTF-8 Not Supported", e);
			}
		}
		
		/**
		 * Lowercased names joined by ';', so {"Host","X-Kg-Date"} gives "host;x-kg-date" and an
		 * empty array gives "".
		 */
		protected String getSignedHeaders(String[] names) {
			final StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < names.length; i++) {
				buffer.append(names[i].toLowerCase());
				if (i < names.length - 1) {
					buffer.append(';');
				}
			}
			return buffer.toString();
		}
		
		/**
		 * Four lines: the algorithm, the full X-Kg-Date value, the scope built from its first
		 * eight characters, and the canonical-request hash.
		 */
		protected String getStringToSign(String[] names, HttpRequestBase request) {
			String requestDate = getRequestDate(request);
			StringBuilder stringToSign = new StringBuilder();
			stringToSign.append(ALGORITHM).append('\n')
			    .append(requestDate).append('\n')
			    .append(getCredentialScope(requestDate)).append('\n')
			    .append(getHashedCanonicalRequest(names, request));
			return stringToSign.toString();
		}
	
}
