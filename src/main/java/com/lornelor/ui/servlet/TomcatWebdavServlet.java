/*
 * Extends Tomcat's WebDAV servlet so that each handled WebDAV and GET request passes a permission
 * gate before it reaches the inherited handler. The service method sends each HTTP method to a run
 * method. Each run method asks checkPermission or checkPathPermission for an Operation, chosen by
 * the kind of request and, for PUT and MOVE, by whether the target file already exists. When the
 * check passes, the run method calls the matching doXxx method of WebdavServlet. Destination
 * headers for COPY and MOVE are reduced to a path by getDestinationPath, which uses decodeUrl and
 * hexValue, and those paths are checked as well.
 */
package com.lornelor.ui.servlet;

import com.lornelor.model.rbac.Operation;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.util.XMLWriter;

public class TomcatWebdavServlet extends WebdavServlet {
    public static final long serialVersionUID = 818729343L;
    /**
     * Method names are matched against req.getMethod() with case-sensitive equals, so they must be
     * upper case as sent by clients.
     */
    private static final String METHOD_PROPFIND = "PROPFIND";
    private static final String METHOD_PROPPATCH = "PROPPATCH";
    private static final String METHOD_MKCOL = "MKCOL";
    private static final String METHOD_COPY = "COPY";
    private static final String METHOD_MOVE = "MOVE";
    private static final String METHOD_LOCK = "LOCK";
    private static final String METHOD_UNLOCK = "UNLOCK";
    private static final String METHOD_DELETE = "DELETE";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_GET = "GET";

    /**
     * Initializes the servlet and sets the JAAS login configuration path.
     *
     * @throws javax.servlet.ServletException if a servlet-specific error occurs
     */
    @Override
    public void init() throws ServletException {
        super.init();
        ServletContext servletContext = getServletContext();

        // A jaas-config value naming an existing file is used as it is; otherwise it is resolved
        // against the web application root with getRealPath.
        String jaasConfig = getInitParameter("jaas-config");
        if (jaasConfig != null) {
            String propValue = (new File(jaasConfig)).exists() ? jaasConfig : servletContext.getRealPath(jaasConfig);
            // This sets a JVM-wide system property, so every JAAS login in the same JVM uses this
            // configuration.
            System.setProperty("java.security.auth.login.config", propValue);
        }
        String config = getInitParameter("config");
        System.out.println("config path=" + config);
        if (config != null) {
            String filepath = servletContext.getRealPath(config);
        }


    }

