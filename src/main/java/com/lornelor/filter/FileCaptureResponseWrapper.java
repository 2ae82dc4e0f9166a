/*
 * Buffers a servlet response in memory instead of sending it, so the same body can be saved as a
 * static file and also handed back to the client. Output lands in a character buffer through
 * getWriter or a byte buffer through getOutputStream. writeFile saves whichever buffer exists in
 * the configured charset. When a base directory is set, it reparses the saved HTML with Jericho
 * and rewrites relative link attributes so they resolve from that directory or point at capture
 * files. With resource capture on, captureUrl matches links against the capture rules, passes
 * their absolute URL to the filter's refresher and returns the capture URL; the reload flags read
 * in the constructor shape that URL.
 */
package com.lornelor.filter;

import com.lornelor.util.FileOperation;
import com.lornelor.util.StringList;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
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
 * Body writes are never forwarded to the wrapped response; content only leaves through
 * writeResponse, writeOriginal, writeOriginalData or the file written by writeFile.
 */
public class FileCaptureResponseWrapper extends HttpServletResponseWrapper {

    /**
     * 日志记录对象
     */
    private static Logger LOG = LoggerFactory.getLogger(FileCaptureResponseWrapper.class.getName());
    /**
     * Web应用输出内容缓冲
     */
    private CharArrayWriter charWriter = null;

    /**
     * Web应用输出内容缓冲
     */
    private ByteArrayOutputStream byteStream = null;

    /**
     * 互斥锁
     */
    protected Object m_objLock;

    /**
     * 编码
     */
    private String charset;

    /**
     * 缓存规则
     */
    private List captureEntries;

    /**
     * 缓存的基路径
     */
    private String baseDir;

    /**
     * URL转向的URL
     */
    private String redirectUrl;

    /**
     * 是否缓存页面依赖资源
     */
    private boolean captureResources;

    /**
     * 过滤器
     */
    private FileCaptureFilter filter;

    /**
     * 原始请求
     */
    private HttpServletRequest request;

    /**
     * 原始响应
     */
    private HttpServletResponse response;

    /**
     * file_reload参数
     */
    private boolean reload = false;

    /**
     * file_reloadall参数
     */
    private boolean reloadAll = false;

    /**
     * file_reloadone参数
     */
    private boolean reloadOne = false;

    /**
     * 返回请求内容字符串形式
     *
     * @return 请求内容字符串形式
     */
    public String toString() {
        // Only the character buffer is reported, so content written through getOutputStream yields
        // an empty string here.
        if (charWriter != null) {
            return charWriter.toString();
        } else {
            return "";
        }
    }


    /**
     * 构造函数
     *
     * @param filter           过滤器
     * @param request          原始请求
     * @param response         原始响应
     * @param captureEntries
     * @param charset
     * @param basePath
     * @param captureResources
     */
    public FileCaptureResponseWrapper(FileCaptureFilter filter, HttpServletRequest request,
                                      HttpServletResponse response, List captureEntries, String charset, String basePath, boolean captureResources) {
        super(response);
        this.filter = filter;
        this.request = request;
        this.response = response;
        // Each flag is true only when its parameter is exactly "1"; an absent parameter or any
        // other value leaves it false. captureUrl reads these flags when it builds the refresh
        // URL.
        reload = "1".equals(this.request.getParameter("file_reload"));
        reloadAll = "1".equals(this.request.getParameter("file_reloadall"));
        reloadOne = "1".equals(this.request.getParameter("file_reloadone"));
        this.captureEntries = captureEntries;
        // An empty charset is stored as null, and every later step then falls back to the platform
        // default encoding.
        if (charset != null && charset.length() != 0) {
            this.charset = charset;
        } else {
            this.charset = null;
        }
        // The stream returned by getOutputStream locks on this object, so its writes share a
        // monitor with the synchronized blocks in writeFile and writeOriginalData.
        this.m_objLock = this;

        // Examples: "static/a" becomes "static/a/", a blank "   " becomes null, and "static/" or
        // null are kept as given. A null baseDir later turns off link rewriting in writeFile.
        if (basePath != null && !basePath.endsWith("/")) {
            if (basePath.trim().length() == 0) {
                baseDir = null;
            } else {
                baseDir = basePath + "/";
            }
        } else {
            baseDir = basePath;
        }
        this.captureResources = captureResources;
    }

