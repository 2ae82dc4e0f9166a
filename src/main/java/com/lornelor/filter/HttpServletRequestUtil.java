/*
 * Declares how callers obtain a replacement request, either with no arguments or given a request
 * with both response forms, and a replacement response, which must not be taken before the
 * original response hands out its writer or stream.
 */
package com.lornelor.filter;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpServletRequestUtil {

    /**
     * 获取新的Request对象 <br>
     * <br>
     * 时机：<br>
     * 需要判断包头的参数时；<br>
     * 
     * @throws Exception
     */
    public HttpServletRequest getNewRequest() throws Exception;
    public HttpServletRequest getNewRequest(HttpServletRequest request,HttpServletResponse response,ServletResponse servletResponse) throws Exception;

    /**
     * 获取新的Response对象 <br>
     * <br>
     * 时机：<br>
     * 不能提前获取，一旦从原Servlet Response上获取writer/stream等，则不能再切换；<br>
     */
    public HttpServletResponse getResponse();
}
