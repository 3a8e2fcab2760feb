/*
 * Checks the query-string holders in vti.cgi.util, and how ReferrerInfo picks a referrer from a
 * servlet request or from a parameterValues. The servlet request is a Mockito mock whose stubs are
 * added step by step, so each assertion sees one more source than the one before it.
 */
package vti.cgi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import vti.servlet.db.util.ReferrerInfo;

/**
 * The query string as parameterValues and Query hold it, and the referrer taken from it.
 */
public class ParameterTest
{
	@Test
	public void parameterValuesSetsAddsRemovesAndGets()
	{
		parameterValues pv = new parameterValues("a=1&b=2&c=3");
		pv.setParameter("b", "9");
		pv.setParameter("d", "4");
		// setParameter replaces b in place and appends the new d at the end, keeping the order of
		// the input.
		assertEquals("a=1&b=9&c=3&d=4", pv.toString());
		pv.addParameter("a", "5");
		// addParameter keeps the existing value, so a holds 1 and then 5.
		assertArrayEquals(new String[] {"1", "5"}, pv.getParameterValues("a"));
		pv.removeParameter("a");
		// removeParameter drops every value of a, both the first one and the added one.
		assertEquals("b=9&c=3&d=4", pv.toString());
		assertEquals("3", pv.getParameterValue("c"));
		assertNull(pv.getParameterValue("a"));

		pv = new parameterValues("");
		pv.setParameter("x", "");
		// An empty value is kept and is told apart from a missing name, which gives null.
		assertEquals("", pv.getParameterValue("x"));
		pv.removeParameter("x");
		// With its only parameter removed, the string is empty, with no stray &.
		assertEquals("", pv.toString());
	}

	@Test
	public void queryParsesPairsAndPrintsThemBack()
	{
		Query q = new Query("pg=2&rs=&ed");
		assertEquals("2", q.getProperty("pg"));
		assertEquals("", q.getProperty("rs"));
		// A name without = reads as the empty string, as rs= does.
		assertEquals("", q.getProperty("ed"));
		assertEquals(3, q.size());
		// Printing and then parsing gives an equal Query, so toString keeps every pair.
		assertEquals(q, new Query(q.toString()));
		// An empty value prints with its = sign.
		assertEquals("rs=", new Query("rs=").toString());
	}

	@Test
	public void referrerComesFromRpThenHeaderThenNone()
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		// With neither rp nor a referer header, the answer is _n.
		assertEquals("_n", ReferrerInfo.getDecodedReferrer(req));
		when(req.getHeader("referer")).thenReturn("/index.html");
		assertEquals("/index.html", ReferrerInfo.getDecodedReferrer(req));
		// Once both are present, rp wins over the header.
		when(req.getParameter("rp")).thenReturn("/list.scn");
		assertEquals("/list.scn", ReferrerInfo.getDecodedReferrer(req));

		// The rp value is URL-decoded: %2F, %3F, %3D and + become /, ?, = and a space.
		assertEquals("/a?b=1 c", ReferrerInfo.getDecodedReferrer(new parameterValues("pg=1&rp=%2Fa%3Fb%3D1+c")));
		assertEquals("_n", ReferrerInfo.getDecodedReferrer(new parameterValues("pg=1")));
		assertEquals("_n", ReferrerInfo.getDecodedReferrer(new parameterValues("q=1"), null));

		when(req.getRequestURI()).thenReturn("/docs/doc.scn");
		// The referrer is the request URI, URL-encoded, followed by a ? that is left unencoded.
		assertEquals("%2Fdocs%2Fdoc.scn?", ReferrerInfo.generateEncodedReferrer(req));
	}
}
