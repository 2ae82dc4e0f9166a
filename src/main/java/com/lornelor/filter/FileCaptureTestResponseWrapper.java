/*
 * Captures what a servlet writes so that link URLs in the HTML carry an extra test query parameter
 * before the output reaches the client. Writer output is rewritten chunk by chunk as it is
 * written, by AddTestWriter. Stream output is collected as bytes in byteStream and rewritten only
 * when writeResponse or toString decodes it. Both paths share rewriteSource, which finds URL
 * attributes with Jericho and, through appendParam, adds paramName=paramValue to each URL that
 * refreshChecker accepts. The caller runs the chain and then writeResponse; an error, a redirect
 * or a 304 status sets passThrough, and writeResponse then writes nothing.
 */
package com.lornelor.filter;

import com.lornelor.util.RefreshChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类用于获取servlet的输出数据，并为页面中的链接附加测试参数；
 * <br /><br />
 * FileCaptureTestResponseWrapper wrapper = new FileCaptureTestResponseWrapper(response, checker, name, value, encoding);<br />
 * <br />
 * chain.doFilter(request, wrapper);<br />
 * wrapper.writeResponse(response);<br />
 */
public class FileCaptureTestResponseWrapper extends HttpServletResponseWrapper {
    private static Logger logger = LoggerFactory
            .getLogger(FileCaptureTestResponseWrapper.class.getName());

    /**
     * The checker and the name/value pair are handed to both capture classes; paramName and
     * paramValue must not be null, since appendParam reads their lengths.
     */
    private RefreshChecker refreshChecker;
    private String paramName;
    private String paramValue;

    /**
     * 数据字符方式汇集
     */
    private CharArrayWriter charArrayWriter = null;

    /**
     * 数据字节方式汇集
     */
    private ByteArrayOutputStream byteStream = null;

    /**
     * 字符输出流对象
     */
    private PrintWriter printWriter = null;

    /**
     * 字节输出流对象
     */
    private ServletOutputStream servletOutput = null;

    /**
     * 是否直接输出，不重定义
     */
    private boolean passThrough = false;

    /**
     * 自定义字符集编码
     */
    private String characterEncoding;

    /**
     * 数据长度
     */
    private long dataLength = 0;

    public FileCaptureTestResponseWrapper(HttpServletResponse response,
            RefreshChecker refreshChecker, String paramName, String paramValue,
            String characterEncoding) {
        super(response);

        this.refreshChecker = refreshChecker;
        this.paramName = paramName;
        this.paramValue = paramValue;

        // An empty encoding is stored as null, so later code treats an empty encoding and a
        // missing one alike.
        if (characterEncoding == null || characterEncoding.length() == 0)
            this.characterEncoding = null;
        else
            this.characterEncoding = characterEncoding;
    }

    /**
     * 得到页面中的字符编码<br />
     * 如未明确指定，返回默认编码<br />
     */
    public String getCharacterEncoding() {
        // Without a configured encoding the wrapped response decides; NoSuchMethodError is caught
        // so a response class lacking this method yields null instead of failing.
        if (null == this.characterEncoding) {
            try {
                return super.getCharacterEncoding();
            } catch (NoSuchMethodError ex) {
                return null;
            }
        } else {
            return this.characterEncoding;
        }
    }

    public void setStatus(int statusCode) {
        // Only 304 turns off rewriting here; any other status still lets writeResponse process the
        // captured body.
        if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
            this.passThrough = true;
        }

