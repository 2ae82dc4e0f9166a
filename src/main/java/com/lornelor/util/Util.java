/*
 * Static helpers: Replace passes through to StringUtils.replace, getAllIP lists the host's
 * interface addresses without duplicates, and XMLEncode escapes the five XML special characters.
 */
package com.lornelor.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具。
 */
public class Util {

	private static final Logger LOG = LoggerFactory.getLogger(Util.class);

	private Util() {
	}

	/**
	 * 替换字符串中所有出现的oldValue，line为空时返回null。
	 */
	public static String Replace(String line, String oldValue, String newValue) {
		return StringUtils.replace(line, oldValue, newValue);
	}

	/**
	 * 本机所有网络接口的地址（含回环地址），IPv6地址去掉“%”后的范围标识，以便与请求的远程地址比较。
	 */
	public static String[] getAllIP() {
		StringList ips = new StringList();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					String ip = addrs.nextElement().getHostAddress();
					// Removing the scope turns "fe80:0:0:0:0:0:0:1%1" into "fe80:0:0:0:0:0:0:1",
					// which can make two addresses equal, so the next step removes duplicates.
					int i = ip.indexOf('%');
					if (i >= 0) {
						ip = ip.substring(0, i);
					}
					if (!ips.contains(ip)) {
						ips.add(ip);
					}
				}
			}
		} catch (Exception e) {
			// On failure the addresses already gathered are kept.
			LOG.error("获取本机IP地址异常。", e);
		}
		if (!ips.contains("127.0.0.1")) {
			ips.add("127.0.0.1");
		}
		return ips.toStringArray();
	}

	/**
	 * 对XML文本中的特殊字符编码，null返回空串。
	 */
	public static String XMLEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '&' is handled in the same single pass as the others, so entities produced here are
			// never escaped twice: "a<b&c" becomes "a&lt;b&amp;c".
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
