package com.lornelor.filter;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Filter that sets the character encoding to be used in parsing the
 * incoming request, either unconditionally or only if the client did not
 * specify a character encoding.  Configuration of this filter is based on
 * the following initialization parameters:</p>
 * <ul>
 * <li><b>encoding</b> - The character encoding to be configured for this
 *     request, either conditionally or unconditionally based on the
 *     <code>ignore</code> initialization paramter.</li>
 * <li><b>ignore</b> - If set to "true", any character encoding specified
 *     by the client is ignored, and the value returned by the
 *     <code>selectEncoding()</code> method is set. If set to "false,
 *     <code>selectEncoding()</code> is called <strong>only</strong> if the
 *     client has not already specified an encoding.  By default, this
 *     parameter is set to "true".</li>
 * </ul>
 *
 * <p>Although this filter can be used unchanged, it is also easy to
 * subclass it and make the <code>selectEncoding()</code> method more
 * intelligent about what encoding to choose, based on characteristics of
 * the incoming request (such as the values of the <code>Accept-Language</code>
 * and <code>User-Agent</code> headers, or a value stashed in the current
 * user's session.</p>
 */

public class SetCharacterEncodingFilter implements Filter {
	private static Logger logger = LoggerFactory.getLogger(SetCharacterEncodingFilter.class);
	
	// convert的字节编码：每个非ASCII字符为首字节非ASCII的双字节，或第三字节也非ASCII的四字节
	private static final Charset WML_BYTES = Charset.forName("GB18030");
	
	// ----------------------------------------------------- Instance Variables
	/**
	 * The default character encoding to set for requests that pass through
	 * this filter.
	 */
	protected String m_strEncoding = null;
	/**
	 * Null disables the WML conversion; init turns an empty value into null.
	 */
	protected String m_strWMLEncoding = null;

	/**
	 * The filter configuration object we are associated with.  If this value
	 * is null, this filter instance is not currently configured.
	 */
	protected FilterConfig m_objFilterConfig = null;

	/**
	 * Should a character encoding specified by the client be ignored?
	 */
	protected boolean m_bIgnore = true;
	
	// 只处理请求文件名以此前缀开头的请求，为null时全部处理。
	protected String m_strMatchPrefix = null;
	
	private String appName;

	// --------------------------------------------------------- Public Methods
	/**
	 * Take this filter out of service.
	 */
	@Override
	public void destroy() {
		logger.info(appName + " Destroy B2C SetCharacterEncodingFilter");
		this.m_strEncoding = null;
		this.m_objFilterConfig = null;
		this.appName = null;
		this.m_strMatchPrefix = null;
		this.m_strWMLEncoding = null;
	}

	/**
	 * Select and set (if cescified) the character encoding to be used to
	 * interpret request parameters for this request.
	 *
	 * @param objRequest The servlet request we are processing
	 * @param objResponse The servlet response we are creating
	 * @param objFilterChain Filter chain configured for this resource
	 *
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet error occurs
	 */
	@Override
	public void doFilter(ServletRequest objRequest, ServletResponse objResponse,
		FilterChain objFilterChain) throws IOException, ServletException {
		
		// 只处理文件名匹配前缀的请求
		if (this.m_strMatchPrefix != null) {
			String bname = ((HttpServletRequest)objRequest).getRequestURI();
			// Only the last path segment is compared. getRequestURI excludes the query string, so
			// "/a/b/pay.do?x" tests "pay.do".
			bname = bname.substring(bname.lastIndexOf('/') + 1);
			if (bname.startsWith(m_strMatchPrefix) == false) {
				// 不作处理但后续过滤器要继续处理
				if (objFilterChain != null) {
					try {
						// Downstream exceptions are logged and passed on to the container, here and in
						// the other two chain calls.
						objFilterChain.doFilter(objRequest, objResponse);
					} catch (Exception e) {
						logger.error("SetCharacterEncodingFilter不做处理但后续过滤器异常：" + e.getMessage(), e);
						throw e;
					}
				}
				return;
			}
		}

		// 选择和设置编码
		String acceptCharset = ((HttpServletRequest)objRequest).getHeader("Accept-Charset");
		// With ignore off, a request that already carries an encoding is left unchanged.
		if (m_bIgnore || objRequest.getCharacterEncoding() == null) {
			String strEncoding = selectEncoding(objRequest);
			if (acceptCharset != null) try {
				String lowerEncoding = (strEncoding != null) ? strEncoding.toLowerCase() : null;
				acceptCharset = acceptCharset.toLowerCase();

				// The configured encoding counts only when bounded by ',' or ';'. With "UTF-8",
				// the header "gbk,utf-8;q=0.7" matches through ",utf-8", but a header of just
				// "utf-8" does not and falls through.
				if (lowerEncoding != null && (
					acceptCharset.indexOf(lowerEncoding+";") >= 0 || 
					acceptCharset.indexOf(lowerEncoding+",") >= 0 || 
					acceptCharset.indexOf(";"+lowerEncoding) >= 0 || 
					acceptCharset.indexOf(","+lowerEncoding) >= 0)) {
					objRequest.setCharacterEncoding(strEncoding);
				} else if (acceptCharset.indexOf("2312") >= 0) {
					// Any "2312" in the header wins over gbk and over every later entry.
					objRequest.setCharacterEncoding("gb2312");
				} else if (acceptCharset.indexOf("gbk") >= 0) {
					objRequest.setCharacterEncoding("gbk");
				} else {
					// 顺位匹配
					String[] charsets = acceptCharset.split(",|;");
					int i = 0;
					// Tokens are tried untrimmed and in header order, including "q=..." parts; the
					// first one accepted without an exception is kept.
					for(; i < charsets.length; i++){
						try{
							objRequest.setCharacterEncoding(charsets[i]);
							break;
						}catch(Exception e){
							// 不支持的编码，尝试下一个
						}
					}
					// The configured encoding is used only when every token was rejected.
					if(i>=charsets.length && strEncoding != null) objRequest.setCharacterEncoding(strEncoding);
				}
			} catch (Exception e) {
				logger.error("处理异常：", e);
				// Any failure above falls back to the configured encoding, if one is set.
				if (strEncoding != null) {
					objRequest.setCharacterEncoding(strEncoding);
				}
			} else if (strEncoding != null) {
				objRequest.setCharacterEncoding(strEncoding);
			}
		}
		
		// WML浏览器按WML编码进行处理。
		if (this.m_strWMLEncoding != null && isWMLBrowser((HttpServletRequest)objRequest)) {
			
			// 先缓存输出，之后进行转换
        	WMLResponseWrapper wrapper = new WMLResponseWrapper((HttpServletResponse)objResponse);
        	 
        	// 后续过滤器输出到包装器
			try {
				// The chain's output is captured in the wrapper and sent only after the chain
				// returns.
				if (objFilterChain != null) objFilterChain.doFilter(objRequest, wrapper);
			} catch (Exception e) {
				logger.error("处理WML 编码处理后续过滤器异常：" + e.getMessage(), e);
				throw e;
			}
			if (logger != null) logger.debug("WML 浏览器转码Accept-Charset=" + acceptCharset);

			// 输出结果
			String strContentType = objRequest.getContentType();
			// The content type is read from the request. If it has a charset, everything after
			// "charset=" is replaced by the WML encoding. If it is null, index stays 0 and the
			// default WML type is used.
			int index = strContentType != null ? strContentType.indexOf("charset=") : 0;
			if (index >0) {
				strContentType = strContentType.substring(0, index+8) + m_strWMLEncoding;
			} else {
				strContentType = "text/vnd.wap.wml; charset=" + m_strWMLEncoding;
			}
			if (logger != null) logger.debug("处理后 strContentType=" + strContentType + "  nIndex=" + index);
			wrapper.setContentType(strContentType);
			// The buffer is converted once more and printed to the real response writer.
			wrapper.writeResponse(objResponse.getWriter());
			return;
		}

		// Pass control on to the next filter
		try {
			if (objFilterChain != null) objFilterChain.doFilter(objRequest, objResponse);
		} catch (Exception e) {
			logger.error("处理后续过滤器异常：" + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Place this filter into service.
	 *
	 * @param objFilterConfig The filter configuration object
	 */
	@Override
	public void init(FilterConfig objFilterConfig) throws ServletException {
		this.appName = objFilterConfig.getServletContext().getServletContextName();
		logger.info(appName + " Loading lornelor SetCharacterEncodingFilter: " + objFilterConfig.getFilterName());
		this.m_objFilterConfig = objFilterConfig;

		m_strEncoding = objFilterConfig.getInitParameter("encoding");
		m_strWMLEncoding = objFilterConfig.getInitParameter("wmlencoding");
		
		String strValue = objFilterConfig.getInitParameter("ignore");
		// A missing value, "true" or "yes" (any case) means ignore; any other value turns it off.
		if (strValue == null) {
			m_bIgnore = true;
		} else if (strValue.equalsIgnoreCase("true")) {
			m_bIgnore = true;
		} else if (strValue.equalsIgnoreCase("yes")) {
			m_bIgnore = true;
		} else {
			m_bIgnore = false;
		}
		if (m_strWMLEncoding == null || m_strWMLEncoding.length() == 0) {
			m_strWMLEncoding = null;
		}
		
		m_strMatchPrefix = objFilterConfig.getInitParameter("matchPrefix");
		if (m_strMatchPrefix == null || m_strMatchPrefix.length() == 0) {
			m_strMatchPrefix = null;
		}
	}

	// ------------------------------------------------------ Protected Methods

	/**
	 * Select an appropriate character encoding to be used, based on the
	 * characteristics of the current request and/or filter initialization
	 * parameters.  If no character encoding should be set, return
	 * <code>null</code>.
	 * <p>
	 * The default implementation unconditionally returns the value configured
	 * by the <strong>encoding</strong> initialization parameter for this
	 * filter.
	 *
	 * @param request The servlet request we are processing
	 */
	protected String selectEncoding(ServletRequest request) {
		return (this.m_strEncoding);
	}

	/**
	 * 确认接收方浏览器是否支持WML浏览。
	 */
	protected boolean isWMLBrowser(HttpServletRequest request) {
		if (request != null) {
			// Header matching is case-sensitive.
			String header = request.getHeader("user-agent");
			// 用户代理中含wap或7001的视为WML浏览器
			if (header != null && (header.indexOf("wap") >= 0 || header.indexOf("7001") >= 0)) 
				return true;
			header = request.getHeader("accept");
			return header != null ? (header.indexOf("wap") >= 0 || header.indexOf("wml") >= 0) : false;
		}
		return false;
	}

	/**
	 * Collects the chain's output in one CharArrayWriter, shared by the writer and the stream, so
	 * it can be converted as a whole.
	 */
	public class WMLResponseWrapper extends HttpServletResponseWrapper
	{
		// 构造函数
		public WMLResponseWrapper(HttpServletResponse response)
		{
			super(response);
		}

		// 重载getWriter
		public PrintWriter getWriter()
		{
			// Each call creates a new PrintWriter over the same buffer.
			return new PrintWriter(buffer);
		}

		// 重载toString()方法
		public String toString()
		{
			return buffer.toString();
		}

		// getOutputStream
		public ServletOutputStream getOutputStream() throws IOException { 
			return	new ServletOutputStream() {
		    @Override
		    public void write(int i) throws IOException {
		        // Stores the int as one char, unconverted.
		        buffer.write(i);
		    }

			@Override
		    public void write(byte[] b) throws IOException {
				if (logger != null) logger.debug("call ServletOutputStream::write");
				// Only this overload turns non-ASCII bytes into &#x entities before buffering.
				// writeResponse converts again, which leaves these entities as plain ASCII.
				buffer.write(convert(new String(b, getCharacterEncoding()).getBytes(WML_BYTES)));
		    }

			@Override
		    public void write(byte[] b, int off, int len) throws IOException {
		        // Decodes with the response's charset and applies no conversion.
		        buffer.write(new String(b, off, len, getCharacterEncoding()));
		    }

			@Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
                logger.debug("未实现setWriteListener()");
            }
			};
		}
		
		// 输出方法
		public void writeResponse(PrintWriter out)
		{
			if (logger != null) logger.debug("call writeResponse");
			out.print(convert(buffer.toString().getBytes(WML_BYTES)));
		}

		// 转码方法，非ASCII的双字节段转为&#x形式
		private String convert(byte[] b)
		{
			// Bytes below 0x80 pass through as chars. Each run of high bytes is decoded with
			// WML_BYTES and escaped.
			int start = 0;
			String result = "";
			boolean inRun = false;
			ByteArrayOutputStream runBytes = new ByteArrayOutputStream();
			try
			{
				for (int i = 0; i < b.length; i++)
				{
					if (b[i] >= 0)
					{
						if (inRun)
						{
							if (((i - start) % 2) != 0)
								System.err.println("not even!!");
							runBytes.flush();

							result += this.ToUnicodeHexString(runBytes.toString(WML_BYTES.name()));
							runBytes.reset();
							inRun = false;
						}
						result += (char) b[i];
					}
					else
					{
						// 对于中文处理，记录段的起始位置
						if (inRun == false)
						{
							start = i;
							inRun = true;
						}
						runBytes.write(b[i]);
						// A high byte is taken to start a two-byte character. An odd final byte
						// throws, and the catch returns what was converted so far.
						i++;
						runBytes.write(b[i]);
					}
				}
				if (inRun)
				{
					runBytes.flush();

					result += this.ToUnicodeHexString(runBytes.toString(WML_BYTES.name())); // 每个汉字转码
					runBytes.close();
					runBytes = null;
					inRun = false;
				}
			}
			catch (Exception e)
			{
				// 出错时返回已转换的部分
			}

			return result;
		}

		// 转码方法
		public String ToUnicodeHexString(String str)
		{
			try
			{
				String result = "";
				byte[] s = str.getBytes("UnicodeLittle");
				// Only a little-endian byte order mark is accepted; otherwise the run becomes "".
				if (s[0] != (byte) 0xFF || s[1] != (byte) 0xFE)
					return "";
				for (int c = 2; c < s.length; c = c + 2)
				{
					String lowHex = Integer.toHexString((int) s[c]).toUpperCase();
					if (lowHex.length() == 1)
						lowHex = "0" + lowHex;

					String highHex = Integer.toHexString((int) s[c + 1])
							.toUpperCase();
					if (highHex.length() == 1)
						highHex = "0" + highHex;
					// Bytes come low then high. toHexString of a negative byte gives eight digits,
					// so only the last two are kept. Bytes 2D, 4E give "&#x4E2D;".
					result += "&#x" + highHex.substring(highHex.length() - 2)
							+ lowHex.substring(lowHex.length() - 2) + ";";
				}
				return result;
			}
			catch (Exception e)
			{
				return "";
			}
		}

		private CharArrayWriter buffer = new CharArrayWriter();
	}
}
