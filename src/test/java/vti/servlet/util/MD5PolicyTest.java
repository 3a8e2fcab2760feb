/*
 * Tests the MD5Policy URI authorization against tokens computed here independently, as the MD5 of
 * the key "secret" followed by the URI. getAuth is checked in both its Base64 and hex forms, and
 * allowed() is driven through mocked requests that carry the token in the "auth" parameter. setUp
 * sets the key and sends the mocked response's output into page, so a refusal page can be read
 * back as text.
 */
package vti.servlet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Base64;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class MD5PolicyTest
{
	MD5Policy policy = new MD5Policy();
	ByteArrayOutputStream page = new ByteArrayOutputStream();
	HttpServletResponse resp = mock(HttpServletResponse.class);

	@Before
	public void setUp() throws Exception
	{
		policy.setKey("secret");
		// Every byte the policy writes to the response lands in page, which
		// refusesMissingOrWrongAuthWithAPage reads.
		when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b)
			{
				page.write(b);
			}
		});
	}

	/**
	 * Builds the expected digest on its own, so it holds only while setUp's key is also "secret".
	 */
	static byte[] md5(String uri) throws Exception
	{
		return MessageDigest.getInstance("MD5").digest(("secret" + uri).getBytes());
	}

	boolean allowed(String uri, String auth) throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getRequestURI()).thenReturn(uri);
		when(req.getParameter("auth")).thenReturn(auth);
		return policy.allowed(req, resp, "Image");
	}

	@Test
	public void authIsTheKeyedMd5InBase64OrHex() throws Exception
	{
		String base64 = Base64.getEncoder().encodeToString(md5("/a/scan.tif"));
		// The Base64 token is expected to be its first 12 characters, with '/' turned into '-'.
		assertEquals(base64.substring(0, 12).replace('/', '-'), policy.getAuth("/a/scan.tif"));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5("/a/scan.tif"))
			hex.append(String.format("%02x", b));
		// The hex token is expected to be the first 18 lowercase hex digits, that is 9 of the 16
		// digest bytes.
		assertEquals(hex.substring(0, 18), policy.getAuth("/a/scan.tif", true));
	}

	@Test
	public void acceptsHexInAnyCaseAndBase64WithPlusAsSpace() throws Exception
	{
		assertTrue(allowed("/a/scan.tif", policy.getAuth("/a/scan.tif", true).toUpperCase()));
		String uri = "/a/scan.tif";
		// Tries URIs until one gives a Base64 token that contains '+'. The replace below only
		// tests something when such a token exists.
		for (int i = 0; !policy.getAuth(uri).contains("+"); i++)
			uri = "/a/" + i + ".tif";
		assertTrue(allowed(uri, policy.getAuth(uri).replace('+', ' ')));
	}

	@Test
	public void refusesMissingOrWrongAuthWithAPage() throws Exception
	{
		assertFalse(allowed("/a/scan.tif", null));
		// A token that is valid for another URI must still be refused.
		assertFalse(allowed("/a/scan.tif", policy.getAuth("/b/scan.tif")));
		assertTrue(page.toString().contains("Authorization failure"));
	}
}
