/*
 * Holds string settings in a map and stores them as property elements, each with a name attribute,
 * in one XML file. loadResource picks the file and fills the map. The get and set methods work on
 * the map only. save() rewrites the whole file from the map. Every public method synchronizes on
 * the instance, so loading, saving and access never overlap. A sorted instance uses a TreeMap and
 * otherwise a LinkedHashMap, and that choice decides the element order in the saved file.
 */
package com.lornelor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 保存在XML文件中的键值设置，可被多个线程同时使用。
 * <p>
 * 文件格式（键是任意文本，所以放在属性中而不作元素名）：
 * <pre>
 * &lt;properties saved="保存日期"&gt;
 *   &lt;property name="键"&gt;值&lt;/property&gt;
 * &lt;/properties&gt;
 * </pre>
 */
public class XMLProperties {

	private static final Logger LOG = LoggerFactory.getLogger(XMLProperties.class);

	private final Map<String, String> properties;

	private final String dateFormat;

	/**
	 * Stays null until loadResource receives a name; save() fails while it is null.
	 */
	private File file = null;

	private boolean load = false;

	/**
	 * @param sorted true时按键排序保存，false时按加入的顺序保存
	 * @param dateFormat 文件中记录保存日期所用的格式（SimpleDateFormat）
	 */
	public XMLProperties(boolean sorted, String dateFormat) {
		if (sorted) {
			properties = new TreeMap<String, String>();
		} else {
			properties = new LinkedHashMap<String, String>();
		}
		// This format is used only for the saved attribute written by save().
		this.dateFormat = dateFormat == null || dateFormat.length() == 0 ? "yyyy-MM-dd HH:mm:ss" : dateFormat;
	}

	/**
	 * 读取设置文件，原有的设置被清除。文件名被记住，文件不存在时也是如此，save()会创建它。
	 * @param name 文件路径（绝对路径或相对工作目录）
	 * @param searchClassPath 文件不存在时，是否在类路径中查找同名资源（只用类路径上的普通文件）
	 */
	public synchronized void loadResource(String name, boolean searchClassPath) {
		// The map is cleared first, so a missing or unreadable file leaves no old settings behind.
		properties.clear();
		load = false;
		if (name == null || name.length() == 0) {
			file = null;
			return;
		}
		File f = new File(name);
		// The class path is searched only when the name is not already a file. The leading "/" is
		// removed because ClassLoader.getResource expects names without one.
		if (!f.isFile() && searchClassPath) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				cl = XMLProperties.class.getClassLoader();
			}
			URL url = cl.getResource(name.startsWith("/") ? name.substring(1) : name);
			// Only file: URLs are turned into a File that save() can write. For other URLs f stays
			// the original path.
			if (url != null && "file".equals(url.getProtocol())) {
				try {
					f = new File(url.toURI());
				} catch (Exception e) {
					LOG.warn("资源路径无法转为文件：" + url, e);
				}
			}
		}
		// The file is remembered even when it does not exist, so a later save() creates it.
		file = f;
		if (!f.isFile()) {
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
			// Property elements are found at any depth under the root, and when a name appears
			// twice the later value wins.
			NodeList nl = doc.getDocumentElement().getElementsByTagName("property");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				properties.put(e.getAttribute("name"), e.getTextContent());
			}
			// If parsing fails, load stays false but any entries added before the failure stay in
			// the map.
			load = true;
		} catch (Exception e) {
			LOG.error("读取设置文件失败：" + f.getAbsolutePath(), e);
		}
	}

	/**
	 * @return 最近一次loadResource是否读到了设置文件
	 */
	public synchronized boolean isLoad() {
		return load;
	}

	/**
	 * 把设置写入loadResource记住的文件，文件和上级目录不存在时创建。
	 * @return 成功返回true；没有文件名或写入失败返回false
	 */
	public synchronized boolean save() {
		if (file == null) {
			LOG.error("没有设置文件名，设置无法保存。");
			return false;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("properties");
			root.setAttribute("saved", new SimpleDateFormat(dateFormat).format(new Date()));
			doc.appendChild(root);
			for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> en = it.next();
				Element e = doc.createElement("property");
				e.setAttribute("name", en.getKey());
				e.setTextContent(en.getValue());
				root.appendChild(e);
			}
			// Using the absolute file gives a parent directory even for a bare relative name such
			// as "x.xml".
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				// The result of mkdirs is not checked; if it failed, the FileOutputStream below
				// throws and save() returns false.
				parent.mkdirs();
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// The stream is closed even when transform throws.
			OutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			LOG.error("保存设置文件失败：" + file.getAbsolutePath(), e);
			return false;
		}
	}

	/**
	 * @return 键的值，没有时返回null
	 */
	public synchronized String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * @return 键的整数值，没有或不是整数时返回defaultValue
	 */
	public synchronized long getPropertyLong(String name, long defaultValue) {
		String value = properties.get(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Spaces are trimmed first, so " 42 " gives 42, while "4.2" or "abc" gives
			// defaultValue.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 设置键值，value为null时删除此键。
	 */
	public synchronized void setProperty(String name, String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	/**
	 * The value is stored as a decimal string, which getPropertyLong parses back.
	 */
	public synchronized void setProperty(String name, long value) {
		properties.put(name, String.valueOf(value));
	}
}
