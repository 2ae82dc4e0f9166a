/*
 * Wraps a servlet response so that everything the page writes is held in memory instead of being
 * sent. A SiteMesh filter can then decorate the output or send it unchanged. Output lands in a
 * char buffer through getWriter or in a byte buffer through getOutputStream. The character
 * encoding, set by the constructor's charset or by setCharacterEncoding, decides how the bytes are
 * decoded. getContent and getPage turn the buffered text into SiteMesh content, while
 * writeOriginal and writeResponse copy it to the real response; setHeader records attachment
 * downloads for isFileDownload.
 */
package com.lornelor.sitemesh.filter;

import com.opensymphony.module.sitemesh.Factory;
import com.opensymphony.module.sitemesh.Page;
import com.opensymphony.module.sitemesh.PageParser;
import com.opensymphony.module.sitemesh.PageParserSelector;
import com.opensymphony.sitemesh.Content;
import com.opensymphony.sitemesh.ContentProcessor;
import com.opensymphony.sitemesh.webapp.SiteMeshWebAppContext;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件完全缓存类
 */
public class ContentBufferingResponse extends HttpServletResponseWrapper  {

	/**
	 * 被包装的页面响应
	 */
	private final PageResponseWrapperWithEncoding pageResponse;
	/**
	 * 内容处理器
	 */
	private final ContentProcessor processor;
	/**
	 * Web Context
	 */
	private final SiteMeshWebAppContext context;
	/**
	 * 日志
	 */
	private static Logger logger = LoggerFactory.getLogger("com.lornelor.sitemesh.filter.ContentBufferingResponse");

	/**
	 * Factory given to the constructor; when it is null, the wrapped response was built with an
	 * HtmlPageParserSelector instead.
	 */
	private Factory factory;

	/**
	 * Both buffers are created lazily on first use, so a null buffer means nothing was written
	 * that way. Readers prefer the char buffer; bufferedContents falls back to the bytes when the
	 * char buffer is empty.
	 */
	private CharArrayWriter charWriter = null;
	private ByteArrayOutputStream byteStream = null;
	/**
	 * Set to this response in the constructor, so byte writes through different streams from
	 * getOutputStream append one at a time.
	 */
	protected Object m_objLock;

	/**
	 * Null means no encoding was set. Bytes are then decoded as UTF-8 when parsed and with the
	 * platform default when written out.
	 */
	private String characterEncoding;

	public boolean isUsingStream(){
		return pageResponse.isUsingStream();
	}

	/**
	 * Contents already held by the wrapped page response come first. Only when those are null or
	 * empty is content built from the local buffers. Returns null when nothing was written in
	 * either buffer.
	 */
	public Content getContent() throws IOException {
	
		char[] contents = pageResponse.getContents();
	
		if (contents == null || contents.length <= 0) {
			if (charWriter != null || byteStream != null)
				return processor.build(bufferedContents(), context);
			else
				return null;
		} else {
			return processor.build(contents, context);
		}
	}

	/**
	 * While contentsFetched is false, the buffered text is first pushed into the wrapped page
	 * response so that its page reflects what was written here.
	 */
	public Page getPage() throws IOException {
		// 尚未获取类容
		if(!contentsFetched){
			pageResponse.setContents(bufferedContents());
		}
		
		return pageResponse.getPage();
	}
	public ContentBufferingResponse(HttpServletResponse response, ContentProcessor processor, SiteMeshWebAppContext context) {
		this(response, processor, context, null, null);
	}

	private boolean fileDownload = false;

	public void writeOriginal(HttpServletRequest request,
	        HttpServletResponse response, Page page) throws IOException
	{
		// 已经执行过saveRedirect调用.
		if (pageResponse.isAborted())
			return;

		// 不执行修饰处理，只需发送缓存区中数据
		if(isUsingStream()){
			// When the wrapped response was used as a stream, the text is re-encoded onto the real
			// output stream with characterEncoding, or with the platform default when none is set.
			// Otherwise the real writer is used.
			PrintWriter tempWriter=new PrintWriter(characterEncoding==null ? new OutputStreamWriter(response.getOutputStream())
					: new OutputStreamWriter(response.getOutputStream(), characterEncoding));
			writeResponse(tempWriter);
			tempWriter.flush();
			response.getOutputStream().flush();
		}else{
			writeResponse(response.getWriter());
			response.getWriter().flush();
		}
	}
	
	/**
	 * <p>
	 * 将保存的文本内容直接写到渲染器中
	 * </p>
	 */
	public void writeOriginal(HttpServletResponse response) {

		// Sends the raw buffer without decoding: chars go to the writer, or else bytes go to the
		// output stream. I/O failures are logged, not thrown.
		try {
			// 得到字符类型的输出
			if (charWriter != null) {
				PrintWriter out = response.getWriter();
				out.write(charWriter.toCharArray());
				out.flush();
			} else if (byteStream != null) {// 得到流类型的输出
				ServletOutputStream out = response.getOutputStream();
				out.write(byteStream.toByteArray());
				out.flush();
			}
		} catch (IOException e) {
			logger.error("发送原始数据异常。", e);
		}
	}

