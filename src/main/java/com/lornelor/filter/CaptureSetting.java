/*
 * Holds one capture rule for a page-caching filter: which request URIs it covers, where cached
 * pages are written, which URL points at them, and how cached file names are built from a name
 * pattern. The constructor normalizes the raw settings by splitting the URI list into literals and
 * wildcard regexes, adding trailing separators and creating cache directories. getCaptureFileName
 * resolves the pattern's %variables% from a servlet request or a Hashtable, switching to the error
 * settings when a value is rejected, and records that switch in requestError. getCaptureURL and
 * getCaptureFilePath read requestError, so they only match a file name when called after
 * getCaptureFileName for the same request. getCaptureFileNamePattern turns the pattern into a
 * regex that matches the files it produces.
 */
package com.lornelor.filter;

import com.lornelor.util.FileOperation;
import com.lornelor.util.MD5;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CaptureSetting {
	private static Logger LOG = LoggerFactory.getLogger("com.lornelor.filter.CaptureSetting");
	
	private String uriPattern;		// 适用的页面地址，可以用逗号分隔，用*表示任意字串
	/**
	 * Holds every configured entry; a wildcard entry is stored here with its '*' removed,
	 * alongside its regex form in uriRegexList.
	 */
	private LinkedList uriList;		// 页面地址单词的队列对象
	private StringList uriRegexList;	// 页面地址正则表达式的队列对象
	private long interval;			// 可用的缓存时间，超过这个时间后页面将被重新生成
	private long autoDeleteTime;	// 文件自动清除的时间。
	private String protDirPath;		// 保存缓存文件的绝对路径
	private String urlPrefix;		// caching页面的Url前缀
	/**
	 * Replaced by the constructor only when a non-blank pattern is supplied.
	 */
	private String fileNamePattern = FileCaptureFilter.VAR_CAP_KEY;	// 保存缓存文件的命名规则
	private String fileExtension = "html";
	private boolean urlTrimFileName;	// 是否将缓存页面的文件名从URL中删去
	private String defaultURLPath;		// 连接的文件不存在时，显示的默人页面所在目录的路径
	private boolean changeURL;		// 是否让连接指向生成的缓存文件
	/**
	 * 处理请求发生错误时采用的参数，可能采用与正常时不同的参数
	 */
	private String errorProtDirPath;		// 保存缓存文件的绝对路径
	private String errorUrlPrefix;		// caching页面的Url前缀
	private String errorFileNamePattern = FileCaptureFilter.VAR_CAP_KEY;	// 保存缓存文件的命名规则
	private long errorAutoDeleteTime;	// 文件自动清除的时间。
	/**
	 * Instance-wide, not per request: each getCaptureFileName call overwrites it, and
	 * getCaptureURL and getCaptureFilePath read it to choose between the normal and error
	 * prefixes.
	 */
	private boolean requestError = false;	// 最后处理的请求是否出错
	
	public CaptureSetting(FilterConfig config, String uriPattern, String protDirPath, String urlPrefix, 
			String fileNamePattern, String fileExtension, String defaultURLPath, boolean urlTrimFileName, 
			boolean changeURL, long interval, long autoDeleteTime, String errorProtDirPath, String errorUrlPrefix,
			String errorFileNamePattern, long errorAutoDeleteTime) 
	{
		this.uriPattern = uriPattern;
		if (uriPattern != null && uriPattern.trim().length() > 0) {
			String[] arr = uriPattern.trim().replace('\\','/').split(",");
			if (arr != null && arr.length > 0) {
				
				for (int i=0; i<arr.length; i++) {
					if (arr[i] != null && arr[i].length() > 0) {
						if (uriList == null) uriList = new LinkedList();
						String value = null;
						if (arr[i].indexOf('*') >= 0) {
							String pat = arr[i].trim().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
							if (uriRegexList == null) uriRegexList = new StringList();
							uriRegexList.add(pat);
							value = arr[i].trim().replaceAll("\\*", "");
						} else {
							value = arr[i].trim();
						}
						uriList.add(value);
					}
				}
			}
		}
		// A supplied directory is trimmed and created through FileOperation; without one, the web
		// application's root real path is used.
		if (protDirPath != null && protDirPath.trim().length() != 0) {
			this.protDirPath = protDirPath.trim();
			FileOperation fo = new FileOperation();
			fo.createDir(this.protDirPath.trim());
		} else if (config != null) {
			this.protDirPath = config.getServletContext().getRealPath("/");
		} else {
			LOG.error("初始化静态参数设置类时没有指定过滤器参数。");
		}
		// The added separator follows the path's own style: "C:\cache" becomes "C:\cache\", while
		// "/var/cache" becomes "/var/cache/", so getCaptureFilePath can append a file name
		// directly.
		if (this.protDirPath != null && !this.protDirPath.endsWith("/") && !this.protDirPath.endsWith("\\")) {
			if (this.protDirPath.indexOf('\\') >= 0) this.protDirPath += '\\';
			else this.protDirPath += '/';
		} 
		// A blank prefix is stored as null, which getCaptureURL takes to mean the URI is returned
		// without a prefix.
		if (urlPrefix != null && urlPrefix.trim().length() != 0) this.urlPrefix = urlPrefix.trim();
		else this.urlPrefix = null;
		if (this.urlPrefix != null && !this.urlPrefix.endsWith("/")) this.urlPrefix += "/";
		if (fileNamePattern != null && fileNamePattern.trim().length() > 0) {
			this.fileNamePattern = fileNamePattern.trim();
			// Both slash kinds are converted to the platform separator, so a pattern written as
			// "news/%id%" becomes "news\%id%" on Windows.
			if ('/' != File.separatorChar) this.fileNamePattern = this.fileNamePattern.replace('/', File.separatorChar);
			if ('\\' != File.separatorChar) this.fileNamePattern = this.fileNamePattern.replace('\\', File.separatorChar);
		}
		if (this.fileNamePattern != null && this.fileNamePattern.length() == 0) this.fileNamePattern = null;
		if (fileExtension != null && fileExtension.trim().length() > 0) this.fileExtension = fileExtension;
		this.urlTrimFileName = urlTrimFileName;
		this.interval = interval;
		this.autoDeleteTime = autoDeleteTime;
		this.defaultURLPath = defaultURLPath;
		// Unlike the directory paths, this URL path always gets a forward slash.
		if (this.defaultURLPath != null && !this.defaultURLPath.endsWith("/")) this.defaultURLPath += "/"; 
		this.changeURL = changeURL;
		
		// The error settings are normalized exactly like the normal ones above, including
		// directory creation and the trailing separator.
		if (errorProtDirPath != null && errorProtDirPath.trim().length() != 0) {
			this.errorProtDirPath = errorProtDirPath.trim();
			FileOperation fo = new FileOperation();
			fo.createDir(this.errorProtDirPath.trim());
		} else if (config != null) {
			this.errorProtDirPath = config.getServletContext().getRealPath("/");
		} else {
			LOG.error("初始化静态参数设置类时没有指定过滤器参数。");
		}
		if (this.errorProtDirPath != null && !this.errorProtDirPath.endsWith("/") && !this.errorProtDirPath.endsWith("\\")) {
			if (this.errorProtDirPath.indexOf('\\') >= 0) this.errorProtDirPath += '\\';
			else this.errorProtDirPath += '/';
		} 
		if (errorUrlPrefix != null && errorUrlPrefix.trim().length() != 0) this.errorUrlPrefix = errorUrlPrefix.trim();
		else this.errorUrlPrefix = null;
		if (this.errorUrlPrefix != null && !this.errorUrlPrefix.endsWith("/")) this.errorUrlPrefix += "/";
		if (errorFileNamePattern != null && errorFileNamePattern.trim().length() > 0) {
			this.errorFileNamePattern = errorFileNamePattern.trim();
			if ('/' != File.separatorChar) this.errorFileNamePattern = this.errorFileNamePattern.replace('/', File.separatorChar);
			if ('\\' != File.separatorChar) this.errorFileNamePattern = this.errorFileNamePattern.replace('\\', File.separatorChar);
		}
		if (this.errorFileNamePattern != null && this.errorFileNamePattern.length() == 0) this.errorFileNamePattern = null;
		this.errorAutoDeleteTime = errorAutoDeleteTime;
	}
	// 地址与任一设定的页面地址或通配规则相符时返回true；未设定任何地址时总是返回true
	boolean isAllowedName(String value) 
	{
		// An empty or null address never matches, even when no addresses are configured.
		if (value == null || value.length() == 0) return false;
		if (uriList != null || uriRegexList != null) {
			boolean rst = true;
			if (uriList != null && uriList.contains(value)) {
				rst = false;
			}
			if (rst && uriRegexList != null) {
				int i = 0;
				// The empty-bodied loop stops at the first matching regex, so i below the list
				// size means a match was found.
				for (i=0; i<uriRegexList.size() && !value.matches(uriRegexList.getString(i)); i++) ;
				if (i < uriRegexList.size()) rst = false;
			}
			if (rst) return false;
		}
		return true;
	}
	public String getCaptureFileName(ServletRequest req, String uri)
	{
		// After resolution, a doubled platform separator is collapsed to one and any remaining
		// ".." is removed from the whole name.
		String[] oldValues = new String[] {File.separator + File.separatorChar, ".."};
		String[] newValues = new String[] {File.separator, ""};
		boolean[] rstValue = new boolean[1];
		String filename = resolveFileName(req, uri, fileNamePattern, urlPrefix, rstValue);
		// The error settings are tried only when the first resolution was rejected and the error
		// pattern or URL prefix actually differs; otherwise the rejected result is kept and
		// requestError is cleared.
		if (!(rstValue[0]) && (!fileNamePattern.equals(errorFileNamePattern)
				|| (urlPrefix == null ? errorUrlPrefix != null : !urlPrefix.equals(errorUrlPrefix)))) {
			filename = resolveFileName(req, uri, errorFileNamePattern, errorUrlPrefix, rstValue);
			requestError = true;
		} else requestError = false;
		filename = StringUtils.replace(filename, oldValues, newValues);
		return filename;
	}
	/**
	 * Builds the file name from the pattern, writing whether every variable value was acceptable
	 * into rst[0]; a rejected value makes it return null with rst[0] false.
	 */
	private String resolveFileName(ServletRequest req, String uri, String fileNamePattern, String urlPrefix, boolean[] rst) {
		String[] oldValues = new String[] {"\\", "/", ";", "<", ">", ".."};
		String[] newValues = new String[] {"", "", "", "", "", ""};
		boolean isAllowed = true;
		String pageName = null;
		String key = null;
		boolean isPageName = false;
		boolean isKey = false;
		if (fileNamePattern == null) {
			isPageName = false;
			isKey = false;
		} else {
			isPageName = (fileNamePattern.indexOf(FileCaptureFilter.VAR_CAP_URI) >= 0);
			isKey = (fileNamePattern.indexOf(FileCaptureFilter.VAR_CAP_KEY) >= 0);
			// When the URL prefix climbs directories with "/..", the variable in the pattern's
			// first directory segment is expected in the request; a missing value is only logged
			// and does not stop resolution.
			if (urlPrefix != null && urlPrefix.indexOf("/..") >= 0) {
				int begin = fileNamePattern.indexOf('/');
				if (begin < 0) begin = fileNamePattern.indexOf('\\');
				if (begin > 0) {
					String keyword = fileNamePattern.substring(0, begin);
					if ((begin = keyword.indexOf('%')) >= 0 ) {
						int end = keyword.indexOf('%', begin+1); 
						if (end > 0) {
							String tmpRes = keyword.substring(begin + 1, end);
							if (tmpRes.startsWith("ID_")) tmpRes = tmpRes.substring("ID_".length());
							if (tmpRes.startsWith("INT_")) tmpRes = tmpRes.substring("INT_".length());
							if (tmpRes.endsWith("_REQ")) tmpRes = tmpRes.substring(0, tmpRes.length() - "_REQ".length());
							String tmpVal = req.getParameter(tmpRes);
							if (tmpVal == null || tmpVal.length() == 0) 
								LOG.error("请求连接" + uri + "不包含参数" + tmpRes);
						}
					}
				}
			}
		}
		// The page name is everything after the last slash or backslash of the request URI,
		// extension included: "/app/news/view.jsp" gives "view.jsp".
		if (fileNamePattern == null || isPageName) {
			String tmpUri = ((HttpServletRequest)req).getRequestURI();
			int pos2 = tmpUri.lastIndexOf('.');
			int pos1 = tmpUri.lastIndexOf('/');
			int tmpPos = tmpUri.lastIndexOf('\\');
			if (pos1 < 0 || (pos1 >= 0 && pos1 < tmpPos)) pos1 = tmpPos;
			if (pos1 < 0) pos1 = 0;
			if (pos1 > pos2) pos2 = pos1; 
			if (isPageName) pageName = tmpUri.substring(pos1 >= 0 ? pos1 + 1 : 0);
		}
		// The key is MD5.hash of the uri argument, not of the request URI read above.
		if (isKey) key = MD5.hash(uri);
		String filename = null;
		if (fileNamePattern == null) {
			filename = key + "." + fileExtension;
		} else if (fileNamePattern.indexOf('%') >= 0) {
			// getSession(false) avoids creating a session just to look up variables; without one,
			// session attributes are skipped.
			HttpSession sess = ((HttpServletRequest)req).getSession(false);
			String tmpFileNamePattern = null;
			if (isPageName) tmpFileNamePattern = StringUtils.replace(fileNamePattern, FileCaptureFilter.VAR_CAP_URI, pageName);
			else tmpFileNamePattern = fileNamePattern;
			String tmpFileName = null;
			if (isKey) tmpFileName = StringUtils.replace(tmpFileNamePattern, FileCaptureFilter.VAR_CAP_KEY, key);
			else tmpFileName = tmpFileNamePattern;
			int pos1 = tmpFileName.indexOf('%');
			while (pos1 >= 0) {
				int pos2 = tmpFileName.indexOf('%',pos1 + 1);
				if (pos2 < 0) {
					pos1 = -1;
					continue;
				}
				String resName = tmpFileName.substring(pos1+1, pos2);
				String tmpRes = resName.trim();
				int tmpType = FileCaptureFilter.VAR_TYPE_ANY;
				// Prefix "ID_" or "INT_" selects a type check and suffix "_REQ" marks the value as
				// mandatory; "ID_user_REQ" looks up "user", checked as an ID and required.
				if (tmpRes.startsWith("ID_")) {
					tmpType = FileCaptureFilter.VAR_TYPE_ID;
					tmpRes = tmpRes.substring("ID_".length());
				} else if (tmpRes.startsWith("INT_")) {
					tmpType = FileCaptureFilter.VAR_TYPE_INT;
					tmpRes = tmpRes.substring("INT_".length());
				}
				boolean reqVar = false;
				if (tmpRes.endsWith("_REQ")) {
					reqVar = true;
					tmpRes = tmpRes.substring(0, tmpRes.length() - "_REQ".length());
				}
				// A non-empty request parameter wins; otherwise the request attribute, then the
				// session attribute, then the empty string is used.
				String resVal = req.getParameter(tmpRes);
				if (resVal != null && resVal.length() != 0) {
					// Parameter values containing "../" or "..\" end resolution at once, before
					// any type check.
					if (resVal.indexOf("../") >= 0 || resVal.indexOf("..\\") >= 0) {
						LOG.error("发现不允许的变量值！" + resVal + " 访问者IP：" + req.getRemoteAddr());
						if (rst != null && rst.length > 0) rst[0] = false;
						return null;
					}
				} else resVal = (String)req.getAttribute(tmpRes);
				if (resVal == null && sess != null) resVal = (String)sess.getAttribute(tmpRes);
				if (resVal == null) resVal = "";
				if (reqVar && resVal.length() == 0) isAllowed = false;
				try {
					switch (tmpType) {
					// ID values may hold only ASCII letters, digits, '-' and ':'; "ab-12:3" passes
					// and "a_b" is rejected.
					case FileCaptureFilter.VAR_TYPE_ID:
						if (resVal.length() > 0) {
							int len = resVal.length();
							for (int i=0; i<len; i++) {
								char charValue = resVal.charAt(i);
								if ((charValue < '0' || charValue > '9') && (charValue < 'a' || charValue > 'z') &&
								(charValue < 'A' || charValue > 'Z') && charValue != '-' && charValue != ':') {
									isAllowed = false;
									break;
								}
							}
						}
						break;
					case FileCaptureFilter.VAR_TYPE_INT:
						// The parsed number is discarded; a NumberFormatException from a value
						// like "12a" is caught below and rejects the value.
						if (resVal.length() > 0) Long.parseLong(resVal);
						break;
					default:
					}
				} catch (Exception ex) {
					isAllowed = false;
				}
				if (!isAllowed) {
					LOG.error("发现不允许的变量值！" + resVal + " 访问者IP：" + req.getRemoteAddr());
					if (rst != null && rst.length > 0) rst[0] = false;
					return null;
				}
				// Slashes, backslashes, ';', '<', '>' and ".." are stripped from the value, so
				// "a/b" is inserted as "ab" and cannot add directory levels.
				resVal = StringUtils.replace(resVal, oldValues, newValues);
				// This occurrence is replaced, and the scan goes on from the first '%' after the
				// value, so a value holding '%' is never read as a variable. For example
				// "list_%INT_page_REQ%" with page=3 gives "list_3.html" under the default
				// extension; without page the request is rejected.
				tmpFileName = tmpFileName.substring(0, pos1) + resVal + tmpFileName.substring(pos2 + 1);
				pos1 = tmpFileName.indexOf('%', pos1 + resVal.length());
			}
			filename = tmpFileName + "." + fileExtension;
		} else {
			filename = fileNamePattern + "." + fileExtension;
		}
		if (rst != null && rst.length > 0) rst[0] = isAllowed;
		return filename;
	}

	/**
	 * Same resolution and error fallback as the request version, with variables taken only from
	 * the given table.
	 */
	public String getCaptureFileName(String uri, Hashtable htb)
	{
		String[] oldValues = new String[] {File.separator + File.separatorChar, ".."};
		String[] newValues = new String[] {File.separator, ""};
		boolean[] rstValue = new boolean[1];
		String filename = resolveFileName(uri, htb, fileNamePattern, urlPrefix, rstValue);
		if (!(rstValue[0]) && (!fileNamePattern.equals(errorFileNamePattern)
				|| (urlPrefix == null ? errorUrlPrefix != null : !urlPrefix.equals(errorUrlPrefix)))) {
			filename = resolveFileName(uri, htb, errorFileNamePattern, errorUrlPrefix, rstValue);
			requestError = true;
		} else requestError = false;
		filename = StringUtils.replace(filename, oldValues, newValues);
		return filename;
	}

	/**
	 * Differs from the request version: the page name comes from the uri argument, ID values must
	 * be positive whole numbers, and a type or required-value failure still returns a file name
	 * with rst[0] set to false.
	 */
	private String resolveFileName(String uri, Hashtable htb, String fileNamePattern, String urlPrefix, boolean[] rst) {
		String[] oldValues = new String[] {"\\", "/", ";", "<", ">", ".."};
		String[] newValues = new String[] {"", "", "", "", "", ""};
		boolean isAllowed = true;
		String pageName = null;
		String key = null;
		boolean isPageName = false;
		boolean isKey = false;
		if (fileNamePattern == null) {
			isPageName = false;
			isKey = false;
		} else {
			isPageName = (fileNamePattern.indexOf(FileCaptureFilter.VAR_CAP_URI) >= 0);
			isKey = (fileNamePattern.indexOf(FileCaptureFilter.VAR_CAP_KEY) >= 0);
			if (urlPrefix != null && urlPrefix.indexOf("/..") >= 0) {
				int begin = fileNamePattern.indexOf('/');
				if (begin < 0) begin = fileNamePattern.indexOf('\\');
				if (begin > 0) {
					String keyword = fileNamePattern.substring(0, begin);
					if ((begin = keyword.indexOf('%')) >= 0 ) {
						int end = keyword.indexOf('%', begin+1); 
						if (end > 0) {
							String tmpRes = keyword.substring(begin + 1, end);
							if (tmpRes.startsWith("ID_")) tmpRes = tmpRes.substring("ID_".length());
							if (tmpRes.startsWith("INT_")) tmpRes = tmpRes.substring("INT_".length());
							if (tmpRes.endsWith("_REQ")) tmpRes = tmpRes.substring(0, tmpRes.length() - "_REQ".length());
							String tmpVal = (String)htb.get(tmpRes);
							if (tmpVal == null || tmpVal.length() == 0) 
								LOG.error("请求连接" + uri + "不包含参数" + tmpRes);
						}
					}
				}
			}
		}
		if (fileNamePattern == null || isPageName) {
			String tmpUri = null;
			// The query string is cut off first, so "news/view.jsp?id=3" gives the page name
			// "view.jsp".
			if (uri != null ) {
				int pos = uri.indexOf('?');
				if (pos > 0) tmpUri = uri.substring(0, pos);
				else tmpUri = uri;
			} else tmpUri = "";
			int pos2 = tmpUri.lastIndexOf('.');
			int pos1 = tmpUri.lastIndexOf('/');
			int tmpPos = tmpUri.lastIndexOf('\\');
			if (pos1 < 0 || (pos1 >= 0 && pos1 < tmpPos)) pos1 = tmpPos;
			if (pos1 < 0) pos1 = 0;
			if (pos1 > pos2) pos2 = pos1; 
			if (isPageName) pageName = tmpUri.substring(pos1 >= 0 ? pos1 + 1 : 0);
		}
		if (isKey) key = MD5.hash(uri);
		String filename = null;
		if (fileNamePattern == null) {
			filename = key + "." + fileExtension;
		} else if (fileNamePattern.indexOf('%') >= 0) {
			String tmpFileNamePattern = null;
			if (isPageName) tmpFileNamePattern = StringUtils.replace(fileNamePattern, FileCaptureFilter.VAR_CAP_URI, pageName);
			else tmpFileNamePattern = fileNamePattern;
			String tmpFileName = null;
			if (isKey) tmpFileName = StringUtils.replace(tmpFileNamePattern, FileCaptureFilter.VAR_CAP_KEY, key);
			else tmpFileName = tmpFileNamePattern;
			int pos1 = tmpFileName.indexOf('%');
			while (pos1 >= 0) {
				int pos2 = tmpFileName.indexOf('%',pos1 + 1);
				if (pos2 < 0) {
					pos1 = -1;
					continue;
				}
				String resName = tmpFileName.substring(pos1+1, pos2);
				String tmpRes = resName.trim();
				int tmpType = FileCaptureFilter.VAR_TYPE_ANY;
				if (tmpRes.startsWith("ID_")) {
					tmpType = FileCaptureFilter.VAR_TYPE_ID;
					tmpRes = tmpRes.substring("ID_".length());
				} else if (tmpRes.startsWith("INT_")) {
					tmpType = FileCaptureFilter.VAR_TYPE_INT;
					tmpRes = tmpRes.substring("INT_".length());
				}
				boolean reqVar = false;
				if (tmpRes.endsWith("_REQ")) {
					reqVar = true;
					tmpRes = tmpRes.substring(0, tmpRes.length() - "_REQ".length());
				}
				String resVal = (String)htb.get(tmpRes);
				if (resVal == null) resVal = (String)htb.get(tmpRes);
				else if (resVal.indexOf("../") >= 0 || resVal.indexOf("..\\") >= 0) {
					LOG.error("发现不允许的变量值！" + resVal);
					if (rst != null && rst.length > 0) rst[0] = false;
					return null;
				}
				if (resVal == null) resVal = "";
				if (reqVar && resVal.length() == 0) isAllowed = false;
				try {
					switch (tmpType) {
					case FileCaptureFilter.VAR_TYPE_ID:
						// An ID here must parse as a long greater than zero, so "0", "-5" and "ab"
						// are all rejected.
						if (resVal.length() > 0 && Long.parseLong(resVal) <= 0L) isAllowed = false;
						break;
					case FileCaptureFilter.VAR_TYPE_INT:
						if (resVal.length() > 0) Long.parseLong(resVal);
						break;
					default:
					}
				} catch (Exception ex) {
					isAllowed = false;
				}
				// A rejected value is still stripped and inserted; the rejection reaches the
				// caller only through rst[0] at the end.
				resVal = StringUtils.replace(resVal, oldValues, newValues);
				tmpFileName = tmpFileName.substring(0, pos1) + resVal + tmpFileName.substring(pos2 + 1);
				pos1 = tmpFileName.indexOf('%', pos1 + resVal.length());
			}
			filename = tmpFileName + "." + fileExtension;
		} else {
			filename = fileNamePattern + "." + fileExtension;
		}
		if (rst != null && rst.length > 0) rst[0] = isAllowed;
		return filename;
	}

	/**
	 * Maps a cached file's path to the URL that serves it, using the error URL prefix when the
	 * last getCaptureFileName call switched to the error settings.
	 */
	public String getCaptureURL(String uri)
	{
		uri = uri.replace('\\','/');
		if (isUrlTrimFileName()) {
			int pos = uri.lastIndexOf('/');
			if (pos >= 0) uri = uri.substring(pos + 1);
		}
		String prefix = null;
		if (requestError) prefix = getErrorUrlPrefix();
		else prefix = getUrlPrefix();
		if (prefix != null) {
			int pos = -1;
			// For "/cache/../", pos is 7, the index of the first dot, so cutting there leaves
			// "/cache/".
			if (prefix.endsWith("/..")) pos = prefix.length() - 2;
			else if (prefix.endsWith("/../")) pos = prefix.length() - 3;
			if (pos > 0) {
				String res = uri;
				// 每个"/.."去掉前缀的一级，同时去掉地址的一级目录
				while (pos > 0) {
					// Each "/../" cut from the prefix also drops the URI's first directory unless
					// the URI was already trimmed to its file name: prefix "/cache/../" with
					// "/news/a.html" gives "/cache/" plus "a.html".
					if (!isUrlTrimFileName()) {
						int pos2 = uri.indexOf('/', 1);
						if (pos2 > 0) uri = uri.substring(pos2+1);
					}
					prefix = prefix.substring(0, pos);
					if (prefix.endsWith("/../")) pos = prefix.length() - 3;
					else pos = -1;
				}
			}
			uri = prefix + uri;
		}
		// Called with "//" and "/", so a prefix ending in '/' joined to a URI starting with '/'
		// yields a single slash.
		uri = Util.Replace(uri, "//", "/");
		return uri;
	}
	/**
	 * Prefixes the file name with the normal or error cache directory chosen by requestError, then
	 * converts '/' to the platform separator and collapses doubled separators.
	 */
	public String getCaptureFilePath(String filename) 
	{
		String prefix = null;
		if (requestError) prefix = getErrorProtDirPath();
		else prefix = getProtDirPath();
		filename = prefix + filename;
		filename = filename.replace('/', File.separatorChar);
		filename = Util.Replace(filename, File.separator + File.separatorChar, File.separator);
		return filename;
	}
	/**
	 * Builds an anchored regex matching the cache file names this pattern produces; the htb
	 * entries supply fixed values or sub-regexes for the pattern's variables.
	 */
	public String getCaptureFileNamePattern(String uri, Hashtable htb) 
	{
		String escapedPattern = StringUtils.replace(fileNamePattern == null ? "" : fileNamePattern, "\\", "\\\\");
		// The key variable becomes an alphanumeric group, matching the letters and digits of a
		// hash.
		String regex = StringUtils.replace(escapedPattern, FileCaptureFilter.VAR_CAP_KEY, "([a-zA-Z\\d]*)");
		boolean hasURI = regex.indexOf(FileCaptureFilter.VAR_CAP_URI) >= 0;
		if (hasURI) {
			String tmpValue = null;
			if (uri == null || uri.trim().length() == 0) tmpValue = ".*";
			else {
				uri = uri.trim().replace('\\', '/');
				int pos2 = uri.indexOf('?');
				if (pos2 < 0) pos2 = uri.length();
				int pos1 = uri.lastIndexOf('/', pos2);
				if (pos1 < 0) pos1 = 0;
				// Only the last path segment before any query is kept, with dots escaped:
				// "/news/view.jsp?x=1" gives "view\.jsp".
				tmpValue = uri.substring(pos1 >= 0 ?pos1 + 1 : 0, pos2);
				tmpValue = StringUtils.replace(tmpValue, ".", "\\.");
			}
			regex = StringUtils.replace(regex, FileCaptureFilter.VAR_CAP_URI, tmpValue);
		}
		int pos = regex.indexOf('%');
		if (pos >= 0) {
			boolean hasHtb = false;
			if (htb != null && htb.size() > 0) hasHtb = true;
			pos = regex.indexOf('%');
			while (pos >= 0) {
				int pos2 = regex.indexOf('%', pos + 1);
				if (pos2 < 0) break;
				String key = regex.substring(pos + 1, pos2);
				String tmpValue = null;
				if (hasHtb) tmpValue = (String)htb.get(key);
				// A variable missing from htb matches anything; the exact value "\d*" is used as a
				// regex unchanged, and any other value is escaped to match literally.
				if (tmpValue == null || tmpValue.length() == 0) tmpValue = ".*";
				else if (!"\\d*".equals(tmpValue)) {
					tmpValue = StringUtils.replace(tmpValue, "\\", "\\\\");
					tmpValue = StringUtils.replace(tmpValue, ".", "\\.");
					tmpValue = StringUtils.replace(tmpValue, "*", "\\*");
					tmpValue = StringUtils.replace(tmpValue, "[", "\\[");
					tmpValue = StringUtils.replace(tmpValue, "]", "\\]");
				}
				// All occurrences of the same %name% are replaced at once, and the scan then
				// restarts from the first remaining '%'.
				regex = StringUtils.replace(regex, "%" + key + "%", tmpValue);
				pos = regex.indexOf('%');
			}
		}
		// For pattern "news_%id%" with htb {id="\d*"} and extension "html", the result is
		// "^news_\d*\.html$".
		return "^" + regex + "\\." + fileExtension + "$";
	}

	public String getProtDirPath() {
		return protDirPath;
	}

	public String getURIPattern() {
		return uriPattern;
	}
	public String getFileNamePattern() {
		return fileNamePattern;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public long getInterval() {
		return interval;
	}

	public long getAutoDeleteTime() {
		return autoDeleteTime;
	}

	public boolean isUrlTrimFileName() {
		return urlTrimFileName;
	}
	public boolean isChangeURL() {
		return changeURL;
	}

	public String getDefaultURLPath() {
		return defaultURLPath;
	}
	public String getErrorProtDirPath() {
		return errorProtDirPath;
	}
	public String getErrorUrlPrefix() {
		return errorUrlPrefix;
	}
	public long getErrorAutoDeleteTime() {
		return errorAutoDeleteTime;
	}
	/**
	 * Reflects only the most recent getCaptureFileName call on this instance.
	 */
	public boolean hasRequestError() {
		return requestError;
	}
}
