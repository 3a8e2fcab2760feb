/*
 * Checks a request's auth parameter against a digest of the stored key followed by the request
 * URI. allowed reads the parameter, picks the hex or Base64 form by its length, asks getAuth for
 * the expected token and compares the two as bytes. On a mismatch it writes an error page through
 * ServletError. setKey supplies the key that every digest begins with.
 */
package vti.servlet.util;

import java.security.MessageDigest;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vti.util.Base64Converter;
import vti.util.StringUtils;

/**
 * Generates MD5 auth key for the URI and package access key,
 * verifies that the MD5 is correct
 */

public class MD5Policy implements ServletPolicy {

	String key;

	public MD5Policy() {}


	public boolean allowed(HttpServletRequest request,
	                       HttpServletResponse response,
	                       String login)
	{
		try {
			String auth = request.getParameter("auth");
			// An 18-character token is taken as the hex form; any other length is checked against
			// the 12-character Base64 form.
			boolean use_hex = auth != null && auth.length() == 18;

			// Hex is compared in lower case. In the Base64 form, spaces become '+' again, because
			// form decoding of a query string turns '+' into a space.
			if (use_hex)
				auth = auth.toLowerCase();
			else
			if (auth != null)
				auth = auth.replace(' ', '+');

			byte[] expected = getAuth(request.getRequestURI(), use_hex).getBytes();

			if (auth != null && MessageDigest.isEqual(expected, auth.getBytes())) {
				return true;
			}
			else {
				ServletError.displayMessage("Authorization failure", "Authorization Failure", request, response);
				return false;
			}
		} catch (Exception e) {
			// Any exception during the check denies the request without showing the error page.
			e.printStackTrace();
			return false;
		}
	}



	public String getAuth(String uri)
	{
		return getAuth(uri, false);
	}


	public String getAuth(String uri, boolean use_hex)
	{
		try {
			StringBuffer buf = new StringBuffer();
			buf.append(key);
			buf.append(uri);

			byte[] md5 = MessageDigest.getInstance("MD5").digest(buf.toString().getBytes());

			if (use_hex)
				return StringUtils.toHex(md5).substring(0, 18).toLowerCase();
			else {
				// The 16-byte digest gives 24 Base64 characters, of which the first 12 are kept
				// with '/' replaced by '-'; the hex branch keeps 18 of 32 hex digits.
				return new String(Base64Converter.toBase64(md5)).substring(0, 12).replace('/', '-');
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public void setKey(String key)
	{
		this.key = key;
	}

}
