package com.lornelor.filter;

import static org.junit.Assert.*;

import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.test.WebappServer;

/** web.xml guards /services/*: mustLogin on, allowWSDL off, allowLoginWSDL on, failURL /login.jsp. */
public class WebServicesFilterTest {

	@BeforeClass
	public static void login() {
		// Both logins share user ws-user, so only the sid and its bound address decide whether a
		// request passes.
		ModelFactory.getLogin("defaultProvider").acceptLogin("", "ws-user", new LoginInfo("ws-here", "127.0.0.1"), 0, null);
		ModelFactory.getLogin("defaultProvider").acceptLogin("", "ws-user", new LoginInfo("ws-there", "192.0.2.8"), 0, null);
	}

	static void refused(String query) throws Exception {
		WebappServer.Response r = WebappServer.get("/services/hello.jsp" + query);
		// The query is the assertion message, so a failing case names itself.
		assertEquals(query, 302, r.status);
		// Location must end with the context path plus the failURL /login.jsp.
		assertTrue(r.header("Location"), r.header("Location").endsWith(WebappServer.PATH + "/login.jsp"));
	}

	@Test
	public void onlyALoggedInSidPasses() throws Exception {
		refused("");
		refused("?sid=nobody");
		refused("?sid=ws-there"); // logged in from another address
		WebappServer.Response r = WebappServer.get("/services/hello.jsp?sid=ws-here");
		assertEquals(200, r.status);
		assertTrue(r.text(), r.text().contains("服务正常"));
	}

	@Test
	public void wsdlOnlyWithALogin() throws Exception {
		refused("?wsdl");
		// The same WSDL query passes once it carries a logged-in sid, as allowLoginWSDL permits.
		assertEquals(200, WebappServer.get("/services/hello.jsp?wsdl&sid=ws-here").status);
	}

	/** The settings web.xml does not use: allowWSDL; mustLogin off, where a WSDL still needs a login. */
	@Test
	public void allowWSDLAndMustLoginOff() throws Exception {
		// Each row gives allowWSDL, mustLogin, the query and the expected outcome: chain when the
		// filter passed the request on, else the redirect target. Row one shows allowWSDL yes lets
		// a WSDL through with no sid; the last row is redirected to the context path /app plus
		// failURL although mustLogin is off.
		String[][] cases = { // allowWSDL, mustLogin, query, where the request went (no sid)
				{ "yes", "1", "wsdl", "chain" }, { "false", "false", "a=1", "chain" }, { "false", "false", "wsdl", "/app/failed.jsp" } };
		for (String[] c : cases) {
			WebServicesFilter filter = new WebServicesFilter();
			filter.init(Fakes.of(FilterConfig.class, "getInitParameter",
					Fakes.named("allowWSDL", c[0], "mustLogin", c[1], "failURL", "/failed.jsp")));
			// One-element array so the lambdas can record the outcome; it stays null if the filter
			// neither chains nor redirects, and the assertion then fails.
			String[] went = { null };
			// encodeRedirectURL returns its argument unchanged, so the recorded target is exactly
			// the URL the filter built.
			filter.doFilter(Fakes.of(HttpServletRequest.class, "getQueryString", c[2], "getRemoteAddr", "127.0.0.1", "getContextPath", "/app"),
					Fakes.of(HttpServletResponse.class, "encodeRedirectURL", (Function<Object[], Object>) a -> a[0],
							"sendRedirect", (Function<Object[], Object>) a -> went[0] = (String) a[0]),
					Fakes.of(FilterChain.class, "doFilter", (Function<Object[], Object>) a -> went[0] = "chain"));
			assertEquals(String.join(" ", c), c[3], went[0]);
		}
	}
}
