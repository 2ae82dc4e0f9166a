/*
 * Checks the verification-code image servlet, both through the running web application and by
 * calling it directly. The first two tests fetch /verifycode through WebappServer. They then look
 * for the code either in the HTTP session named by the response cookie or through
 * VerifyCodeServlet.getValue under the random parameter. The third test builds the servlet from
 * fake config, request and response objects, runs service once per remote address, and afterwards
 * reads each stored code through the static getValue.
 */
package com.lornelor.ui.servlet;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.lornelor.filter.Fakes;
import com.lornelor.test.WebappServer;

public class VerifyCodeServletTest {

	/** web.xml: 80 x 24, digits and letters, 4..5 characters, session attribute verifyCode, debug off. */
	@Test
	public void answersAJpegAndKeepsTheCodeInTheSession() throws Exception {
		WebappServer.Response r = WebappServer.get("/verifycode");
		assertEquals(200, r.status);
		assertEquals("image/jpeg", r.header("Content-Type"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body));
		assertEquals(80, image.getWidth());
		assertEquals(24, image.getHeight());
		String cookie = r.header("Set-Cookie");
		// The session id is the text between the first '=' and the first ';' of Set-Cookie, e.g.
		// "JSESSIONID=ABC; Path=/" gives "ABC"; without a ';' substring would throw.
		String id = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
		// The code is read from the server's session manager, because the response itself carries
		// only the image.
		String code = (String) WebappServer.context().getManager().findSession(id).getSession().getAttribute("verifyCode");
		assertTrue(code, code.matches("[a-z0-9]{4,5}"));
	}

	@Test
	public void withRandomTheCodeIsKeptUnderTheKey() throws Exception {
		WebappServer.Response r = WebappServer.get("/verifycode?random=vc-key");
		assertEquals(200, r.status);
		// With a random key no session cookie is expected, since the code is kept under the key
		// instead.
		assertNull(r.header("Set-Cookie"));
		// Reading with false leaves the code in place, so the following read with true still finds
		// it.
		String code = VerifyCodeServlet.getValue("vc-key", false);
		assertTrue(code, code.matches("[a-z0-9]{4,5}"));
		assertEquals(code, VerifyCodeServlet.getValue("vc-key", true));
		// After the read with true, the key gives "" rather than null, and so does a null key.
		assertEquals("", VerifyCodeServlet.getValue("vc-key", false));
		assertEquals("", VerifyCodeServlet.getValue(null, false));
	}

	@Test
	public void debugGivesOnesOnlyToThisMachine() throws Exception {
		VerifyCodeServlet servlet = new VerifyCodeServlet();
		servlet.init(Fakes.of(ServletConfig.class, "getInitParameter",
				Fakes.named("debug", "true", "string-type", "2", "code-min-len", "4", "code-max-len", "4")));
		// Each address is also passed as the random key, so the three codes are kept apart and can
		// be read back per address.
		for (String addr : new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1", "192.0.2.7" }) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			servlet.service(Fakes.of(HttpServletRequest.class, "getRemoteAddr", addr, "getParameter", Fakes.named("random", addr)),
					Fakes.of(HttpServletResponse.class, "getOutputStream", new ServletOutputStream() {
						public void write(int b) {
							jpeg.write(b);
						}
						public boolean isReady() {
							return true;
						}
						public void setWriteListener(WriteListener l) {
						}
					}));
			assertNotNull(ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray())));
		}
		// With debug on, both loopback forms are expected to get the fixed code "1111", while the
		// other address gets an ordinary code of four lowercase letters under these init
		// parameters.
		assertEquals("1111", VerifyCodeServlet.getValue("127.0.0.1", true));
		assertEquals("1111", VerifyCodeServlet.getValue("0:0:0:0:0:0:0:1", true));
		String other = VerifyCodeServlet.getValue("192.0.2.7", true);
		assertTrue(other, other.matches("[a-z]{4}"));
	}
}
