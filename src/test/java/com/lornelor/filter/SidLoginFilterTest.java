package com.lornelor.filter;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.test.WebappServer;

public class SidLoginFilterTest {

	@BeforeClass
	public static void login() {
		// acceptLogin's second argument becomes the user id the switched login reports; LoginInfo
		// takes the sid first and the bound address second.
		ModelFactory.getLogin("defaultProvider").acceptLogin("", "sid-here", new LoginInfo("sid-here", "127.0.0.1"), 0, null);
		ModelFactory.getLogin("defaultProvider").acceptLogin("", "sid-there", new LoginInfo("sid-there", "192.0.2.9"), 0, null);
		// With no address, this login can switch from any address, and its user id reads back as
		// sid-anywhere@corp.
		ModelFactory.getLogin("defaultProvider").acceptLogin("corp", "sid-anywhere", new LoginInfo("sid-anywhere", ""), 0, null);
	}

	/** The login kept in the session after a request with this sid (the session is made by the captcha). */
	static LoginInfo sessionLoginAfter(String sid) throws Exception {
		// Only the name=value pair before the first ; is sent back as the Cookie header.
		String cookie = WebappServer.get("/verifycode").header("Set-Cookie");
		cookie = cookie.substring(0, cookie.indexOf(';'));
		assertEquals(200, WebappServer.get("/images/zh_CN/open.gif?sid=" + sid, "Cookie", cookie).status);
		// The id after = finds the session in Tomcat's manager; LOGINFO stays null when no switch
		// happened.
		return (LoginInfo) WebappServer.context().getManager().findSession(cookie.substring(cookie.indexOf('=') + 1)).getSession().getAttribute("LOGINFO");
	}

	@Test
	public void sidOfThisAddressSwitchesTheRequestsLogin() throws Exception {
		LoginInfo switched = sessionLoginAfter("sid-here");
		assertEquals("sid-here", switched.getUserId());
		assertNotEquals("sid-here", switched.getSid());
		assertTrue(ModelFactory.getLogin("defaultProvider").isLogin(switched.getSid(), "127.0.0.1", true));
		assertNull(sessionLoginAfter("sid-there")); // logged in from another address
		assertNull(sessionLoginAfter("nobody"));
		// with no session, the login model finds the request's switched login
		assertTrue(WebappServer.get("/login.jsp?sid=sid-here").text().contains(" user=sid-here\n"));
		assertTrue(WebappServer.get("/login.jsp?sid=sid-there").text().startsWith("需要登录"));
	}

	/** Called directly to come from another address; the request attribute LOGINFO carries the switch. */
	@Test
	public void fromAnotherAddressOnlyALoginWithoutAddressSwitches() throws Exception {
		SidLoginFilter filter = new SidLoginFilter();
		filter.init(Fakes.of(FilterConfig.class, "getServletContext", Fakes.of(ServletContext.class), "getFilterName", "SidLoginFilter"));
		for (String sid : new String[] { "sid-here", "sid-anywhere" }) {
			Map<String, Object> attributes = new HashMap<>();
			HttpServletRequest request = Fakes.of(HttpServletRequest.class, "getParameter", Fakes.named("sid", " " + sid + " "),
					"getRemoteAddr", "192.0.2.10", "getAttribute", (Function<Object[], Object>) a -> attributes.get(a[0]),
					"setAttribute", (Function<Object[], Object>) a -> attributes.put((String) a[0], a[1]));
			filter.doFilter(request, null, null);
			LoginInfo now = (LoginInfo) attributes.get("LOGINFO");
			if (sid.equals("sid-here"))
				assertNull(now);
			else
				assertEquals("sid-anywhere@corp", now.getUserId());
		}
	}
}
