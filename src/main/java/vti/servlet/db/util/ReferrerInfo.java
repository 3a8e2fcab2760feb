package vti.servlet.db.util;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import vti.cgi.util.URLDecoder;
import vti.cgi.util.parameterValues;
import vti.util.Log;

/**
* Class <B>ReferrerInfo</B> represent the referrer information to be
* carried on across page-to-page in the database application. If no
* referrer is specified, an "_n" is used.
*/

public
class ReferrerInfo
{
  public static
  String generateEncodedReferrer(String path, String query)
  {
    StringBuffer code=new StringBuffer();

    code.append(URLEncoder.encode(path));
    code.append("?");
    if (query!=null) code.append(URLEncoder.encode(query));

    return code.toString();
  }

  public static
  String generateEncodedReferrer(HttpServletRequest request)
  {
    String query=request.getQueryString();

    return generateEncodedReferrer(request.getRequestURI(), query);
  }

  public static
  String getDecodedReferrer(parameterValues pv, String referrer)
  {
    String r=null; // referrer
    String rp=pv.getParameterValue("rp"); // rp parameter

    Log.print("getDecodedReferrer(parameterValues, String="+referrer+')',6,Log.SERVLET);

    if (rp!=null && !rp.equals(""))
    {
      r=URLDecoder.decode(rp); // yes, try to use the parameter
    }
    else
    {
      r=URLDecoder.decode(referrer); // no, use the default
    }

    if (r==null || r.equals("")) r="_n"; // still no? sigh...

    return r;
  }

  public static
  String getDecodedReferrer(parameterValues pv)
  {
    Log.print("getDecodedReferrer(parameterValues)",6,Log.SERVLET);

    return getDecodedReferrer(pv,"_n");
  }

  public static
  String getDecodedReferrer(HttpServletRequest request, String referrer)
  {
    Log.print("getDecodedReferrer(HttpServletRequest)",6,Log.SERVLET);

    // First try to see if we are lucky enough to see a rp query:
    String r=request.getParameter("rp");

    Log.print("rp "+r,6,Log.SERVLET);
    Log.print("header "+request.getHeader("referer"),6,Log.SERVLET);

    if (r==null || r.length()==0) // not lucky? Fine, we'll check the header
      r=request.getHeader("referer");

    if (r==null || r.length()==0) // still not lucky?
      r=referrer; // yeah, go with the referrer we have

    return r;
  }

  public static
  String getDecodedReferrer(HttpServletRequest request)
  {
    return getDecodedReferrer(request,"_n");
  }
}
