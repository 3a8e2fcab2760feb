/*
 * Serves document pages by mapping the servlet path to a file under the web root and passing it,
 * with the URI, query and referer, to vti.cgi.Doc, which writes the HTML. Requests first pass the
 * rp redirect and the policy check. A license-expired page replaces all output once Image has
 * recorded a past expiry. SingleThreadModel stops the container from running two requests at once
 * through this instance and its single cgi object.
 */
package vti.servlet.file;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vti.html.HTMLStream;
import vti.servlet.ReferredServlet;
import vti.servlet.util.ServletError;

public class Doc
	extends ReferredServlet
	implements SingleThreadModel
{
	vti.cgi.Doc cgi;

	public
	Doc()
	{
		cgi=new vti.cgi.Doc();
	}

	public void
	doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException
	{
		try
		{
			if (checkExpired(req,resp))
				return;

			resp.setContentType("text/html");

			PrintWriter writer=new PrintWriter(resp.getOutputStream());

			String uri=req.getRequestURI();
			ServletContext context=getServletContext();
			String file=req.getServletPath();
			// The servlet path's leading slash is dropped before appending; for example,
			// /docs/a.html under root /web/ gives /web/docs/a.html.
			String realFilePath=context.getRealPath("/")+file.substring(1);
			File realFile=new File(realFilePath);

			if (!realFile.exists())
			{
				System.err.println("File \""+realFilePath+"\" not found!");
				// A missing file produces a 404 carrying the servlet path, and cgi is never
				// called.
				resp.sendError(HttpServletResponse.SC_NOT_FOUND,file+" doesn't exist on this server!");

				return;
			}

			cgi.run(uri,realFilePath,req.getQueryString(),req.getHeader("referer"),writer);
			writer.flush();
		}
		catch (Exception e)
		{
			// Every failure, including errors from cgi.run, is passed to ServletError.
			ServletError.throwError(e);
		}
	}

	boolean
	checkExpired(HttpServletRequest req, HttpServletResponse resp)
		throws IOException
	{
		// Image.expire is static and is set only when an Image servlet's init parses the
		// configuration, so before that this returns false.
		boolean expired=Image.isExpired();

		if (expired)
		{
			resp.setContentType("text/html");
			// An Expires date of 0 marks the notice as already stale, so it is not served from a
			// cache.
			resp.setDateHeader("Expires",0);

			ServletOutputStream out=resp.getOutputStream();

			HTMLStream h=new HTMLStream(out);

			h.Header("License Expired",null,null,null);
			h.PrintText(1,true,false,"PaperSight<sup>&reg;</sup> license has expired.");
			h.InsertGenericTag("H1");
			h.PrintText(0,true,false,"See ");
			h.PrintLink("http://www.docviewer.example/","www.docviewer.example");
			h.PrintText(0,true,false,"for more information. ");
			h.InsertGenericTag("/H1");
			h.Footer();
		}

		return expired;
	}
}
