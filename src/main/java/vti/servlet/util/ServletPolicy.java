package vti.servlet.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Determines if the requested application item is truly allowed
 */

public interface ServletPolicy
{

	/**
	 * @return true if request is allowed.
	 * Usually responds with the access forbidden page.
	 */
	public boolean allowed(HttpServletRequest request,
	                       HttpServletResponse response,
	                       String login)
	throws ServletException, IOException;


	public void setKey(String key);
}
