/*
 * Provides the shared building blocks of an HMAC-SHA256 request signature for cz.msebera
 * HttpClient requests. These are the canonical-request fields (method, path, empty query, payload
 * hash), the credential scope, and a four-step signing-key chain. Subclasses assemble these blocks
 * into a signature. The key chain must run in the order getKeyDate, getKeyRegion, getKeyService,
 * getSigningKey, with each HMAC keyed by the previous step's output. Any step that reads the date
 * needs an X-Kg-Date header on the request, and every checked crypto or encoding exception is
 * rethrown as a RuntimeException.
 */
package com.fendetor.android.plugin.http.signature;

import com.fendetor.android.plugin.util.Hex;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderIterator;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *  "Templated" class of signature-related operations, which modifies various
 *  portions of the signature gathering process according to whether the signature
 *  is being generated or decoded.
 */
public abstract class Signature {
	
	/**
	 * Written as the first line of the string to sign; AUTH_SCHEME holds the same text.
	 */
	protected static final String ALGORITHM = "KG-HMAC-SHA256";
	
	public static final String AUTH_SCHEME = "KG-HMAC-SHA256";
	/**
	 * REGION, SERVICE and SIGNATURE_TYPE each play two roles: they are the segments of the
	 * credential scope, and they are the data HMACed at the region, service and signing-key steps.
	 */
	public static final String REGION = "default";
    public static final String SERVICE = "sdk";
    public static final String SIGNATURE_TYPE = "kg_request";
	
    /**
     *  Header carrying the request date used for signing.
     */
	protected static final String KG_DATE_HDR = "X-Kg-Date";
	
    /**
     * Joins the lines of the canonical request and of the canonical headers; no trailing LF is
     * ever added.
     */
    protected static final char LF = '\n';
    
    /**
     * Non-required lookup, so an absent header yields an empty array instead of an exception.
     */
    protected Header[] extractHeader(String name, HttpRequestBase request) {
    	return this.extractHeader(name, false, request);
    }
    
    /**
     * Tries the request's own lookup first; when containsHeader reports nothing, it scans every
     * header comparing names case-insensitively. The required check is made only on that scan
     * branch, and an empty result then throws ParseException.
     */
    protected Header[] extractHeader(String name, boolean required, HttpRequestBase request) {
        
        final Header[] headers;
        if(request.containsHeader(name)) {
            headers = request.getHeaders(name);
        } else {
    		final List<Header> collection = new ArrayList<Header>();
            
            for(HeaderIterator it = request.headerIterator(); it.hasNext();) {
            	Header header = it.nextHeader();
            	if(header.getName().equalsIgnoreCase(name)) {
            		collection.add(header);
            	}
            }
             
            if(required && collection.isEmpty()) {
            	throw new ParseException();
            }
            
            headers = collection.toArray(new Header[collection.size()]);
            
        }
        
        return headers;
    	
    }
    
    /**
     * Leaves an empty line between the URI and the headers in the canonical request.
     */
    protected String getCanonicalQueryString(HttpRequestBase request) {
    	
    	// Query parameters are not part of the canonical request
    	return "";
    	
    }
    
	/**
	 * Uses the path of the request's java.net.URI, without query or fragment.
	 */
	protected String getCanonicalURI(HttpRequestBase request) {
		
		return request.getURI().getPath();
        
	}
	
	/**
	 * If the first eight characters of the date are D, the result is "D/default/sdk/kg_request".
	 */
	protected String getCredentialScope(String requestDate) {
		StringBuilder credentialScope = new StringBuilder();
	    credentialScope.append(getShortDate(requestDate)).append('/')
	            .append(REGION).append('/').append(SERVICE)
	            .append('/').append(SIGNATURE_TYPE);
	    return credentialScope.toString();
	}
	
	/**
	 * A POST body is written in full into memory and hashed. Every other method hashes zero bytes,
	 * whatever entity it may carry. The result is the hex form of the digest.
	 */
	protected String getHashedPayload(HttpRequestBase request) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA256");
			if(request instanceof HttpPost) {
				try {
					HttpPost postRequest = (HttpPost)request;
					HttpEntity postEntity = postRequest.getEntity();
					ByteArrayOutputStream outstream = new ByteArrayOutputStream();
					postEntity.writeTo(outstream);
					digest.update(outstream.toByteArray());
				} catch (IOException e) {
					throw new RuntimeException("Could not get request entity inputstream", e);
				} 
			} else {
				digest.update("".getBytes("UTF-8"));
			}
			return Hex.getHexString(digest.digest());			
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA256 algorithm not available", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 Not Supported", e);
		}
	}
	
	/**
	 * Uppercasing makes "get" and "GET" produce the same canonical request.
	 */
	protected String getHttpRequestMethod(HttpRequestBase request) {
		return request.getMethod().toUpperCase();
	}
	
	/**
	 *  Calculate the Signature Key Date() used for signing the StringToSign for the Signature.
	 */
	protected byte[] getKeyDate(String secretKey, HttpRequestBase request) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			String prefix = "KG";
			// The secret gets the "KG" prefix before it becomes the HMAC key. The data is the
			// short date of the X-Kg-Date header, so a missing header throws ParseException here.
			String concatSecret = prefix+secretKey;
			mac.init(new SecretKeySpec(concatSecret.getBytes("UTF-8"), mac.getAlgorithm()));
			return mac.doFinal(getShortDate(getRequestDate(request)).getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("HMAC-SHA256 Message Digest Not Found", e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Invalid Key", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 Not Supported", e);
		}
	}
	
	/**
	 * HMAC of "default", keyed by the date key.
	 */
	protected byte[] getKeyRegion(byte[] dateKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(dateKey, mac.getAlgorithm()));
			return mac.doFinal(REGION.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("HMAC-SHA256 Message Digest Not Found", e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Invalid Key", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 Not Supported", e);
		}
	}
	
	/**
	 * HMAC of "sdk", keyed by the region key.
	 */
	protected byte[] getKeyService(byte[] regionKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(regionKey, mac.getAlgorithm()));
			return mac.doFinal(SERVICE.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("HMAC-SHA256 Message Digest Not Found", e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Invalid Key", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 Not Supported", e);
		}
	}

    /**
     * Only the first X-Kg-Date value is used; the required lookup throws ParseException when none
     * is found.
     */
    protected String getRequestDate(HttpRequestBase request) {
        final Header[] hdrs = extractHeader(KG_DATE_HDR, true, request);
        return hdrs[0].getValue();
    }
    
	/**
	 * The date must be at least eight characters long, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getShortDate(String requestDate) {
		return requestDate.substring(0, 8);
	}
	
	/**
	 * HMAC of "kg_request", keyed by the service key; the result is the final key that the
	 * subclasses use to HMAC the string to sign.
	 */
	protected byte[] getSigningKey(byte[] serviceKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(serviceKey, mac.getAlgorithm()));
			return mac.doFinal(SIGNATURE_TYPE.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("HMAC-SHA256 Message Digest Not Found", e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Invalid Key", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 Not Supported", e);
		}
	}
	
}
