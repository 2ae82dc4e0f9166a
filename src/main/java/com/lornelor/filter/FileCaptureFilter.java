/*
 * Captures the output of configured requests into static files, then redirects clients to those
 * files instead of running the page again. init turns init-parameters into defaults and an ordered
 * list of CaptureSetting rules, global settings first, then uri1, uri2 and so on, and registers
 * the instance by context name. doFilter takes the first rule that accepts the path and decides
 * from captureInfos, the interval and the file length whether to regenerate. It captures the chain
 * through a FileCaptureResponseWrapper into a temporary file and moves it into place. Lazily
 * created threads refresh URLs, delete files and record lists; localExecute runs a page through a
 * fake request and RequestDispatcher.include.
 */
package com.lornelor.filter;

import com.lornelor.util.FileOperation;
import com.lornelor.util.RefreshChecker;
import com.lornelor.util.RefreshTask;
import com.lornelor.util.RefreshThread;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weblogic.servlet.internal.Weblogic100ServletRequestWrapper;
import weblogic.servlet.internal.Weblogic814ServletRequestWrapper;
import weblogic.servlet.internal.Weblogic814ServletResponseWrapper;

/**
 * <b>功能描述</b><br>
 * 将JSP页面翻译成HTML文件并生成到指定目录。
 * <p>
 * <b>运行环境</b><br>
 * J2EE
 */
public class FileCaptureFilter implements Filter, RefreshChecker
{
	private static Logger LOG = LoggerFactory.getLogger("com.lornelor.filter.FileCaptureFilter");

	/** 在ServletContext中保存引用的属性名称 */
	public static final String APPLICATION_ATTRIBUTE_NAME = "FILECAPTURE";

	/** 重新生成的参数，例如：file_reload=1 */
	public static final String RELOAD_PARAMETER = "file_reload";

	/** 重新生成全部静态的参数，例如：file_reloadall=1 */
	public static final String RELOAD_ALL_PARAMETER = "file_reloadall";

	/** 只重新生成单一URL对应的静态页。 */
	public static final String RELOAD_ONE_PARAMETER = "file_reloadone";

	/** 测试参数 */
	public static final String TEST_PARAMETER = "file_test";

	// 保存文件到文件的List文件名
	public static final String LIST_FILE = "list.txt";

	// 文件名中的变量替换默认符号
	public static final char VAR_SPLIT = '%';

	// 文件名中的捕获URI
	public static final String VAR_CAP_URI = VAR_SPLIT + "CAP_URI" + VAR_SPLIT;

	// 文件名中的捕获关键字段
	public static final String VAR_CAP_KEY = VAR_SPLIT + "CAP_KEY" + VAR_SPLIT;

	// 表示一般字符
	public static final String VAR_ID = "ID_";

	// 表示数字
	public static final String VAR_INT = "INT_";

	// 表示请求中的参数
	public static final String VAR_REQ = "_REQ";

	public static final int VAR_TYPE_ANY = 0;

	public static final int VAR_TYPE_ID = 1;

	public static final int VAR_TYPE_INT = 2;

	/**
	 * RefreshRequest.getAttribute answers the container dispatcher-type attribute with this fixed
	 * Integer, whatever was stored, so code reading that attribute from a fake request never gets
	 * null.
	 */
	private static final Integer DISPATCHER_TYPE_VALUE = new Integer(8);

	/** 生成静态文件的文件后缀 */
	private String fileExt = "html";

	/** 生成静态文件的文件名[支持变量]，缺省为%CAP_KEY% */
	private String fileName = VAR_CAP_KEY;

	/** 错误文件的默认文件名[支持变量]，缺省为%CAP_KEY% */
	private String errFileName = VAR_CAP_KEY;

	/*
	 * 是否支持通过调用本地控制。false表示不支持，true表示支持，默认为true支持。
	 */
	private boolean localOnly = true;

	/*
	 * 参数urltrimfilename，默认为false。
	 */
	private boolean trimFileName = false;

	/* 参数changeurl，默认为false。 */
	private boolean changeUrl = false;

	/** 生成静态文件保存的跟目录地址 */
	private String basePath;

	/** 错误文件生成静态文件保存的根目录地址 */
	private String errPath;

	/** 生成静态文件的跟URL路径，用于替换跟地址 */
	private String urlPrefix;

	/** 错误文件生成静态文件的URL路径 */
	private String errUrlPrefix;

	/**
	 * 需要捕获静态HTML文件的URL，在web.xml中每个URL用逗号(,)隔开。
	 */
	private LinkedList uriList;

	private StringList uriPatterns;

	/** 所有已经存在的Cap文件 */
	private HashMap captureInfos = new HashMap();

	/** 设置静态化的规则 */
	private List rules = new ArrayList();

	/** 同步安全访问Cap文件 */
	private byte[] infoLock = new byte[0];

	/** 删除老的Cap文件的时间，单位毫秒 */
	private long autoDeleteTime = 600000L;

	/**
	 * 当没有捕获到文件，或捕获文件已过期时，是否重新生成捕获文件。 true表示生成，false表示不生成。默认true生成。
	 */
	private boolean autoGenerate = true;

	/**
	 * 不允许自动生成且页面不存在时，是否发起刷新线程生成该页面。 true表示刷新，false表示不刷新。默认true。
	 */
	private boolean autoRefresh = true;

	/** 删除老的错误捕获文件的时间，单位毫秒 */
	private long errAutoDeleteTime = 600000L;

	/**
	 * Global regeneration interval in milliseconds, default 300000 (five minutes). init passes it
	 * to rule 0 and to each numbered rule without its own intervalN, and derives autoDeleteTime
	 * and errAutoDeleteTime from it, so the interval parameter must be parsed before those two.
	 */
	public long m_lInterval = 300000L;

	/** 捕获线程池的大小 */
	private int poolSize = 2;

	/** 搜索线程池的大小 */
	private int searchPoolSize = 20;

	/** 刷新线程的最小空闲时间 */
	private long refreshInterval = 300L;

	/** 搜索线程的最小空闲时间 */
	private long searchInterval = 300L;

	/**
	 * 权限控制的session属性字段，重新生成、测试需要权限验证。
	 */
	private String checkSession;

	/** 捕获文件使用的字符编码 */
	private String encoding;

	/** 默认URL前缀 */
	private String defaultUrl;

	/**
	 * 当试图捕获不存在的页面时的跳转页面。
	 */
	private String notFoundPage = "/jsp/common/notfound.jsp";

	/** 当前站点 */
	private String contextName;

	/** 正在生成的静态文件及其同步锁 */
	private Hashtable tasks = new Hashtable();

	/** 锁住tasks的变量 */
	private byte[] taskLock = new byte[0];

	/** 保存当前类的静态对象HashMap，可以通过contextName获得当前初始值 */
	private static HashMap filtersByContext = new HashMap();

	/** Cap文件的操作类 */
	private FileOperation fileOperation = new FileOperation();

	/** 刷新URL管理线程池 */
	private volatile RefreshThread refreshThread = null;

	/** 静态文件的清空操作线程 */
	private CleanCaptureFileThread cleanThread = null;

	/**
	 * Created on the first saveToList call under the filter's monitor, built around saveList and
	 * given fillListInterval as its interval; saveToList hands every list entry to it.
	 */
	private SaveListThread saveListThread = null;

	/**
	 * List writer. init sets it only when list filling is on and fillListClass names a class; if
	 * that class cannot be instantiated, SaveListToTXT is used instead. It receives the provider
	 * names from fillListProviderName1, 2, ... and the application name.
	 */
	private SaveList saveList = null;

	/** 受信任的IP地址集合 */
	private StringList trustIps;

	/** 本机IP地址集合 */
	private StringList localIps;

	/** 临时权限 */
	private HashMap permissions = new HashMap();

	/**
	 * Stored at the end of init. RefreshRequest, RefreshSession and localExecute take the context
	 * name, real paths and request dispatchers from it, so none of them may run before init
	 * completes.
	 */
	private ServletContext servletContext;

	/**
	 * Response returned by the server-specific request util's getResponse in the KIND_APUSIC and
	 * KIND_SERVLET3 paths. createRequest hands it out as the response pages write into, and sets
	 * slot 0 to null for those kinds.
	 */
	private HttpServletResponse appResponse = null;

	/**
	 * Passed as the third argument to getNewRequest whenever wrapSpecial builds a KIND_APUSIC or
	 * KIND_SERVLET3 request.
	 */
	private ServletResponse appResponseObj = null;

	/**
	 * Cached request util class. The typed branches of wrapSpecial load it only while it is null.
	 * The probing default branch reassigns it for each kind it tries, so afterwards it holds the
	 * class of the kind that succeeded or was tried last.
	 */
	private Class utilClass;

	/**
	 * Server kinds used by wrapSpecial and createRequest. KIND_UNKNOWN means not yet probed; the
	 * first createRequest call probes and stores the result in serverKind. KIND_PLAIN means no
	 * special wrapper class could be used, so a RefreshRequestWrapper around the fake request is
	 * used instead.
	 */
	private static final int KIND_UNKNOWN = -1;

	private static final int KIND_PLAIN = 0;

	private static final int KIND_WEBLOGIC814 = 1;

	private static final int KIND_WEBLOGIC100 = 2;

	private static final int KIND_APUSIC = 3;

	private static final int KIND_SERVLET3 = 4;

	/**
	 * Static, so one probe result is shared by every filter instance loaded by the same class
	 * loader, and later instances skip probing.
	 */
	private static int serverKind = KIND_UNKNOWN;

	private final static HashMap refreshSessionMap = new HashMap();

	/**
	 * 捕获类的错误信息
	 */
	private String errorMessage;

	/**
	 * 返回最后的错误信息。
	 * 
	 * @return 最后的错误信息。
	 */
	public String getErrorMessage()
	{
		// Never returns null, so callers can append the result directly. The field is overwritten
		// by refresh calls, status getters and the clean-task thread, so it reports only the most
		// recent message.
		if(errorMessage != null)
			return errorMessage;
		else
			return "";
	}

	/**
	 * 取得当前应用的名称。
	 * 
	 * @return 应用的唯一名称。
	 */
	public String getContextName()
	{
		// Returned as stored; init registers the filter in filtersByContext under this name with
		// one leading slash removed.
		return contextName;
	}

