/*
 * STAND-IN for a class of the Oracle WebLogic server (weblogic.servlet.internal), which cannot be
 * had from Maven Central. It only lets the project compile; on WebLogic the server's own class is
 * used. Only the members the project calls are here.
 */
package weblogic.servlet.internal;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class Weblogic814ServletResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * @param response the response WebLogic made for the refresh request
	 * @param target the response that receives the output
	 */
	public Weblogic814ServletResponseWrapper(HttpServletResponse response, HttpServletResponse target) {
		super(target);
	}
}