    /**
     * 获得PrintWriter字符输出写实体
     *
     * @return PrintWriter字符输出写实体
     */
    public PrintWriter getWriter() {
        // The buffer is created once and reused; each call wraps that same buffer in a new
        // PrintWriter, so text from every writer ends up in one place.
        if (charWriter == null) {
            charWriter = new CharArrayWriter();
        }
        return (new PrintWriter(charWriter));
    }

    /**
     * URL转向
     *
     * @param url URL
     * @throws IOException <br>
     */
    public void sendRedirect(String url) throws IOException {
        // The redirect goes straight to the wrapped response and is not buffered; the target is
        // kept so getRedirectURL can report it.
        this.redirectUrl = url;
        this.response.sendRedirect(url);
    }

    /**
     * 获取最真实的HTTPResponse
     *
     * @return HttpServletResponse
     */
    public HttpServletResponse getRealResponse() {
        // Walks down nested wrappers until it reaches one that is not a wrapper. The result is
        // cast, so an innermost response that is not HTTP throws ClassCastException.
        ServletResponse resp = getResponse();
        while (resp != null && resp instanceof ServletResponseWrapper) {
            resp = ((ServletResponseWrapper) resp).getResponse();
        }
        return (HttpServletResponse) resp;
    }

    /**
     * 取得重定向URL
     *
     * @return 重定向URL
     */
    public String getRedirectURL() {
        return redirectUrl;
    }

