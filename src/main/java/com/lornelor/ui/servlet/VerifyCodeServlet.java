/*
 * Generates a random verification code for each request, stores it, and streams it back as a JPEG
 * picture with the text drawn over noise lines. The servlet reads its image size, colours,
 * character set, code length, expiry and debug flag from init parameters once in init, and service
 * then uses them for every request. service picks a length, builds the string, and stores it
 * lowercased either in the HTTP session or, when a "random" parameter is given, in a static map
 * keyed by that value. Other code reads map entries back through the static getValue, which treats
 * expired entries as empty. writeImage then paints and encodes the picture.
 */
package com.lornelor.ui.servlet;

import com.lornelor.util.FileOperation;
import com.lornelor.util.MultipartHttpServletRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyCodeServlet extends HttpServlet {
	static final long			serialVersionUID		= 1L;

	private static Logger		LOG						= LoggerFactory.getLogger("com.lornelor.ui.servlet.VerifyCodeServlet");

	/**
	 * Shared by every instance of the servlet and keyed by the request's "random" parameter;
	 * Hashtable makes single get/put/remove calls synchronized, while the expiry sweep in service
	 * also locks the map as a whole.
	 */
	private static Map<String, VerifyCode> CODES		= new Hashtable<String, VerifyCode>();
	public static final String	DEF_SESSION_ATTRIBUTE_NAME	= "validateCode";
	/**
	 * Static and mutable so that other classes can read the session attribute name set in init
	 * without holding the servlet instance.
	 */
	public static String		SESSION_ATTRIBUTE_NAME	= DEF_SESSION_ATTRIBUTE_NAME;
	public static final int		DEF_IMAGE_WIDTH			= 60;
	public static final int		DEF_IMAGE_HEIGHT		= 18;
	public static final int		DEF_FONT_HEIGHT			= 16;
	public static final int		DEF_COLOR_BACKGROUND_FROM	= 230;
	public static final int		DEF_COLOR_BACKGROUND_TO	= 255;
	public static final int		DEF_COLOR_FONT_FROM		= 220;
	public static final int		DEF_COLOR_FONT_TO		= 230;

	public static final int		STRING_TYPE_NUMERIC		= 1;
	public static final int		STRING_TYPE_LETTER		= 2;
	public static final int		STRING_TYPE_ASCII		= 3;
	public static final int		STRING_TYPE_NUMERIC_AND_LETTER	= 4;
	public static final int		STRING_TYPE_CHINESE		= 5;

	public static final int		DEF_CODE_MIN_LEN		= 3;
	public static final int		DEF_CODE_MAX_LEN		= 4;

	private static Random		random					= null;										//生成中文字符用的随机数

	////////////////
	// 初始化参数 //
	////////////////
	private long				defaultTimeout			= 1000 * 60;
	private String				sessionName				= DEF_SESSION_ATTRIBUTE_NAME;
	private int					imageWidth				= DEF_IMAGE_WIDTH;
	private int					imageHeight				= DEF_IMAGE_HEIGHT;
	private int					fontHeight				= DEF_FONT_HEIGHT;
	private int					colorBgFrom				= DEF_COLOR_BACKGROUND_FROM;
	private int					colorBgTo				= DEF_COLOR_BACKGROUND_TO;
	private int					colorFontFrom			= DEF_COLOR_FONT_FROM;
	private int					colorFontTo				= DEF_COLOR_FONT_TO;
	private int					stringType				= STRING_TYPE_NUMERIC;
	private int					codeMinLen				= DEF_CODE_MIN_LEN;
	private int					codeMaxLen				= DEF_CODE_MAX_LEN;
	/**
	 * Expiry window in milliseconds, used both for VerifyCode.isExpire and for how often service
	 * sweeps old entries.
	 */
	private long				timeout					= defaultTimeout;

	/**
	 * Time of the last sweep of CODES; 0 makes the first keyed request run a sweep.
	 */
	private long				lastClearTime			= 0;
	private boolean				debug					= false;													//是否调试模式。如果是调试模式，则本地访问的验证码全为1，否则为随机字符

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {

		super.init(servletConfig);

		// Each parameter below is optional: a missing or blank value keeps the default, and a
		// value that fails to parse is logged and also keeps the current value.
		String tmp = servletConfig.getInitParameter("session-name");
		if (tmp != null && tmp.trim().length() > 0) {
			sessionName = tmp.trim();
			SESSION_ATTRIBUTE_NAME = sessionName;
			LOG.info("session-name:{}", sessionName);
		}
		tmp = servletConfig.getInitParameter("image-width");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.imageWidth = Integer.parseInt(tmp);
				LOG.info("image-width:{}", imageWidth);
			} catch (Exception e) {
				LOG.warn("image-width 不是数字：{}，仍用 {}", tmp, imageWidth);
			}
		}
		tmp = servletConfig.getInitParameter("image-height");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.imageHeight = Integer.parseInt(tmp);
				LOG.info("image-height:{}", imageHeight);
			} catch (Exception e) {
				LOG.warn("image-height 不是数字：{}，仍用 {}", tmp, imageHeight);
			}
		}
		tmp = servletConfig.getInitParameter("font-height");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.fontHeight = Integer.parseInt(tmp);
				LOG.info("font-height:{}", fontHeight);
			} catch (Exception e) {
				LOG.warn("font-height 不是数字：{}，仍用 {}", tmp, fontHeight);
			}
		}
		tmp = servletConfig.getInitParameter("color-bg-from");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.colorBgFrom = Integer.parseInt(tmp);
				LOG.info("color-bg-from:{}", colorBgFrom);
			} catch (Exception e) {
				LOG.warn("color-bg-from 不是数字：{}，仍用 {}", tmp, colorBgFrom);
			}
		}
		tmp = servletConfig.getInitParameter("color-bg-to");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.colorBgTo = Integer.parseInt(tmp);
				LOG.info("color-bg-to:{}", colorBgTo);
			} catch (Exception e) {
				LOG.warn("color-bg-to 不是数字：{}，仍用 {}", tmp, colorBgTo);
			}
		}
		tmp = servletConfig.getInitParameter("color-font-from");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.colorFontFrom = Integer.parseInt(tmp);
				LOG.info("color-font-from:{}", colorFontFrom);
			} catch (Exception e) {
				LOG.warn("color-font-from 不是数字：{}，仍用 {}", tmp, colorFontFrom);
			}
		}
		tmp = servletConfig.getInitParameter("color-font-to");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.colorFontTo = Integer.parseInt(tmp);
				LOG.info("color-font-to:{}", colorFontTo);
			} catch (Exception e) {
				LOG.warn("color-font-to 不是数字：{}，仍用 {}", tmp, colorFontTo);
			}
		}
		tmp = servletConfig.getInitParameter("string-type");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.stringType = Integer.parseInt(tmp);
				LOG.info("string-type:{}", stringType);
			} catch (Exception e) {
				LOG.warn("string-type 不是数字：{}，仍用 {}", tmp, stringType);
			}
		}
		tmp = servletConfig.getInitParameter("code-min-len");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.codeMinLen = Integer.parseInt(tmp);
				LOG.info("code-min-len:{}", codeMinLen);
			} catch (Exception e) {
				LOG.warn("code-min-len 不是数字：{}，仍用 {}", tmp, codeMinLen);
			}
		}
		// Lengths below 2 are raised to 2. codeMaxLen gets no such floor; a maximum below the
		// minimum makes service always use codeMinLen.
		if (codeMinLen < 2) {
			codeMinLen = 2;
		}
		tmp = servletConfig.getInitParameter("code-max-len");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				this.codeMaxLen = Integer.parseInt(tmp);
				LOG.info("code-max-len:{}", codeMaxLen);
			} catch (Exception e) {
				LOG.warn("code-max-len 不是数字：{}，仍用 {}", tmp, codeMaxLen);
			}
		}

		tmp = servletConfig.getInitParameter("timeout");
		if (tmp != null && tmp.trim().length() > 0) {
			try {
				timeout = Long.parseLong(tmp);
				// Timeouts under 20 seconds fall back to the 60-second default rather than to the
				// value given.
				if (timeout < 20000) {
					timeout = defaultTimeout;
				}
				LOG.info("timeOut:{}", timeout);
			} catch (Exception e) {
				LOG.warn("timeout 不是数字：{}，仍用 {}", tmp, timeout);
			}
		}

		tmp = servletConfig.getInitParameter("debug");
		if (tmp != null && tmp.trim().length() > 0) {
			// Only the first character counts; any other leading character leaves debug at its
			// current value.
			char c = tmp.charAt(0);
			if (c == '0' || c == 'f' || c == 'F') {
				debug = false;
			} else if (c == '1' || c == 't' || c == 'T') {
				debug = true;
			}
		}
	}

	@Override
	public void destroy() {

		// CODES is static, so this clears codes stored through any instance.
		CODES.clear();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String key = request.getParameter("random");
		int len = 0;
		// With the defaults min 3 and max 4, dif is 1, so nextInt(100) % 2 gives 0 or 1 and the
		// length is 3 or 4.
		int dif = codeMaxLen - codeMinLen;
		if (dif > 0) {
			Random rand = new Random();
			int r = rand.nextInt(dif * 100) % (dif + 1);
			len = codeMinLen + r;
		} else {
			len = codeMinLen;
		}
		try {
			response.setContentType("image/bmp");
			response.addHeader("pragma", "NO-cache");
			response.addHeader("Cache-Control", "no-cache");
			response.addDateHeader("Expires", 0);
			String string = "";
			if (debug) {
				final String addr = MultipartHttpServletRequest.getRemoteAddr(request);
				// In debug mode only loopback callers (IPv4 or IPv6) get a code of codeMinLen "1"
				// characters; since codeMinLen is at least 2, the loop's first append already
				// yields "11".
				if (addr.equals("127.0.0.1") || "0:0:0:0:0:0:0:1".equals(addr)) {
					string = "1";
					while (true) {
						string += "1";
						if (string.length() >= codeMinLen) {
							break;
						}
					}
				}
			}
			if (string.length() == 0) {
				string = randomString(len);
			}
			// Without a "random" key the code lives in the session under the configured name; with
			// a key it goes into CODES. Either way the stored copy is lowercased while the picture
			// shows the original case.
			if (key == null) {
				request.getSession().setAttribute(sessionName, string.toLowerCase());
			} else {
				// The sweep runs at most once per timeout window. It iterates over a copied key
				// array so that removing entries does not disturb the iteration.
				if (System.currentTimeMillis() - lastClearTime > timeout) {
					synchronized (CODES) {
						for (String k : CODES.keySet().toArray(new String[0])) {
							VerifyCode vc = CODES.get(k);
							if (vc.isExpire()) {
								CODES.remove(k);
							}
						}
					}
					lastClearTime = System.currentTimeMillis();
				}
				VerifyCode vc = new VerifyCode(string.toLowerCase());
				CODES.put(key, vc);

				if (LOG.isTraceEnabled()) {
					LOG.trace("验证码：key={} val={} {}", key, vc.getValue(), string);
				}
			}

			writeImage(string, response, MultipartHttpServletRequest.getRemoteAddr(request));

		} catch (Throwable e) {
			LOG.warn("生成验证码时异常：{}", e.getMessage(), e);
		}
	}


	/**
	 * Paints the background, 155 short strokes in the font colour, each character in its own dark
	 * colour and random font, and 4 small black specks. It then encodes the picture as JPEG
	 * straight into the response stream.
	 */
	private void writeImage(String string, HttpServletResponse response, String ip) throws IOException {

		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		Random random = new Random();
		Graphics graphics = image.getGraphics();
		ImageOutputStream ioss = null;
		File tempFile = null;

		response.setContentType("image/jpeg");
		graphics.setColor(randomColor(colorBgFrom, colorBgTo));
		graphics.fillRect(0, 0, imageWidth, imageHeight);
		graphics.setFont(new Font("Times New Roman", Font.ITALIC, fontHeight + 2));
		graphics.setColor(randomColor(colorFontFrom, colorFontTo));
		int font = 12;
		int x = 0, y = 0;
		// font is the nominal 12-pixel slot per character. These strokes are at most 12 pixels
		// long in each axis.
		for (int i = 0; i < 155; i++) {
			x = random.nextInt(imageWidth);
			y = random.nextInt(imageHeight);
			int xl = random.nextInt(font);
			int yl = random.nextInt(font);
			graphics.drawLine(x, y, x + xl, y + yl);
		}

		int len = string.length();
		// ww is the horizontal slack left after giving each character a 12-pixel slot. Each
		// character takes a random share of it as its x offset. Example: width 60 and 4 characters
		// leave 12; the first character's offset is nextInt(12/4) = 0..2, and that amount is
		// subtracted before the next share is drawn.
		int ww = imageWidth - (font * len);
		for (int i = 1; i <= len; i++) {
			String s = string.substring(i - 1, i);
			Random rand = new Random();
			// Each RGB channel falls in 20..129, keeping the text darker than the default
			// background range of 230..254.
			graphics.setColor(new Color(random.nextInt(110) + 20, random.nextInt(110) + 20, random.nextInt(110) + 20));
			graphics.setFont(getRandomFont(Font.ITALIC, fontHeight));
			int d = rand.nextInt(ww / (len - i + 1));
			ww -= d;
			graphics.drawString(s, (font) * (i - 1) + d, fontHeight);
		}
		graphics.setColor(Color.BLACK);
		for (int i = 0; i < 4; i++) {
			x = random.nextInt(imageWidth);
			y = random.nextInt(imageHeight);
			int xl = random.nextInt(4);
			int yl = random.nextInt(4);
			graphics.drawLine(x, y, x + xl, y + yl);
		}

		// An ImageIO cache directory is needed for createImageOutputStream. If java.io.tmpdir is
		// missing it is created; if the path is a file, a "tmp" directory beside it is used
		// instead; on any error "/tmp/" is used.
		try {
			String tmpDir = System.getProperty("java.io.tmpdir");
			if (tmpDir == null || tmpDir.length() == 0) {
				tmpDir = "/tmp/";
				LOG.error("没有java.io.tmpdir设置。");
			}
			File tmpFile = new File(tmpDir);
			if (!tmpFile.exists()) {
				new FileOperation().createDir(tmpDir + File.separatorChar);
			} else if (!tmpFile.isDirectory()) {
				tmpFile = new File(tmpFile.getParent() + File.separatorChar + "tmp" + File.separatorChar);
				tmpFile.mkdirs();
			}
			tempFile = tmpFile;
		} catch (Exception e) {
			LOG.error("获取临时文件目录异常。", e);
			tempFile = new File("/tmp/");
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();

		// 获取默认的压缩参数
		JPEGImageWriteParam param = new JPEGImageWriteParam(null);
		try {
			// setCacheDirectory is a JVM-wide ImageIO setting, so it also affects other ImageIO
			// users in the same process.
			ImageIO.setCacheDirectory(tempFile);
			ioss = ImageIO.createImageOutputStream(response.getOutputStream());
			writer.setOutput(ioss);

			IIOImage oimage = new IIOImage(image, null, null);
			writer.write(null, oimage, param);
		} catch (SocketException e) {
			LOG.info("发送验证码到：{}网络错：{}", ip, e.getMessage());
		} catch (IOException e) {
			LOG.info("发送验证码 IO 错误：{} 来自IP：{} 临时文件目录：{}", e.getMessage(), ip, tempFile.getAbsolutePath());
		} catch (Exception e) {
			LOG.error("发送图片异常。图片目录：{}", tempFile.getAbsolutePath(), e);
		} finally {
			writer.dispose();
			if (ioss != null) {
				ioss.close();
			}
		}

	}

	/**
	 * Seeds the shared generator with the current time on first use and reuses it afterwards.
	 */
	private static Random getRandom() {
		if (random == null) {
			random = new Random(new Date().getTime());
		}
		return random;
	}

	private static String randomChineseChar() {
		// 获取一个随机数生成器
		Random random = getRandom();
		int hightPos, lowPos; // 定义高低位
		// 高位取 176~214，排除GBK编码前面的非汉字编码
		hightPos = (176 + Math.abs(random.nextInt(39)));
		// 低位取 161~253
		lowPos = 161 + Math.abs(random.nextInt(93));

		byte[] b = new byte[2];
		// 使用int值构建byte，byte--->String必须要使用GBK编码
		b[0] = (new Integer(hightPos).byteValue());
		b[1] = (new Integer(lowPos).byteValue());

		try {
			// 返回该GBK汉字
			return new String(b, "GBK");
		} catch (UnsupportedEncodingException e) {
			LOG.debug("生成中文字符时出现编码异常");
		}
		// Reached only if the JVM lacks the GBK charset.
		return "e";
	}

	/**
	 * The do-while always runs once, so a len of 0 still yields one character. The loop stops once
	 * the buffer reaches len characters.
	 */
	private static String randomChineseString(int len) {
		StringBuffer buffer = new StringBuffer(len);
		do {
			buffer.append(randomChineseChar());
		} while (buffer.length() < len);

		return buffer.toString();

	}

	/**
	 * nextInt(fontStyleNumber) picks a style below the given constant; with Font.ITALIC (2) the
	 * result is 0 or 1, that is Font.PLAIN or Font.BOLD. The size is fontHeight minus 0 to 2.
	 */
	public static Font getRandomFont(int fontStyleNumber, int fontHeight) {
		String[] fontFamilyNames = new String[] { "Georgia", "Verdana", "Arial", "Tahoma", "Time News Roman", "Courier New", "Arial Black", "Quantzite" };
		Random rand = new Random();
		int fontIndex = rand.nextInt(fontFamilyNames.length);
		String fontFamilyName = fontFamilyNames[fontIndex];
		int fontStyle = rand.nextInt(fontStyleNumber);
		int fontSize = fontHeight - rand.nextInt(3);
		return new Font(fontFamilyName, fontStyle, fontSize);
	}

	private String randomString(int len) {
		String string;
		// Unknown stringType values fall back to digits, the same as STRING_TYPE_NUMERIC.
		switch (stringType) {
			case STRING_TYPE_NUMERIC :
				string = RandomStringUtils.randomNumeric(len);
				break;
			case STRING_TYPE_LETTER :
				string = RandomStringUtils.randomAlphabetic(len);
				break;
			case STRING_TYPE_ASCII :
				string = RandomStringUtils.randomAscii(len);
				break;
			case STRING_TYPE_NUMERIC_AND_LETTER :
				string = RandomStringUtils.randomAlphanumeric(len);
				break;
			case STRING_TYPE_CHINESE :
				string = randomChineseString(len);
				break;
			default :
				string = RandomStringUtils.randomNumeric(len);
				break;
		}

		if (string != null) {
			return string;
		}
		return "";
	}

	/**
	 * Values above 255 are clamped, and each channel is from plus nextInt(to - from), so the range
	 * excludes to. Example: 230 and 255 give channels in 230..254.
	 */
	private Color randomColor(int from, int to) {
		Random random = new Random();
		if (from > 255) {
			from = 255;
		}
		if (to > 255) {
			to = 255;
		}
		int r = from + random.nextInt(to - from);
		int g = from + random.nextInt(to - from);
		int b = from + random.nextInt(to - from);
		return new Color(r, g, b);
	}

	public final String getSessionName() {
		return sessionName;
	}

	/**
	 * Returns "" for a null key, an unknown key or an expired entry. When remove is true, the
	 * finally block deletes the entry even when it has expired, so a code can be used only once.
	 */
	public static final String getValue(String key, boolean remove) {
		if (key == null) {
			return "";
		}
		VerifyCode code = CODES.get(key);
		if (code != null) {
			try {
				return code.isExpire() ? "" : code.getValue();
			} finally {
				if (remove) {
					CODES.remove(key);
				}
			}
		}
		return "";
	}

	/**
	 * A non-static inner class, so isExpire reads the timeout of the servlet instance that created
	 * it.
	 */
	private class VerifyCode {
		private String	value		= null;
		private long	createTime	= 0;

		public VerifyCode(String value) {

			this.value = value;
			this.createTime = System.currentTimeMillis();
		}

		public String getValue() {

			return value;
		}

		public boolean isExpire() {

			// Expiry is strict: an entry aged exactly timeout milliseconds still counts as valid.
			return System.currentTimeMillis() - createTime > timeout;
		}

	}
}
