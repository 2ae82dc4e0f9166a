/*
 * Counts requests by passing each one down the filter chain first, then handing it to the shared
 * Counter singleton under the name read from the counterName init parameter. The name lives in a
 * static field that init sets and destroy clears, and counting is skipped while it is null.
 */
package com.lornelor.filter;

import com.lornelor.counter.Counter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterFilter implements Filter {
	private static Logger logger = LoggerFactory.getLogger("com.lornelor.filter.CounterFilter");
	/**
	 * Static, so every instance of this filter shares the name set by the most recent init.
	 */
	private static String counterName = "";

	public void init(FilterConfig config) throws ServletException {
		logger.info("Loading lornelor CounterFilter.");
		counterName = config.getInitParameter("counterName");
		if (counterName == null) {
			// With no counterName parameter, this prints a web.xml snippet showing where to add
			// it.
			System.out.println("请在web.xml 的 \r\n<filter>\r\n\t<filter-name>" + config.getFilterName()
					+ "</filter-name>\r\n\t<filter-class>com.lornelor.filter.CounterFilter</filter-class>\r\n"
					+ "后加入\r\n\t<init-param>\r\n\t\t<param-name>counterName</param-name>\r\n"
					+ "\t\t<param-value>代替为计数器标识名称</param-value>\r\n");
		} else {
			System.out.println("计数器" + counterName + "初始化成功！");
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// The downstream chain runs before counting.
		if (chain != null)
			chain.doFilter(request, response);
		if (counterName != null) {
			try {
				Counter instance = Counter.getInstance();
				instance.setDefaultName(counterName);
				instance.setDefaultStat(true);
				// A request that is not HTTP fails this cast, and the catch below absorbs it.
				instance.service((HttpServletRequest) request, (HttpServletResponse) response);
			} catch (Exception e) {
				// Counter errors are only logged, so they never reach the client.
				logger.error(counterName + " counter fail", e);
			}
		}
	}

	public void destroy() {
		counterName = null;
	}
}