    /**
     * 设置重定向URL
     *
     * @param redirectUrl 重定向URL
     */
    public void setRedirectURL(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * 写回文件
     *
     * @param file 要写入文件全路径名
     * @return true写入成功
     * @throws IOException <br>
     */
    public boolean writeFile(String file) throws IOException {

        // Locking here blocks the output stream from appending bytes while the buffers are copied
        // to disk.
        synchronized (this) {
            try {
                //没有指定编码时用平台默认编码写文件
                if (this.charset == null) {
                    // Unlike the charset branch, a missing directory is not created here; the
                    // FileNotFoundException reaches the outer catch and the method returns false.
                    FileWriter fw = new FileWriter(file);
                    // The character buffer wins when both buffers exist, and bytes are decoded
                    // with the platform default charset.
                    if (charWriter != null) {
                        fw.write(charWriter.toCharArray());
                    } else if (byteStream != null) {
                        fw.write(byteStream.toString());
                    }
                    fw.close();
                    File f = new File(file);
                    // When nothing was buffered, the text of the real response's output stream is
                    // written instead and false is returned. This path skips link rewriting. If
                    // the real response already handed out a writer, getOutputStream throws and
                    // the outer catch returns false.
                    if (f.length() <= 0) {
                        LOG.error("没有数据，获取原始请求数据" + getRealResponse());
                        ServletOutputStream os = this.getRealResponse().getOutputStream();
                        if (os != null) {
                            fw = new FileWriter(file);
                            fw.write(bufferedText(os));
                            fw.close();
                            return false;
                        } else {
                            LOG.error("无法获得request的OutputStream：" + getRealResponse());
                        }
                    }
                } else {
                    FileOutputStream fos = null;
                    try {
                        // On FileNotFoundException the path is passed to FileOperation.createDir
                        // and the open is retried once; a second failure goes to the outer catch.
                        fos = new FileOutputStream(file, false);
                    } catch (FileNotFoundException e) {
                        FileOperation fo = new FileOperation();
                        fo.createDir(file);
                        fos = new FileOutputStream(file, false);
                    }
                    // An unsupported charset name throws here and ends in the outer catch with
                    // false.
                    OutputStreamWriter outw = new OutputStreamWriter(fos, this.charset);
                    if (charWriter != null) {
                        outw.write(charWriter.toCharArray());
                    } else if (byteStream != null) {
                        // Here the byte buffer is decoded with the configured charset, not the
                        // platform default.
                        outw.write(byteStream.toString(this.charset));
                    }
                    outw.close();
                    fos.close();
                    File f = new File(file);
                    if (f.length() <= 0) {
                        // The request URL is used only for the log line; any failure to read it is
                        // replaced by placeholder text, so logging still goes ahead.
                        String reqURL = "";
                        try {
                            reqURL = request.getRequestURL().toString();
                        } catch (NullPointerException ex) {
                            reqURL = "(获取失败)";
                        } catch (Exception ex) {
                            LOG.error("获取请求URL异常：" + ex.getMessage(), ex);
                            reqURL = "(获取异常)";
                        }
                        LOG.error("没有数据，获取原始请求数据" + getRealResponse() + "\r\n请求地址"
                                + reqURL
                                + "?" + request.getQueryString());
                        ServletOutputStream os = this.getRealResponse().getOutputStream();
                        if (os != null) {
                            String s = bufferedText(os);
                            // If the real response's stream yields no text, the wrapped response's
                            // stream is tried. The file is rewritten even if both give an empty
                            // string, and false is returned either way.
                            if (s == null || s.length() == 0) {
                                s = bufferedText(this.response.getOutputStream());
                            }
                            fos = new FileOutputStream(file, false);
                            outw = new OutputStreamWriter(fos, this.charset);
                            outw.write(s);
                            outw.close();
                            fos.close();
                            return false;
                        } else {
                            LOG.error("无法获得request的OutputStream：" + getRealResponse());
                        }
                    }
                }
                // From here on the file holds the buffered content. A non-empty file goes on to
                // link rewriting, and an empty one is deleted.
                File f = new File(file);
                if (f.length() > 0) {
                    Source source = null;
                    StringBuffer sb = new StringBuffer();
                    boolean bChanged = false;
                    InputStream fis = null;
                    try {
                        // Without a base directory the file is kept exactly as written and counts
                        // as success; fis is still null, so the finally block does nothing.
                        if (baseDir == null) {
                            return true;
                        }
                        fis = new FileInputStream(f);
                        // Jericho parses the saved file; OutputDocument records replacements
                        // against this parsed source and applies them only in writeTo.
                        source = new Source(fis);
                        OutputDocument outputDocument = new OutputDocument(source);
                        List tags = source.getAllStartTags();
                        for (Object tag : tags) {
                            StartTag st = (StartTag) tag;
                            Attributes ats = st.getAttributes();
                            if (ats == null) {
                                continue;
                            }
                            // Each tag gets one link: the first non-blank value among src, href,
                            // action, background, codebase and value, in that order. So <a
                            // href="x" src="y"> uses src. isForm is true only when action was
                            // picked. The codebase and value checks test length without trimming.
                            String name = "src";
                            String url = ats.getValue(name);
                            boolean isForm = false;
                            if (url == null || url.trim().length() == 0) {
                                name = "href";
                                url = ats.getValue(name);
                                if (url == null || url.trim().length() == 0) {
                                    name = "action";
                                    url = ats.getValue(name);
                                    if (url == null || url.trim().length() == 0) {
                                        isForm = false;
                                        name = "background";
                                        url = ats.getValue(name);
                                        if (url == null || url.trim().length() == 0) {
                                            name = "codebase";
                                            url = ats.getValue(name);
                                            if (url == null || url.length() == 0) {
                                                name = "value";
                                                url = ats.getValue(name);
                                                if (url != null && url.length() > 0) {
                                                    // A value attribute counts only on <param
                                                    // name="movie">; on any other tag url becomes null
                                                    // and the tag is skipped below.
                                                    if (!"param".equals(st.getName())
                                                            || !"movie".equals(ats.getValue("name"))) {
                                                        url = null;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        isForm = true;
                                    }
                                }
                            } else {
                                isForm = false;
                            }
                            if (url == null || url.trim().length() == 0) {
                                continue;
                            }
                            String normalUrl;
                            // Form actions are only trimmed: they are not localized and are never
                            // passed to captureUrl.
                            if (isForm) {
                                normalUrl = url.trim();
                            } else {
                                //将有域名的本地URL替换成相对URL
                                normalUrl = normalizeUrl(url.trim());
                            }
                            //判断是否缓存资源
                            String captureResUrl = null;
                            // Capture is tried only for non-form links without "://" after the
                            // first character. normalizeUrl has already turned same-site absolute
                            // links into "/path", so those links qualify too.
                            if (captureResources && normalUrl.indexOf("://") <= 0 && !isForm) {
                                captureResUrl = captureUrl(normalUrl);
                            }
                            // Without a capture URL, these links stay untouched: root-relative,
                            // absolute, empty, fragment-only, and scheme-like values with a colon
                            // but no slash, such as "javascript:void(0)". A link such as
                            // "img/a.gif" goes on to be rewritten.
                            if (captureResUrl == null && (normalUrl.startsWith("/")
                                    || normalUrl.indexOf("://") > 0
                                    || normalUrl.length() == 0
                                    || normalUrl.charAt(0) == '#'
                                    || (normalUrl.indexOf(':') > 0 && normalUrl.indexOf('/') < 0))) {
                                continue;
                            }
                            sb.setLength(0);
                            // A capture URL replaces the link outright, without combining it with
                            // baseDir.
                            if (captureResources && captureResUrl != null) {
                                sb.append(captureResUrl);
                            } else if (normalUrl.startsWith("../")) {
                                // Example: with baseDir "/site/news/", p is the slash before
                                // "news", so "../img/a.gif" becomes "/site/img/a.gif". Only one
                                // "../" level is resolved. If baseDir has no earlier slash, p is
                                // -1 and only the "../" prefix is dropped.
                                int p = baseDir.lastIndexOf('/', baseDir.length() - 2);
                                sb.append(baseDir.substring(0, p + 1)).append(normalUrl.substring(3));
                            } else if (normalUrl.startsWith("/")) {
                                continue;
                            } else {
                                // Example: "./img/a.gif" or "img/a.gif" with baseDir "/site/news/"
                                // becomes "/site/news/img/a.gif".
                                sb.append(baseDir);
                                if (normalUrl.startsWith("./")) {
                                    sb.append(normalUrl.substring(2));
                                } else {
                                    sb.append(normalUrl);
                                }
                            }
                            // The attribute is matched by name case-insensitively, and only its
                            // value text is replaced. The start offset skips the name, the '=' and
                            // an opening quote. For src="a.gif" starting at offset 10, the
                            // replacement begins at 10+3+1+1 = 15, the first character of a.gif. A
                            // quote char of space or tab is treated as unquoted.
                            for (int n = 0; n < ats.size(); n++) {
                                Attribute a = ats.get(n);
                                if (name.equalsIgnoreCase(a.getName())) {
                                    char c = a.getQuoteChar();
                                    boolean quoted = !(c == ' ' || c == '\t');
                                    outputDocument.replace(a.getBegin()
                                                    + name.length() + 1 + (quoted ? 1 : 0),
                                            a.getEnd() - (quoted ? 1 : 0), sb.toString());
                                    break;
                                }
                            }
                            // Any tag that reaches this point marks the document changed, so the
                            // file is rewritten whenever at least one link was resolved.
                            bChanged = true;
                        }
                        // The input is closed before the same path is truncated and written again.
                        fis.close();
                        if (bChanged) {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(file, false);
                            } catch (FileNotFoundException e) {
                                FileOperation fo = new FileOperation();
                                fo.createDir(file);
                                fos = new FileOutputStream(file, false);
                            }
                            // The rewrite uses the same encoding choice as the first write: the
                            // configured charset, or the platform default when it is null.
                            OutputStreamWriter outw = this.charset != null ? new OutputStreamWriter(fos, this.charset) : new OutputStreamWriter(fos);

                            outputDocument.writeTo(outw);
                            outw.close();
                            fos.close();
                        }
                    } catch (Exception e) {
                        // A rewriting failure is only logged; the file keeps the unrewritten
                        // content and the method still returns true.
                        LOG.error("替换连接路径异常!", e);
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }
                    return true;
                } else {
                    // A zero-length result is removed so no empty static page is left behind, and
                    // false is returned.
                    f.delete();
                    LOG.error("写静态文件发现文件大小为0：" + file);
                    return false;
                }
            } catch (FileNotFoundException e1) {
                LOG.error("写静态文件异常：" + e1.getMessage());
                return false;
            } catch (Exception e2) {
                LOG.error("写文件异常：", e2);
                return false;
            }
        }
    }

    /**
     * 返回输出流缓冲的文本；流的toString只是对象标识时返回空串
     *
     * @param os 输出流
     * @return 缓冲的文本
     */
    private static String bufferedText(ServletOutputStream os) {
        // If the stream's toString is just the default class-name@hash identity, the result is an
        // empty string. Otherwise it is whatever that stream's toString gives.
        String s = os.toString();
        return (os.getClass().getName() + "@" + Integer.toHexString(os.hashCode())).equals(s) ? "" : s;
    }

    /**
     * 返回原始响应内容字符串形式
     *
     * @param s String[] 返回原始响应内容字符串形式
     */
    public void writeOriginalData(String[] s) {

        // s is an out-parameter and only s[0] is set. A null or empty array is ignored, and if
        // nothing was buffered, s[0] is left untouched.
        if (s == null || s.length <= 0) {
            return;
        }
        if (this.charWriter == null && this.byteStream == null) {
            LOG.error("FileCaptureResponseWrapper.writeOriginalData() 调用时m_objOutput为空！");
        } else {
            synchronized (this) {
                if (this.charWriter != null) {
                    s[0] = charWriter.toString();
                } else {
                    try {
                        // With a null charset, toString(null) throws a NullPointerException and
                        // the catch falls back to the platform default decoding.
                        s[0] = byteStream.toString(this.charset);
                    } catch (Exception e) {
                        s[0] = byteStream.toString();
                    }
                }
            }
        }
    }

    /**
     * 写回原始响应数据
     *
     * @param resp response ServletResponse
     * @return boolean true成功
     */
    public boolean writeOriginal(ServletResponse resp) {
        try {
            // The buffer is written to the given response without conversion: characters go
            // through its writer, so that response's encoding applies, and bytes are copied as
            // they are. When nothing was buffered, true is still returned.
            if (charWriter != null) {
                PrintWriter w = resp.getWriter();
                w.write(this.charWriter.toCharArray());
                w.flush();
            } else if (byteStream != null) {
                ServletOutputStream out = resp.getOutputStream();
                out.write(this.byteStream.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // A SocketException, such as one from a closed client connection, is logged by message
            // only; other I/O errors are logged with their stack trace.
            if (e instanceof SocketException) {
                LOG.error("发送原始时连接已断：" + e.getMessage());
            } else {
                LOG.error("发送原始数据异常。", e);
            }
            return false;
        }
        return true;
    }

    /**
     * 返回输出流
     *
     * @return ServletOutputStream ServletOutputStream
     * @throws IOException throws IOException
     */
    public ServletOutputStream getOutputStream() throws IOException {
        // Every call returns a new stream object, but all of them append to the same lazily
        // created byteStream under m_objLock.
        return new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                synchronized (m_objLock) {
                    if (byteStream == null) {
                        byteStream = new ByteArrayOutputStream();
                    }
                    byteStream.write(b);
                }
            }

            @Override
            public void write(byte[] b) throws IOException {
                synchronized (m_objLock) {
                    if (byteStream == null) {
                        byteStream = new ByteArrayOutputStream();
                    }
                    byteStream.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (m_objLock) {
                    if (byteStream == null) {
                        byteStream = new ByteArrayOutputStream();
                    }
                    byteStream.write(b, off, len);
                }
            }

            // Writes go to memory and never block, so the stream always reports ready.
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                // The listener is dropped, so its callbacks are never invoked.
                LOG.debug("未实现setWriteListener()");
            }
        };
    }

    /**
     * 输出响应数据
     *
     * @param out PrintWriter 输出
     */
    public void writeResponse(PrintWriter out) {
        LOG.debug("writeResponse...");
        // Without a charset, bytes are decoded with the platform default. With one, they are
        // decoded with it, and errors are logged rather than thrown.
        if (this.charset == null) {
            if (charWriter != null) {
                out.print(charWriter.toCharArray());
            } else if (byteStream != null) {
                out.print(byteStream.toString());
            }
            out.flush();
        } else {
            try {
                if (charWriter != null) {
                    LOG.debug("writeResponse:" + this.charWriter.size());
                    out.write(this.charWriter.toString());
                } else if (byteStream != null) {
                    out.print(new String(byteStream.toByteArray(), charset));
                }
                out.flush();
            } catch (Exception e) {
                LOG.error("输出数据异常：", e);
            }
        }
    }

    /**
     * 按缓存规则计算资源的缓存URL，并触发该资源的刷新
     *
     * @param url String 资源URL
     * @return String 缓存URL，不匹配任何规则时返回null
     */
    private String captureUrl(String url) {
        // Returns null when there are no rules or no URL.
        if (this.captureEntries == null || this.captureEntries.size() <= 0 || url == null) {
            return null;
        }

        url = url.trim();
        String fragment = null;
        int i = url.indexOf('#');
        // Examples: "img/a.gif#top" keeps "#top" as the fragment and matches on "img/a.gif".
        // "a.gif#" drops its bare '#'. "#top" is never captured.
        switch (i) {
            default: //有锚点
                fragment = url.substring(i);
                if (fragment.length() == 1) {
                    fragment = null;
                }
                url = url.substring(0, i);
                break;
            case 0: //只有锚点，不缓存
                return null;
            case -1: //无锚点
                break;
        }

        // The directory part ends before the query string, which may hold '/' too.
        i = url.lastIndexOf('/', url.indexOf('?') > 0 ? url.indexOf('?') : url.length());
        // Example: in "news/list.jsp?p=a/b" the '?' is at 13 and the last '/' before it is at 4.
        // This gives relativePath "news/", path "list.jsp" and queryString "p=a/b".
        String relativePath;
        if (i >= 0) {
            relativePath = url.substring(0, i + 1);
        } else {
            relativePath = "";
        }

        String path;
        String queryString;
        int p = url.indexOf('?');
        if (p > 0) {
            path = url.substring(relativePath.length(), p);
            queryString = url.substring(p + 1);
        } else {
            path = url.substring(relativePath.length());
            queryString = "";
        }
        // The path always gets a leading slash before it is checked with isAllowedName.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        for (int n = 0; n < this.captureEntries.size(); n++) {
            CaptureSetting entry = (CaptureSetting) this.captureEntries.get(n);
            // Empty, "./" and "../" directories are tried against every rule. Any other directory
            // must equal the rule's default URL path exactly, so "news/" matches only a rule whose
            // default path is "news/".
            if (relativePath.length() != 0 && !relativePath.startsWith("../")
                    && !relativePath.startsWith("./") && !relativePath.equals(entry.getDefaultURLPath())) {
                continue;
            }
            // The first rule that accepts the path decides the result; if its file name comes back
            // empty, null is returned without trying later rules.
            if (entry.isAllowedName(path)) {
                String s;
                Hashtable parameters = new Hashtable();
                Hashtable decodeParameters = new Hashtable();
                // Pairs without "=" get an empty value and empty pairs are skipped. For "a=1=2"
                // only "1" is kept, and a repeated name keeps its last value.
                String[] array = queryString.split("&");
                for (int j = 0; j < array.length; j++) {
                    String[] nv = array[j].split("=");
                    if (nv.length >= 2) {
                        parameters.put(nv[0], nv[1]);
                        try {
                            // Decoded values, used for naming the capture file, go into
                            // decodeParameters. A malformed escape keeps the raw value, and
                            // parameters always keeps raw values for the key.
                            s = this.charset != null ? URLDecoder.decode(nv[1], this.charset) : URLDecoder.decode(nv[1]);
                        } catch (UnsupportedEncodingException e1) {
                            s = URLDecoder.decode(nv[1]);
                        } catch (IllegalArgumentException e1) {
                            s = nv[1];
                        }
                        decodeParameters.put(nv[0], s);
                    } else if (nv.length > 0 && nv[0].length() > 0) {
                        parameters.put(nv[0], "");
                        decodeParameters.put(nv[0], "");
                    }
                }
                StringBuffer sb = new StringBuffer();
                // Example: with default path "/site/news/", relativePath "../img/" and path
                // "/a.gif", this builds "/site/img//a.gif". The collapse below turns that into
                // "/site/img/a.gif".
                if (relativePath.startsWith("./")) {
                    sb.append(entry.getDefaultURLPath()).append(relativePath.substring(2));
                } else if (relativePath.startsWith("../")) {
                    String defaultPath = entry.getDefaultURLPath();
                    sb.append(defaultPath.substring(0, defaultPath.lastIndexOf('/', defaultPath.length() - 2) + 1)).append(relativePath.substring(3));
                } else {
                    sb.append(relativePath);
                }
                sb.append(path);
                String collapsed = sb.toString().replaceAll("//", "/");
                if (collapsed.length() != sb.length()) {
                    sb.setLength(0);
                    sb.append(collapsed);
                }
                // The key's query is rebuilt with sorted names, raw values and no reload flags, so
                // "b=2&a=1&file_reload=1" and "a=1&b=2" give the same key "?a=1&b=2".
                if (parameters.size() > 0) {
                    StringList keys = new StringList(parameters.size());
                    Enumeration parameterNames = parameters.keys();
                    while (parameterNames.hasMoreElements()) {
                        s = (String) parameterNames.nextElement();
                        //URL带有 缓存更新标志的，去掉。
                        if ("file_reload".equals(s) || "file_reloadall".equals(s) || "file_reloadone".equals(s)) {
                            continue;
                        }
                        keys.add(s);
                    }
                    String[] sArray = keys.toStringArray();
                    Arrays.sort(sArray);
                    sb.append('?');
                    for (i = 0; i < sArray.length; i++) {
                        if (i > 0) {
                            sb.append('&');
                        }
                        sb.append(sArray[i]).append('=').append(parameters.get(sArray[i]));
                    }
                }
                String captureName = entry.getCaptureFileName(sb.toString(), decodeParameters);
                if (captureName == null || captureName.length() <= 0) {
                    return null;
                }
                StringBuffer absoluteURL = new StringBuffer();
                // The port is left out only for http on 80 and https on 443. A relative link is
                // resolved against the current request's directory: context path, servlet path and
                // path info, cut after the last '/'.
                absoluteURL.append(request.getScheme()).append("://").append(request.getServerName());
                if (!("http".equals(request.getScheme()) && request.getServerPort() == 80)
                        && !("https".equals(request.getScheme()) && request.getServerPort() == 443)) {
                    absoluteURL.append(':').append(request.getServerPort());
                }
                if (!url.startsWith("/")) {
                    absoluteURL.append(request.getContextPath()).append(request.getServletPath()).append(request.getPathInfo());
                    absoluteURL.setLength(absoluteURL.lastIndexOf("/") + 1);
                    absoluteURL.append(url);
                } else {
                    absoluteURL.append(url);
                }
                // With file_reloadone set, nothing is sent to the refresher, but the capture URL
                // is still returned. With file_reloadall set, the refresh URL carries
                // file_reload=1 if file_reload was also set, and otherwise file_reloadall=1.
                if (!reloadOne) {
                    if (reloadAll) {
                        if (absoluteURL.indexOf("?") > 0) {
                            absoluteURL.append('&');
                        } else {
                            absoluteURL.append('?');
                        }
                        if (this.reload) {
                            absoluteURL.append("file_reload").append("=1");
                        } else {
                            absoluteURL.append("file_reloadall").append("=1");
                        }
                    }
                    this.filter.getRefresher().refreshURL(absoluteURL.toString(), absoluteURL.toString(), false);
                }
                // The fragment removed at the start is added back to the capture URL.
                if (fragment == null) {
                    return entry.getCaptureURL(captureName);
                }
                return entry.getCaptureURL(captureName) + fragment;
            }
        }
        return null;
    }

    /**
     * 指向本站点（协议、端口、主机名相同）的绝对URL去掉协议和主机部分
     *
     * @param url String 原URL
     * @return String 处理后的URL
     */
    private String normalizeUrl(String url) {

        if (url == null || (url.indexOf("://")) <= 0) {
            return url;
        }
        String protocol = url.substring(0, url.indexOf("://")).toLowerCase().trim();
        // The link's protocol is lowercased and compared with the request scheme as given; a blank
        // request scheme skips this check.
        if (this.request.getScheme() != null && this.request.getScheme().length() > 0
                && !protocol.equals(this.request.getScheme())) {
            return url;
        }
        int localPort = -1;
        // The port defaults from the protocol. An explicit port is read only when a '/' follows
        // it; an unparsable port is logged and the default is kept.
        if (protocol.equals("https")) {
            localPort = 443;
        } else {
            localPort = 80;
        }
        int hostIndex = url.indexOf("://") + 3;
        int hostPort;
        int hostPath = -1;
        if ((hostPort = url.indexOf(':', hostIndex)) > 0) {
            if ((hostPath = url.indexOf('/', hostPort + 1)) > 0) {
                String port = url.substring(hostPort + 1, hostPath);
                try {
                    localPort = Integer.parseInt(port);
                } catch (Exception e) {
                    LOG.error("URL端口错误：" + url);
                }
            }
        }
        if (localPort != this.request.getServerPort()) {
            return url;
        }
        if (hostPath < 0) {
            hostPath = url.indexOf('/', hostIndex);
        }
        if (hostPath <= 0) {
            return url;
        }
        String host = url.substring(hostIndex, ((hostPort > 0 && hostPort < hostPath) ? hostPort : hostPath)).toLowerCase().trim();
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        if (this.request.getServerName().equals(host) || this.request.getServerName().equals("www." + host)) {
            return url.substring(hostPath);
        }
        return url;
    }
}