        super.setStatus(statusCode);
    }

    public void sendError(int statusCode) throws IOException {
        // After an error or a redirect, writeResponse returns without writing, which leaves the
        // response as the container set it.
        this.passThrough = true;
        super.sendError(statusCode);
    }

    public void sendError(int statusCode, String message) throws IOException {
        this.passThrough = true;
        super.sendError(statusCode, message);
    }

    public void sendRedirect(String location) throws IOException {
        this.passThrough = true;
        super.sendRedirect(location);
    }

    public PrintWriter getWriter() throws IOException {
        // Created lazily and reused, so every call returns the same AddTestWriter, whose
        // CharArrayWriter holds the already rewritten text until it is copied out.
        if (this.printWriter == null) {
            this.printWriter = new AddTestWriter(new CharArrayWriter(),
                    this.refreshChecker, this.paramName, this.paramValue);
        }

        return this.printWriter;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // The lock makes concurrent first calls share one AddTestOutputStream; its bytes go into
        // byteStream, which is created on the first write, so byteStream stays null if nothing is
        // written to the stream.
        synchronized (this) {
            if (this.servletOutput == null) {
                this.servletOutput = new AddTestOutputStream(
                        this.refreshChecker, this.paramName, this.paramValue);
            }
        }

        return this.servletOutput;
    }

    /**
     * 输出数据<br />
     * 使用PrintWriter输出<br />
     * 
     * @param writter
     */
    public void writeResponse(PrintWriter writter) {
        // 如果处理过程中对HTTP状态码做了调整，则不对结果数据进行处理
        if (this.passThrough)
            return;

        if (null != this.charArrayWriter) {
            String data = this.charArrayWriter.toString();
            Source src = new Source(data);

            String s = rewriteSource(src);
            if (null == s) {
                writter.write(data);
            } else {
                writter.write(s);
            }

            writter.flush();
        } else if (this.byteStream != null) {
            // The byte branch is tried before the writer branch, so when both hold data only the
            // bytes are written.
            byte[] data = this.byteStream.toByteArray();

            // A null from rewriteBytes means no link changed, and the original bytes are then
            // decoded and written instead; without an encoding, both decoding steps use the
            // platform default charset.
            String s = rewriteBytes(data, this.characterEncoding);
            if (null == this.characterEncoding) {
                if (null == s)
                    writter.write(new String(data));
            } else {
                try {
                    if (null == s)
                        writter.print(new String(data, this.characterEncoding));
                } catch (Exception ex) {
                    // Reached only when there is no rewrite and decoding with the configured
                    // encoding fails; the bytes are then written decoded with the platform
                    // default.
                    logger.error("\u8f93\u51fa\u6570\u636e\u5f02\u5e38\uff1a", ex);

                    try {
                        writter.write(new String(data));
                        writter.flush();
                    } catch (Exception ex1) {
                    }

                    return;
                }
            }

            if (null != s)
                writter.write(s);
            writter.flush();
        } else if (this.printWriter instanceof AddTestWriter) {
            // Writer output was rewritten while it was written, so it is copied out unchanged.
            char[] data = ((AddTestWriter) this.printWriter).toCharArray();

            writter.write(data);
            writter.flush();
        }
    }

    /**
     * 输出数据<br />
     * 使用输出流方式<br />
     * 
     * @param response
     */
    public boolean writeResponse(ServletResponse response) {
        // 如果处理过程中对HTTP状态码做了调整，则不对结果数据进行处理
        if (this.passThrough)
            return true;

        // Returns true when the body was written or rewriting is off, and false when an exception
        // stopped the write; the exception is logged, not rethrown.
        String s = null;
        try {
            if (null != this.charArrayWriter) {
                PrintWriter writter = response.getWriter();

                String data = this.charArrayWriter.toString();
                Source src = new Source(data);
                s = rewriteSource(src);
                if (null != s) {
                    writter.write(s.toString());
                } else {
                    writter.write(data);
                }

                writter.flush();

                return true;
            }

            // With no bytes captured, only writer output can exist; if neither path produced
            // output, nothing is written and the result is still true.
            if (this.byteStream == null) {
                if (this.printWriter instanceof AddTestWriter) {
                    AddTestWriter addTestWriter = (AddTestWriter) this.printWriter;

                    PrintWriter writter = response.getWriter();

                    // The content length comes from size(), the byte count in the writer's encoding.
                    // It must be set before the body is written.
                    response.setContentLength(addTestWriter.size());

                    char[] data = addTestWriter.toCharArray();

                    writter.write(data);
                    writter.flush();
                }

                return true;
            }

            // Under the Servlet API, getOutputStream throws IllegalStateException if the response
            // already gave out a writer; the outer catch logs it and returns false.
            ServletOutputStream out = response.getOutputStream();
            byte[] data = this.byteStream.toByteArray();

            s = rewriteBytes(data, this.characterEncoding);

            if (null == s) {
                // With no rewrite, the bytes are decoded and encoded again in the response's
                // encoding only when the configured encoding differs from it. Otherwise the raw
                // bytes are copied unchanged.
                if (this.characterEncoding != null
                        && !this.characterEncoding.equalsIgnoreCase(response
                                .getCharacterEncoding())) {
                    out.write(new String(data, this.characterEncoding)
                            .getBytes(response.getCharacterEncoding()));
                } else
                    out.write(data);

                out.flush();

                return true;
            }

            OutputStreamWriter writter = null;

            // With no configured encoding, the rewritten text is encoded with the platform default
            // charset it was decoded with.
            if (this.characterEncoding == null) {
                out.write(s.getBytes());
                out.flush();
                return true;
            }

            // Closing the OutputStreamWriter in finally flushes its buffered text into out and
            // also closes out; if the encoding is unusable, the raw captured bytes are written
            // instead and false is returned.
            try {
                writter = new OutputStreamWriter(out, this.characterEncoding);
                writter.write(s);
            } catch (Exception ex) {
                logger.error("\u8f93\u51fa\u6570\u636e\u5f02\u5e38\uff1a", ex);
                out.write(data);
                return false;
            } finally {
                if (null != writter)
                    writter.close();

                out.flush();
            }

            return true;
        } catch (Exception ex) {
            logger.error("\u8f93\u51fa\u6570\u636e\u5f02\u5e38\u3002", ex);
            return false;
        }
    }

    /**
     * 以字符串形式获取数据
     */
    public String toString() {
        // Nothing is cached, so each call decodes and parses the captured bytes again.
        String data;
        // Output written only through getWriter was already rewritten by AddTestWriter.
        if (null == this.byteStream) {
            return this.printWriter instanceof AddTestWriter
                    ? new String(((AddTestWriter) this.printWriter).toCharArray()) : "";
        }
        // A missing or unusable encoding falls back to the platform default charset for decoding.
        if (null == this.characterEncoding) {
            data = this.byteStream.toString();
        } else {
            try {
                data = new String(this.byteStream.toByteArray(),
                        this.characterEncoding);
            } catch (Exception ex) {
                logger.error("\u8f6c\u6362\u4e3a\u5b57\u7b26\u4e32\u5f02\u5e38\uff1a", ex);
                data = this.byteStream.toString();
            }
        }
        Source src = new Source(data);

        String s = rewriteSource(src);
        if (null != s) {
            return s;
        }

        // Reached when no link changed; dataLength counts only bytes from write(byte[], int, int)
        // and data.length() counts characters, so one three-byte UTF-8 character logs 3 against 1.
        logger.error("\u6570\u636e\u957f\u5ea6" + this.dataLength + " \u63d0\u4ea4\u957f\u5ea6" + data.length());

        return data;
    }

    /**
     * 以字符方式获取数据
     */
    public char[] toCharArray() {
        // Goes through toString, so the captured bytes are decoded and rewritten again on each
        // call.
        return this.toString().toCharArray();
    }

    /**
     * Returns the rewritten text, null when no attribute changed, or an empty string when reading
     * fails; an unsupported encoding name falls back to the platform default reader.
     */
    private String rewriteBytes(byte[] data, String characterEncoding) {
        InputStreamReader reader = null;
        String s;
        try {
            if (characterEncoding != null) {
                reader = new InputStreamReader(new ByteArrayInputStream(data),
                        characterEncoding);
            } else {
                reader = new InputStreamReader(new ByteArrayInputStream(data));
            }

            try {
                Source src = new Source(reader);

                s = rewriteSource(src);
                return s;
            } catch (IOException e) {
                logger.error("\u8bfb\u53d6\u6570\u636e\u5f02\u5e38\u3002", e);
                return "";
            }
        } catch (UnsupportedEncodingException ex) {
            // 编码不支持时按默认编码读取
            reader = new InputStreamReader(new ByteArrayInputStream(data));

            try {
                Source src = new Source(reader);

                s = rewriteSource(src);
            } catch (IOException e) {
                logger.error("\u8bfb\u53d6\u6570\u636e\u5f02\u5e38\u3002", e);
                return "";
            }
        } finally {
            if (null != reader)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

        return s;
    }

    /**
     * Edits are collected in an OutputDocument over the Source, and the text is built only if at
     * least one attribute was replaced; otherwise it returns null, which callers read as keeping
     * the original.
     */
    private String rewriteSource(Source src) {
        boolean hasChange = false;
        OutputDocument outDoc = new OutputDocument(src);

        // Each start tag yields at most one URL, taken from the first non-empty attribute in the
        // order href, src, background, codebase, value.
        List<?> startTags = src.getAllStartTags();
        for (final Iterator<?> iterator = startTags.iterator(); iterator
                .hasNext();) {
            final StartTag startTag = (StartTag) iterator.next();
            Attributes atts = startTag.getAttributes();
            if (null == atts)
                continue;
            String url, attributeName = "href";

            url = atts.getValue(attributeName);
            if (null == url || url.length() == 0) {
                url = atts.getValue("src");

                // A tag with no href but with a non-empty src is skipped, so its src is left
                // untouched.
                if (null == url || url.length() == 0) {
                    attributeName = "background";

                    url = atts.getValue(attributeName);
                    // Only background is trimmed before the test, so a whitespace-only background
                    // moves on to codebase, while whitespace-only values of the other attributes
                    // are taken as candidate URLs.
                    if (null == url || url.trim().length() == 0) {
                        attributeName = "codebase";
                        url = atts.getValue(attributeName);

                        if (null == url || url.length() == 0) {
                            attributeName = "value";
                            url = atts.getValue(attributeName);

                            // value counts only on a tag like <param name="movie" value="x.swf">;
                            // on any other tag it is cleared, so nothing changes.
                            if (null == url || url.length() <= 0) {

                            } else if (!"param".equals(startTag.getName())
                                    || !"movie".equals(atts.getValue("name"))) {
                                url = null;
                            }
                        }
                    }
                } else {
                    // 带src属性的标签不做处理
                    continue;
                }
            }

            // 如果取到了url
            if (null != url && url.length() != 0
                    && refreshChecker.isValid(url)) {
                // 处理，然后替换
                url = appendParam(url);

                // Only the first attribute whose name matches, ignoring case, is replaced, and
                // then the loop stops.
                for (int i = 0; i < atts.size(); i++) {
                    Attribute attribute = atts.get(i);
                    String name = attribute.getName();
                    if (attributeName.equalsIgnoreCase(name)) {
                        // A space or tab quote character is treated as unquoted; otherwise offset
                        // 1 excludes both quotes. For href="a.htm" starting at 10, the range runs
                        // from 10+4+1+1=16 to the end minus 1, which is exactly a.htm. The
                        // arithmetic expects the value to follow name= with no space in between.
                        int offset = 0;
                        char c;
                        if ((c = attribute.getQuoteChar()) == ' '
                                || c == '\t')
                            ;
                        else {
                            offset = 1;
                        }

                        outDoc.replace(
                                attribute.getBegin()
                                        + attributeName.length() + 1 + offset,
                                attribute.getEnd() - offset, url);

                        hasChange = true;

                        break;
                    }
                }
            }
        }

        if (hasChange) {
            try {
                // If building the text throws, the error is logged and null is returned, so
                // callers keep the original text.
                return outDoc.toString();
            } catch (Exception ex) {
                logger.error("\u8f93\u51fa\u4fee\u6539\u540e\u7684html\u6570\u636e\u5f02\u5e38\uff01", ex);
                return null;
            }
        } else {
            logger.info("\u6d4b\u8bd5\u9875\u9762\uff0c\u6ca1\u6709\u8c03\u6574\u8fde\u63a5\u3002");

            return null;
        }
    }

    /**
     * Trims the URL, sets aside any #fragment, adds the pair, then puts the fragment back: with
     * paramName t and paramValue 1, a.htm#top becomes a.htm?t=1#top and a.htm?x=2 becomes
     * a.htm?x=2&t=1.
     */
    private String appendParam(String url) {
        StringBuffer retBuffer = new StringBuffer(url.length()
                + this.paramName.length() + this.paramValue.length() + 3);
        url = url.trim();
        int index = url.indexOf('#');
        String fragment = null;
        // index > 0 keeps a URL that starts with # whole, so #top becomes #top?t=1; a bare
        // trailing # is dropped, so a.htm# becomes a.htm?t=1.
        if (index > 0) {
            fragment = url.substring(index);
            if (fragment.length() == 1)
                fragment = null;

            retBuffer.append(url.substring(0, index));
        } else {
            retBuffer.append(url);
        }

        if (url.indexOf('?') >= 0) {
            String param = this.paramName + "=" + this.paramValue;

            // The pair is not added twice; matching is by substring, so a URL already holding
            // &t=10 also counts as having t=1.
            if (retBuffer.indexOf("&" + param) >= 0
                    || retBuffer.indexOf("?" + param) >= 0) {
                // 不再附加
            } else {
                retBuffer.append('&').append(param);
            }
        } else {
            retBuffer.append('?').append(this.paramName).append('=')
                    .append(this.paramValue);
        }

        // 设置哈希引用
        if (null != fragment)
            retBuffer.append(fragment);

        return retBuffer.toString();
    }

    /**
     * 自定义字符输出类
     */
    private class AddTestWriter extends PrintWriter {
        private RefreshChecker refreshChecker;
        private String paramName;
        private String paramValue;
        /**
         * charCount counts characters passed through write(int); size falls back to it when no
         * byte count can be computed.
         */
        private int charCount = 0;
        private Writer delegate;

        public AddTestWriter(Writer delegate, RefreshChecker refreshChecker,
                String paramName, String paramValue) {
            super(delegate);

            this.delegate = delegate;
            this.refreshChecker = refreshChecker;
            this.paramName = paramName;
            this.paramValue = paramValue;
        }

        public void write(int b) {
            // Each rewritten or copied character passes through here into the delegate and is
            // counted.
            super.write((char) b);
            this.charCount++;
        }

        /**
         * String writes are rewritten like char[] writes.
         */
        public void write(String str, int offset, int length) {
            this.write(str.toCharArray(), offset, length);
        }

        public void write(char[] buffer, int offset, int length) {
            // Each call parses only its own chunk, so a tag split across two write calls is never
            // seen whole and stays unchanged.
            StringBuffer strBuffer = new StringBuffer(length);

            for (int i = 0; i < length; i++) {
                strBuffer.append(buffer[offset + i]);
            }

            String data = rewriteSource(new Source(strBuffer));

            if (data != null) {
                // Rewritten text goes out one character at a time through write(int), so charCount
                // grows with the rewritten length.
                for (int i = 0; i < data.length(); i++)
                    this.write(data.charAt(i));
            } else {
                logger.info("\u6ca1\u6709\u8c03\u6574\u7684\u6570\u636e\u957f\u5ea6" + length);
                for (int i = offset; i < offset + length && i < buffer.length; i++)
                    this.write(buffer[i]);
            }
        }

        /**
         * Returns the byte count in the encoding of the wrapped response, which its writer uses.
         * With no encoding, or if encoding fails, it returns the character count.
         */
        public int size() {
            if (null != getResponse().getCharacterEncoding()) {
                try {
                    // For two CJK characters in UTF-8 this returns 6, while charCount is 2.
                    return new String(this.toCharArray())
                            .getBytes(getResponse().getCharacterEncoding()).length;
                } catch (Exception ex) {
                }
            }

            return this.charCount;
        }

        public char[] toCharArray() {
            // Only a CharArrayWriter or StringWriter delegate can be read back, and any other
            // gives an empty array; getWriter passes a CharArrayWriter.
            if (this.delegate instanceof CharArrayWriter) {
                CharArrayWriter writer = (CharArrayWriter) this.delegate;

                return writer.toCharArray();
            } else if (this.delegate instanceof StringWriter) {
                StringWriter writer = (StringWriter) this.delegate;

                return writer.getBuffer().toString().toCharArray();
            }

            return new char[0];
        }
    }

    /**
     * 自定义字节输出类
     */
    private class AddTestOutputStream extends ServletOutputStream {
        private RefreshChecker refreshChecker;
        private String paramName;
        private String paramValue;

        public AddTestOutputStream(RefreshChecker refreshChecker,
                String paramName, String paramValue) {
            super();

            this.refreshChecker = refreshChecker;
            this.paramName = paramName;
            this.paramValue = paramValue;
        }

        /**
         * Bytes go into the enclosing wrapper's byteStream without rewriting; rewriting waits
         * until the whole body is decoded.
         */
        public void write(int b) throws IOException {
            synchronized (this) {
                if (byteStream == null) {
                    byteStream = new ByteArrayOutputStream();
                }

                byteStream.write(b);
            }
        }

        public void write(byte[] b) throws IOException {
            synchronized (this) {
                if (byteStream == null) {
                    byteStream = new ByteArrayOutputStream();
                }

                byteStream.write(b);
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (this) {
                if (byteStream == null) {
                    byteStream = new ByteArrayOutputStream();
                }

                // dataLength grows only here, not in the single-byte or whole-array writes, and
                // toString logs it.
                dataLength += len;

                byteStream.write(b, off, len);
            }
        }

        public byte[] toByteArray() {
            if (byteStream != null)
                return byteStream.toByteArray();
            else
                return new byte[0];
        }

        @Override
        public boolean isReady() {
            // Writes only go to memory, so the stream reports ready at all times.
            return true;
        }

        @Override
        public void setWriteListener(WriteListener listener) {
            // A registered listener is only logged at debug level and never called.
            logger.debug("\u672a\u5b9e\u73b0setWriteListener()");
        }
    }
}
