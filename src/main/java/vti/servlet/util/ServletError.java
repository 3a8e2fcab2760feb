/*
 * Turns exceptions into ServletException or JspException. The message carries either a full stack
 * trace or only the exception's string, depending on detailedReporting, and each error is also
 * logged. displayMessage writes a small HTML page with an optional OK link; the request overload
 * takes that link from the decoded referrer.
 */
package vti.servlet.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import vti.html.HTMLStream;
import vti.servlet.db.util.ReferrerInfo;
import vti.util.Log;

public class ServletError
{
	/**
	 * Static flag shared by every caller; when true, thrown messages embed the whole stack trace.
	 */
	static boolean detailedReporting = true;

	private static String reportError(Throwable e)
	{
		PrintWriter out = null;
		String msg;

		if (detailedReporting) {
			StringWriter sw = new StringWriter();
			out = new PrintWriter(sw);
			e.printStackTrace(out);
			out.close();
			msg = sw.toString();
		}
		else {
			msg = e.toString();
		}

		// Logs class and message whatever the detail setting; Log writes it only when its level is
		// at least 2 and the SERVLET tag has been added.
		Log.print("throwError: "+e.getClass().getName()+": "+e.getMessage(), 2, Log.SERVLET);

		return msg;
	}


	public static void throwServletError(Throwable e)
	throws ServletException
	{
		// The original throwable is kept as the cause so callers can still inspect it.
		throw new ServletException(reportError(e), e);
	}


	/**
	 * Same as throwServletError().
	 */
	public static void throwError(Throwable e)
	throws ServletException
	{
		throwServletError(e);
	}


	public static void throwJspError(Throwable e)
	throws JspException
	{
		// JspException is built from the message alone, so the original throwable is not attached
		// as a cause.
		throw new JspException(reportError(e));
	}


	public static void throwError(String msg)
	throws ServletException
	{
		throw new ServletException(msg);
	}



	public static void displayMessage(String title, String message, String okURL, HttpServletResponse response)
	throws ServletException, IOException
	{
		response.setContentType("text/html");
		// An Expires date of 0 marks the page as already expired so browsers fetch it again rather
		// than reuse a cached copy.
		response.setDateHeader("Expires", 0);
		ServletOutputStream out = response.getOutputStream();

		HTMLStream html = new HTMLStream(out);

		Log.print("displayMessage: okURL="+okURL, 6, Log.SERVLET);

		html.Header(title, null, null, null);
		html.PrintText(1,true,false,message);
		html.LineBreak();

		// A null okURL leaves out the OK link entirely.
		if (okURL != null) {
			html.InsertGenericTag("H1");
			html.PrintLink(okURL,"&nbsp;&nbsp;&nbsp;OK");
			html.InsertGenericTag("/H1");
		}

		html.Footer();
	}


	public static void displayMessage(String title, String message, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
    	String referer = ReferrerInfo.getDecodedReferrer(request);

		Log.print("displayMessage: referer="+referer, 6, Log.SERVLET);

    	// A referrer of "_n" counts as no referrer, so the page gets no OK link.
    	if (referer.equals("_n"))
    		referer = null;

		displayMessage(title, message, referer, response);
	}
}
