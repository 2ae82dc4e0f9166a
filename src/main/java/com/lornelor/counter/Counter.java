/*
 * A hit-counter servlet. Each request names a counter, or falls back to a configured default. The
 * count is loaded on first use from the XML properties file or from a pluggable CounterWriter into
 * an in-memory table. It is then incremented when the client IP is new for that counter, or when
 * its last counted visit is older than a timeout. The result is written as plain digits or digit
 * images, optionally wrapped in a document.write call. The count, visit and statistics tables and
 * the lock object are shared with a CounterThread that is handed them at construction and told
 * which names changed through setUpdate. init reads the configuration and registers the servlet in
 * the servlet context before service handles requests, and destroy flushes the data.
 */
package com.lornelor.counter;

import com.lornelor.util.ParamUtils;
import com.lornelor.util.XMLProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Counter extends HttpServlet {
  private static final Logger logger = LoggerFactory.getLogger(Counter.class.getName());
  static final long serialVersionUID = 1L;
  public static final String APPLICATION_ATTRIBUTE_NAME = "COUNTERSERVLET";
  /**
   * Key under which init stores this servlet as a servlet-context attribute; an init parameter can
   * replace it.
   */
  protected String m_strApplicationAttributeName = APPLICATION_ATTRIBUTE_NAME;

  /**
   * Maps each counter name to its own Hashtable of client IP to the time, in milliseconds, of that
   * IP's last counted visit.
   */
  private Hashtable ipVisits = new Hashtable(); // of Hashtable;
  /**
   * Maps counter name to its current count as a Long; a missing key means the count has not been
   * loaded yet.
   */
  private Hashtable counters = new Hashtable();
  /**
   * statCounts holds each name's number of counted visits and statTimeTypes the time type for it;
   * both are filled only while defaultStat is true.
   */
  private Hashtable statCounts = new Hashtable();
  private Hashtable statTimeTypes = new Hashtable();
  private XMLProperties properties = new XMLProperties(true, "yyyy-MM-dd");
  /**
   * Zero-length array used only as the monitor guarding the tables and properties shared with the
   * save thread.
   */
  private byte[] lock = new byte[0];
  /**
   * Built with 60 at field initialisation; init replaces it when a positive write-time parameter
   * is given.
   */
  protected CounterThread m_objSaveProc = new CounterThread(m_strApplicationAttributeName, 60, ipVisits, counters, statCounts, statTimeTypes, lock,
      properties);

  private LinkedList excludeIps = null;

  private String imagePath = "/images/counter/%style%/";
  private String imageExt = "gif";
  private boolean logEnabled = false;
  private boolean useJavascript = true;
  private String defaultName = null;
  private int defaultStyle = 0;
  private boolean defaultStat = false;
  private int defaultTimeType = CounterWriter.TIME_TYPE_DAY;
  /**
   * 600000 ms is ten minutes; a per-counter timeOut_<name> property overrides it.
   */
  private long defaultTimeout = 600000l;

  private boolean autoAddNew = false;
  private static Counter instance = null;
  private String contextName;

  /**
   * Returns the servlet that init registered if init ran first; otherwise it builds a Counter
   * whose init never ran, so all settings stay at the field defaults.
   */
  public static Counter getInstance() {
    if (instance == null) {
      instance = new Counter();
    }
    return instance;
  }

  public void setDefaultName(String defaultName) {
    this.defaultName = defaultName;
  }

  public void setDefaultStat(boolean defaultStat) {
    this.defaultStat = defaultStat;
  }

  /**
   * Initialize
   *
   * @param config
   *          ServletConfig
   * @throws ServletException
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // Any failure below is logged and rethrown as ServletException, which stops the servlet from
    // starting.
    try {
      contextName = config.getServletContext().getServletContextName();
      logger.info(contextName + "初始化计数器。");
      m_objSaveProc.setContextName(contextName + "-" + config.getServletName());
      super.init(config);
      String param = config.getInitParameter("write-time");
      if (param != null && param.length() > 0) {
        try {
          // A non-numeric or non-positive value leaves the thread built with 60 in place; a valid
          // one interrupts it and builds a new thread over the same shared tables.
          long t = Long.parseLong(param);
          if (t > 0) {
            if (m_objSaveProc != null) {
              m_objSaveProc.interrupt();
            }
            m_objSaveProc = new CounterThread(m_strApplicationAttributeName, t, ipVisits, counters, statCounts, statTimeTypes, lock,
                properties);
            m_objSaveProc.setContextName(contextName + "-" + config.getServletName());
          }
        } catch (Exception e) {
          logger.error("数据写入时间错误：" + param, e);
        }
      }
      param = config.getInitParameter("datafile");
      // With no datafile parameter the counts are read from counter.xml. If the resource cannot be
      // loaded, the path is stored as the "path" property before saving.
      if (param == null || param.length() <= 0) {
        param = "counter.xml";
      }
      properties.loadResource(param, true);
      if (!properties.isLoad()) {
        properties.setProperty("path", param);
        properties.save();
      }
      param = config.getInitParameter("imgpath");
      if (param != null && param.length() > 0) {
        // printCounter appends the digit straight after this path, so a trailing slash is added,
        // e.g. "/img" becomes "/img/".
        if (param.endsWith("/")) {
          imagePath = param;
        } else {
          imagePath = param + "/";
        }
      }

      param = config.getInitParameter("imgext");
      if (param != null && param.length() > 0 && param.trim().length() > 0) {
        imageExt = param.trim();
      }

      param = config.getInitParameter("applicationattributename");
      if (param != null && param.trim().length() > 0) {
        this.m_strApplicationAttributeName = param.trim();
      }
      // Registered under the final attribute name, after any override above has been applied.
      config.getServletContext().setAttribute(m_strApplicationAttributeName, this);
      logger.info("计数器保存于：" + m_strApplicationAttributeName);

      param = config.getInitParameter("counterwriter");
      if (param != null && param.length() > 0 && m_objSaveProc != null) {
        try {
          // The class needs a public no-argument constructor. If loading fails, the error is only
          // logged and counts are kept in the properties file alone.
          Class cls = Class.forName(param);
          CounterWriter cw = (CounterWriter) cls.newInstance();
          m_objSaveProc.setCounterWriter(cw);
        } catch (Exception ex1) {
          logger.error("装载计数器统计数据写入类" + param + "失败。", ex1);
        }
      }

      param = config.getInitParameter("log");
      if (param != null && param.length() > 0) {
        // Only "1" or "true" in any case turn logging on; use-javascript below works the other
        // way, being on for anything except "0" or "false".
        logEnabled = "1".equals(param) || param.toLowerCase().equals("true");
      }
      if (m_objSaveProc != null) {
        m_objSaveProc.setIsLog(logEnabled);
      }

      param = config.getInitParameter("use-javascript");
      if (param != null && param.length() > 0) {
        useJavascript = !"0".equals(param) && !param.toLowerCase().equals("false");
      }
      param = config.getInitParameter("default-name");
      if (param != null && param.length() > 0) {
        defaultName = param;
      }

      param = config.getInitParameter("default-style");
      if (param != null && param.length() > 0) {
        try {
          defaultStyle = Integer.parseInt(param);
        } catch (Exception e1) {
          logger.error("默认风格错误：" + param, e1);
        }
      }

      param = config.getInitParameter("default-stat");
      if (param != null && param.length() > 0) {
        defaultStat = "1".equals(param) || param.toLowerCase().equals("true");
      }

      param = config.getInitParameter("default-timetype");
      if (param != null && param.length() > 0) {
        try {
          defaultTimeType = Integer.parseInt(param);
        } catch (Exception e1) {
          logger.error("默认统计时间类型错误：" + param, e1);
        }
      }

      param = config.getInitParameter("default-timeout");
      if (param != null && param.length() > 0) {
        try {
          defaultTimeout = Long.parseLong(param);
        } catch (Exception e1) {
          logger.error("默认超时时间错误：" + param, e1);
        }
      }

      param = config.getInitParameter("exclude-ip1");
      if (param != null && param.length() > 0) {
        if (excludeIps == null) {
          excludeIps = new LinkedList();
        }
        // Reads exclude-ip1, exclude-ip2 and so on until the first missing or empty one, so with
        // ip1, ip2 and ip4 set, ip4 is never read.
        int i = 1;
        String ip;
        do {
          ip = config.getInitParameter("exclude-ip" + i);
          if (ip != null && ip.length() > 0) {
            excludeIps.add(ip);
          }
          i++;
        } while (ip != null && ip.length() > 0);
      }

      param = config.getInitParameter("auto-add-new");
      if (param != null && param.length() > 0) {
        autoAddNew = "1".equals(param) || param.toLowerCase().equals("true");
      }
      // Only the first initialised servlet becomes the shared instance.
      if (instance == null) {
        instance = this;
      }
    } catch (Exception e) {
      logger.error("初始化时异常：" + e.getMessage(), e);
      throw new ServletException(e);
    }
  }

  @Override
  public void destroy() {
    logger.info(contextName + "计数器关闭。");
    // Counts are written and properties saved before the thread is interrupted and the references
    // are cleared.
    m_objSaveProc.writeData();
    properties.save();
    m_objSaveProc.interrupt();
    excludeIps = null;
    statTimeTypes = null;
    ipVisits = null;
    properties = null;
    statCounts = null;
    m_objSaveProc = null;
    counters = null;
    lock = null;
    m_strApplicationAttributeName = null;
    contextName = null;
    defaultName = null;
    imageExt = null;
    imagePath = null;
  }

  /**
   * Handle request
   *
   * @param req
   *          HttpServletRequest
   * @param res
   *          HttpServletResponse
   * @throws javax.servlet.ServletException
   *           ServletException
   * @throws IOException
   *           IOException
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    // Caching is disabled so that every page view reaches the servlet and can be counted.
    res.addHeader("pragma", "NO-cache");
    res.addHeader("Cache-Control", "no-cache");
    res.addDateHeader("Expires", 0);
    String name = ParamUtils.getParameter(req, "name", false);
    int style = ParamUtils.getIntParameter(req, "style", -1);
    PrintWriter out = null;
    // -1 marks a counter whose value is not known, which is treated as not yet opened.
    long current = -1;
    if (name == null && defaultName != null) {
      name = defaultName;
    }
    if (name == null) {
      return;
    }
    if (style < 0) {
      style = defaultStyle;
    }
    // First use of a name. A stored count of 0 or less, or a missing one, falls through to the
    // writer. A missing count with no writer stays -1 and is not cached, while a stored 0 with no
    // writer is cached as 0.
    if (!counters.containsKey(name)) {
      synchronized (lock) {
        current = properties.getPropertyLong("count_" + name, -1);
      }
      if (current <= 0) {
        CounterWriter cw = m_objSaveProc.getCounterWriter();
        if (cw != null) {
          try {
            current = cw.getCounter(name, -1, -1);
          } catch (Exception ex) {
            logger.error("获取计数器值异常：" + name, ex);
          }
        }
      }
      if (current >= 0) {
        synchronized (lock) {
          // Checked again under the lock so a value another request has just cached is not
          // overwritten.
          if (!counters.containsKey(name)) {
            counters.put(name, new Long(current));
          }
        }
      }
    } else {
      current = ((Long) counters.get(name)).longValue();
    }
    if (res != null) {
      res.setCharacterEncoding("UTF-8");
      out = res.getWriter();
    }
    if (current < 0) {
      // Unknown counters get an error message and no digits, since this return is outside the try
      // whose finally prints the count.
      if (!autoAddNew) {
        if (out != null) {
          out.print("未开通计数器！");
          logger.error("计数器：" + name + "未开通，访问的IP：" + req.getRemoteAddr());
        }
        return;
      } else {
        CounterWriter cw = m_objSaveProc.getCounterWriter();
        current = 0;
        if (cw != null) {
          try {
            current = cw.getCounter(name, -1, -1);
          } catch (Exception ex) {
            logger.error("获取计数器值异常：" + name, ex);
          }
        }
        synchronized (lock) {
          properties.setProperty("count_" + name, current);
          if (!counters.containsKey(name)) {
            counters.put(name, new Long(current));
          }
        }
      }
    }
    // Every return inside this try still runs the finally block, so excluded or repeat visitors
    // see the count without raising it.
    try {
      String curip = req.getRemoteAddr();
      // 获取排除列表
      String exclude;
      int index = 1;
      do {
        exclude = properties.getProperty("exclude" + index + "_" + name);
        if (exclude == null || exclude.length() == 0) {
          break;
        }
        if (curip.startsWith(exclude)) {
          return;
        }
        index++;
      } while (true);

      // the global exclude list only applies when the counter has no own excludes
      if (index <= 1 && excludeIps != null) {
        // The global list needs an exact match with the remote address, unlike the prefix match
        // above.
        for (int i = 0; i < excludeIps.size(); i++) {
          if (((String) excludeIps.get(i)).equals(curip)) {
            return;
          }
        }
      }

      synchronized (lock) {
        // First counted hit for this name since start-up: the visit table is created with this IP
        // and the count is raised.
        if (!ipVisits.containsKey(name)) {
          Hashtable visits = new Hashtable();
          visits.put(curip, new Long(System.currentTimeMillis()));
          ipVisits.put(name, visits);
          current = ((Long) counters.get(name)).longValue() + 1;
          counters.remove(name);
          counters.put(name, new Long(current));
          // Marks the name as changed so the save thread will persist it.
          m_objSaveProc.setUpdate(name);
          // The time type is re-put on every hit, so the current defaultTimeType always applies to
          // the name.
          if (this.defaultStat) {
            if (!statCounts.containsKey(name)) {
              statCounts.put(name, new Long(1));
              statTimeTypes.put(name, new Integer(defaultTimeType));
            } else {
              long count = ((Long) statCounts.get(name)).longValue() + 1;
              statCounts.remove(name);
              statCounts.put(name, new Long(count));
              statTimeTypes.remove(name);
              statTimeTypes.put(name, new Integer(defaultTimeType));
            }
          }
          return;
        }
      }
      // If the tables were cleared in between, nothing more is counted and the finally block
      // prints the last known value.
      Hashtable visits = (Hashtable) ipVisits.get(name);
      if (visits == null) {
        return;
      }

      // An IP new to this counter is always counted and its visit time recorded.
      if (!visits.containsKey(curip)) {
        synchronized (lock) {
          current = ((Long) counters.get(name)).longValue() + 1;
          counters.remove(name);
          counters.put(name, new Long(current));
          m_objSaveProc.setUpdate(name);
          visits.put(curip, new Long(System.currentTimeMillis()));
          if (this.defaultStat) {
            if (!statCounts.containsKey(name)) {
              statCounts.put(name, new Long(1));
              statTimeTypes.put(name, new Integer(defaultTimeType));
            } else {
              long count = ((Long) statCounts.get(name)).longValue() + 1;
              statCounts.remove(name);
              statCounts.put(name, new Long(count));
              statTimeTypes.remove(name);
              statTimeTypes.put(name, new Integer(defaultTimeType));
            }
          }
          return;
        }
      }

      // A known IP counts again only when its last counted time plus the timeout is earlier than
      // now. With a visit at 1,000,000 and a timeout of 600,000, a hit at 1,600,001 counts but one
      // at 1,600,000 does not. The time is refreshed only on counted hits, so frequent visits do
      // not push the window forward.
      long visittime = ((Long) visits.get(curip)).longValue();
      long timeout = properties.getPropertyLong("timeOut_" + name, defaultTimeout);
      long now = System.currentTimeMillis();
      if (visittime + timeout < now) {
        synchronized (lock) {
          current = ((Long) counters.get(name)).longValue() + 1;
          counters.remove(name);
          counters.put(name, new Long(current));
          m_objSaveProc.setUpdate(name);
          visits.remove(curip);
          visits.put(curip, new Long(now));
          if (defaultStat) {
            if (!statCounts.containsKey(name)) {
              statCounts.put(name, new Long(1));
              statTimeTypes.put(name, new Integer(defaultTimeType));
            } else {
              long count = ((Long) statCounts.get(name)).longValue() + 1;
              statCounts.remove(name);
              statCounts.put(name, new Long(count));
              statTimeTypes.remove(name);
              statTimeTypes.put(name, new Integer(defaultTimeType));
            }
          }
          return;
        }
      }
    } catch (Exception ex) {
      // After the error text, the finally block still prints the current count.
      if (out != null) {
        out.println("计数器错误!" + ex.getMessage());
      }
      logger.error("计数器异常。", ex);
    } finally {
      if (out != null) {
        printCounter(out, current, style);
      }
    }
  }

  /**
   * A style of 0 or less prints the number as text; a higher style prints one image per decimal
   * digit from that style's image folder. With JavaScript on, the quotes are backslash-escaped so
   * that the markup fits inside the document.write string literal, e.g. style 2 and count 7 give
   * src=\"/images/counter/2/7.gif\".
   */
  private void printCounter(PrintWriter out, long count, int style) {
    StringBuffer sb = new StringBuffer();
    if (useJavascript) {
      sb.append("document.write(\"");
    }
    if (style <= 0) {
      sb.append(count);
    } else {
      // Counts the decimal digits: for 305, c goes 305 to 30 to 3, giving digit 3; any count below
      // 10 gives one digit.
      int digit = 1;
      long c = count;
      while (c >= 10) {
        digit++;
        c = c / 10;
      }
      // replaceAll treats %style% as a regular expression, which matches it literally since it has
      // no special characters.
      String url = imagePath.replaceAll("%style%", String.valueOf(style));
      long divisor = 1;
      c = count;
      // divisor becomes 10^(digit-1). For 305, divisor starts at 100 and the digits come out as 3, 0, 5.
      for (int pos = 1; pos < digit; pos++) {
        divisor *= 10;
      }
      for (int pos = 0; pos < digit; pos++) {
        long digitValue = c / divisor;
        c = c % divisor;
        divisor = divisor / 10;
        sb.append("<img border=0 src=");
        if (useJavascript) {
          sb.append('\\');
        }
        sb.append("\"").append(url).append(digitValue).append('.').append(imageExt);
        if (useJavascript) {
          sb.append('\\');
        }
        sb.append("\" >");
      }
    }

    if (useJavascript) {
      sb.append("\");");
    }
    out.println(sb.toString());
  }

  /**
   * A name not in memory is read from the writer when one is set. The result, or 0 if the call
   * fails, is saved as count_<name> but not put in the in-memory table. With no writer, the stored
   * value is returned, or -1 when there is none.
   */
  public long getCounter(String name) {
    long count = 0;
    if (!counters.containsKey(name)) {
      CounterWriter cw = m_objSaveProc.getCounterWriter();
      if (cw != null) {
        try {
          count = cw.getCounter(name, -1, -1);
        } catch (Exception ex) {
          logger.error("获取计数器值异常：" + name, ex);
        }
        synchronized (lock) {
          properties.setProperty("count_" + name, count);
        }
      } else {
        count = properties.getPropertyLong("count_" + name, -1);
      }

    } else {
      count = ((Long) counters.get(name)).longValue();
    }
    return count;
  }

  /**
   * Updates memory, then saves the properties file at once, then the writer. A writer failure is
   * only logged, so the writer may then hold a different value from the file.
   */
  public void setCounter(String name, long count) {
    if (counters.containsKey(name)) {
      counters.remove(name);
    }
    counters.put(name, new Long(count));
    CounterWriter cw = m_objSaveProc.getCounterWriter();
    synchronized (lock) {
      properties.setProperty("count_" + name, count);
      properties.save();
    }
    if (cw != null) {
      try {
        cw.setCounter(name, count);
      } catch (Exception ex) {
        logger.error("设置计数器值异常：" + name, ex);
      }
    }
  }

  /**
   * Counter 监视器
   */
  static class CounterMonitor {
    private Hashtable<String, Long> counters;
    private XMLProperties properties;
    private Object lock;

    CounterMonitor(Hashtable ht, XMLProperties pt, Object o) {
      counters = ht;
      properties = pt;
      lock = o;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void finalize() throws Throwable {
      getLogger().debug("Counter 结束");
      Enumeration<String> ns = counters.keys();
      if (ns != null) {
        synchronized (lock) {
          while (ns.hasMoreElements()) {
            String key = ns.nextElement();
            long val = counters.get(key);
            getLogger().trace(" strName=" + key + " current=" + val);
            properties.setProperty("count_" + key, val);
          }
          properties.save();
        }
      }
    }
  }

  /**
   * Gives the static nested class access to the servlet's logger.
   */
  static Logger getLogger() {
    return logger;
  }

}
