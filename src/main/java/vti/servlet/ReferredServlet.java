/*
 * Ensures that each request carries an rp parameter holding the URL-encoded referer. A request
 * without rp is redirected to the same URI with rp appended, and only requests that have rp go on
 * to the policy-checked service.
 */
package vti.servlet;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public
class ReferredServlet
  extends ProtectedServlet
{
  public void
  service(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    String url;

    if (request.getParameter("rp")==null)
    {
      url=request.getRequestURI();
      String referer=request.getHeader("referer");
      if (referer==null || referer.length()==0) referer="_n";
      String query_str=request.getQueryString();

      StringBuffer query=new StringBuffer();

      if (query_str!=null)
      {
	query.append(query_str);
	query.append('&');
      }

      query.append("rp=");
      query.append(URLEncoder.encode(referer));

      response.sendRedirect(url+'?'+query);
    }
    else
    {
      super.service(request, response);
    }
  }
}