    /**
     * Dispatches the request to the matching WebDAV handler.
     *
     * @param req The servlet request we are processing
     * @param res The servlet response we are creating
     *
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException if an input/output error occurs
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String action = req.getMethod();
        System.out.println(action + ":" + this.getRelativePath(req));
        try {

            // Methods not listed here, including LOCK, UNLOCK, OPTIONS and HEAD, go straight to
            // WebdavServlet without a permission check.
            if (action.equals(METHOD_PROPFIND)) {
                runPropfind(req, res);
            } else if (action.equals(METHOD_PROPPATCH)) {
                runProppatch(req, res);
            } else if (action.equals(METHOD_MKCOL)) {
                runMkcol(req, res);
            } else if (action.equals(METHOD_COPY)) {
                runCopy(req, res);
            } else if (action.equals(METHOD_MOVE)) {
                runMove(req, res);
            } else if (action.equals(METHOD_DELETE)) {
                runDelete(req, res);
            } else if (action.equals(METHOD_PUT)) {
                runPut(req, res);
            } else if (action.equals(METHOD_GET)) {
                runGet(req, res);
            } else {
                super.service(req, res);
            }
        } catch (Throwable e) {
            System.out.println("*******************************************error");
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Checks the request's own resource path; a null relative path is answered with 405 and false,
     * so callers must return at once without writing to the response.
     */
    private boolean checkPermission(HttpServletRequest request, HttpServletResponse response, Operation op) throws IOException {
        String path = getRelativePath(request);
        if (path == null) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return false;
        }
        return checkPathPermission(path, request, response, op);
    }

    /**
     * Splits a path into its first segment, its last segment and the remainder after the first segment.
     */
    private String[] splitPath(String path) {
        // Slot 0 holds the first segment with a leading slash, slot 1 the last segment and slot 2
        // everything after the first segment. For example, "/docs/a/b.txt" splits into ["",
        // "docs", "a", "b.txt"] and gives "/docs", "b.txt" and "/a/b.txt".
        String[] names = new String[3];
        // A path that does not start with '/' gets a null first slot. An empty string throws here,
        // because charAt(0) has no character to read.
        if (path.charAt(0) != '/') {
            names[0] = null;
            names[1] = "";
            names[2] = "";
            return names;
        }
        String[] items = path.split("/");
        StringBuilder relativePath = new StringBuilder("/");
        StringBuilder rootpath = new StringBuilder();
        // "/".split("/") returns an empty array, so the root path lands here. "/docs" gives two
        // items and yields "/docs", "docs" and "".
        if (items.length < 2) {
            names[0] = null;
            names[1] = "";
            names[2] = "";
            return names;
        }
        relativePath.append(items[1]); //>将items[1]追加到relativePath队列
        names[0] = relativePath.toString();

        for (int i = 2; i < items.length; i++) {//>循环将items数组接下来的内容接到rootPath之后。最终形成rootPath = "/abc/abc/abc/...";
            rootpath.append("/").append(items[i]);
        }
        names[1] = items[items.length - 1];
        names[2] = rootpath.toString();
        return names;
    }

    /**
     * Returns false only after it has already sent an error on the response. The root path is
     * accepted at once for ACCESS.
     */
    private boolean checkPathPermission(String path, HttpServletRequest request,
            HttpServletResponse response, Operation op) throws IOException {
        if (path.equals("/") && Operation.ACCESS == op) {
            return true;
        }
        String[] names = splitPath(path);

        // A path with no first segment, such as "/", is refused with 405 for every operation
        // except ACCESS.
        if (names[0] == null && op != Operation.ACCESS) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return false;
        }
        final String login = request.getRemoteUser();

        {
            return true;
        }

    }

    public void runGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Reading a resource needs only ACCESS.
        if (!checkPermission(request, response, Operation.ACCESS)) {
            return;
        }
        super.doGet(request, response);
        request.getPathTranslated();

    }

    /**
     * Process a MKCOL method for the specified resource.
     *
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     *
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException      if an input/output error occurs
     */
    public void runMkcol(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Creating a collection counts as ADD on the requested path.
        if (!checkPermission(request, response, Operation.ADD)) {
            return;
        }

        super.doMkcol(request, response);

    }

    /**
     * Process a COPY method for the specified resource.
     *
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     *
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException      if an input/output error occurs
     */
    public void runCopy(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Copying needs ACCESS on the source and ADD on the destination. Each check sends its own
        // error, so the method just returns on failure.
        if (!checkPermission(request, response, Operation.ACCESS)) {
            return;
        }
        String destination = getDestinationPath(request, response);
        if (destination == null) {
            return;
        }
        if (!checkPathPermission(destination, request, response, Operation.ADD)) {
            return;
        }
        super.doCopy(request, response);
    }

    public void runMove(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The source must be deletable, because a move removes it from its old location.
        if (!checkPermission(request, response, Operation.DELETE)) {
            return;
        }

        String path = this.getDestinationPath(request, response);
        if (path == null) {
            return;
        }
        // The destination's real file decides the operation: overwriting an existing file needs
        // MODIFY, and a new name needs ADD.
        File file = new File(getServletContext().getRealPath(path));
        if (!checkPathPermission(path, request, response, this.fileOperation(file))) {
            return;
        }

        // Destinations without a first segment were already refused with 405 above, so the last
        // segment checked next comes from a path with at least one named segment.
        String[] names = this.splitPath(path);
        // Moves that would produce a name starting with a dot are refused with 403 before any file
        // is touched.
        if (names[1].charAt(0) == '.') {//>查看names[1]的第一个字符是否是"."
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        super.doMove(request, response);
        if (file.isDirectory()) {
            return;
        }

        

    }

    public void runPut(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // The file tested for existence is the container's translated filesystem path. The
        // permission check itself uses the servlet-relative path.
        String path = request.getPathTranslated();
        File file = new File(path);
        // An existing file means an overwrite and needs MODIFY; a missing file means creation and
        // needs ADD.
        if (!this.checkPermission(request, response, this.fileOperation(file))) {//>没有权限的直接不执行代码
            return;
        }
        super.doPut(request, response);

        // The split runs after doPut has stored the content, so it only inspects the stored name.
        String[] parts = this.splitPath(request.getPathInfo());
        System.out.println("=========" + parts[0] + ":" + parts[1]);

        if (parts[1].charAt(0) == '.') {//>查看parts[1]的第一个字符是否是"."
            return;
        }
        if (request.getContentLength() == 0) {
            return;
        }

    }

    /**
     * Answers PROPPATCH itself rather than calling WebdavServlet. The request body is not read,
     * and the fixed reply reports every change as failed.
     */
    public void runProppatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!checkPermission(request, response, Operation.MODIFY)) {
            return;//>没有权限的一律不执行以下代码
        }
        System.out.println("*************^^^^^^^^^^^^^^^^^^^^^****************");
        // The reply is one multistatus response for the request URI, with a single propstat
        // holding status 424. It lists the three Win32 time properties that Windows clients
        // commonly set, so these clients get a well-formed failure instead of an error.
        XMLWriter generatedXML = new XMLWriter();
        generatedXML.writeXMLHeader();

        generatedXML.writeElement("D", "DAV:", "multistatus", 0);

        generatedXML.writeElement("D", "response", 0);

        generatedXML.writeElement("D", "href", 0);

        // The URI is XML-encoded before writeRaw, because writeRaw inserts text without escaping
        // it.
        generatedXML.writeRaw(Util.XMLEncode(request.getRequestURI()));


        generatedXML.writeElement("D", "href", 1);



            generatedXML.writeElement("D", "propstat", 0);



            generatedXML.writeElement("D", "status", 0);

            generatedXML.writeText("HTTP/1.1 424 Failed dependency");

            generatedXML.writeElement("D", "status", 1);

            generatedXML.writeElement("D", "prop", 0);
            generatedXML.writeElement("n3", "urn:schemas-microsoft-com:", "Win32CreationTime", XMLWriter.NO_CONTENT);
            generatedXML.writeElement("n3", "urn:schemas-microsoft-com:", "Win32LastAccessTime", XMLWriter.NO_CONTENT);
            generatedXML.writeElement("n3", "urn:schemas-microsoft-com:", "Win32LastModifiedTime", XMLWriter.NO_CONTENT);
            generatedXML.writeElement("D", "prop", 1);

            generatedXML.writeElement("D", "propstat", 1);

        generatedXML.writeElement("D", "response", 1);

        generatedXML.writeElement("D", "multistatus", 1);

        response.setStatus(207);//>207 Multi-Status
        // The body is built as a complete string before it is written, so the status and content
        // type are set before any output is committed.
        response.setContentType("text/xml; charset=UTF-8");
        Writer writer = response.getWriter();
        writer.write(generatedXML.toString());
        writer.close();
    }

    public void runDelete(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Deletion needs DELETE on the requested path. The file checks after doDelete run on a
        // path that may no longer exist on disk.
        if (!checkPermission(request, response, Operation.DELETE)) {
            return;
        }

        super.doDelete(request, response);
        String path = request.getPathInfo();
        File file = new File(getServletContext().getRealPath(path));
        if (file.isDirectory()) {
            return;
        }

        String baseName = getBaseName(path);
        if (baseName.startsWith(".")) {//>查看baseName的第一个字符是否是"."
            return;
        }

    }

    public void runPropfind(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Listing properties is treated as reading, so it needs only ACCESS.
        if (!checkPermission(request, response, Operation.ACCESS)) {
            return;
        }

        super.doPropfind(request, response);

    }

    /**
     * Returns the text after the last slash: "a/b/c.txt" gives "c.txt", "/" gives "", and a string
     * with no slash is returned unchanged.
     */
    public static String getBaseName(String path) {//>从一个完整路径中得到文件名部分
        int i = path.lastIndexOf("/");
        if (i == -1) {
            return path;
        } else {
            return path.substring(i + 1);
        }
    }

    private Operation fileOperation(File file) {
        if (file.exists()) {
            return Operation.MODIFY;
        } else {
            return Operation.ADD;
        }
    }

    /**
     * Returns a servlet-relative destination, or null after it has sent 400 when the Destination
     * header is missing.
     */
    private String getDestinationPath(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        String dest = request.getHeader("Destination");
        if (dest == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        dest = decodeUrl(dest);

        // Strip scheme, host and port from the destination
        int i = dest.indexOf("://");
        if (i >= 0) {
            int j = dest.indexOf("/", i + 4);
            if (j < 0) {
                dest = "/";
            } else {
                dest = dest.substring(j);
            }
        } else {
            // Handles a header without a scheme. With server "host", "host:8080/ctx/x" becomes
            // ":8080/ctx/x", and the port is then cut at the first slash to leave "/ctx/x".
            String server = request.getServerName();
            if ((server != null) && dest.startsWith(server)) {
                dest = dest.substring(server.length());
            }
            int colon = dest.indexOf(":");
            if (colon >= 0) {
                dest = dest.substring(colon);
            }
            if (dest.startsWith(":")) {
                int j = dest.indexOf("/");
                if (j < 0) {
                    dest = "/";
                } else {
                    dest = dest.substring(j);
                }
            }
        }


        dest = StringUtils.normalizePath(dest, true);
        // Drops the first segment, which is treated as the context path. For example,
        // "/ctx/dir/a.txt" becomes "/dir/a.txt", while a one-segment path such as "/ctx" stays
        // unchanged.
        i = dest.indexOf("/", 1);
        if (i >= 0) {
            dest = dest.substring(i);
        }

        return dest;
    }

    /**
     * URL decoder.
     *
     * @param s Percent-encoded string to decode
     * @return the decoded string
     */
    private String decodeUrl(String s) {

        try {

            // The string is turned into UTF-8 bytes and decoded in place. The write index never
            // passes the read index, so one array holds both input and output.
            byte b[] = s.getBytes("UTF8");

            int len = b.length;
            int ix = 0;
            int ox = 0;
            while (ix < len) {
                byte c = b[ix++];
                if (c == '%') {
                    // A '%' needs two following bytes; "%4" at the end of the string throws here
                    // instead of reading past the array.
                    if (ix + 2 > len) {
                        throw new IllegalArgumentException(
                                "requestUtil.urlDecode.missingDigit");
                    }
                    byte high = hexValue(b[ix++]);
                    byte low = hexValue(b[ix++]);
                    // The two hex digits form one byte: "%2F" gives 2 << 4 plus 15, which is 47,
                    // the byte for '/'. Multi-byte percent sequences are reassembled into
                    // characters when the bytes are decoded as UTF-8 below.
                    c = (byte) ((high << 4) + low);
                }
                b[ox++] = c;
            }

            return (new String(b, 0, ox, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            return (null);
        }

    }

    private static byte hexValue(byte c) {

        // The three ranges are the ASCII digits 0-9, the lowercase letters a-f and the uppercase
        // letters A-F. Any other byte throws IllegalArgumentException, which reaches the client as
        // a ServletException through service.
        if ((c >= 0x30) && (c <= 0x39)) {
            return ((byte) (c - 0x30));
        } else if ((c >= 0x61) && (c <= 0x66)) {
            return ((byte) (c - 0x61 + 0x0a));
        } else if ((c >= 0x41) && (c <= 0x46)) {
            return ((byte) (c - 0x41 + 0x0a));
        } else {
            throw new IllegalArgumentException("requestUtil.convertHexDigit.notHex: " + (char) c);
        }

    }
}