	public ContentBufferingResponse(final HttpServletResponse response,
			final ContentProcessor processor,
			final SiteMeshWebAppContext context, Factory factory,
			final String charset) {
		// The anonymous subclass records every content type in the SiteMesh context and appends
		// the configured charset unless the type already names one. For example, charset UTF-8
		// with text/html gives text/html;charset=UTF-8, while text/html; charset=GBK passes
		// through unchanged.
		super(new PageResponseWrapperWithEncoding(response, factory != null ?
				factory : new HtmlPageParserSelector(processor)) {

					public void setContentType(String contentType) {
						context.setContentType(contentType);
						
						if (charset == null || charset.length() == 0 || (contentType != null && contentType.indexOf("charset") > 0))
							super.setContentType(contentType);
						else
							super.setContentType(contentType + ";charset=" + charset);
					}
				
		});
		this.characterEncoding = charset;
		this.processor = processor;
		this.context = context;
		// getResponse returns the wrapper passed to super, so pageResponse and the wrapped
		// response are the same object.
		pageResponse = (PageResponseWrapperWithEncoding) getResponse();
		this.factory = factory;
		m_objLock=this;
	}

	/**
	 * 重载返回PrintWriter的方法
	 */
	public PrintWriter getWriter() { 
		// Each call returns a new PrintWriter over the same char buffer, so output from repeated
		// calls collects in one place.
		if(charWriter==null)
			charWriter = new CharArrayWriter();
		return new PrintWriter(charWriter);
	}
	
	/**
	 * 重载返回ServletOutputStream的方法,写入的数据缓存在内存中
	 */
	public ServletOutputStream getOutputStream() throws IOException{
		return new ServletOutputStream(){
			public void write(int i)throws IOException{
				synchronized (m_objLock) {
					if(byteStream==null)
						byteStream = new ByteArrayOutputStream();
					byteStream.write(i);
				}
			}
			public void write(byte[] bs)throws IOException{
				synchronized (m_objLock) {
					if(byteStream==null)
						byteStream = new ByteArrayOutputStream();
					byteStream.write(bs);
				}
			}
			public void write(byte[] bs,int off,int len)throws IOException{
				synchronized (m_objLock) {
					if(byteStream==null)
						byteStream = new ByteArrayOutputStream();
					byteStream.write(bs, off, len);
				}
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener writeListener) {
				logger.debug("未实现setWriteListener()");
			}

		};
	}

	/**
	 * 如果设置了Header中的Content-Disposition为attachment，则表示为文件下载，则不装饰
	 */
	public void setHeader(String name, String value) {
		// The header name is compared ignoring case, while attachment may appear anywhere in the
		// value. The header is passed on either way.
		if (value != null && value.indexOf("attachment") >= 0
				&& "Content-Disposition".equalsIgnoreCase(name))
			fileDownload = true;
		
		super.setHeader(name, value);
	}
	
	/**
	 * 设置编码
	 */
	public void setCharacterEncoding(String charset){
		super.setCharacterEncoding(charset);
		characterEncoding = charset;
	}

	/**
	 * 是否是文件下载
	 */
	public boolean isFileDownload() {
	    return fileDownload;
    }
	
	public void writeResponse(PrintWriter pw){
		// Without an encoding, chars are printed as they are and bytes are decoded with the
		// platform default. With one, bytes are decoded using it, and a failure is logged rather
		// than thrown.
		if(characterEncoding==null){
			if(charWriter!=null){
				pw.print(charWriter.toCharArray());
			}else if(byteStream!=null){
				pw.print(byteStream.toString());
			}
			pw.flush();
		}else{
			try{
				if(charWriter!=null){
					pw.write(charWriter.toCharArray());
				}else if(byteStream!=null){
					pw.print(new String(byteStream.toByteArray(),characterEncoding));
				}
				pw.flush();
			}catch(Exception e){
				logger.error("输出数据异常：", e);
			}
		}
	}

	private boolean contentsFetched = false;
	
	/**
	 * 取缓存数据
	 */
	private char[] bufferedContents() {
		char[] data = null;

		// Example: no encoding set, nothing written to the char buffer, bytes written as UTF-8
		// text. The char step leaves data null, so the bytes are decoded as UTF-8, and if that
		// throws the platform default is used.
		if(characterEncoding == null){
			if (charWriter != null) {
				data = charWriter.toCharArray();
			}

			if (byteStream != null && (data == null || data.length == 0)) {
				try {
					// 使用UTF-8编码
					data = byteStream.toString("utf-8").toCharArray();
				} catch (Exception e) {
					data = byteStream.toString().toCharArray();
				}
			}
		} else {
			try {
				if (charWriter != null) {
					data = charWriter.toCharArray();
				}
				if (byteStream != null) {
					if (data == null || data.length == 0)
						data = new String(byteStream.toByteArray(), characterEncoding).toCharArray();
				}
			} catch (Exception e) {
				logger.error("获取数据异常：", e);
			}
		}

		// Null is never returned, so callers get an empty array when nothing was written.
		return data != null ? data : new char[0];
	}

	/**
	 * Selector that asks the processor which content types to parse and supplies no parser of its
	 * own; its setContentType ignores the value.
	 */
	public class HtmlPageParserSelectorWithEncoding implements PageParserSelector {

		private final ContentProcessor processor;
	
		public HtmlPageParserSelectorWithEncoding(ContentProcessor processor) {
			this.processor = processor;
		}
	
		public boolean shouldParsePage(String contentType) {
			return processor.handles(contentType);
		}
	
		public PageParser getPageParser(String s) {
			return null;
		}
		
		public void setContentType(String contentType){
			// 不做处理
		}
	}
}
