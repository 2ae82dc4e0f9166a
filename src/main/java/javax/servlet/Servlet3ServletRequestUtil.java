/*
 * Supplies the request and the response that a page runs with during a local refresh. The
 * three-argument getNewRequest creates a Servlet3Response, which getResponse returns afterwards
 * and which is null before the first call. It also wraps the fake request in a dynamic proxy that
 * implements only HttpServletRequest. The proxy forwards every call except the dispatcher-type
 * attribute, equals and hashCode. Servlet3Response keeps status, headers, content type, encoding,
 * locale and buffer size in memory, and passes only getWriter and getOutputStream on to its
 * current output target, which setResponse swaps for the capture wrapper.
 */
package javax.servlet;

import com.lornelor.filter.HttpServletRequestUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Servlet 3.0及以上容器（如Tomcat）中本地刷新静态页面所需的请求和响应对象。
 * FileCaptureFilter按类名加载本类。
 * <p>
 * 请求：容器的RequestDispatcher会越过所有ServletRequestWrapper，直接包装最里层的请求，并把
 * 属性org.apache.catalina.core.DISPATCHER_TYPE当作DispatcherType读取；刷新用的虚假请求在该属性上
 * 返回旧容器的整数值。因此返回一个不是ServletRequestWrapper的代理请求，其余调用都交给虚假请求，
 * 该属性则返回虚假请求的getDispatcherType()。
 * <p>
 * 响应：getResponse()返回的响应由过滤器通过setResponse(HttpServletResponseWrapper)接上捕获包装对象，
 * 页面的输出（getWriter、getOutputStream）写入该包装对象，状态和响应头（含重定向的Location）
 * 保存在本响应中，供过滤器通过getStatus()、getHeader()读取。
 */
public class Servlet3ServletRequestUtil implements HttpServletRequestUtil
{
	private static final String DISPATCHER_TYPE_ATTR = "org.apache.catalina.core.DISPATCHER_TYPE";

	/**
	 * Each call to the three-argument getNewRequest replaces this, so getResponse returns the
	 * response of the latest call.
	 */
	private Servlet3Response response;

	/**
	 * Servlet 3.0环境没有可以直接取得的容器请求，只能由原请求建立。
	 */
	public HttpServletRequest getNewRequest() throws Exception
	{
		// Always throws.
		throw new IllegalStateException("Servlet 3.0环境需要由原请求建立新请求：getNewRequest(request, response, servletResponse)");
	}