	/**
	 * 初始化设置，检验页面和文件目录。
	 */
	public void init(FilterConfig config) throws ServletException
	{
		// Display name of the web application. It keys filtersByContext, is used by refreshURL to
		// build local URLs and names the cleaning thread.
		contextName = config.getServletContext().getServletContextName();
		LOG.info(contextName + " Loading lornelor FileCaptureFilter.");
		//如果服务器直接获取appName为null，尝试设置别名appname
		if(contextName == null)
		{
			// Read only when the container reports no display name.
			String aname = config.getInitParameter("appname");
			if(aname == null || aname.length() <= 0)
			{
				LOG.info("服务器不能获取应用名称！请设置唯一的appname参数，或规范web.xml。");
				System.out.print("服务器不能获取应用名称！请设置唯一的appname参数，或规范web.xml。");
				// A random number string keeps the registration key distinct per instance. Callers
				// of refresh(site, pattern) do not know such a name, so they cannot reach this
				// filter.
				contextName = String.valueOf(Math.random());
			}
			else
				contextName = aname;
		}
		LOG.info("唯一标识为" + contextName);

		// 保存文件的目录
		basePath = config.getInitParameter("path");
		// Without a path parameter, captured files go under the application's real root. An
		// explicit path is created first so that later file writes find the directory.
		if(basePath == null || basePath.length() == 0)
			basePath = config.getServletContext().getRealPath("/");
		else
			(new FileOperation()).createDir(basePath + File.separatorChar);

		// getRealPath can return null, which the null check allows. Otherwise a trailing separator
		// is ensured so rules can append file names directly, e.g. "/data/site" becomes
		// "/data/site/" on Unix.
		if(basePath != null && !basePath.endsWith("/") && !basePath.endsWith("\\"))
			basePath = basePath + File.separatorChar;

		// 保存文件的URL根目录
		urlPrefix = config.getInitParameter("urlprefix");
		// A blank value becomes null; otherwise a trailing slash is ensured, e.g. "/static"
		// becomes "/static/". The same rule is applied to defaulturl, errUrlprefix and each
		// defaulturlN.
		if(urlPrefix == null || (urlPrefix = urlPrefix.trim()).length() == 0)
			urlPrefix = null;
		else if(!urlPrefix.endsWith("/"))
			urlPrefix += "/";

		// A parsable interval also resets autoDeleteTime to twice its value, e.g. interval=60000
		// gives 120000. An unparsable value leaves both defaults, 300000 and 600000.
		String iString = config.getInitParameter("interval");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				m_lInterval = Long.parseLong(iString);
				autoDeleteTime = m_lInterval * 2L;
			}
			catch(Exception e)
			{}
		}

		defaultUrl = config.getInitParameter("defaulturl");
		if(defaultUrl == null || (defaultUrl = defaultUrl.trim()).length() == 0)
			defaultUrl = null;
		else if(!defaultUrl.endsWith("/"))
			defaultUrl += "/";

		// A leading dot is dropped, so ".htm" and "htm" both give "htm". The extension is shared
		// by every rule.
		iString = config.getInitParameter("ext");
		if(iString != null && iString.length() > 0)
		{
			if(iString.startsWith("."))
				fileExt = iString.substring(1);
			else
				fileExt = iString;
		}

		iString = config.getInitParameter("filename");
		if(iString != null && iString.length() > 0)
		{
			// Both slash kinds become the platform separator, so "a/b\c" turns into "a\b\c" on
			// Windows and "a/b/c" on Unix. The same normalization is applied to errFilename and in
			// setFileName.
			if('/' != File.separatorChar)
				fileName = iString.replace('/', File.separatorChar);
			else
				fileName = iString;
			if('\\' != File.separatorChar)
				fileName = fileName.replace('\\', File.separatorChar);
		}

		// isSupportLocalRefresh returns this flag as read here.
		iString = config.getInitParameter("localonly");
		if(iString != null && iString.length() > 0)
		{
			String lowerStr = iString.trim().toLowerCase();
			if("0".equals(lowerStr) || "false".equals(lowerStr))
				localOnly = false;
		}

		// Boolean switches in init follow one of two rules. Those defaulting to true (localonly,
		// autoGenerate, autoRefresh) turn off only on "0" or "false". Those defaulting to false
		// (urltrimfilename, changeurl) turn on only on "1" or "true". Case is ignored and any
		// other value keeps the default.
		iString = config.getInitParameter("urltrimfilename");
		if(iString != null && iString.length() > 0)
		{
			String lowerStr = iString.trim().toLowerCase();
			if("1".equals(lowerStr) || "true".equals(lowerStr))
				trimFileName = true;
		}

		iString = config.getInitParameter("autoDelete");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				// A value in the range (0, interval] is replaced by twice the interval; zero,
				// negatives and larger values are used as given. With interval 300000,
				// autoDelete=100000 yields 600000 and autoDelete=900000 stays 900000.
				long l = Long.parseLong(iString);
				if(l > 0 && l <= m_lInterval)
					autoDeleteTime = m_lInterval * 2L;
				else
					autoDeleteTime = l;
			}
			catch(Exception e)
			{}
		}

		iString = config.getInitParameter("autoGenerate");
		if(iString != null && iString.length() > 0)
		{
			String lowerStr = iString.trim().toLowerCase();
			if("0".equals(lowerStr) || "false".equals(lowerStr))
				autoGenerate = false;
		}

		iString = config.getInitParameter("autoRefresh");
		if(iString != null && iString.length() > 0)
		{
			String lowerStr = iString.trim().toLowerCase();
			if("0".equals(lowerStr) || "false".equals(lowerStr))
				autoRefresh = false;
		}

		// Error captures default to the normal base path. An explicit errPath is trimmed and
		// created, and both forms get a trailing separator from the check below.
		errPath = config.getInitParameter("errPath");
		if(errPath == null || errPath.trim().length() == 0)
			errPath = basePath;
		else
		{
			errPath = errPath.trim();
			(new FileOperation()).createDir(errPath + File.separatorChar);
		}

		if(errPath != null && !errPath.endsWith("/") && !errPath.endsWith("\\"))
			errPath += File.separatorChar;

		iString = config.getInitParameter("errFilename");
		if(iString != null && iString.trim().length() > 0)
		{
			if('/' != File.separatorChar)
				errFileName = iString.trim().replace('/', File.separatorChar);
			else
				errFileName = iString.trim();
			if('\\' != File.separatorChar)
				errFileName = errFileName.replace('\\', File.separatorChar);
		}
		else
			errFileName = fileName;

		// Falls back to urlPrefix, which may itself be null.
		errUrlPrefix = config.getInitParameter("errUrlprefix");
		if(errUrlPrefix == null || (errUrlPrefix = errUrlPrefix.trim()).length() == 0)
			errUrlPrefix = urlPrefix;
		else if(!errUrlPrefix.endsWith("/"))
			errUrlPrefix += "/";

		// Clamped like autoDelete, except that a value in (0, interval] falls back to
		// autoDeleteTime instead of twice the interval. An unparsable or missing value also gives
		// autoDeleteTime.
		iString = config.getInitParameter("errAutoDelete");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				long l = Long.parseLong(iString);
				if(l > 0 && l <= m_lInterval)
					errAutoDeleteTime = autoDeleteTime;
				else
					errAutoDeleteTime = l;
			}
			catch(Exception e)
			{
				errAutoDeleteTime = autoDeleteTime;
			}
		}
		else
			errAutoDeleteTime = autoDeleteTime;

		// Blank values keep the default JSP path. doFilter forwards there when generation is
		// refused and no file exists.
		iString = config.getInitParameter("notfoundPage");
		if(iString != null)
		{
			iString = iString.trim();
			if(iString.length() > 0)
				notFoundPage = iString;
		}

		iString = config.getInitParameter("changeurl");
		if(iString != null && iString.length() > 0)
		{
			String lowerStr = iString.trim().toLowerCase();
			if("1".equals(lowerStr) || "true".equals(lowerStr))
				changeUrl = true;
		}

		// An unparsable size keeps the default of 2.
		iString = config.getInitParameter("poolsize");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				poolSize = Integer.parseInt(iString);
			}
			catch(Exception e)
			{}
		}
		// A pool size of zero or less turns autoRefresh off, so doFilter never queues background
		// generation. getRefresher still passes the size to RefreshThread when it is called
		// directly.
		if(poolSize <= 0)
			autoRefresh = false;

		// These two intervals and both pool sizes are read only by getRefresher, when it creates
		// the RefreshThread.
		iString = config.getInitParameter("refreshinterval");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				refreshInterval = Long.parseLong(iString);
			}
			catch(Exception e)
			{}
		}

		iString = config.getInitParameter("searchpoolsize");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				searchPoolSize = Integer.parseInt(iString);
			}
			catch(Exception e)
			{}
		}

		iString = config.getInitParameter("searchinterval");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				searchInterval = Long.parseLong(iString);
			}
			catch(Exception e)
			{}
		}

		// A blank value becomes null. checkPermission grants access to any session carrying an
		// attribute of this name; when it is null and no trustip is set, every client is allowed.
		checkSession = config.getInitParameter("checksession");
		if(checkSession != null)
		{
			checkSession = checkSession.trim();
			if(checkSession.length() == 0)
			{
				checkSession = null;
			}
		}

		// A null encoding is passed on to the response wrappers and the fake request.
		// buildRequestKey then encodes parameter values with file.encoding.
		encoding = config.getInitParameter("encoding");
		if(encoding == null || encoding.length() == 0)
		{
			encoding = null;
			LOG.debug("系统编码：" + System.getProperty("file.encoding") + "\t不改变编码。");
		}
		else
		{
			// A configured encoding is also reset to null in two cases: when it equals
			// file.encoding, or when it contains "GB" at an index above zero while file.encoding
			// contains "GB" anywhere. E.g. encoding UTF-8 with file.encoding UTF-8 gives null.
			if(encoding != null && (encoding.equals(System.getProperty("file.encoding")) || encoding.indexOf("GB") > 0 && System.getProperty("file.encoding").indexOf("GB") >= 0))
			{
				encoding = null;
			}

			LOG.debug("系统编码：" + System.getProperty("file.encoding") + "\t输出编码：" + encoding);
		}

		// 需要捕获静态HTML文件的URL
		String uri = config.getInitParameter("uri");
		if(uri != null && uri.trim().length() > 0)
		{
			String[] s = uri.trim().replace('\\', '/').split(",");
			if(s != null && s.length > 0)
			{
				for(int i = 0; i < s.length; i++)
				{
					if(s[i] != null && s[i].length() > 0)
					{
						if(uriList == null)
							uriList = new LinkedList();

						String u;
						if(s[i].indexOf('*') >= 0)
						{
							String pat = s[i].trim().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
							if(uriPatterns == null)
								uriPatterns = new StringList();
							uriPatterns.add(pat);
							u = s[i].trim().replaceAll("\\*", "");
						}
						else
							u = s[i].trim();

						uriList.add(u);
					}
				}
			}
		}

		// Any non-empty fillList turns list filling on. "1" or "true" additionally records on
		// every hit (fillListAlways), while "-1" or "none" turns filling back off. Without the
		// parameter, noFillList keeps its default of true.
		iString = config.getInitParameter("fillList");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				// 设置为-1或none时不填写列表。
				noFillList = false;
				if(iString.equals("1") || iString.toLowerCase().equals("true"))
				{
					fillListAlways = true;
				}
				else if(iString.equals("-1") || iString.toLowerCase().equals("none"))
				{
					noFillList = true;
				}
			}
			catch(Exception e)
			{}
		}
		// Given in seconds and stored in milliseconds, e.g. 60 becomes 60000; the default is
		// 120000.
		iString = config.getInitParameter("fillListTime");
		if(iString != null && iString.length() > 0)
		{
			try
			{
				fillListInterval = Long.parseLong(iString) * 1000L;
			}
			catch(Exception e)
			{}
		}
		// fillListClass is read only when filling is on. Provider names are read from
		// fillListProviderName1, 2, ... until the first missing or empty one.
		if(!noFillList)
		{
			iString = config.getInitParameter("fillListClass");
			if(iString != null && iString.length() > 0)
			{
				try
				{
					saveList = (SaveList)Class.forName(iString).newInstance();
				}
				catch(Exception e)
				{
					LOG.error(contextName + "不能构造列表数据写入类" + iString, e);
				}
				if(saveList == null)
				{
					saveList = new SaveListToTXT();
					LOG.error(contextName + "默认使用写文本文件列表效率会低。");
				}
				for(int i = 1; ; i++)
				{
					iString = config.getInitParameter("fillListProviderName" + i);
					if(iString == null || iString.length() <= 0)
						break;
					saveList.addProviderName(iString);
				}
				saveList.setAppName(contextName);
			}
		}

		// 把全局变量作为默认设置建立第一个规则
		rules.add(new CaptureSetting(config, uri, basePath, urlPrefix, fileName, fileExt, defaultUrl, trimFileName, changeUrl, m_lInterval, autoDeleteTime, errPath, errUrlPrefix, errFileName, errAutoDeleteTime));

		// 寻找所有的URI设置
		for(int i = 1; ; i++)
		{
			// Numbered rules: each uriN adds a CaptureSetting whose missing pathN, urlprefixN,
			// filenameN and other settings fall back to the globals computed above. The loop stops
			// at the first missing or blank uriN, so uri3 is never read when uri2 is absent.
			// Because doFilter takes the first match, rule 0 wins whenever it accepts a path.
			iString = config.getInitParameter("uri" + i);
			if(iString == null || iString.trim().length() <= 0)
			{
				break;
			}
			// Per-rule urltrimfilenameN and changeurlN can only turn a flag on, so a global true
			// cannot be switched off for a single rule.
			boolean trim = trimFileName;
			boolean cu = changeUrl;
			String u = iString.trim();
			String p = config.getInitParameter("path" + i);
			if(p == null || p.trim().length() <= 0)
				p = basePath;
			String up = config.getInitParameter("urlprefix" + i);
			if(up == null || up.trim().length() <= 0)
				up = urlPrefix;
			String fn = config.getInitParameter("filename" + i);
			if(fn == null || fn.trim().length() <= 0)
			{
				fn = fileName;
			}
			iString = config.getInitParameter("urltrimfilename" + i);
			if(iString != null && iString.length() > 0)
			{
				String lowerStr = iString.trim().toLowerCase();
				if("1".equals(lowerStr) || "true".equals(lowerStr))
					trim = true;
			}
			// Per-rule numbers that fail to parse fall back to the matching global value. Unlike
			// the global autoDelete, autoDeleteTimeN and errAutoDeleteTimeN are used without
			// clamping against the interval.
			iString = config.getInitParameter("interval" + i);
			long l;
			if(iString != null && iString.length() > 0)
				try
				{
					l = Long.parseLong(iString);
				}
				catch(Exception e)
				{
					l = m_lInterval;
				}
			else
				l = m_lInterval;
			iString = config.getInitParameter("defaulturl" + i);
			String durl;
			if(iString == null || (durl = iString.trim()).length() == 0)
				durl = defaultUrl;
			else if(!durl.endsWith("/"))
				durl += "/";
			iString = config.getInitParameter("changeurl" + i);
			if(iString != null && iString.length() > 0)
			{
				String lowerStr = iString.trim().toLowerCase();
				if("1".equals(lowerStr) || "true".equals(lowerStr))
					cu = true;
			}
			iString = config.getInitParameter("autoDeleteTime" + i);
			long ad;
			if(iString != null && iString.length() > 0)
				try
				{
					ad = Long.parseLong(iString);
				}
				catch(Exception e)
				{
					ad = autoDeleteTime;
				}
			else
				ad = autoDeleteTime;
			iString = config.getInitParameter("errPath" + i);
			String errp;
			if(iString == null || iString.trim().length() <= 0)
				errp = errPath;
			else
				errp = iString;
			iString = config.getInitParameter("errUrlprefix" + i);
			String errup;
			if(iString == null || iString.trim().length() <= 0)
				errup = errUrlPrefix;
			else
				errup = iString;

			iString = config.getInitParameter("errFilename" + i);
			String errfn;
			if(iString == null || iString.trim().length() <= 0)
				errfn = errFileName;
			else
				errfn = iString;

			iString = config.getInitParameter("errAutoDeleteTime" + i);
			long errad;
			if(iString != null && iString.length() > 0)
			{
				try
				{
					errad = Long.parseLong(iString);
				}
				catch(Exception e)
				{
					errad = errAutoDeleteTime;
				}
			}
			else
				errad = errAutoDeleteTime;

			rules.add(new CaptureSetting(config, u, p, up, fn, fileExt, durl, trim, cu, l, ad, errp, errup, errfn, errad));
		}

		// Registering a second instance under the same name only logs and then replaces the
		// earlier one, so the static refresh method reaches the most recent filter.
		if(filtersByContext.containsKey(contextName))
		{
			if(contextName != null && contextName.length() > 0)
			{
				LOG.debug("已经存在" + contextName + "的静态文件插件对象" + ((FileCaptureFilter)filtersByContext.get(contextName)).toString() + " 覆盖为对象" + this.toString());
			}
		}
		// One leading slash is dropped from the key. refresh strips all leading and trailing
		// slashes from its site argument, so refresh("/shop/", ...) finds a filter registered as
		// "/shop" or "shop".
		filtersByContext.put(contextName.startsWith("/") ? contextName.substring(1) : contextName, this);
		// Lets pages and other components fetch this instance from the ServletContext.
		config.getServletContext().setAttribute(APPLICATION_ATTRIBUTE_NAME, this);

		// This host's own addresses come from Util.getAllIP; checkPermission admits them.
		localIps = new StringList(Util.getAllIP());
		iString = config.getInitParameter("trustip");
		if(iString != null && iString.length() > 0)
		{
			// Trusted entries are trimmed, and blanks, duplicates and entries already in localIps
			// are dropped. checkPermission and addPermission match an entry ending in a dot as a
			// prefix of the client address.
			String[] sa = iString.split(",");
			trustIps = new StringList(sa.length);
			for(int i = 0; i < sa.length; i++)
				if(sa[i] != null)
				{
					String s = sa[i].trim();
					if(s.length() != 0 && !trustIps.contains(s) && !localIps.contains(s))
						trustIps.add(s);
				}
		}
		else
			trustIps = new StringList(0);

		servletContext = config.getServletContext();
	}

	/**
	 * Handles one request in one of four ways. Excluded requests pass through, and test output is
	 * produced when file_test is present and allowed. Otherwise the capture path runs for the
	 * first matching rule, or the request passes through plainly when no rule matches.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		try
		{
			// Set when the existing file is non-empty and either within the interval or the rule
			// has no interval. It is read only by the not-found check below.
			boolean cache = false;
			// Requests typed application/octet-stream, and requests whose response is already one
			// of this filter's capture or refresh objects, go straight down the chain. A nested
			// pass through this filter is therefore not captured a second time.
			if(!"application/octet-stream".equals(request.getContentType()) && !(response instanceof FileCaptureResponseWrapper) && !(response instanceof RefreshResponse) && !(response instanceof RefreshRequestWrapper))
			{
				// 页面测试
				if(request.getParameter(TEST_PARAMETER) != null && checkPermission((HttpServletRequest)request, "不允许测试"))
				{
					// Test mode needs both the file_test parameter and permission; without
					// permission the request continues as an ordinary capture request.
					String uri = ((HttpServletRequest)request).getPathInfo();
					CaptureSetting crn = null;
					int iii = 0;
					for(; iii < rules.size(); iii++)
					{
						crn = (CaptureSetting)rules.get(iii);
						if(crn.isAllowedName(uri))
							break;
					}
					// When no rule accepts the path, test requests pass through untouched.
					if(iii >= rules.size())
					{
						// 找不到URL对应的静态文件插件直接返回，继续后续过滤器
						try
						{
							if(chain != null)
								chain.doFilter(request, response);
						}
						catch(Exception e)
						{
							LOG.error("不匹配的连接后续处理过滤器异常。" + e.getMessage(), e);
						}
						return;
					}
					// The test wrapper receives the test parameter name and the value "1". It
					// writes its result to the client after the chain has finished.
					FileCaptureTestResponseWrapper wrapper = new FileCaptureTestResponseWrapper((HttpServletResponse)response, this, TEST_PARAMETER, "1", encoding);
					chain.doFilter(request, wrapper);
					wrapper.writeResponse(response);
					return;
				}

				// 检测是不是重新生成
				boolean reload = "1".equals(request.getParameter(RELOAD_PARAMETER)) || "1".equals(request.getParameter(RELOAD_ALL_PARAMETER)) || "1".equals(request.getParameter(RELOAD_ONE_PARAMETER));
				// Reload parameters from clients that fail checkPermission are ignored, and the
				// request is served like any other.
				if(reload && !checkPermission((HttpServletRequest)request, "不允许重新生成静态"))
				{
					reload = false;
				}

				// 请求的关键字段标示
				String requestKey = buildRequestKey((HttpServletRequest)request);
				// Rules are matched against getPathInfo, not the full URI. Only the first
				// accepting rule is used, because the loop ends with break after handling it.
				String pUrl = ((HttpServletRequest)request).getPathInfo();
				int iii = 0;
				for(; iii < rules.size(); iii++)
				{
					CaptureSetting crn = (CaptureSetting)rules.get(iii);
					if(!crn.isAllowedName(pUrl))
					{
						continue;
					}
					// A null file name means the rule rejected the parameters. The attempt is
					// logged and the method returns without running the chain or writing a
					// response.
					String fname = crn.getCaptureFileName(request, requestKey);
					if(fname == null)
					{
						LOG.error("发现非法参数，访问者" + request.getRemoteAddr() + "请求" + requestKey);
						return;
					}

					// 决定是不是生成新的
					boolean refresh = false;
					// pathName keys both captureInfos and tasks, so both refer to the same full
					// file path.
					String pathName = crn.getCaptureFilePath(fname);
					CaptureInfo cd = null;
					long now = System.currentTimeMillis();
					// A permitted reload always regenerates. A rule interval of zero or less
					// regenerates only when the file is missing or empty. Otherwise the file is
					// reused only if captureInfos has an entry younger than the interval and the
					// file is non-empty. captureInfos starts empty, so after a restart the first
					// request for each page regenerates it even when the file is on disk.
					if(reload)
					{
						refresh = true;
					}
					else if(crn.getInterval() <= 0)
					{
						try // 没有找到文件或者文件长度为0时强制刷新
						{
							// File.length returns 0 for a missing file, so missing and empty files
							// are treated alike.
							if((new File(pathName)).length() <= 0)
								refresh = true;
							else
								cache = true;
						}
						catch(Exception e)
						{
							refresh = true;
						}
					}
					else
					{
						// Example: with interval 300000, a capture made 200000 ms ago with a
						// non-empty file is reused; at 400000 ms the page is regenerated.
						cd = (CaptureInfo)captureInfos.get(pathName);
						if(cd != null && now - cd.m_lCaptureTime <= crn.getInterval())
						{
							try
							{
								if((new File(pathName)).length() <= 0)
									refresh = true;
								else
									cache = true;
							}
							catch(Exception e)
							{
								refresh = true;
							}
						}
						else
							refresh = true;
					}
					// With autoGenerate off, only permitted clients may regenerate. Others get the
					// existing file even if it is stale. When no non-empty file exists, they get
					// the not-found page, plus a background regeneration of the same URL if
					// autoRefresh is on.
					if(!autoGenerate && refresh)
					{
						// 不允许自动生成且没有权限时，不重新生成。
						if(!checkPermission((HttpServletRequest)request, null))
						{
							refresh = false;
							if(!cache && (new File(pathName)).length() <= 0)
							{
								RequestDispatcher dispatcher = request.getRequestDispatcher(notFoundPage);
								if(dispatcher != null)
								{
									try
									{
										dispatcher.forward(request, response);
									}
									catch(SocketException e)
									{
										LOG.error("网络异常：" + e.getMessage());
									}
									catch(FileNotFoundException e)
									{
										LOG.error("文件不存在的页面不存在！(" + notFoundPage + ")", e);
									}
									catch(ServletException e)
									{
										LOG.error("文件不存在JSP运行错误！(" + notFoundPage + ") " + e.getMessage());
									}
									catch(Exception e)
									{
										LOG.error("文件不存在JSP运行错误！(" + notFoundPage + ") ", e);
									}
								}

								// 由刷新线程生成该页面。
								if(autoRefresh)
								{
									// Rebuilds an absolute URL from the server name, request URI
									// and query string; the port is not included. refreshURL keeps
									// such a URL as given because it already contains "://".
									StringBuffer sb = new StringBuffer("http://");
									sb.append(((HttpServletRequest)request).getServerName());
									sb.append(((HttpServletRequest)request).getRequestURI());
									if(((HttpServletRequest)request).getQueryString() != null && ((HttpServletRequest)request).getQueryString().length() > 0)
									{
										if(sb.indexOf("?") > 0)
											sb.append('&');
										else
											sb.append('?');
										sb.append(((HttpServletRequest)request).getQueryString());
									}
									// refreshURL appends file_reload=1, so the background request
									// is a forced reload, and the client is not kept waiting for
									// it.
									refreshURL(sb.toString());
								}
								return;
							}
						}
					}

					byte[] lock = null;
					FileCaptureResponseWrapper wrapper;

					if(refresh)
					{
						// tasks maps a file path to one lock object, so concurrent requests for
						// the same file wait for each other while other files are generated in
						// parallel. taskLock only guards the lookup-or-create step.
						synchronized(taskLock)
						{
							// 同一文件的生成共用一个锁
							if(!tasks.containsKey(pathName))
							{
								lock = new byte[0];
								tasks.put(pathName, lock);
							}
							else
							{
								lock = (byte[])tasks.get(pathName);
							}
						}

						long tStart = System.currentTimeMillis();
						LOG.debug("准备开始生成静态:" + pathName + " 时间:" + tStart);

						// The per-file lock covers the chain call, the file write and the move, so
						// two requests never write the same path through this method at once.
						synchronized(lock)
						{
							long tt = System.currentTimeMillis();
							// 在等待锁定过程发现有别的生成完成，跳过重新生成本次，除非是强制重新加载。
							if(!reload && tt - tStart > 100L)
							{
								File file = new File(pathName);
								LOG.debug(pUrl + "两次执行超过间隔时间." + pathName + " 时间:" + (tt - tStart));
								if(file.length() > 0)
								{
									refresh = false;
									LOG.debug(pUrl + "跳过生成，两次执行的间隔时间" + (tt - tStart));
								}
							}
							else
								LOG.debug(pUrl + "两次执行间隔时间" + (tt - tStart));

							// When generation is skipped, the wrapper is used only to send the
							// redirect further down.
							if(!refresh)
							{
								wrapper = new FileCaptureResponseWrapper(this, (HttpServletRequest)request, (HttpServletResponse)response, rules, encoding, crn.getDefaultURLPath(), crn.isChangeURL());
							}

							// 生成静态文件，并建立捕获对象描述
							else
							{
								// Using the time the lock was obtained makes the temporary-file
								// suffix and the recorded capture time the same value.
								now = tt;
								LOG.debug("write " + pathName + " at " + now);
								wrapper = new FileCaptureResponseWrapper(this, (HttpServletRequest)request, (HttpServletResponse)response, rules, encoding, crn.getDefaultURLPath(), crn.isChangeURL());
								try
								{
									// The page runs into the wrapper, which keeps its output so
									// that both writeFile and writeOriginal can use it afterwards.
									if(chain != null)
										chain.doFilter(request, wrapper);
								}
								catch(Throwable e)
								{
									// Any Throwable from the chain is logged and the method
									// returns at once, so neither a file nor a response body is
									// written.
									LOG.error("处理后续过滤器异常。" + e.getMessage(), e);
									return;
								}
								LOG.debug("刷新" + ((HttpServletRequest)request).getRequestURI());
								// The page is written under the final path plus the current
								// milliseconds and moved to the final name only after a successful
								// write. A failed write therefore leaves any earlier file in
								// place.
								String tempPath = pathName + now;
								if(wrapper.writeFile(tempPath))
								{
									// 移动临时文件到最终名称
									fileOperation.moveFile(tempPath, pathName);
									// Puts and removes on captureInfos happen under infoLock, the
									// same lock that deleteExpired and deleteCapture take.
									synchronized(infoLock)
									{
										// The entry records the capture time, the rule interval
										// and the auto-delete time. The error auto-delete time is
										// used when the rule reports a request error.
										captureInfos.put(pathName, new CaptureInfo(now, crn.getInterval(), crn.hasRequestError() ? crn.getErrorAutoDeleteTime() : crn.getAutoDeleteTime(), this));
									}

									// 在列表中保存生成文件的列表。
									if(!this.noFillList && !crn.hasRequestError())
									{
										saveToList(requestKey, crn.getProtDirPath(), fname);
									}

									// 删除时间已经过期的Cap文件
									if(crn.getInterval() > 0 && crn.getAutoDeleteTime() > 0 && (now - lastDeleteTime) > (crn.hasRequestError() ? crn.getErrorAutoDeleteTime() : crn.getAutoDeleteTime()))
									{
										// Expiry sweeps run at most once per auto-delete period:
										// with 600000 ms, after a sweep at time t the next runs
										// only on a capture later than t plus 600000.
										// lastDeleteTime starts at 0, so the first successful
										// capture always sweeps, provided the rule has a positive
										// interval and auto-delete time.
										deleteExpired(now);
										lastDeleteTime = now;
									}
								}
								else
								{
									// On a failed write only the temporary file is removed, and no
									// captureInfos entry is made for this attempt.
									LOG.error(contextName + "写静态文件异常：IP为" + request.getRemoteAddr() + "请求" + requestKey + " 临时文件" + tempPath);
									// 写入失败，删除临时文件
									fileOperation.delete(tempPath);
								}
							}
						}

						// 删除正在生成的记录，无论是否生成成功。
						synchronized(taskLock)
						{
							// Removing the entry lets a later request create a new lock. A thread
							// still waiting on the old lock object proceeds with that object.
							tasks.remove(pathName);
						}

					}
					else
					{
						// 本次不用重新生成。
						wrapper = new FileCaptureResponseWrapper(this, (HttpServletRequest)request, (HttpServletResponse)response, rules, encoding, crn.getDefaultURLPath(), crn.isChangeURL());
						// With fillListAlways, pages served from disk are recorded too, not only
						// freshly generated ones.
						if(this.fillListAlways && !this.noFillList && !crn.hasRequestError())
						{
							saveToList(requestKey, crn.getProtDirPath(), fname);
						}
					}
					String newUrl;
					// Static URL of the captured file, used for the redirect and as the fallback
					// when the fresh output cannot be written.
					newUrl = crn.getCaptureURL(fname);
					try
					{
						// A page served from disk reaches the client as a redirect to its static
						// URL. A freshly generated page is sent from the captured output, with a
						// redirect only when writeOriginal reports failure.
						if(!refresh)// 未重新生成时跳转到静态地址
						{
							wrapper.sendRedirect(newUrl);
						}
						else
						// 重新生成时发送原生信息
						{
							if(!wrapper.writeOriginal(response))
							{
								LOG.error(request.getRemoteAddr() + "连接已断开,请求:" + requestKey);
								wrapper.sendRedirect(newUrl);
							}
						}
					}
					catch(Exception e)
					{
						// If the redirect throws, the captured output is written to the client's
						// writer instead.
						LOG.debug("sendRedirect fail:" + e.getMessage());
						wrapper.writeResponse(response.getWriter());
					}
					break;
				}
				// Reached only when no rule accepted the path; the request then passes through
				// unchanged.
				if(iii >= rules.size())
				{
					// 找不到URL对应的静态文件插件直接返回，继续后续过滤器
					try
					{
						if(chain != null)
							chain.doFilter(request, response);
						else
							LOG.info("发现空的chain,不用静态化：" + pUrl);
						return;
					}
					catch(Exception e)
					{
						LOG.error("只处理指定的请求,处理后续过滤器异常。" + e.getMessage(), e);
					}
					return;
				}
			}
			else
			// 上传请求不用静态化
			{
				try
				{
					if(chain != null)
						chain.doFilter(request, response);
				}
				catch(Exception e)
				{
					LOG.error("文件上传或静态过程中过滤器异常。" + e.getMessage(), e);
				}
			}

		}
		catch(IllegalStateException e)
		{
			// An IllegalStateException is logged and ends the request without running the chain.
			// Any other exception is logged with the URI and falls back to running the chain with
			// the request and response as received.
			LOG.error("FileCapture IllegalStateException异常" + ((request == null) ? "" : ((HttpServletRequest)request).getRequestURI()) + " " + e.getMessage());
			return;
		}
		catch(Exception e)
		{
			LOG.error("FileCapture doFilter 异常" + ((request == null) ? "" : ((HttpServletRequest)request).getRequestURI()), e);

			try
			{
				chain.doFilter(request, response);
			}
			catch(Exception eee)
			{
				LOG.error("静态处理后续过滤器异常。", eee);
			}
			return;
		}
	}

	/**
	 * 删除本对象生成且设置了自动删除的文件，并释放资源
	 */
	public void destroy()
	{
		// Only files this instance recorded in captureInfos with a positive auto-delete time are
		// removed. Files from earlier runs are not tracked, so they stay on disk.
		LOG.info(contextName + " Destroy lornelor FileCaptureFilter.");

		if(captureInfos != null && captureInfos.size() > 0)
		{
			Object[] keys = captureInfos.keySet().toArray();
			if(keys != null)
			{
				for(int i = 0; i < keys.length; i++)
				{
					CaptureInfo ci = (CaptureInfo)captureInfos.get(keys[i]);
					// Entries are put only by this instance's doFilter, each with this instance as
					// m_filterCurrent.
					if(ci.m_filterCurrent == this && ci.m_lAutoDeleteTime > 0)
						deleteCapture((String)keys[i]);
				}
			}
		}

		// The background threads are interrupted; the cleaning thread's run loop ends on
		// interruption.
		if(refreshThread != null)
		{
			refreshThread.interrupt();
			refreshThread = null;
		}
		if(saveListThread != null)
		{
			saveListThread.interrupt();
			saveListThread = null;
		}
		if(cleanThread != null)
		{
			cleanThread.interrupt();
			cleanThread = null;
		}
		// Fields are cleared after the threads stop. filtersByContext and the ServletContext
		// attribute still point to this instance.
		captureInfos = null;
		rules = null;
		tasks = null;
		uriList = null;
		uriPatterns = null;
		fileOperation = null;
		infoLock = null;
		placeholderBytes = null;
		taskLock = null;
		encoding = null;
		contextName = null;
		errorMessage = null;
		fileExt = null;
		fileName = null;
		basePath = null;
		urlPrefix = null;
		saveList = null;
	}

	/**
	 * 清除静态。通过站点和pattern来决定清除什么。
	 * 
	 * @param site
	 *            网站
	 * @param pattern
	 *            子页面地址匹配
	 */
	public static void refresh(String site, String pattern)
	{
		// Finds the filter by site name with all leading and trailing slashes and backslashes
		// removed, e.g. "/shop/" becomes "shop". It then deletes every tracked capture whose file
		// path contains pattern as a substring; a null or empty pattern selects every tracked
		// capture.
		if(pattern == null || pattern.length() <= 0)
			pattern = null;
		String s = site;
		while(s.startsWith("/") || s.startsWith("\\"))
			s = s.substring(1);
		while(s.endsWith("/") || s.endsWith("\\"))
			s = s.substring(0, s.length() - 1);
		FileCaptureFilter filter = (FileCaptureFilter)filtersByContext.get(s);
		if(filter == null)
		{
			LOG.debug("站点：" + site + " 不存在静态文件插件。");
			return;
		}

		if(pattern == null || pattern.length() <= 0)
		{
			pattern = null;
		}
		// Only paths in captureInfos are considered, so files not generated since this instance
		// started are left alone. deleteCapture removes the disk file only for entries with a
		// positive auto-delete time.
		Object[] paths = filter.captureInfos.keySet().toArray();
		if(paths != null)
		{
			for(int i = 0; i < paths.length; i++)
			{
				// 匹配符合pattern的连接删除
				if(pattern == null || ((String)paths[i]).indexOf(pattern) >= 0)
				{
					// 删除对应的文件
					filter.deleteCapture((String)paths[i]);
				}
			}
		}
	}

	/**
	 * 设置生成静态文件的文件扩展名，缺省为html
	 * 
	 * @param ext
	 *            文件扩展名
	 */
	public void setExt(String ext)
	{
		// Only the field changes; rules built in init keep the extension they were given.
		if(ext != null && ext.length() > 0)
		{
			this.fileExt = ext;
		}
	}

	/**
	 * 设置生成静态文件的名称，支持%CAP_KEY%、%CAP_URI%等变量替换。
	 * 
	 * @param fileName
	 *            生成文件的名称。缺省为%CAP_KEY%。
	 */
	public void setFileName(String fileName)
	{
		// As with setExt, rules that are already built keep the file name they received in init.
		if(fileName != null && fileName.length() > 0)
		{
			if('/' != File.separatorChar)
				this.fileName = fileName.replace('/', File.separatorChar);
			else
				this.fileName = fileName;
			if('\\' != File.separatorChar)
				this.fileName = this.fileName.replace('\\', File.separatorChar);
		}
	}

	/** 强制在不管列表是否生成和存在的情况下，始终都记录列表的设置。 */
	private boolean fillListAlways = false;

	/** 是否不填写列表以提高静态效率 */
	private boolean noFillList = true;

	/** 生成列表文件写数据的间隔时间，单位毫秒 */
	private long fillListInterval = 120000L;

	/** 上次删除Cap文件的时间戳 */
	private long lastDeleteTime = 0;

	private byte[] placeholderBytes = new byte[0];

	/**
	 * 从内存中删除掉时间过期的生成文件
	 * 
	 * @param time 当前的时间戳
	 */
	private boolean deleteExpired(long time)
	{
		// Keys are copied under infoLock, and each entry is then checked outside it. An entry is
		// removed when its auto-delete time is positive and its age exceeds its interval, e.g.
		// interval 300000 and a capture made 400000 ms ago. Always returns true.
		Object[] paths;
		synchronized(infoLock)
		{
			paths = captureInfos.keySet().toArray();
		}
		if(paths != null)
		{
			for(int i = 0; i < paths.length; i++)
			{
				CaptureInfo ci = (CaptureInfo)captureInfos.get(paths[i]);
				// A null entry means the key was removed after the copy; deleteCapture then also
				// tries to delete the file.
				if(ci == null || (ci.m_lAutoDeleteTime > 0 && time - ci.m_lCaptureTime > ci.m_lInterval))
					deleteCapture((String)paths[i]);
			}
		}

		return true;
	}

	/**
	 * 删除实际的捕获文件
	 * 
	 * @param path 文件所在的路径
	 */
	private void deleteCapture(String path)
	{
		// The entry is removed under infoLock. The file is deleted only when there was no entry or
		// its auto-delete time is positive, and deletion failures are ignored.
		CaptureInfo ci;
		synchronized(infoLock)
		{
			ci = (CaptureInfo)captureInfos.remove(path);
		}
		if(ci == null || ci.m_lAutoDeleteTime > 0)
		{
			try
			{
				File file = new File(path);
				if(file.delete())
					LOG.error("已删除静态文件：" + file.getAbsolutePath());
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * 删除掉匹配URL对应的静态文件
	 * 
	 * @param url
	 *            需要删除静态的URL地址。
	 * @return 处理过的文件列表，删除失败的文件附加“false”标记。
	 */
	private synchronized StringList cleanCaptures(String url, Hashtable params)
	{
		// Synchronized on the filter, the same monitor used by localRefresh and the lazy thread
		// creation. A blank url matches every rule; otherwise it is trimmed and given a leading
		// slash, e.g. "news\list.jsp" becomes "/news/list.jsp". The result lists each processed
		// path, with the path separator and "false" appended on failure, e.g. "/data/a.html:false"
		// on Unix.
		StringList rtnValue = new StringList(20);
		boolean matchAll = true;
		if(url != null && url.trim().length() != 0)
		{
			matchAll = false;
			url = url.trim();
			url = url.replace('\\', '/');
			if(!url.startsWith("/"))
				url = "/" + url;
		}

		for(int iii = 0; iii < rules.size(); iii++)
		{
			CaptureSetting crn = (CaptureSetting)rules.get(iii);
			if(matchAll || crn.isAllowedName(url))
			{
				try
				{
					// 删除所有的文件
					File tdir = new File(crn.getProtDirPath());
					CaptureFileFilter cff = new CaptureFileFilter(tdir);
					// The rule turns url and params into a file name pattern. Before the rule's
					// directory is listed, CaptureFileFilter splits that pattern into directory
					// levels and a file part.
					String pat = crn.getCaptureFileNamePattern(url, params);
					cff.setFilterPattern(pat);
					File[] fs = tdir.listFiles(cff);
					if(fs != null && fs.length > 0)
					{
						for(int jjj = 0; jjj < fs.length; jjj++)
						{
							if(fs[jjj] != null && fs[jjj].isFile())
							{
								try
								{
									// Files that fail to delete are still listed, marked with
									// "false", so the caller sees every match.
									if(!fs[jjj].delete())
									{
										rtnValue.add(fs[jjj].getAbsolutePath() + File.pathSeparator + "false");
									}
									else
									{
										rtnValue.add(fs[jjj].getAbsolutePath());
										LOG.error("已删除静态文件：" + fs[jjj].getAbsolutePath());
									}
								}
								catch(Exception e)
								{
									LOG.error("删除静态文件异常：" + ((fs[jjj] != null) ? fs[jjj].getAbsolutePath() : ""), e);
									rtnValue.add(((fs[jjj] != null) ? fs[jjj].getAbsolutePath() : "") + File.pathSeparator + "false");
								}
							}
							else if(fs[jjj] != null)
							{
								// A matching subdirectory is expanded with listAllFile using the
								// same filter. Each file found is deleted and reported like a
								// top-level file.
								FileOperation fo = new FileOperation();
								String[] fps = fo.listAllFile(fs[jjj].getAbsolutePath(), false, cff);
								for(int iiii = 0; iiii < fps.length; iiii++)
								{
									try
									{
										if(!fo.delete(fps[iiii]))
										{
											rtnValue.add(fps[iiii] + File.pathSeparator + "false");
											LOG.error("删除子目录静态" + fo.getErrorMessage());
										}
										else
										{
											rtnValue.add(fps[iiii]);
											LOG.error("已删除静态文件目录：" + fps[iiii]);
										}
									}
									catch(Exception e)
									{
										LOG.error("删除子目录静态文件异常：" + fps[iiii], e);
										rtnValue.add(fps[iiii] + File.pathSeparator + "false");
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					LOG.error("清除“" + url + "”静态文件第" + iii + "个设置时异常。", e);
				}
			}
		}
		return rtnValue;
	}

	/**
	 * 添加清除匹配URL对应静态文件的任务
	 * 
	 * @param url
	 *            需要删除静态的URL地址。
	 * @return 任务的键值。
	 */
	public String cleanCaptureFile(String url, Hashtable params)
	{
		// Double-checked creation; the thread starts inside its constructor. The returned key
		// identifies the task for getCleanCaptureFileMsg.
		if(cleanThread == null)
		{
			synchronized(this)
			{
				if(cleanThread == null)
				{
					cleanThread = new CleanCaptureFileThread(this);
				}
			}
		}

		return cleanThread.addCleanCaptureFileTask(url, params);
	}

	/**
	 * Each result can be fetched once, because reading removes it. Null means the task is
	 * unfinished, unknown or already fetched, or no cleaning thread exists yet.
	 */
	public StringList getCleanCaptureFileMsg(String key)
	{
		if(cleanThread != null)
			return cleanThread.getCompleteTaskMsg(key);
		else
			return null;
	}

	/**
	 * 获取正在生成的页面列表，通常用于调试。键值为生成的实际文件名，值为同步锁对象。
	 * 
	 * @return 正在生成的页面列表。
	 */
	public Hashtable getTask()
	{
		// The live table is returned, not a copy; entries appear and vanish while doFilter
		// generates files.
		return tasks;
	}

	/**
	 * 获得当前正在处理的生成页面的数量
	 * 
	 * @return int 当前正在生成的页面数量
	 */
	public int getTaskSize()
	{
		return tasks.size();
	}

	/**
	 * 刷新页面给定的URL地址。
	 * 
	 * @param url URL地址可以采用相对地址，例如：“/index.jsp”，“/index.jsp?page=1”等， 也可以采用绝对表示方式，例如：“http://www.example.com/index.jsp”。
	 * 
	 * @return 成功启动刷新返回true，否则返回false。
	 */
	public boolean refreshURL(String url)
	{
		// Requests a full reload with file_reload rather than file_reloadone.
		return refreshURL(url, false);
	}

	private String relativePath(HttpServletRequest request, String url)
	{
		if(url == null || url.length() <= 0)
			return null;
		// 如果是绝对地址去掉协议和主机部分
		int p1 = url.indexOf("://");
		if(p1 > 0)
		{
			p1 = url.indexOf('/', p1 + 3);
			if(p1 <= 0)
				return null;
			url = url.substring(p1);
		}
		// The second branch accepts the context path without its leading slash, e.g. "shop/a.jsp"
		// becomes "/a.jsp".
		if(url.startsWith(request.getContextPath()))
		{
			url = url.substring(request.getContextPath().length());
		}
		else if(url.startsWith(request.getContextPath().substring(1)))
			url = url.substring(request.getContextPath().length() - 1);
		return (url.length() == 0) ? "/" : url;
	}

	/**
	 * Reduces a URL to the path that rules are matched against. After scheme and host are dropped,
	 * a URL starting with defaultURL keeps everything after it with a leading slash, e.g. default
	 * "/shop/" and "/shop/news/a.jsp" give "/news/a.jsp". Otherwise only the last segment is kept,
	 * e.g. "/x/y/a.jsp?p=1" gives "/a.jsp". The query is always removed.
	 */
	private String extractPath(String url, String defaultURL)
	{
		if(url == null || url.length() <= 0)
			return null;
		// 如果是绝对地址去掉协议和主机部分
		int p1 = url.indexOf("://");
		if(p1 > 0)
		{
			p1 = url.indexOf('/', p1 + 3);
			if(p1 <= 0)
				return null;
			url = url.substring(p1);
		}
		if(defaultURL != null && url.startsWith(defaultURL))
		{
			if(defaultURL.charAt(defaultURL.length() - 1) == '/')
				url = url.substring(defaultURL.length() - 1);
			else
				url = url.substring(defaultURL.length());
		}
		else
		{
			if((p1 = url.indexOf('?')) > 0)
				url = url.substring(0, p1);
			if((p1 = url.lastIndexOf('/')) > 0)
				url = url.substring(p1);
		}
		if((p1 = url.indexOf('?')) > 0)
			url = url.substring(0, p1);
		return url;
	}

	/**
	 * 刷新页面给定的URL地址。
	 * 
	 * @param url URL地址可以采用相对地址，例如：“/index.jsp”，“/index.jsp?page=1”等， 也可以采用绝对表示方式，例如：“http://www.example.com/index.jsp”。
	 * @param reloadOne
	 *            只重新生成该URL对应的静态页。
	 * @return 成功启动刷新返回true，否则返回false。
	 */
	public boolean refreshURL(String url, boolean reloadOne)
	{
		try
		{
			// The chosen parameter is appended with the value 1 so that doFilter treats the
			// request as a reload.
			String reloadParameter = reloadOne ? RELOAD_ONE_PARAMETER : RELOAD_PARAMETER;
			// Creates the refresh thread on first use.
			getRefresher();
			if(url != null)
			{
				StringBuffer buffer = new StringBuffer();
				if(url.indexOf("://") < 0)
				{
					buffer.append("http://localhost");
					if(url.startsWith(contextName))
						buffer.append('/');
					else if(url.charAt(0) != '/')
						buffer.append('/').append(contextName).append('/');
					else if(!url.startsWith("/" + contextName))
						buffer.append('/').append(contextName);
				}
				// Anything after '#' is dropped.
				int i = url.indexOf('#');
				if(i > 0)
					buffer.append(url.substring(0, i));
				else
					buffer.append(url);

				// An existing file_test=1 is removed and the reload parameter is added unless
				// already present, e.g. "/a.jsp?file_test=1&p=2" becomes
				// ".../shop/a.jsp?p=2&file_reload=1". A URL without '?' simply gets
				// "?file_reload=1".
				if(url.indexOf('?') > 0)
				{
					// 删除原有的测试参数
					String t = TEST_PARAMETER + "=1";
					int ii = buffer.indexOf("&" + t);
					if(ii < 0)
						ii = buffer.indexOf("?" + t);
					if(ii > 0)
					{
						if(buffer.length() > ii + t.length() + 1)
							buffer.delete(ii + 1, ii + t.length() + 2);
						else if(buffer.charAt(ii) == '&')
							buffer.delete(ii, ii + t.length() + 1);
						else
							buffer.delete(ii + 1, ii + t.length() + 1);
					}

					t = reloadParameter + "=1";
					if(buffer.indexOf("&" + t) < 0 && buffer.indexOf("?" + t) < 0)
					{
						if(buffer.charAt(buffer.length() - 1) != '?')
							buffer.append('&');
						buffer.append(t);
					}
				}
				else
				{
					buffer.append('?');
					buffer.append(reloadParameter).append("=1");

				}
				// The first argument is the URL actually requested and the second the caller's
				// form; RefreshThread's result is returned as is.
				return refreshThread.refreshURL(buffer.toString(), url);
			}
			else
			{
				// A null url still reaches the refresh thread, with null arguments and true. The
				// method then records an error message and returns false.
				refreshThread.refreshURL(null, null, true);
				errorMessage = "必须指定页面地址。";
			}
		}
		catch(Exception e)
		{
			LOG.error("刷新地址异常！", e);
			errorMessage = e.getMessage();
		}
		return false;
	}

	public boolean removeURLPage(String url)
	{
		// Deletes the static file of one URL without regenerating it and without touching
		// captureInfos. Because doFilter checks the file length, the next request for the page
		// then regenerates it. A file that does not exist counts as success.
		CaptureSetting crn = null;
		int iii = 0;

		// 获取路径部分
		String u = extractPath(url, defaultUrl);
		// 找到设置
		if(rules == null)
		{
			errorMessage = contextName + " 刷新静态时发现静态设置列表为null！";
			LOG.error(errorMessage);
			return false;
		}

		for(iii = 0; iii < rules.size(); iii++)
		{
			crn = (CaptureSetting)rules.get(iii);
			if(crn.isAllowedName(u))
				break;
		}
		if(iii >= rules.size())
		{
			LOG.error("没有配置静态：" + url);
			return false;
		}

		// 获得参数
		Hashtable params = new Hashtable();
		// Query parameters are parsed by hand and not URL-decoded, and parsing stops at a key
		// without '='. E.g. "a.jsp?x=1&y=2" gives x=1 and y=2, while "a.jsp?x=1&flag" gives only
		// x=1.
		int s = 0;
		int i = url.indexOf('?');
		while(i > 0)
		{
			int j = url.indexOf('=', i);
			if(j < 0)
				break;
			String k = url.substring(i + 1, j);
			s = url.indexOf('&', j + 1);
			params.put(k, s > 0 ? url.substring(j + 1, s) : url.substring(j + 1));
			if(s < 0)
				break;
			i = s;
		}

		// Uses the overload that takes the path and the parsed parameters, since no request object
		// exists here.
		String fname = crn.getCaptureFileName(u, params);
		if(fname == null)
		{
			LOG.error("找不到静态文件名，URL：" + url);
			return false;
		}

		String pname = crn.getCaptureFilePath(fname);
		if(pname == null)
		{
			LOG.error("URL：" + url + " 找不到静态文件路径，静态文件名为：" + fname);
			return false;
		}

		File file = new File(pname);
		if(file.exists())
		{
			if(!file.delete())
			{
				LOG.error("URL：" + url + "删除静态文件失败：" + file.getAbsolutePath());
				return false;
			}
		}
		else
			LOG.info("URL：" + url + " 静态文件找不到，无需删除文件：" + file.getAbsolutePath());
		return true;
	}

	/**
	 * 返回给定URL的刷新状态。
	 * 
	 * @return 刷新的状态。
	 */
	public RefreshTask getRefreshTask(String url)
	{
		// Each status getter copies the refresh thread's error message into errorMessage, so
		// getErrorMessage reflects the last status call. With no thread yet, it sets a fixed
		// message and returns a neutral value.
		if(refreshThread != null)
		{
			RefreshTask rtnValue = refreshThread.getRefreshTask(url);
			errorMessage = refreshThread.getErrorMessage();
			return rtnValue;
		}
		else
		{
			errorMessage = "没有开始任何任务。";
			return null;
		}
	}

	/**
	 * 返回当前页面信息
	 * 
	 * @return 正在刷新的任务。
	 */
	public RefreshTask getCurrentRefreshTask()
	{
		if(refreshThread != null)
		{
			RefreshTask rtnValue = refreshThread.getCurrentRefreshTask();
			errorMessage = refreshThread.getErrorMessage();
			return rtnValue;
		}
		else
		{
			errorMessage = "没有开始任何任务。";
			return null;
		}
	}

	/**
	 * 返回正在刷新的页面地址的数量。
	 * 
	 * @return 正在刷新的页面地址的数量。
	 */
	public int getRefreshTaskSize()
	{
		if(refreshThread != null)
		{
			int rtnValue = refreshThread.getRefreshTaskSize();
			errorMessage = refreshThread.getErrorMessage();
			return rtnValue;
		}
		else
		{
			errorMessage = "没有开始任何任务。";
			return 0;
		}
	}

	/**
	 * 获得所有正在检索的URL地址。
	 * 
	 * @return 正在分析刷新的URL地址列表。
	 */
	public String[] getSearchURL()
	{
		if(refreshThread != null)
		{
			return refreshThread.getSearchURL();
		}
		else
		{
			return new String[0];
		}
	}

	/**
	 * 获得当前正在检索的URL地址的链接数目。
	 * 
	 * @param url 地址。
	 * @return 链接数目。
	 */
	public int getSearchLinkNum(String url)
	{
		if(refreshThread != null)
		{
			return refreshThread.getSearchLinkNum(url);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * 获得分析刷新的开始时间。
	 * 
	 * @return 分析刷新的开始时间。
	 */
	public long getSearchStartTime(String url)
	{
		if(refreshThread != null)
		{
			return refreshThread.getSearchStartTime(url);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * With no refresh thread no search is running, so it counts as complete.
	 */
	public boolean isSearchComplete(String url)
	{
		if(refreshThread != null)
		{
			return refreshThread.isSearchComplete(url);
		}
		return true;
	}

	public String getSearchCurrentURL(String url)
	{
		if(refreshThread != null)
			return refreshThread.getSearchCurrentURL(url);
		else
			return "";
	}

	/**
	 * 返回最后一次完成刷新任务的总数量。
	 * 
	 * @return 最后一次完成刷新任务的总数量。
	 */
	public long getRefreshProcTotal()
	{
		if(refreshThread != null)
			return refreshThread.getProcTotal();
		else
			return 0;
	}

	/**
	 * 返回最后一次完成刷新任务的总花费时间。单位为毫秒。
	 * 
	 * @return 最后一次完成刷新任务的总花费时间。
	 */
	public long getRefreshProcTotalTime()
	{
		if(refreshThread != null)
			return refreshThread.getProcTotalTime();
		else
			return 0;
	}

	public String getRefreshProcTotalTimeStr()
	{
		if(refreshThread != null)
		{
			// Formats the total in hour, minute, second and millisecond units, omitting zero
			// parts, e.g. 3723500 ms gives 1小时2分钟3秒500毫秒. A zero total gives an empty string.
			long l = refreshThread.getProcTotalTime() / 1000L;
			StringBuffer sb = new StringBuffer();
			if(l / 3600 > 0)
				sb.append(l / 3600).append("小时");
			if(l % 3600 / 60 > 0)
				sb.append(l % 3600 / 60).append("分钟");
			if(l % 60 > 0)
				sb.append(l % 60).append("秒");
			long ms = refreshThread.getProcTotalTime() - l * 1000L;
			if(ms > 0)
				sb.append(ms).append("毫秒");
			return sb.toString();
		}
		else
			return "";
	}

	/**
	 * 返回抓取线程中正在运行的线程。
	 * 
	 * @return 抓取线程中正在运行的线程。
	 */
	public int getTotalRunningThread()
	{
		if(refreshThread != null)
			return refreshThread.getTotalRunningThread();
		else
			return 0;
	}

	/**
	 * 返回后台线程的管理控制线程对象。
	 * 
	 * @return 后台线程的管理控制线程对象。
	 */
	public RefreshThread getRefreshThread()
	{
		// Null until getRefresher or refreshURL has run, and again after destroy.
		return refreshThread;
	}

	/**
	 * 根据request对象生成请求的关键字段标示。
	 * 
	 * @param request
	 *            请求对象
	 * @return 生成的关键字段标示。例如：/index.jsp?var1=1&var2=2&var3=3
	 */
	private String buildRequestKey(HttpServletRequest request)
	{
		// The key is the request URI plus every parameter except the three reload parameters,
		// sorted through StringList.sort so that "?b=2&a=1" and "?a=1&b=2" give one key. Each
		// value is URL-encoded with the configured encoding or file.encoding, e.g. "x y" becomes
		// "x+y". Repeated values repeat the name.
		StringBuffer key = new StringBuffer();
		Enumeration parameters = request.getParameterNames();
		StringList names = new StringList(10);
		boolean isNotFirst = false;

		key.append(request.getRequestURI());
		while(parameters.hasMoreElements())
		{
			String p = (String)parameters.nextElement();
			// file_test is not excluded, so a test request and a normal request produce different
			// keys.
			if(!RELOAD_PARAMETER.equals(p) && !RELOAD_ALL_PARAMETER.equals(p) && !RELOAD_ONE_PARAMETER.equals(p))
			{
				names.add(p);
			}
		}
		// When only reload parameters were present, names is empty and no '?' is appended.
		names.sort(false);
		if(names.size() > 0)
			key.append('?');

		for(int i = 0; i < names.size(); i++)
		{
			String p = names.getString(i);
			String v[] = request.getParameterValues(p);
			for(int ii = 0; ii < v.length; ii++)
			{
				if(isNotFirst)
				{
					key.append('&');
				}
				else
					isNotFirst = true;
				key.append(p);
				key.append('=');
				try
				{
					// If encoding fails, the raw value is used.
					key.append(URLEncoder.encode(v[ii], encoding != null ? encoding : System.getProperty("file.encoding")));
				}
				catch(Exception e)
				{
					key.append(v[ii]);
				}
			}
		}
		return key.toString();
	}

	/**
	 * 将生成的文件写入列表
	 * 
	 * @param url
	 *            调用页面地址
	 * @param dirPath
	 *            生成文件所在的实际路径。
	 * @param fname
	 *            生成文件的名称。
	 */
	private void saveToList(String url, String dirPath, String fname)
	{
		// Queues one list entry, creating the list thread on first use under the filter's monitor.
		// Reload parameters are cut from url, e.g. "/a.jsp?x=1&file_reload=1" becomes
		// "/a.jsp?x=1". Both paths get platform separators, and StringUtils.replace collapses a
		// doubled separator.
		if(saveListThread == null)
		{
			synchronized(this)
			{
				if(saveListThread == null)
				{
					saveListThread = new SaveListThread(saveList);
					saveListThread.setInterval(fillListInterval);
				}
			}
		}
		if(url != null)
		{
			url = url.trim();
			// Keys from buildRequestKey never contain these parameters; the stripping applies to
			// URLs passed from localExecute.
			int l = url.indexOf(FileCaptureFilter.RELOAD_PARAMETER);
			if(l > 0)
			{
				int ll = url.indexOf('&', l);
				if(ll < l)
					url = url.substring(0, l - 1);
				else
					url = StringUtils.replace(url, url.substring(l, ll), "");
			}
			l = url.indexOf(FileCaptureFilter.RELOAD_ALL_PARAMETER);
			if(l > 0)
			{
				int ll = url.indexOf('&', l);
				if(ll < l)
					url = url.substring(0, l - 1);
				else
					url = StringUtils.replace(url, url.substring(l, ll), "");
			}
			l = url.indexOf(FileCaptureFilter.RELOAD_ONE_PARAMETER);
			if(l > 0)
			{
				int ll = url.indexOf('&', l);
				if(ll < l)
					url = url.substring(0, l - 1);
				else
					url = StringUtils.replace(url, url.substring(l, ll), "");
			}
		}
		if(dirPath != null)
		{
			if(File.separatorChar == '\\')
				dirPath = StringUtils.replace(dirPath.replace('/', File.separatorChar).trim(), File.separator + File.separatorChar, File.separator);
			else
				dirPath = StringUtils.replace(dirPath.replace('\\', File.separatorChar).trim(), File.separator + File.separatorChar, File.separator);
		}
		if(fname != null)
		{
			if(File.separatorChar == '\\')
				fname = StringUtils.replace(fname.replace('/', File.separatorChar).trim(), File.separator + File.separatorChar, File.separator);
			else
				fname = StringUtils.replace(fname.replace('\\', File.separatorChar).trim(), File.separator + File.separatorChar, File.separator);
		}

		saveListThread.saveToList(url, dirPath, fname);
	}

	/**
	 * 直接获取刷新线程对象，用于添加刷新地址。
	 * 
	 * @return 刷新线程对象。
	 */
	public RefreshThread getRefresher()
	{
		// Double-checked creation. refreshThread is volatile, so the check outside the lock sees a
		// fully constructed thread object.
		if(refreshThread == null)
		{
			synchronized(this)
			{
				if(refreshThread == null)
				{
					refreshThread = new RefreshThread(poolSize, searchPoolSize, this, refreshInterval, searchInterval);
				}
			}
		}
		return refreshThread;
	}

	/**
	 * 判断调用URL的文件名部分是否对应系统配置的静态设置。
	 * 
	 * @param url
	 *            URL语句，可以包含参数。
	 * @return 如果在系统配置中找到该url则返回true，否则查找不到返回false。
	 */
	public boolean isValid(String url)
	{
		int q = url.indexOf('?');
		int i;
		if(q > 0)
			i = url.lastIndexOf('/', q);
		else
			i = url.lastIndexOf('/');
		if(i >= 0)
			i++;
		else
			i = 0;
		String pUrl;
		if(q > 0)
		{
			pUrl = url.substring(i, q);
		}
		else
		{
			pUrl = url.substring(i);
		}
		if(!pUrl.startsWith("/"))
			pUrl = "/" + pUrl;
		if(rules != null)
		{
			for(int iii = 0; iii < rules.size(); iii++)
			{
				CaptureSetting crn = (CaptureSetting)rules.get(iii);
				if(crn.isAllowedName(pUrl))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 判断URL对应的静态文件是否存在。
	 * 
	 * @param url
	 *            URL语句，可以包含参数。
	 * @return 静态文件不存在返回true，否则返回false。
	 */
	public boolean isFileNotExists(String url)
	{
		return isFileNotExists(url, null);
	}

	/**
	 * Returns true only when a rule matches and the computed file is absent. Every failure,
	 * including no matching rule, returns false, so false does not prove the file exists.
	 */
	public boolean isFileNotExists(String url, StringBuffer error)
	{
		try
		{
			CaptureSetting crn = null;
			int iii = 0;

			// 获取路径部分
			String u = extractPath(url, defaultUrl);
			// 找到设置
			if(rules == null)
			{
				errorMessage = contextName + " 刷新静态时发现静态设置列表为null！";
				LOG.error(errorMessage);
				if(error != null)
					error.append(errorMessage);
				return false;
			}

			for(iii = 0; iii < rules.size(); iii++)
			{
				crn = (CaptureSetting)rules.get(iii);
				if(crn.isAllowedName(u))
					break;
			}
			if(iii >= rules.size())
			{
				LOG.error("没有配置静态：" + url);
				if(error != null)
					error.append("没有配置静态：").append(url);

				return false;
			}
			// createRequest is called without a response array, so only the fake request is built;
			// on first use this also probes the server kind.
			HttpServletRequest request = createRequest(url, null);
			if(request == null)
			{
				if(error != null)
					error.append("无法获取本地请求对象。");
				return false;
			}

			// 将绝对地址转换为相对地址
			String u1 = relativePath(request, url);

			String fileName = crn.getCaptureFileName(request, u1);
			if(fileName == null)
			{
				LOG.error("发现非法刷新请求" + u1);
				if(error != null)
					error.append("非法刷新请求").append(u1);
				return false;
			}
			// Joins the rule's directory path directly with the file name.
			File file = new File(crn.getProtDirPath() + fileName);
			return !file.exists();
		}
		catch(Exception e)
		{
			LOG.error("判断静态文件是否存在时异常。", e);
			if(error != null)
				error.append("判断静态文件是否存在异常:").append(e.getMessage());
			return false;
		}
	}

	public boolean isSupportLocalRefresh()
	{
		return localOnly;
	}

	/**
	 * 直接系统调用刷新静态文件，不进行多线程刷新。
	 * 
	 * @param url
	 *            调用的URL地址。
	 */
	public synchronized boolean localRefresh(String url)
	{
		// Synchronized on the filter, so local refreshes run one at a time. While a page executes,
		// they also hold back cleanCaptures and the lazy thread creation.
		return localExecute(url, true, null);
	}

	/**
	 * 直接系统调用刷新静态文件，不进行多线程刷新。
	 * 
	 * @param url
	 *            调用的URL地址。
	 */
	public synchronized boolean localRefresh(String url, StringBuffer error)
	{
		return localExecute(url, true, null, error);
	}

	/**
	 * 直接系统调用获取本地页面的源代码。
	 * 
	 * @param url
	 *            调用的URL地址。
	 */
	public String getLocalOriginalData(String url)
	{
		// Runs the page without saving a file. The result stays null when execution fails before
		// the captured output is copied.
		String[] originalData = new String[1];
		localExecute(url, false, originalData, null);
		return originalData[0];
	}

	/**
	 * Identifies this checker by the context name.
	 */
	public String getCheckerName()
	{
		return contextName;
	}

	/**
	 * 根据当前服务器环境（Weblogic、Apusic、Servlet 3.0）建立所需的Request对象。
	 * 
	 * @param request 父接口Request
	 * @return 返回特定环境处理的Request子类
	 * @throws ClassNotFoundException
	 *             找不到相关系统环境的类。
	 */
	private HttpServletRequest wrapSpecial(HttpServletRequest request, ServletContext application) throws ClassNotFoundException
	{
		// Known kinds go straight to their branch. An unknown kind probes in order the Weblogic100
		// util, the Weblogic814 util, the KIND_APUSIC util and then the Servlet3 util, storing the
		// first kind that yields a request. A failed probe lets the next one run. If none works,
		// ClassNotFoundException is thrown, which createRequest's default branch turns into
		// KIND_PLAIN.
		switch(serverKind)
		{
			case KIND_WEBLOGIC814:
			{
				try
				{
					// Only the class is cached; a new util instance is created on every call.
					if(utilClass == null)
						utilClass = Class.forName("weblogic.servlet.internal.Weblogic814ServletRequestUtil");
					Object obj = utilClass.newInstance();
					if(obj instanceof HttpServletRequestUtil)
						return new Weblogic814ServletRequestWrapper(((HttpServletRequestUtil)obj).getNewRequest(), request, application);
				}
				catch(Exception e)
				{
					LOG.error("Weblogic 8环境处理异常。", e);
				}
			}
				break;
			case KIND_WEBLOGIC100:
			{
				try
				{
					if(utilClass == null)
						utilClass = Class.forName("weblogic.servlet.internal.Weblogic100ServletRequestUtil");
					Object obj = utilClass.newInstance();
					if(obj instanceof HttpServletRequestUtil)
						return new Weblogic100ServletRequestWrapper(((HttpServletRequestUtil)obj).getNewRequest(), request, application);
				}
				catch(Exception e)
				{
					LOG.error("Weblogic 10环境处理异常。", e);
				}
			}
				break;
			case KIND_SERVLET3:
			{
				try
				{
					if(utilClass == null)
						utilClass = Class.forName("javax.servlet.Servlet3ServletRequestUtil");
					Object obj = utilClass.newInstance();
					if(obj instanceof HttpServletRequestUtil)
						return ((HttpServletRequestUtil)obj).getNewRequest(request, new RefreshResponse(), appResponseObj);
				}
				catch(Exception e)
				{
					LOG.error("Servlet 3.0环境处理异常。", e);
				}
			}
				break;
			case KIND_APUSIC:
			{
				try
				{
					if(utilClass == null)
						utilClass = Class.forName("com.apusic.web.container.ApusicServletRequestUtil");
					Object obj = utilClass.newInstance();
					if(obj instanceof HttpServletRequestUtil)
					{
						HttpServletRequest req = ((HttpServletRequestUtil)obj).getNewRequest(request, new RefreshResponse(), appResponseObj);
						appResponse = ((HttpServletRequestUtil)obj).getResponse();
						return req;
					}
				}
				catch(Exception e)
				{
					LOG.error("Apusic环境处理异常。", e);
				}
			}
				break;
			default:
			{
				// 处理WebLogic问题
				try
				{
					// NoClassDefFoundError, raised when the Weblogic wrapper classes cannot be
					// loaded, escapes the inner handlers. It skips the second Weblogic probe and
					// lands in the outer catch.
					try
					{
						utilClass = Class.forName("weblogic.servlet.internal.Weblogic100ServletRequestUtil");
						Object obj = utilClass.newInstance();
						if(obj instanceof HttpServletRequestUtil)
						{
							Weblogic100ServletRequestWrapper wlr = new Weblogic100ServletRequestWrapper(((HttpServletRequestUtil)obj).getNewRequest(), request, application);
							serverKind = KIND_WEBLOGIC100;
							return wlr;
						}
					}
					catch(Exception e)
					{}
					catch(NoSuchMethodError e)
					{}

					try
					{
						utilClass = Class.forName("weblogic.servlet.internal.Weblogic814ServletRequestUtil");
						Object obj = utilClass.newInstance();
						if(obj instanceof HttpServletRequestUtil)
						{
							Weblogic814ServletRequestWrapper wlr = new Weblogic814ServletRequestWrapper(((HttpServletRequestUtil)obj).getNewRequest(), request, application);
							serverKind = KIND_WEBLOGIC814;
							return wlr;
						}
					}
					catch(Exception e)
					{}
					catch(NoSuchMethodError e)
					{}
				}
				catch(NoClassDefFoundError e)
				{
					LOG.error("并非Weblgic环境。");
				}

				// 处理Apusic服务器
				try
				{
					utilClass = Class.forName("com.apusic.web.container.ApusicServletRequestUtil");
					Object obj = utilClass.newInstance();
					if(obj instanceof HttpServletRequestUtil)
					{
						HttpServletRequest req;
						// The request, its response and the new kind are set together under the
						// filter's monitor.
						synchronized(this)
						{
							req = ((HttpServletRequestUtil)obj).getNewRequest(request, new RefreshResponse(), appResponseObj);
							appResponse = ((HttpServletRequestUtil)obj).getResponse();
							serverKind = KIND_APUSIC;
						}
						return req;
					}
				}
				catch(ClassNotFoundException e)
				{
					LOG.error("非Apusic环境。");
				}
				catch(Exception e)
				{
					LOG.error("非Apusic环境。" + e);
				}
				catch(NoSuchMethodError e)
				{
					LOG.error("创建Apusic的Request异常" + e);
				}

				// 处理Servlet 3.0
				try
				{
					utilClass = Class.forName("javax.servlet.Servlet3ServletRequestUtil");
					Object obj = utilClass.newInstance();
					if(obj instanceof HttpServletRequestUtil)
					{
						HttpServletRequest req;
						synchronized(this)
						{
							req = ((HttpServletRequestUtil)obj).getNewRequest(request, new RefreshResponse(), appResponseObj);
							appResponse = ((HttpServletRequestUtil)obj).getResponse();
							serverKind = KIND_SERVLET3;
						}
						return req;
					}
				}
				catch(Exception e)
				{
					LOG.error("创建SERVLET3对象异常。" + e);
				}
				catch(NoSuchMethodError e)
				{
					LOG.error("创建SERVLET3的Request异常" + e);
				}
			}
		}
		// Reached when the selected branch, or every probe, failed.
		throw new ClassNotFoundException("找不到特殊系统请求类。");
	}

	/**
	 * 生成一个执行请求，一般包含Request和Response对象
	 * 
	 * @param url
	 *            调用的URL地址。
	 * @param responses
	 *            存放Response对象的数组，0号存放原始Response对象（可能为null），1号存放封装的Response对象
	 */
	private HttpServletRequest createRequest(String url, HttpServletResponse[] responses)
	{
		// Builds a RefreshRequest for the URL and wraps it according to serverKind. When responses
		// is given, slot 0 gets the container-level response (null for KIND_APUSIC and
		// KIND_SERVLET3) and slot 1 the response pages write into. If no server-specific response
		// was produced, both slots get one RefreshResponse that buffers output in memory. Errors
		// are logged, and the request built so far, possibly null, is returned.
		HttpServletRequest request = null;
		HttpServletResponse response = null;
		Object wrapper = null;

		try
		{
			// 非法的URL地址无法刷新。
			if(url == null || url.length() == 0)
				return null;

			// 建立支持虚假的URL的ServletRequest
			RefreshRequest req = new RefreshRequest(url);
			// The first call arrives with KIND_UNKNOWN and takes the default branch, which probes
			// and records the server kind.
			switch(serverKind)
			{
				// Plain containers get a RefreshRequestWrapper whose target is the fake request
				// itself.
				case KIND_PLAIN:
					request = new RefreshRequestWrapper(req);
					break;
				case KIND_WEBLOGIC814:
					request = wrapSpecial(req, servletContext);
					if(responses != null && responses.length > 0)
					{
						response = ((Weblogic814ServletRequestWrapper)request).getResponse();
						responses[0] = response;
						if(responses.length >= 2)
						{
							wrapper = new Weblogic814ServletResponseWrapper(response, new RefreshResponse());
							((Object[])responses)[1] = wrapper;
						}
					}
					break;
				case KIND_WEBLOGIC100:
					request = wrapSpecial(req, servletContext);
					if(responses != null && responses.length > 0)
					{
						response = ((Weblogic100ServletRequestWrapper)request).getResponse();
						responses[0] = response;
						if(responses.length >= 2)
						{
							wrapper = new Weblogic814ServletResponseWrapper(response, new RefreshResponse());
							((Object[])responses)[1] = wrapper;
						}
					}
					break;
				// For these kinds, pages write into the appResponse that wrapSpecial set.
				case KIND_APUSIC:
				case KIND_SERVLET3:
					request = wrapSpecial(req, servletContext);
					if(responses != null && responses.length > 0)
					{
						responses[0] = null;
						if(responses.length >= 2)
						{
							wrapper = appResponse;
							((Object[])responses)[1] = wrapper;
						}
					}
					break;
				// A failed probe, caught by the three handlers below, falls back to KIND_PLAIN, so
				// later calls no longer probe.
				default:
					try
					{
						request = wrapSpecial(req, servletContext);
						if(request instanceof Weblogic100ServletRequestWrapper)
						{
							if(responses != null && responses.length > 0)
							{
								response = ((Weblogic100ServletRequestWrapper)request).getResponse();
								responses[0] = response;
								if(responses.length >= 2)
								{
									wrapper = new Weblogic814ServletResponseWrapper(response, new RefreshResponse());
									((Object[])responses)[1] = wrapper;
								}
							}
							serverKind = KIND_WEBLOGIC100;
							break;
						}
						if(request instanceof Weblogic814ServletRequestWrapper)
						{
							if(responses != null && responses.length > 0)
							{
								response = ((Weblogic814ServletRequestWrapper)request).getResponse();
								responses[0] = response;
								if(responses.length >= 2)
								{
									wrapper = new Weblogic814ServletResponseWrapper(response, new RefreshResponse());
									((Object[])responses)[1] = wrapper;
								}
							}
							serverKind = KIND_WEBLOGIC814;
							break;
						}
						// A non-null appResponse here means the probe found the KIND_APUSIC or
						// KIND_SERVLET3 util.
						if(appResponse != null)
						{
							if(responses != null && responses.length >= 2)
							{
								wrapper = appResponse;
								((Object[])responses)[1] = wrapper;
							}
							break;
						}
					}
					catch(NoClassDefFoundError e)// 非weblogic与APUSIC或其他类型的服务器
					{
						request = new RefreshRequestWrapper(req);
						serverKind = KIND_PLAIN;
					}
					catch(NoSuchMethodError e)// 非weblogic与APUSIC或其他类型的服务器
					{
						request = new RefreshRequestWrapper(req);
						serverKind = KIND_PLAIN;
					}
					catch(Exception e)// 找不到相关系统环境的类（可能是Weblogic或Apusic对象创建异常）
					{
						request = new RefreshRequestWrapper(req);
						serverKind = KIND_PLAIN;
					}
			}

			// 没有进行特殊WRAPPER处理的其他类型，例如TOMCAT，使用内部的Response对象。
			if(wrapper == null && responses != null && responses.length > 0)
			{
				// One RefreshResponse fills both slots. It is attached to the wrapper so that
				// RefreshRequestWrapper.setURL can reset it between redirects.
				RefreshResponse refreshResponse = new RefreshResponse();
				if(request instanceof RefreshRequestWrapper)
					((RefreshRequestWrapper)request).setResponse(refreshResponse);
				responses[0] = refreshResponse;
				if(responses.length >= 2)
					responses[1] = refreshResponse;
			}
		}
		catch(Exception e)
		{
			LOG.error("获取请求异常。请求对象：" + request, e);
		}
		return request;
	}

	/**
	 * 直接系统调用刷新静态文件，不进行多线程刷新。
	 * 
	 * @param url
	 *            调用的URL地址。
	 * @param saveFiles
	 *            保存生成的页面到文件。
	 * @param originalData
	 *            将输出的原始数据放入数组0号元素，不需要时可为null。
	 */
	public boolean localExecute(String url, boolean saveFiles, String[] originalData)
	{
		// Same as the four-argument form, with no error buffer.
		return localExecute(url, saveFiles, originalData, null);
	}

	/**
	 * 直接系统调用刷新静态文件，不进行多线程刷新。
	 * 
	 * @param url
	 *            调用的URL地址。
	 * @param saveFiles
	 *            保存生成的页面到文件。
	 * @param originalData
	 *            将输出的原始数据放入数组0号元素，不需要时可为null。
	 */
	public boolean localExecute(String url, boolean saveFiles, String[] originalData, StringBuffer error)
	{
		// Runs one URL in-process. It builds the fake request, finds the rule, includes the page
		// into a FileCaptureResponseWrapper and follows redirects. It then optionally writes the
		// file and the list entry and copies the captured output. Returns false on any early
		// failure or a failed write.
		HttpServletRequest request = null;
		HttpServletResponse response = null;
		FileCaptureResponseWrapper wrapper = null;
		HttpServletResponse[] responses = new HttpServletResponse[2];
		RequestDispatcher dispatcher = null;
		Method getStatus = null;
		boolean rtnValue = true;

		try
		{
			// Slot 0 of responses is the container-level response or null, and slot 1 is the
			// response pages write into.
			request = createRequest(url, responses);
			if(request == null)
			{
				if(error != null)
					error.append("无法获取本地请求对象。");
				return false;
			}
			response = responses[0];
			HttpServletResponse realResponse = responses[1];

			CaptureSetting crn = null;
			int iii = 0;

			// 获取路径部分
			String u = extractPath(url, defaultUrl);
			// 找到设置
			if(rules == null)
			{
				errorMessage = contextName + " 刷新静态时发现静态设置列表为null！";
				LOG.error(errorMessage);
				if(error != null)
					error.append(errorMessage);
				return false;
			}

			for(iii = 0; iii < rules.size(); iii++)
			{
				crn = (CaptureSetting)rules.get(iii);
				if(crn.isAllowedName(u))
					break;
			}
			// Without saveFiles, a URL outside every rule still runs. crn is then the last rule in
			// the list, and its default URL path and change-URL flag configure the wrapper.
			if(saveFiles && iii >= rules.size())
			{
				LOG.error("没有配置静态：" + url);
				if(error != null)
					error.append("没有配置静态：").append(url);
				return false;
			}

			// 将绝对地址转换为相对地址
			String u1 = relativePath(request, url);
			// u1 still carries the query string of the relative URL when the dispatcher is
			// requested.
			dispatcher = servletContext.getRequestDispatcher(u1);
			if(url == null || dispatcher == null)
			{
				LOG.error("刷新的地址无效：" + url + " -> " + u1);
				if(error != null)
					error.append("地址无效：").append(url).append(" -> ").append(u1);
				return false;
			}

			// The wrapper writes through realResponse, the object in slot 1.
			wrapper = new FileCaptureResponseWrapper(this, request, realResponse, rules, encoding, crn.getDefaultURLPath(), crn.isChangeURL());
			// With no container response, the wrapper is pushed into realResponse through a public
			// setResponse(HttpServletResponseWrapper) found by reflection. If that method is
			// missing, the error is logged and the include still runs.
			if(response == null)
			{
				Class[] types = new Class[]
				{
					HttpServletResponseWrapper.class
				};
				Object[] values = new Object[]
				{
					wrapper
				};

				try
				{
					Method method = realResponse.getClass().getMethod("setResponse", types);
					method.invoke(realResponse, values);
				}
				catch(NoSuchMethodException e)
				{
					LOG.error("设置FileCaptureResponseWrapper异常", e);
				}
				catch(Exception e)
				{
					LOG.error("设置FileCaptureResponseWrapper异常", e);
				}
			}
			try
			{
				// With a container response, the wrapper goes to include directly. Otherwise the
				// include writes to the wrapper's real response, and response is then set to
				// realResponse for the status checks.
				if(response != null)
					dispatcher.include(request, wrapper);
				else
				{
					dispatcher.include(request, wrapper.getRealResponse());
					response = realResponse;
				}
			}
			catch(AbstractMethodError e)
			{
				// Include errors are logged and processing continues with whatever output was
				// produced.
				LOG.error("刷新静态时执行页面异常。", e);
				if(response == null)
					response = realResponse;
			}
			catch(Exception e)
			{
				LOG.error("刷新静态时执行页面异常。", e);
				if(response == null)
					response = realResponse;
			}

			try
			{
				// getStatus is looked up by reflection because HttpServletResponse declares it
				// only from Servlet 3.0 on. Without it, redirects are not followed.
				getStatus = response.getClass().getMethod("getStatus", (Class[])null);
			}
			catch(ClassCastException e)
			{
				LOG.error("Response: " + response + "没有getStatus()方法", e);
			}
			catch(NoSuchMethodError e)
			{
				LOG.error("Response: " + response + "没有getStatus()方法", e);
			}
			catch(NoSuchMethodException e)
			{
				LOG.error("Response: " + response + "没有getStatus()方法", e);
			}
			// 如果存在getStatus方法，可以进行分析处理跳转。
			if(getStatus != null)
			{
				Class[] getHeearParams =
				{
					String.class
				};
				Object[] getHearParamValues =
				{
					"Location"
				};
				String lastDirection = null;
				// On status 200 or 302, a location is read from the Location header or, failing
				// that, from a redirect recorded by the wrapper. The request is re-pointed there
				// and the page included again. The loop stops on any other status, when neither
				// source gives a location, or when the Location header repeats the previous one.
				// Example: a page redirecting to "/b.jsp" is included a second time with the
				// request set to "/b.jsp".
				while(true)
				{
					Integer status = null;
					Method getHeader = null;
					try
					{
						status = (Integer)getStatus.invoke(response, (Object[])null);
						getHeader = response.getClass().getMethod("getHeader", getHeearParams);
					}
					catch(ClassCastException e)
					{
						status = new Integer(HttpServletResponse.SC_OK);
						LOG.error("Response: " + response + "获取状态异常。", e);
					}
					catch(NoSuchMethodError e)
					{
						status = new Integer(HttpServletResponse.SC_OK);
						LOG.error("Response: " + response + "获取状态异常。", e);
					}
					catch(NoSuchMethodException e)
					{
						status = new Integer(HttpServletResponse.SC_OK);
						LOG.error("Response: " + response + "获取状态异常。", e);
					}
					catch(InvocationTargetException e)
					{
						status = new Integer(HttpServletResponse.SC_OK);
						LOG.error("Response: " + response + "获取状态异常。", e);
					}
					catch(IllegalAccessException e)
					{
						status = new Integer(HttpServletResponse.SC_OK);
						LOG.error("Response: " + response + "获取状态异常。", e);
					}

					// Without getHeader the loop cannot read Location, so it stops.
					if(getHeader == null)
					{
						LOG.error("响应对象" + response + "没有getHeader()方法。");
						break;
					}
					// 仅处理200：OK、302跳转状态。
					if(status.intValue() != HttpServletResponse.SC_OK && status.intValue() != HttpServletResponse.SC_MOVED_TEMPORARILY)
					{
						LOG.error("返回的状态未处理：" + status);
						break;
					}
					String location = null;
					try
					{
						location = (String)getHeader.invoke(response, getHearParamValues);
					}
					catch(ClassCastException e)
					{
						location = null;
						LOG.error("Response: " + response + "获取重定向地址异常。", e);
					}
					catch(NoSuchMethodError e)
					{
						location = null;
						LOG.error("Response: " + response + "获取重定向地址异常。", e);
					}
					catch(InvocationTargetException e)
					{
						location = null;
						LOG.error("Response: " + response + "获取重定向地址异常。", e);
					}
					catch(IllegalAccessException e)
					{
						location = null;
						LOG.error("Response: " + response + "获取重定向地址异常。", e);
					}

					// The wrapper's recorded redirect is cleared before use so the same redirect
					// is not followed twice.
					if(location == null || location.length() == 0)// 响应头中没有重定向
					{
						location = wrapper.getRedirectURL();
						if(location == null || location.length() == 0)// 封装对象也没有截获到重定向
						{
							break;
						}
						wrapper.setRedirectURL(null);
					}
					// 重定向地址与上次相同时停止，避免重复处理
					else if(location.equals(lastDirection))
					{
						break;
					}

					// 进行程序跳转处理
					LOG.error("刷新时重定向到：" + location);
					// The three known wrapper types are re-pointed in place. Any other request
					// type restarts localExecute with the new location through the three-argument
					// form, so the error buffer is not passed on.
					if(request instanceof Weblogic100ServletRequestWrapper)
						((Weblogic100ServletRequestWrapper)request).setURL(location);
					else if(request instanceof Weblogic814ServletRequestWrapper)
						((Weblogic814ServletRequestWrapper)request).setURL(location);
					else if(request instanceof RefreshRequestWrapper)
						((RefreshRequestWrapper)request).setURL(location);
					else
						return localExecute(location, saveFiles, originalData); // 递归执行新的重定向地址
					// The same dispatcher is reused; setURL on a RefreshRequestWrapper has already
					// reset its attached response.
					dispatcher.include(request, wrapper);
					lastDirection = location;
				}
			}
			else
				// 请求对象没有getStatus方法
				LOG.error("请求对象没有getStatus方法：" + response);

			// 要求生成静态。
			if(saveFiles)
			{
				// The file name is computed from the request as it stands after redirects and from
				// u1, the relative form of the URL passed in.
				String fileName = crn.getCaptureFileName(request, u1);
				if(fileName == null)
				{
					LOG.error("发现非法刷新请求" + u1);
					if(error != null)
						error.append("发现非法刷新请求").append(u1);
					return false;
				}

				String pathName = crn.getCaptureFilePath(fileName);
				// This write takes no per-file lock and records nothing in captureInfos. A rule
				// with a positive interval therefore still regenerates the page on the next
				// ordinary request.
				String tempPath = pathName + System.currentTimeMillis();
				if(wrapper.writeFile(tempPath))
				{
					// 移动临时文件到最终名称
					fileOperation.moveFile(tempPath, pathName);
				}
				else
				{
					rtnValue = false;
					if(error != null)
						error.append("写入文件失败：").append(tempPath);
				}
				// 在列表中保存生成文件的列表。
				if(!this.noFillList && !crn.hasRequestError())
				{
					// The list entry uses the context path plus u1 as the page URL.
					saveToList(request.getContextPath() + u1, crn.getProtDirPath(), fileName);
				}

			}

			// 要求保存原生数据。
			if(originalData != null)
			{
				// Copies the captured output into originalData[0].
				wrapper.writeOriginalData(originalData);
			}
		}
		catch(Exception e)
		{
			LOG.error("执行地址异常。请求对象：" + request, e);
			if(error != null)
				error.append("执行地址异常:").append(e.getMessage());
			return false;
		}
		return rtnValue;
	}

	/**
	 * Records a temporary permission for ip lasting time milliseconds, unless ip is already
	 * trusted or local. Always returns true, also for a null or empty ip. Entries are keyed by
	 * expiry time, so a grant with the same expiry as an existing one replaces that entry.
	 */
	public boolean addPermission(String ip, long time)
	{
		if(ip != null && ip.length() > 0)
		{
			for(int i = 0; i < trustIps.size(); i++)
			{
				String trustIp = trustIps.getString(i);
				if(ip.equals(trustIp))
				{
					return true;
				}
				if(trustIp.charAt(trustIp.length() - 1) == '.' && ip.startsWith(trustIp))
					return true;
			}
			for(int i = 0; i < localIps.size(); i++)
			{
				if(ip.equals(localIps.getString(i)))
					return true;
			}
			synchronized(permissions)
			{
				// The expiry is now plus time, e.g. time 60000 grants access for one minute.
				// checkPermission purges expired entries.
				permissions.put(new Long(System.currentTimeMillis() + time), ip);
			}
		}
		return true;
	}

	public boolean hasPermission(HttpServletRequest request)
	{
		return checkPermission(request, null);
	}

	private boolean checkPermission(HttpServletRequest request, String permissionName)
	{
		// Checks run in order. Access is open when neither checksession nor trustip is configured,
		// or when the session carries the checksession attribute. Then come trusted addresses,
		// matched exactly or by dotted prefix, then unexpired temporary grants, then this host's
		// own addresses. Denials are logged with permissionName or a default label, the request,
		// the client and the user agent.
		HttpSession session = request.getSession(false);
		if((checkSession == null && trustIps.size() == 0) || (session != null && session.getAttribute(checkSession) != null))
			return true;
		String ip = request.getRemoteAddr();

		// 判断是否受信任IP
		for(int i = 0; i < trustIps.size(); i++)
		{
			String trustIp = trustIps.getString(i);
			if(ip.equals(trustIps.get(i)))
			{
				return true;
			}
			if(trustIp.charAt(trustIp.length() - 1) == '.' && ip.startsWith(trustIp))
				return true;
		}

		// 检查临时许可
		if(permissions.size() > 0)
		{
			// Expired grants are removed while scanning, under the same permissions lock that
			// addPermission takes.
			long time = System.currentTimeMillis();
			synchronized(permissions)
			{
				Iterator iter = permissions.keySet().iterator();
				while(iter != null && iter.hasNext())
				{
					Long expireTime = (Long)iter.next();
					if(expireTime < time)
					{
						iter.remove();
					}
					else if(ip.equals((String)permissions.get(expireTime)))
						return true;
				}
			}
		}

		// 判断是否本机IP
		for(int i = 0; i < localIps.size(); i++)
		{
			// This host's own addresses are checked last, after the temporary grants.
			if(ip.equals(localIps.get(i)))
			{
				return true;
			}
		}

		StringBuffer log = new StringBuffer();
		if(permissionName != null)
			log.append(permissionName).append(':');
		else
			log.append("无权限操作：");
		log.append(request.getRequestURI());
		if(request.getQueryString() != null && request.getQueryString().length() > 0)
			log.append('?');
		log.append(request.getQueryString()).append(" 客户IP:").append(request.getRemoteAddr()).append(" 客户域名:").append(request.getRemoteHost()).append(" 域名:").append(request.getServerName()).append(" 浏览器:").append(request.getHeader("User-Agent"));
		LOG.error(log.toString());
		return false;
	}

	/**
	 * 清除静态的执行对象
	 */
	private class CleanCaptureFileThread extends Thread
	{
		/** 正在工作的任务列表 */
		private Hashtable workingTasks = new Hashtable();

		/** 正在工作的任务参数列表 */
		private Hashtable taskParams = new Hashtable();

		/** 已完成任务的结果列表 */
		private Hashtable completeMsgs = new Hashtable();

		/**
		 * Makes each multi-table update one step: removing a finished task from both working
		 * tables and storing its result, or adding a task to both.
		 */
		private byte[] lock = new byte[0];

		private FileCaptureFilter target;

		/**
		 * The thread is configured and started inside the constructor, so creating it is enough.
		 */
		public CleanCaptureFileThread(FileCaptureFilter target)
		{
			super();
			this.target = target;
			setup();
			start();
		}

		private void setup()
		{
			try
			{
				setPriority(NORM_PRIORITY);
			}
			catch(NullPointerException e)
			{}
			catch(SecurityException e)
			{}

			try
			{
				// A daemon thread does not keep the JVM alive if destroy is never called.
				setDaemon(true);
			}
			catch(Exception e)
			{}

			setName("静态清理线程" + contextName);
		}

		/**
		 * Every 5 seconds, processes all queued tasks in turn and stores each result under its
		 * task key for getCompleteTaskMsg. An interrupt during sleep sets the interrupt flag
		 * again, which ends the loop; destroy relies on this.
		 */
		public void run()
		{
			while(!this.isInterrupted())
			{
				try
				{
					Enumeration enumer = workingTasks.keys();
					while(enumer.hasMoreElements())
					{
						try
						{
							String task = (String)enumer.nextElement();
							LOG.info("开始清除文件：" + task);
							StringList clr = target.cleanCaptures((String)workingTasks.get(task), (Hashtable)taskParams.get(task));
							LOG.info("文件清除完成共" + clr.size() + "个文件:" + task);
							synchronized(lock)
							{
								// 完成一个任务，将从任务列表中删除记录
								workingTasks.remove(task);
								taskParams.remove(task);

								// 将执行的信息添加到执行后记录中。
								completeMsgs.put(task, clr);
							}
						}
						catch(Exception e)
						{
							LOG.error("清除静态文件处理异常。", e);
						}
					}

					// 处理完当前任务后休眠5秒。
					sleep(5000L);
				}
				catch(InterruptedException er)
				{
					// 恢复中断标志以结束线程
					interrupt();
				}
				catch(Exception e)
				{
					LOG.error("清除静态文件线程异常。", e);
				}
			}
		}

		/**
		 * The key is the url followed by "&name=value" for each parameter in Hashtable order, e.g.
		 * "/news/&id=5". A key that is already queued is not added again; the filter's
		 * errorMessage is set and the same key is returned.
		 */
		public String addCleanCaptureFileTask(String url, Hashtable params)
		{
			StringBuffer pp = new StringBuffer();
			pp.append(url);
			Enumeration names = params.keys();
			while(names.hasMoreElements())
			{
				String name = (String)names.nextElement();
				pp.append('&');
				pp.append(name).append('=').append(params.get(name));
			}
			String key = pp.toString();
			if(workingTasks.containsKey(key))
				target.errorMessage = "已经存在。";
			else
				synchronized(lock)
				{
					workingTasks.put(key, url);
					taskParams.put(key, params);
				}

			return key;
		}

		/**
		 * Results are handed out once and removed on read. A missing result sets the filter's
		 * errorMessage.
		 */
		public StringList getCompleteTaskMsg(String key)
		{
			StringList cm = (StringList)completeMsgs.get(key);
			if(cm != null)
			{
				synchronized(lock)
				{
					completeMsgs.remove(key);
				}
			}
			else
				errorMessage = "任务不存在或已完成。";
			return cm;
		}

		/**
		 * Both key listings are snapshots taken without the lock.
		 */
		public StringList getAllCompleteTaskKey()
		{
			StringList list = new StringList();
			Enumeration enumer = completeMsgs.keys();
			while(enumer.hasMoreElements())
			{
				list.add((String)enumer.nextElement());
			}
			return list;
		}

		public StringList getAllWorkingTaskKey()
		{
			StringList list = new StringList();
			Enumeration enumer = workingTasks.keys();
			while(enumer.hasMoreElements())
			{
				list.add((String)enumer.nextElement());
			}
			return list;
		}
	}

	/**
	 * <b>功能描述</b><br>
	 * 支持按目录层级匹配的静态文件过滤
	 */
	private class CaptureFileFilter implements FileFilter
	{
		/**
		 * Regex that the file name, or the last path segment, must match in full.
		 */
		private String fileNamePattern = null;

		/**
		 * Regexes for the directory levels below baseDir, outermost first. Null or empty means
		 * only file names are checked.
		 */
		private StringList dirPatterns = null;

		/**
		 * Absolute path of the listed directory; paths are made relative to it before being split
		 * into levels.
		 */
		private String baseDir = null;

		public CaptureFileFilter()
		{
			super();
		}

		public CaptureFileFilter(File dir)
		{
			super();
			if(dir != null)
			{
				baseDir = dir.getAbsolutePath();
			}
			else
				LOG.error("构造静态插件删除静态文件过滤器时指定的文件对象为空！");
		}

		/**
		 * Without directory patterns, only files are accepted, by a full regex match of their
		 * name. With directory patterns, the path relative to baseDir is split into segments. Each
		 * segment but the last must match the pattern at its depth; the last is matched against
		 * the directory pattern at that depth for a directory, or against fileNamePattern for a
		 * file. With dirPatterns [news] and file pattern "a.*", both base/news and
		 * base/news/a1.html are accepted.
		 */
		public boolean accept(File file)
		{
			if(file.isFile() && (dirPatterns == null || dirPatterns.size() <= 0))
			{
				String name = file.getName();
				return matchesName(fileNamePattern, name);
			}
			else if(dirPatterns != null && dirPatterns.size() > 0)
			{
				String name = file.getAbsolutePath();
				if(baseDir != null && baseDir.length() > 0)
				{
					if(!name.startsWith(baseDir))
					{
						return false;
					}
					name = name.substring(baseDir.length());
					if(name.startsWith(File.separator))
						name = name.substring(1);
				}
				String[] s;
				if(File.separatorChar == '\\')
					s = name.split("\\\\");
				else
					s = name.split(File.separator);
				int i = 1;
				for(; i < s.length; i++)
				{
					if(!matchesName(dirPatterns.getString(i - 1), s[i - 1]))
						return false;
				}
				if(file.isDirectory())
					return matchesName(dirPatterns.getString(i - 1), s[i - 1]);
				else
					return matchesName(fileNamePattern, s[i - 1]);
			}
			else
				return false;
		}

		/**
		 * Compiles the pattern on every call and requires a whole-string match. A null or invalid
		 * pattern is logged and counts as no match.
		 */
		private boolean matchesName(String pattern, String name)
		{
			try
			{
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(name);
				return m.matches();
			}
			catch(Exception e)
			{
				LOG.error(pattern + "匹配异常：" + name, e);
			}
			return false;
		}

		public void setFilterPattern(String pattern)
		{
			if(pattern == null)
				return;
			while(true)
			{
				if(pattern.startsWith("/"))
				{
					pattern = pattern.substring(1);
				}
				else if(pattern.startsWith("\\\\"))
				{
					pattern = pattern.substring(2);
				}
				else
					break;
			}
			if(pattern.indexOf("\\\\") >= 0 || pattern.indexOf('/') >= 0)
			{
				StringList list;
				if(pattern.indexOf('/') > 0)
				{
					list = new StringList(pattern.split("/"));
				}
				else if(pattern.indexOf("\\\\") > 0)
				{
					list = new StringList();
					int j = 0;
					int i = pattern.indexOf("\\\\");
					while(i >= 0)
					{
						list.add(pattern.substring(j, i));
						j = i + 2;
						i = pattern.indexOf("\\\\", j);
					}
					list.add(pattern.substring(j, pattern.length()));
				}
				else
				{
					fileNamePattern = pattern;
					return;
				}

				// A reused filter clears its previous directory patterns, so levels from an
				// earlier pattern do not remain.
				if(dirPatterns == null)
				{
					dirPatterns = new StringList(list.size());
				}
				else
				{
					dirPatterns.clear();
				}

				for(int i = 1; i < list.size(); i++)
				{
					dirPatterns.add(list.get(i - 1));
				}

				fileNamePattern = list.getString(list.size() - 1);

				if(list.size() > 1)
				{
					if(baseDir == null || baseDir.length() == 0)
					{
						LOG.warn("程序调用错误！需要通过目录匹配，但程序构造时没有指定有效的基本目录。");
					}
				}
			}
			else
				fileNamePattern = pattern;
		}

		/**
		 * Never returns null; an unset pattern becomes the empty string.
		 */
		public String getFileName()
		{
			if(fileNamePattern == null)
				fileNamePattern = "";
			return fileNamePattern;
		}
	}

	/**
	 * 捕获静态信息描述
	 */
	private class CaptureInfo
	{
		/** 最近一次捕获文件的时间 */
		public long m_lCaptureTime;

		/** 删除时间延时长度，单位毫秒 */
		public long m_lAutoDeleteTime;

		/** 本次捕获静态的刷新间隔 */
		public long m_lInterval;

		/** 生成静态的对象 */
		public FileCaptureFilter m_filterCurrent;

		/**
		 * doFilter passes the rule interval and either the error or the normal auto-delete time.
		 */
		public CaptureInfo(long curTime, long interval, long autoDeleteTime, FileCaptureFilter currentFilter)
		{
			this.m_lCaptureTime = curTime;
			this.m_lAutoDeleteTime = autoDeleteTime;
			this.m_lInterval = interval;
			this.m_filterCurrent = currentFilter;
		}
	}

	/**
	 * Minimal in-memory session for fake requests. Only getAttribute, setAttribute and
	 * getAttributeNames keep data, while removal and invalidation do nothing. Attributes therefore
	 * last as long as the session stays in refreshSessionMap.
	 */
	private class RefreshSession implements HttpSession
	{
		private long lastAccessed;

		private String id;

		private HashMap attributes;

		public RefreshSession()
		{
			super();
			attributes = new HashMap();
			lastAccessed = System.currentTimeMillis();
			// The id is the construction time in milliseconds as text;
			// RefreshRequest.getRequestedSessionId returns it.
			id = String.valueOf(lastAccessed);
		}

		public Object getAttribute(String name)
		{
			if(attributes == null)
				return null;
			else
				return attributes.get(name);
		}

		public Enumeration getAttributeNames()
		{
			if(attributes == null)
				return Collections.enumeration((new HashMap()).keySet());
			else
				return Collections.enumeration(attributes.keySet());
		}

		public long getCreationTime()
		{
			return 0;
		}

		public String getId()
		{
			return id;
		}

		public long getLastAccessedTime()
		{
			return lastAccessed;
		}

		public int getMaxInactiveInterval()
		{
			return 0;
		}

		public ServletContext getServletContext()
		{
			return servletContext;
		}

		public HttpSessionContext getSessionContext()
		{
			return null;
		}

		public Object getValue(String arg0)
		{
			return null;
		}

		public String[] getValueNames()
		{
			return new String[] {};
		}

		public void invalidate()
		{
		}

		public boolean isNew()
		{
			return false;
		}

		public void putValue(String arg0, Object arg1)
		{
		}

		public void removeAttribute(String arg0)
		{
		}

		public void removeValue(String arg0)
		{
		}

		public void setAttribute(String name, Object value)
		{
			attributes.put(name, value);
		}

		public void setMaxInactiveInterval(int arg0)
		{
		}
	}

	/**
	 * Response for fake requests. Body bytes collect in memory; only the status set by
	 * sendRedirect and headers set through setHeader are kept. Other status, header, error and
	 * content setters are ignored. localExecute reads getStatus and getHeader("Location") from it
	 * by reflection to follow redirects.
	 */
	private class RefreshResponse implements HttpServletResponse
	{
		private class ServletOutputStreamImpl extends ServletOutputStream
		{
			/**
			 * Receives everything the page writes; a ByteArrayOutputStream by default, replaceable
			 * through init.
			 */
			private OutputStream os = new ByteArrayOutputStream();

			public ServletOutputStreamImpl()
			{ /* do nothing */
			}

			public OutputStream getOutputStream()
			{
				if(os == null)
					os = new ByteArrayOutputStream();
				return os;
			}

			/**
			 * Decodes the buffer with the platform default charset.
			 */
			public String toString()
			{
				if(os instanceof ByteArrayOutputStream)
					return new String(((ByteArrayOutputStream)os).toByteArray());
				else
					return os.toString();
			}

			public void init(OutputStream o)
			{
				if(o != null)
					os = o;
				else
					os = new ByteArrayOutputStream();
			}

			public final void write(int i) throws IOException
			{
				if(os != null)
					os.write(i);
			}

			public final void write(byte[] b, int off, int len) throws IOException
			{
				if(os != null)
					os.write(b, off, len);
			}

			public final void flush() throws IOException
			{
				if(os != null)
					os.flush();
			}

			/**
			 * close is a no-op, so the buffer stays readable after a page closes its stream.
			 */
			public final void close() throws IOException
			{ /* do nothing */
			}

			public String getContentType()
			{
				return "text/html";
			}

			public void setCharacterEncoding(String charset)
			{
			}

			@Override
			public boolean isReady()
			{
				// Reports not ready and ignores write listeners, so asynchronous non-blocking
				// output is not offered to pages.
				return false;
			}

			public void setWriteListener(WriteListener listener)
			{
			}
		}

		private HttpSession session = new RefreshSession();

		private final ServletOutputStreamImpl outputStream;

		private final PrintWriter writer;

		private int status = HttpServletResponse.SC_OK;

		private String statusMessage;

		private HashMap headers;

		public RefreshResponse()
		{
			super();
			headers = new HashMap();
			this.outputStream = new ServletOutputStreamImpl();
			// The PrintWriter wraps the same buffer without auto-flush. Text written through
			// getWriter reaches the buffer only once the writer is flushed.
			this.writer = new PrintWriter(outputStream.getOutputStream());
		}

		public void addCookie(Cookie arg0)
		{
		}

		public void addDateHeader(String arg0, long arg1)
		{
		}

		public void addHeader(String name, String value)
		{
		}

		public void addIntHeader(String arg0, int arg1)
		{
		}

		public boolean containsHeader(String arg0)
		{
			return false;
		}

		/** 没有客户端会话可以附加，地址原样返回。 */
		public String encodeRedirectUrl(String arg0)
		{
			return arg0;
		}

		public String encodeRedirectURL(String arg0)
		{
			return arg0;
		}

		public String encodeUrl(String arg0)
		{
			return arg0;
		}

		public String encodeURL(String arg0)
		{
			return arg0;
		}

		public void sendError(int arg0, String arg1) throws IOException
		{
		}

		public void sendError(int arg0) throws IOException
		{
		}

		/**
		 * Sets status 302 and a Location header, which localExecute's redirect loop then reads.
		 */
		public void sendRedirect(String location) throws IOException
		{
			// 设置头location地址记录
			status = HttpServletResponse.SC_MOVED_TEMPORARILY;
			setHeader("Location", location);
		}

		public void setDateHeader(String arg0, long arg1)
		{
		}

		public void setHeader(String name, String value)
		{
			headers.put(name, value);
		}

		public void setIntHeader(String arg0, int arg1)
		{
		}

		public void setStatus(int sc, String sm)
		{
		}

		public void setStatus(int sc)
		{
		}

		public void flushBuffer() throws IOException
		{
		}

		public int getBufferSize()
		{
			return 0;
		}

		/**
		 * Returns the filter's configured encoding, which is null when init dropped it.
		 */
		public String getCharacterEncoding()
		{
			return encoding;
		}

		public Locale getLocale()
		{
			return null;
		}

		public ServletOutputStream getOutputStream() throws IOException
		{
			return outputStream;
		}

		public PrintWriter getWriter() throws IOException
		{
			return writer;
		}

		public boolean isCommitted()
		{
			return false;
		}

		/**
		 * Restores status 200 and clears the headers but keeps the body. resetBuffer does nothing,
		 * so output from before a redirect stays in the buffer.
		 */
		public void reset()
		{
			status = HttpServletResponse.SC_OK;
			this.statusMessage = null;
			headers.clear();
		}

		public void resetBuffer()
		{
		}

		public void setBufferSize(int arg0)
		{
		}

		public void setContentLength(int arg0)
		{
		}

		public void setContentType(String arg0)
		{
		}

		public void setLocale(Locale arg0)
		{
		}

		public String getContentType()
		{
			return "text/html";
		}

		public void setCharacterEncoding(String charset)
		{
		}

		public int getStatus()
		{
			return status;
		}

		public Collection getHeaderNames()
		{
			return headers != null ? headers.keySet() : new ArrayList();
		}

		/**
		 * Returns null for an absent header, but an empty list when there is no header map.
		 */
		public Collection getHeaders(String name)
		{
			if(headers == null)
				return new ArrayList();
			Object value = headers.get(name);
			return value != null ? Collections.singletonList(value) : null;
		}

		public String getHeader(String name)
		{
			return headers != null ? (String)headers.get(name) : null;
		}

		public void setContentLengthLong(long len)
		{
		}
	}

	/**
	 * Fake GET request built from a URL string. parseUrl derives scheme, host, port, URI, query,
	 * parameters, path info and servlet path, and attaches a session shared by all fake requests
	 * for the same host. Most header, cookie, identity and body methods return null, zero or
	 * false, and the address methods return fixed values.
	 */
	private class RefreshRequest implements HttpServletRequest
	{
		/**
		 * Set by getRequestDispatcher to the dispatched path; removeAttribute will not remove it.
		 */
		private static final String SERVLET_PATH_ATTR = "javax.servlet.include.servlet_path";

		/**
		 * Reading this attribute name always yields DISPATCHER_TYPE_VALUE.
		 */
		private static final String DISPATCHER_TYPE_ATTR = "org.apache.catalina.core.DISPATCHER_TYPE";

		private String url;

		private String scheme;

		private String serverName;

		private int serverPort;

		private String queryString;

		private String contextPath;

		private String pathInfo;

		private String characterEncoding;

		private String requestUri;

		private StringBuffer requestUrl;

		private String servletPath;

		private HttpSession session;

		private HashMap parameters;

		private HashMap attributes;

		public RefreshRequest(String url)
		{
			super();
			characterEncoding = encoding;
			requestUrl = new StringBuffer();
			parameters = new HashMap();
			attributes = new HashMap();
			// The context path comes from the servlet context's display name, e.g. "shop" gives
			// "/shop", not from a container request.
			contextPath = "/" + servletContext.getServletContextName();
			setURL(url);
		}

		/**
		 * Runs on construction and on each setURL. Attributes are cleared first, so a re-pointed
		 * request starts without the previous attributes.
		 */
		private void parseUrl()
		{
			// 清空所有的自定义属性数据，以保证安全。
			attributes.clear();
			int i = 0, j = 0;

			// 获取协议、域名、端口信息，i为路径部分的开始位置
			i = url.indexOf("://");
			// Without "://", the earlier scheme, host and port are kept, defaulting to http, an
			// empty host and 80. A relative redirect such as "/b.jsp" therefore stays on the same
			// host.
			if(i <= 0)
			{
				if(scheme == null)
					scheme = "http";
				if(serverName == null)
					serverName = "";
				if(serverPort <= 0)
					serverPort = 80;
				i = url.indexOf('/');
				if(i < 0)
					i = url.length();
			}
			else
			{
				scheme = url.substring(0, i);
				j = url.indexOf(':', i + 3);
				if(j > 0)
				{
					serverName = url.substring(i + 3, j);
					i = url.indexOf('/', j);
					String port;
					if(i > 0)
						port = url.substring(j + 1, i);
					else
					{
						port = url.substring(j + 1);
						i = url.length();
					}
					try
					{
						serverPort = Integer.parseInt(port);
					}
					catch(Exception e)
					{
						serverPort = 80;
					}
				}
				else
				{
					// Without a port, the host runs to the next slash or to the end, and the port
					// is 80.
					j = url.indexOf('/', i + 3);
					if(j > 0)
					{
						serverName = url.substring(i + 3, j);
						i = j;
					}
					else
					{
						serverName = url.substring(i + 3);
						i = url.length();
					}
					serverPort = 80;
				}
			}

			// 获取其他部分
			if(i >= url.length())
			{
				// A URL with no path part maps to URI "/" with no parameters.
				requestUri = "/";
				queryString = "";
				parameters.clear();
			}
			else
			{
				j = url.indexOf('?', i);
				if(j > 0)
				{
					requestUri = url.substring(i, j);
					queryString = url.substring(j + 1);
				}
				else
				{
					requestUri = url.substring(i);
					queryString = "";
				}
				// Pairs are split on '&' and '=' without URL-decoding. "a=1&a=2&b" gives a=[1,2]
				// and b=[""], and "c=x=y" keeps only "x".
				String[] q = queryString.split("\\&");
				Hashtable map = new Hashtable();
				parameters.clear();
				for(int k = 0; k < q.length; k++)
				{
					String[] p = q[k].split("=");
					if(p.length >= 1)
					{
						StringList list;
						if(map.containsKey(p[0]))
							list = (StringList)map.get(p[0]);
						else
							list = new StringList(2);
						if(p.length >= 2)
							list.add(p[1]);
						else
							list.add("");
						map.put(p[0], list);
					}
				}
				Enumeration keys = map.keys();
				while(keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					StringList v = (StringList)map.get(key);
					parameters.put(key, v.toArray());
				}
			}

			// Path info is the URI without the context path. When its last segment has no dot, the
			// first segment becomes the servlet path. E.g. "/shop/news/list" gives servlet path
			// "/news" and path info "/list", while "/shop/news/a.jsp" gives an empty servlet path
			// and path info "/news/a.jsp".
			if(requestUri.startsWith(contextPath))
				pathInfo = requestUri.substring(contextPath.length());
			else
				pathInfo = requestUri;
			if(pathInfo.lastIndexOf('.') <= pathInfo.lastIndexOf('/'))
			{
				i = pathInfo.indexOf('/', 1);
				if(i > 0)
				{
					servletPath = pathInfo.substring(0, i);
					pathInfo = pathInfo.substring(i);
				}
				else
					servletPath = "";
			}
			else
				servletPath = "";
			requestUrl.delete(0, requestUrl.length());

			// The request URL omits the port when it is 80, and is just the URI when the host is
			// empty.
			if(scheme.length() > 0 && serverName.length() > 0)
			{
				requestUrl.append(scheme).append("://").append(serverName);
				if(serverPort != 80)
					requestUrl.append(':').append(serverPort);
			}
			requestUrl.append(requestUri);

			if(serverName != null)
			{
				String host = serverName.trim().toLowerCase();
				while(host.startsWith("www."))
					host = host.substring(4);
				synchronized(refreshSessionMap)
				{
					if(refreshSessionMap.containsKey(host))
						session = (HttpSession)refreshSessionMap.get(host);
					else
					{
						// 会话过多时清理没有属性的会话
						if(refreshSessionMap.size() > 10000)
						{
							// Above 10000 sessions, those without attributes are dropped before
							// the new one is added.
							Iterator itor = refreshSessionMap.values().iterator();
							HttpSession hostSession;
							if(itor != null)
								while(itor.hasNext())
								{
									hostSession = (HttpSession)itor.next();
									if(hostSession == null || !hostSession.getAttributeNames().hasMoreElements())
										itor.remove();
								}
						}
						session = new RefreshSession();
						refreshSessionMap.put(host, session);
					}
				}
			}
			else
				session = new RefreshSession();

		}

		/**
		 * A null URL is treated as empty and parsed like one without scheme or path.
		 */
		public void setURL(String url)
		{
			this.url = url;
			if(this.url == null)
			{
				this.url = "";
			}
			parseUrl();
		}

		public String getAuthType()
		{
			return null;
		}

		public String getContextPath()
		{
			return contextPath;
		}

		public Cookie[] getCookies()
		{
			return null;
		}

		public long getDateHeader(String arg0)
		{
			return 0;
		}

		public String getHeader(String arg0)
		{
			return null;
		}

		public Enumeration getHeaderNames()
		{
			return null;
		}

		public Enumeration getHeaders(String arg0)
		{
			return null;
		}

		public int getIntHeader(String arg0)
		{
			return 0;
		}

		public String getMethod()
		{
			return "GET";
		}

		public String getPathInfo()
		{
			return pathInfo;
		}

		public String getPathTranslated()
		{
			return null;
		}

		public String getQueryString()
		{
			return queryString;
		}

		public String getRemoteUser()
		{
			return null;
		}

		public String getRequestedSessionId()
		{
			return session.getId();
		}

		public String getRequestURI()
		{
			return requestUri;
		}

		public StringBuffer getRequestURL()
		{
			return requestUrl;
		}

		public String getServletPath()
		{
			return servletPath;
		}

		public HttpSession getSession()
		{
			return session;
		}

		public HttpSession getSession(boolean arg0)
		{
			return session;
		}

		public Principal getUserPrincipal()
		{
			return null;
		}

		public boolean isRequestedSessionIdFromCookie()
		{
			return false;
		}

		public boolean isRequestedSessionIdFromUrl()
		{
			return false;
		}

		public boolean isRequestedSessionIdFromURL()
		{
			return false;
		}

		public boolean isRequestedSessionIdValid()
		{
			return false;
		}

		public boolean isUserInRole(String arg0)
		{
			return false;
		}

		/**
		 * The dispatcher-type name gets a fixed answer; all other names are looked up in the
		 * attribute map.
		 */
		public Object getAttribute(String arg0)
		{
			if(attributes == null)
				return null;
			else if(DISPATCHER_TYPE_ATTR.equals(arg0))
				return DISPATCHER_TYPE_VALUE;
			else
				return attributes.get(arg0);
		}

		public Enumeration getAttributeNames()
		{
			if(attributes == null)
				return Collections.enumeration((new HashMap()).keySet());
			else
				return Collections.enumeration(attributes.keySet());
		}

		public String getCharacterEncoding()
		{
			return characterEncoding;
		}

		public int getContentLength()
		{
			return 0;
		}

		public String getContentType()
		{
			return null;
		}

		public ServletInputStream getInputStream() throws IOException
		{
			return null;
		}

		public Locale getLocale()
		{
			return null;
		}

		public Enumeration getLocales()
		{
			return null;
		}

		public String getParameter(String arg0)
		{
			String[] v = getParameterValues(arg0);
			if(v == null || v.length == 0)
				return null;
			else
				return v[0];
		}

		public Map getParameterMap()
		{
			return Collections.unmodifiableMap(parameters != null ? parameters : new HashMap());
		}

		public Enumeration getParameterNames()
		{
			if(parameters == null)
				return Collections.enumeration((new HashMap()).keySet());
			else
				return Collections.enumeration(parameters.keySet());
		}

		public String[] getParameterValues(String arg0)
		{
			return parameters == null ? null : (String[])parameters.get(arg0);
		}

		public String getProtocol()
		{
			return "HTTP/1.1";
		}

		public BufferedReader getReader() throws IOException
		{
			return null;
		}

		public String getRealPath(String newUrl)
		{
			return servletContext.getRealPath(newUrl);
		}

		public String getRemoteAddr()
		{
			return "127.0.0.2";
		}

		public String getRemoteHost()
		{
			return "127.0.0.2";
		}

		/**
		 * Records the dispatched path under SERVLET_PATH_ATTR before returning the context's
		 * dispatcher.
		 */
		public RequestDispatcher getRequestDispatcher(String arg0)
		{
			this.setAttribute(SERVLET_PATH_ATTR, arg0);
			return servletContext.getRequestDispatcher(arg0);
		}

		public String getScheme()
		{
			return scheme;
		}

		public String getServerName()
		{
			return serverName;
		}

		public int getServerPort()
		{
			return serverPort;
		}

		public boolean isSecure()
		{
			return false;
		}

		/**
		 * A page cannot remove the recorded servlet path through removeAttribute, but parseUrl
		 * still clears it.
		 */
		public void removeAttribute(String name)
		{
			if(!SERVLET_PATH_ATTR.equals(name))
				attributes.remove(name);
		}

		/**
		 * Setting the attribute "setURL" re-points the request, so code holding only the
		 * ServletRequest interface can reuse it for another URL.
		 */
		public void setAttribute(String name, Object value)
		{
			if("setURL".equals(name))
				setURL((String)value);
			else
				attributes.put(name, value);
		}

		public void setCharacterEncoding(String newEncoding) throws UnsupportedEncodingException
		{
			this.characterEncoding = newEncoding;
		}

		@Override
		public String getLocalAddr()
		{
			return "127.0.0.1";
		}

		@Override
		public String getLocalName()
		{
			return "localhost";
		}

		@Override
		public int getLocalPort()
		{
			return 80;
		}

		@Override
		public int getRemotePort()
		{
			return 80;
		}

		// servlet3.0新增API
		@Override
		public boolean authenticate(HttpServletResponse response) throws IOException, ServletException
		{
			return false;
		}

		@Override
		public Part getPart(String name) throws IOException, IllegalStateException, ServletException
		{
			return null;
		}

		@Override
		public Collection getParts() throws IOException, IllegalStateException, ServletException
		{
			return new ArrayList();
		}

		@Override
		public void login(String username, String password) throws ServletException
		{
		}

		@Override
		public void logout() throws ServletException
		{
		}

		@Override
		public AsyncContext getAsyncContext()
		{
			return null;
		}

		@Override
		public DispatcherType getDispatcherType()
		{
			return DispatcherType.REQUEST;
		}

		@Override
		public ServletContext getServletContext()
		{
			return servletContext;
		}

		@Override
		public boolean isAsyncStarted()
		{
			return false;
		}

		@Override
		public boolean isAsyncSupported()
		{
			return false;
		}

		@Override
		public AsyncContext startAsync()
		{
			return null;
		}

		@Override
		public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
		{
			return null;
		}

		@Override
		public long getContentLengthLong()
		{
			return 0;
		}

		@Override
		public String changeSessionId()
		{
			return null;
		}

		@Override
		public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException
		{
			return null;
		}
	}

	/**
	 * Wraps a request and forwards each overridden call to target when it is set, else to the
	 * wrapped request. A response can be attached so that setURL resets it between redirects.
	 */
	private class RefreshRequestWrapper extends HttpServletRequestWrapper
	{
		HttpServletRequest target = null;

		HttpServletResponse response = null;

		/**
		 * Here target is the wrapped request itself.
		 */
		public RefreshRequestWrapper(HttpServletRequest request)
		{
			super(request);
			target = request;
		}

		/**
		 * target may differ from the wrapped request; overridden calls then read from target.
		 */
		public RefreshRequestWrapper(HttpServletRequest request, HttpServletRequest target)
		{
			super(request);
			this.target = target;
		}

		public void setResponse(HttpServletResponse response)
		{
			this.response = response;
		}

		/**
		 * Re-points target through a public setURL(String) found by reflection; a target without
		 * one is silently left unchanged. The attached response is then reset, so the next include
		 * starts with status 200 and no headers.
		 */
		public void setURL(String url)
		{
			Class[] types = new Class[]
			{
				String.class
			};
			Object[] values = new Object[]
			{
				url
			};

			try
			{
				Method method = target.getClass().getMethod("setURL", types);
				method.invoke(target, values);
			}
			catch(ClassCastException e)
			{}
			catch(NoSuchMethodError e)
			{}
			catch(NoSuchMethodException e)
			{}
			catch(InvocationTargetException e)
			{
				LOG.error("调用刷新对象的getURL方法异常。", e);
			}
			catch(IllegalAccessException e)
			{
				LOG.error("不允许调用刷新对象的getURL方法异常。", e);
			}
			if(response != null)
			{
				response.resetBuffer();
				response.reset();
			}
		}

		public String getAuthType()
		{
			if(target == null)
				return super.getAuthType();
			else
				return target.getAuthType();
		}

		public String getContextPath()
		{
			if(target == null)
				return super.getContextPath();
			else
				return target.getContextPath();
		}

		public Cookie[] getCookies()
		{
			if(target == null)
				return super.getCookies();
			else
				return target.getCookies();
		}

		public long getDateHeader(String arg0)
		{
			if(target == null)
				return super.getDateHeader(arg0);
			else
				return target.getDateHeader(arg0);
		}

		public String getHeader(String arg0)
		{
			if(target == null)
				return super.getHeader(arg0);
			else
				return target.getHeader(arg0);
		}

		public Enumeration getHeaderNames()
		{
			if(target == null)
				return super.getHeaderNames();
			else
				return target.getHeaderNames();
		}

		public Enumeration getHeaders(String arg0)
		{
			if(target == null)
				return super.getHeaders(arg0);
			else
				return target.getHeaders(arg0);
		}

		public int getIntHeader(String arg0)
		{
			if(target == null)
				return super.getIntHeader(arg0);
			else
				return target.getIntHeader(arg0);
		}

		public String getMethod()
		{
			if(target == null)
				return super.getMethod();
			else
				return target.getMethod();
		}

		public String getPathInfo()
		{
			if(target == null)
				return super.getPathInfo();
			else
				return target.getPathInfo();
		}

		public String getPathTranslated()
		{
			if(target == null)
				return super.getPathTranslated();
			else
				return target.getPathTranslated();
		}

		public String getQueryString()
		{
			if(target == null)
				return super.getQueryString();
			else
				return target.getQueryString();
		}

		public String getRemoteUser()
		{
			if(target == null)
				return super.getRemoteUser();
			else
				return target.getRemoteUser();
		}

		public String getRequestedSessionId()
		{
			if(target == null)
				return super.getRequestedSessionId();
			else
				return target.getRequestedSessionId();
		}

		public String getRequestURI()
		{
			if(target == null)
				return super.getRequestURI();
			else
				return target.getRequestURI();
		}

		/**
		 * If the wrapped request fails to build its URL, an empty StringBuffer is returned in
		 * place of the failure.
		 */
		public StringBuffer getRequestURL()
		{
			if(target == null)
			{
				try
				{
					return super.getRequestURL();
				}
				catch(NullPointerException ex)
				{
					LOG.info("Request父类获取getRequestURL出现空指针:" + super.getClass());
				}
				catch(Exception ex)
				{
					LOG.info("Request父类获取getRequestURL异常:" + ex.getMessage(), ex);
				}
				return new StringBuffer();
			}
			else
				return target.getRequestURL();
		}

		public String getServletPath()
		{
			if(target == null)
				return super.getServletPath();
			else
				return target.getServletPath();
		}

		public HttpSession getSession()
		{
			if(target == null)
				return super.getSession();
			else
				return target.getSession();
		}

		public HttpSession getSession(boolean arg0)
		{
			if(target == null)
				return super.getSession(arg0);
			else
				return target.getSession(arg0);
		}

		public Principal getUserPrincipal()
		{
			if(target == null)
				return super.getUserPrincipal();
			else
				return target.getUserPrincipal();
		}

		public boolean isRequestedSessionIdFromCookie()
		{
			if(target == null)
				return super.isRequestedSessionIdFromCookie();
			else
				return target.isRequestedSessionIdFromCookie();
		}

		public boolean isRequestedSessionIdFromUrl()
		{
			if(target == null)
				return super.isRequestedSessionIdFromUrl();
			else
				return target.isRequestedSessionIdFromUrl();
		}

		public boolean isRequestedSessionIdFromURL()
		{
			if(target == null)
				return super.isRequestedSessionIdFromURL();
			else
				return target.isRequestedSessionIdFromURL();
		}

		public boolean isRequestedSessionIdValid()
		{
			if(target == null)
				return super.isRequestedSessionIdValid();
			else
				return target.isRequestedSessionIdValid();
		}

		public boolean isUserInRole(String arg0)
		{
			if(target == null)
				return super.isUserInRole(arg0);
			else
				return target.isUserInRole(arg0);
		}

		public Object getAttribute(String arg0)
		{
			if(target == null)
				return super.getAttribute(arg0);
			else
				return target.getAttribute(arg0);
		}

		public Enumeration getAttributeNames()
		{
			if(target == null)
				return super.getAttributeNames();
			else
				return target.getAttributeNames();
		}

		public String getCharacterEncoding()
		{
			if(target == null)
				return super.getCharacterEncoding();
			else
				return target.getCharacterEncoding();
		}

		public int getContentLength()
		{
			if(target == null)
				return super.getContentLength();
			else
				return target.getContentLength();
		}

		public String getContentType()
		{
			if(target == null)
				return super.getContentType();
			else
				return target.getContentType();
		}

		public ServletInputStream getInputStream() throws IOException
		{
			if(target == null)
				return super.getInputStream();
			else
				return target.getInputStream();
		}

		public Locale getLocale()
		{
			if(target == null)
				return super.getLocale();
			else
				return target.getLocale();
		}

		public Enumeration getLocales()
		{
			if(target == null)
				return super.getLocales();
			else
				return target.getLocales();
		}

		public String getParameter(String arg0)
		{
			if(target == null)
				return super.getParameter(arg0);
			else
				return target.getParameter(arg0);
		}

		public Map getParameterMap()
		{
			if(target == null)
				return super.getParameterMap();
			else
				return target.getParameterMap();
		}

		public Enumeration getParameterNames()
		{
			if(target == null)
				return super.getParameterNames();
			else
				return target.getParameterNames();
		}

		public String[] getParameterValues(String arg0)
		{
			if(target == null)
				return super.getParameterValues(arg0);
			else
				return target.getParameterValues(arg0);
		}

		public String getProtocol()
		{
			if(target == null)
				return super.getProtocol();
			else
				return target.getProtocol();
		}

		public BufferedReader getReader() throws IOException
		{
			if(target == null)
				return super.getReader();
			else
				return target.getReader();
		}

		public String getRealPath(String arg0)
		{
			if(target == null)
				return super.getRealPath(arg0);
			else
				return target.getRealPath(arg0);
		}

		public String getRemoteAddr()
		{
			if(target == null)
				return super.getRemoteAddr();
			else
				return target.getRemoteAddr();
		}

		public String getRemoteHost()
		{
			if(target == null)
				return super.getRemoteHost();
			else
				return target.getRemoteHost();
		}

		/**
		 * When target is a RefreshRequest, this also records the dispatched path as an attribute.
		 */
		public RequestDispatcher getRequestDispatcher(String arg0)
		{
			if(target == null)
				return super.getRequestDispatcher(arg0);
			else
				return target.getRequestDispatcher(arg0);
		}

		public String getScheme()
		{
			if(target == null)
				return super.getScheme();
			else
				return target.getScheme();
		}

		public String getServerName()
		{
			if(target == null)
				return super.getServerName();
			else
				return target.getServerName();
		}

		public int getServerPort()
		{
			if(target == null)
				return super.getServerPort();
			else
				return target.getServerPort();
		}

		public boolean isSecure()
		{
			if(target == null)
				return super.isSecure();
			else
				return target.isSecure();
		}

		public void removeAttribute(String arg0)
		{
			if(target == null)
				super.removeAttribute(arg0);
			else
				target.removeAttribute(arg0);
		}

		public void setAttribute(String arg0, Object arg1)
		{
			if(target == null)
				super.setAttribute(arg0, arg1);
			else
				target.setAttribute(arg0, arg1);
		}

		public void setCharacterEncoding(String arg0) throws UnsupportedEncodingException
		{
			if(target == null)
				super.setCharacterEncoding(arg0);
			else
				target.setCharacterEncoding(arg0);
		}
	}
}
