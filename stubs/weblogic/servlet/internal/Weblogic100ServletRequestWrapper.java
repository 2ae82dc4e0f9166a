/*
 * STAND-IN for a class of the Oracle WebLogic server (weblogic.servlet.internal), which cannot be
 * had from Maven Central. It only lets the project compile and keeps FileCaptureFilter's
 * instanceof checks working on other servers; on WebLogic the server's own class is used.
 * Only the members the project calls are here.
 */
package weblogic.servlet.internal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class Weblogic100ServletRequestWrapper extends HttpServletRequestWrapper {

	private String url;

	/**
	 * @param request the request made by WebLogic's ServletRequestUtil
	 * @param fake the refresh request whose URL and parameters it carries
	 * @param context the web application
	 */
	public Weblogic100ServletRequestWrapper(HttpServletRequest request, HttpServletRequest fake, ServletContext context) {
		super(request);
	}

	/** The response WebLogic pairs with the request; only the server itself has one. */
	public HttpServletResponse getResponse() {
		throw new UnsupportedOperationException("stand-in: only available inside the WebLogic server");
	}

	/** Points the request at another URL (after a redirect during a refresh). */
	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public String getRequestURI() {
		return url != null ? url : super.getRequestURI();
	}
}
