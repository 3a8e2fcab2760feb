/*
 * Gates every HTTP request through one policy shared by all subclasses. service asks the policy
 * whether this servlet's class name may be served, then either dispatches normally or only logs a
 * denial.
 */
package vti.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vti.servlet.util.ServletPolicy;
import vti.util.Log;

/**
* By default this servlet allows all access; another policy
* can be installed with setPolicy.
*/

public
class ProtectedServlet
  extends HttpServlet
{
  /**
   * Static, so setPolicy swaps the check for every servlet in this hierarchy in the JVM. The
   * default allows everything and ignores keys.
   */
  private static ServletPolicy policy=new ServletPolicy()
  {
    public boolean allowed(HttpServletRequest request, HttpServletResponse response, String name)
    { return true; }

    public void setKey(String key)
    {}
  };

  public void
  service(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    if (policy.allowed(request,response,getClass().getName()))
    {
      Log.print("ProtectedServlet access granted",7,Log.SERVLET);

      super.service(request, response);
    }
    else
    {
      // Nothing is written to the response on denial.
      Log.print("ProtectedServlet access denied",7,Log.SERVLET);
    }
  }

  public static
  void setPolicy(ServletPolicy p)
  { policy=p; }

  public static
  ServletPolicy getPolicy()
  { return policy; }
}
