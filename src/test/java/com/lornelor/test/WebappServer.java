package com.lornelor.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the webapp of src/main/webapp once per test run in an embedded Tomcat 9 on a free
 * loopback port, with the test class path as its classes, and sends HTTP requests to it.
 */
public final class WebappServer {

	public static final String PATH = "/lornelor";
	private static Tomcat tomcat;
	private static Context context;

	private WebappServer() {
	}

	public static synchronized Context context() {
		if (tomcat == null) {
			try {
				File base = new File("target/tomcat-test").getAbsoluteFile();
				base.mkdirs();
				// the folder of FileCaptureFilter's saved pages, served at /captured (META-INF/context.xml)
				new File("target/capture").mkdirs();
				Tomcat t = new Tomcat();
				t.setBaseDir(base.getPath());
				t.setHostname("127.0.0.1");
				t.setPort(0);
				t.getConnector().setProperty("address", "127.0.0.1");
				context = t.addWebapp(PATH, new File("src/main/webapp").getAbsolutePath());
				context.setParentClassLoader(WebappServer.class.getClassLoader());
				t.start();
				tomcat = t;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	/** The absolute URL of a path inside the webapp. */
	public static String url(String path) {
		context();
		return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + PATH + path;
	}

	public static Response get(String path, String... headers) throws Exception {
		return send("GET", path, null, headers);
	}

	/** Sends a request; headers are name/value pairs. Redirects are not followed. */
	public static Response send(String method, String path, byte[] body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		try {
			c.setRequestMethod(method);
		} catch (java.net.ProtocolException e) {
			// WebDAV methods: HttpURLConnection only knows the HTTP/1.1 ones
			java.lang.reflect.Field f = HttpURLConnection.class.getDeclaredField("method");
			f.setAccessible(true);
			f.set(c, method);
		}
		for (int i = 0; i + 1 < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				byte[] b = new byte[8192];
				for (int n; (n = i.read(b)) > 0;)
					buf.write(b, 0, n);
			}
		}
		r.body = buf.toByteArray();
		return r;
	}

	public static final class Response {
		public int status;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String header(String name) {
			return headers == null ? null : headers.get(name) == null ? null : headers.get(name).get(0);
		}

		public String text() {
			try {
				return new String(body, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