	/**
	 * @param request 刷新用的虚假请求
	 * @param response 接上捕获包装对象之前使用的输出响应
	 * @param servletResponse 容器原有的响应，本环境不使用
	 */
	public HttpServletRequest getNewRequest(final HttpServletRequest request, HttpServletResponse response, ServletResponse servletResponse) throws Exception
	{
		this.response = new Servlet3Response(response);
		// Because the proxy implements only HttpServletRequest, it is never an instance of
		// ServletRequestWrapper.
		return (HttpServletRequest)Proxy.newProxyInstance(Servlet3ServletRequestUtil.class.getClassLoader(), new Class[]
		{
			HttpServletRequest.class
		}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				// getAttribute always takes one argument. Only this attribute name is answered
				// with the fake request's DispatcherType; every other name is forwarded.
				if("getAttribute".equals(method.getName()) && DISPATCHER_TYPE_ATTR.equals(args[0]))
					return request.getDispatcherType();
				// equals and hashCode use the proxy's identity, so the proxy equals itself and not
				// the fake request. toString is forwarded.
				if("equals".equals(method.getName()) && args != null && args.length == 1)
					return proxy == args[0];
				if("hashCode".equals(method.getName()) && args == null)
					return System.identityHashCode(proxy);
				try
				{
					// Unwrapping InvocationTargetException makes callers see the fake request's
					// own exception rather than an UndeclaredThrowableException.
					return method.invoke(request, args);
				}
				catch(InvocationTargetException e)
				{
					throw e.getTargetException();
				}
			}
		});
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	/**
	 * 本地刷新使用的响应对象。
	 */
	public static class Servlet3Response implements HttpServletResponse
	{
		/** 页面输出的去处：接上捕获包装对象之前为构造时给出的响应 */
		private HttpServletResponse output;

		/**
		 * The status starts at 200 and is the value the filter reads unless the page changes it.
		 */
		private int status = SC_OK;

		/**
		 * Header names are map keys, so lookups are case-sensitive: getHeader("location") does not
		 * find "Location". Names keep the order in which they were first added.
		 */
		private Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

		private String contentType;

		private String characterEncoding;

		private Locale locale = Locale.getDefault();

		/**
		 * Only stored and returned; nothing here uses it to buffer output.
		 */
		private int bufferSize = 8192;

		public Servlet3Response(HttpServletResponse output)
		{
			this.output = output;
		}

		/**
		 * 接上捕获包装对象：此后页面的输出写入该对象，状态和响应头重新开始记录。
		 * 包装对象的其他方法会回到本对象，因此只有输出交给它。
		 */
		public void setResponse(HttpServletResponseWrapper response)
		{
			this.output = response;
			// reset() discards any status and headers recorded before the wrapper was attached.
			reset();
		}

		public PrintWriter getWriter() throws IOException
		{
			return output.getWriter();
		}

		public ServletOutputStream getOutputStream() throws IOException
		{
			return output.getOutputStream();
		}

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int sc)
		{
			status = sc;
		}

		/**
		 * The message is dropped; only the code is kept.
		 */
		public void setStatus(int sc, String sm)
		{
			status = sc;
		}

		/**
		 * Only the code is recorded; no error page is produced and nothing is written.
		 */
		public void sendError(int sc) throws IOException
		{
			status = sc;
		}

		public void sendError(int sc, String msg) throws IOException
		{
			status = sc;
		}

		public void sendRedirect(String location) throws IOException
		{
			// Sets 302 and replaces any earlier Location, storing the location as given.
			status = SC_MOVED_TEMPORARILY;
			setHeader("Location", location);
		}

		public String getHeader(String name)
		{
			List<String> values = headers.get(name);
			// Returns the first value when several were added.
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public Collection<String> getHeaders(String name)
		{
			List<String> values = headers.get(name);
			// A copy is returned so callers cannot change the stored list.
			return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
		}

		public Collection<String> getHeaderNames()
		{
			return new ArrayList<String>(headers.keySet());
		}

		public boolean containsHeader(String name)
		{
			return headers.containsKey(name);
		}

		public void setHeader(String name, String value)
		{
			// Removing first leaves exactly one value, and the name moves to the end of the header
			// order.
			headers.remove(name);
			addHeader(name, value);
		}

		public void addHeader(String name, String value)
		{
			List<String> values = headers.get(name);
			if(values == null)
				headers.put(name, values = new ArrayList<String>());
			values.add(value);
		}

		public void setDateHeader(String name, long date)
		{
			setHeader(name, String.valueOf(date));
		}

		public void addDateHeader(String name, long date)
		{
			addHeader(name, String.valueOf(date));
		}

		public void setIntHeader(String name, int value)
		{
			setHeader(name, String.valueOf(value));
		}

		public void addIntHeader(String name, int value)
		{
			addHeader(name, String.valueOf(value));
		}

		public void addCookie(Cookie cookie)
		{
			// Only name=value is written; cookie attributes such as path and max-age are not.
			addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());
		}

		/** 没有客户端会话可以附加，地址原样返回。 */
		public String encodeURL(String url)
		{
			return url;
		}

		public String encodeRedirectURL(String url)
		{
			return url;
		}

		public String encodeUrl(String url)
		{
			return url;
		}

		public String encodeRedirectUrl(String url)
		{
			return url;
		}

		public String getContentType()
		{
			return contentType;
		}

		public void setContentType(String type)
		{
			contentType = type;
		}

		public String getCharacterEncoding()
		{
			// setContentType does not parse a charset out of the type, so only
			// setCharacterEncoding changes this value.
			return characterEncoding != null ? characterEncoding : "ISO-8859-1";
		}

		public void setCharacterEncoding(String charset)
		{
			characterEncoding = charset;
		}

		public void setContentLength(int len)
		{
			// The length is kept only as a Content-Length header.
			setIntHeader("Content-Length", len);
		}

		public void setContentLengthLong(long len)
		{
			setHeader("Content-Length", String.valueOf(len));
		}

		public Locale getLocale()
		{
			return locale;
		}

		public void setLocale(Locale loc)
		{
			locale = loc;
		}

		public int getBufferSize()
		{
			return bufferSize;
		}

		public void setBufferSize(int size)
		{
			bufferSize = size;
		}

		/** 输出都在内存缓冲中，始终可以重设。 */
		public boolean isCommitted()
		{
			return false;
		}

		/** 输出直接写入内存缓冲，没有需要提交的内容。 */
		public void flushBuffer() throws IOException
		{
		}

		/**
		 * Locale, buffer size and the output target are kept. reset() does not clear output that
		 * has already been written.
		 */
		public void reset()
		{
			status = SC_OK;
			headers.clear();
			contentType = null;
			characterEncoding = null;
		}

		/** 已写入的内容保存在捕获包装对象的缓冲中，不在本对象，没有可清除的缓冲。 */
		public void resetBuffer()
		{
		}
	}
}
