/*
 * Integration tests that drive the counter servlets and filter through a shared WebappServer and
 * check the script text they return, the counts they keep and the data they save. Names get a
 * nanoTime suffix so that no two tests share a counter. textFrom sends a raw HTTP request from a
 * chosen loopback address so that visitor addresses can be controlled. Two tests change the file
 * counter's private settings by reflection, and the last test drives a CounterThread directly with
 * hand-filled tables.
 */
package com.lornelor.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.test.WebappServer;
import com.lornelor.test.WebappServer.Response;
import com.lornelor.util.XMLProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The counter jobs as web.xml joins them: /counter (with Counterstat), /filecounter (data file
 * only, exclude-ip1 127.0.0.2), CounterFilter on /counted/ (counterName "page").
 */
public class CounterTest {

	/**
	 * %d takes one digit. The quotes are escaped with a backslash because the expected text sits
	 * inside document.write("...").
	 */
	private static final String IMG = "<img border=0 src=\\\"/lornelor/images/counter/1/%d.gif\\\" >";

	private static String unique(String name) {
		// The suffix gives each test a fresh counter, even on a server shared with earlier tests
		// and runs.
		return name + System.nanoTime();
	}

	private static Counter fileCounter() {
		return (Counter) WebappServer.context().getServletContext().getAttribute("FILECOUNTERSERVLET");
	}

	/** The FileCounter's data file settings (per-counter keys such as timeOut_NAME, excludeN_NAME). */
	private static XMLProperties fileCounterData() throws Exception {
		// Reflection reads Counter's private properties field, which holds the per-counter
		// settings.
		Field f = Counter.class.getDeclaredField("properties");
		f.setAccessible(true);
		return (XMLProperties) f.get(fileCounter());
	}

	private static String text(String path) throws Exception {
		Response r = WebappServer.get(path);
		assertEquals(200, r.status);
		return r.text().trim();
	}

	/** GET from a local address such as 127.0.0.2; returns the body. */
	private static String textFrom(String address, String path) throws Exception {
		URL url = new URL(WebappServer.url(path));
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(address, 0));
			s.connect(new InetSocketAddress("127.0.0.1", url.getPort()));
			OutputStream out = s.getOutputStream();
			// HTTP/1.0 makes the server close the connection after the response, which ends the
			// read loop below.
			out.write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = s.getInputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			String resp = buf.toString("UTF-8");
			// The body starts after the first blank line, which ends the headers.
			return resp.substring(resp.indexOf("\r\n\r\n") + 4).trim();
		}
	}

	@Test
	public void counterCountsFirstVisitAndShowsDigitImages() throws Exception {
		String name = unique("c");
		// The first visit to a fresh counter shows 1.
		assertEquals("document.write(\"1\");", text("/counter?name=" + name));
		// the repeat within the timeout is not counted; style 1 prints one image per digit
		assertEquals("document.write(\"" + String.format(IMG, 1) + "\");", text("/counter?name=" + name + "&style=1"));
		Response img = WebappServer.get("/images/counter/1/1.gif");
		assertEquals(200, img.status);
		assertEquals("image/gif", img.header("Content-Type"));
	}

	@Test
	public void visitsReachCounterstatInH2() throws Exception {
		String name = unique("s");
		assertEquals("document.write(\"1\");", text("/counter?name=" + name));
		long sum = 0;
		// Polls every 250 ms for up to 40 tries, about 10 seconds, until getCounter returns a
		// non-zero sum.
		for (int i = 0; i < 40 && sum == 0; i++) {
			Thread.sleep(250);
			sum = new Counterstat().getCounter(name, -1, -1);
		}
		assertEquals(1, sum);
	}

	@Test
	public void filterAppendsCounterToPage() throws Exception {
		Response r = WebappServer.get("/counted/index.jsp");
		assertEquals(200, r.status);
		// (?s) lets .* cross line breaks. The script must follow the closing html tag, and the
		// captured group is the number it shows.
		Matcher m = Pattern.compile("(?s).*counted page.*</html>\\s*document.write\\(\"(\\d+)\"\\);\\s*").matcher(r.text());
		assertTrue(r.text(), m.matches());
		// The number shown must equal the counter's current value.
		assertEquals(Long.parseLong(m.group(1)), Counter.getInstance().getCounter("page"));
	}

	@Test
	public void unopenedCounterThenOpenedOneIsSavedToDataFile() throws Exception {
		String name = unique("f");
		// The visit is refused before setCounter opens the counter.
		assertEquals("未开通计数器！", text("/filecounter?name=" + name));
		fileCounter().setCounter(name, 304);
		// The visit raises 304 to 305, and style 1 shows one image for each digit: 3, 0 and 5.
		assertEquals("document.write(\"" + String.format(IMG, 3) + String.format(IMG, 0) + String.format(IMG, 5) + "\");",
				text("/filecounter?name=" + name + "&style=1"));
		assertEquals(305, fileCounter().getCounter(name));
		XMLProperties saved = new XMLProperties(true, null);
		// The first check runs on the empty map and gets -1, so the file is always loaded at least
		// once. The loop then retries every 250 ms, up to 40 times.
		for (int i = 0; i < 40 && saved.getPropertyLong("count_" + name, -1) != 305; i++) {
			Thread.sleep(250);
			saved.loadResource("target/lornelor-data/filecounter.xml", false);
		}
		assertEquals(305, saved.getPropertyLong("count_" + name, -1));
	}

	@Test
	public void repeatVisitCountsOnlyAfterTimeout() throws Exception {
		String name = unique("t");
		fileCounter().setCounter(name, 0);
		// A 300 timeout followed by a 400 ms sleep puts the third visit outside the repeat window.
		fileCounterData().setProperty("timeOut_" + name, 300);
		assertEquals("document.write(\"1\");", text("/filecounter?name=" + name));
		assertEquals("document.write(\"1\");", text("/filecounter?name=" + name));
		Thread.sleep(400);
		assertEquals("document.write(\"2\");", text("/filecounter?name=" + name));
	}

	@Test
	public void excludedAddressesAreNotCounted() throws Exception {
		// exclude-ip1 (exact address) applies to a counter without own excludes
		String name = unique("e");
		fileCounter().setCounter(name, 7);
		assertEquals("document.write(\"7\");", textFrom("127.0.0.2", "/filecounter?name=" + name));
		assertEquals(7, fileCounter().getCounter(name));
		// own excludes (excludeN_NAME, address prefixes) replace exclude-ip1
		String own = unique("o");
		fileCounter().setCounter(own, 7);
		fileCounterData().setProperty("exclude1_" + own, "127.0.0.1");
		assertEquals("document.write(\"7\");", text("/filecounter?name=" + own));
		assertEquals("document.write(\"8\");", textFrom("127.0.0.2", "/filecounter?name=" + own));
		assertEquals(8, fileCounter().getCounter(own));
	}

	/** Visits counter NAME at once from the addresses 127.0.PREFIX.1 to 127.0.PREFIX.30. */
	private static void visitAtOnce(ExecutorService pool, String prefix, final String name) throws Exception {
		List<Callable<String>> visits = new ArrayList<Callable<String>>();
		// Every visit comes from a different address, so none of them counts as a repeat.
		for (int i = 1; i <= 30; i++) {
			final String address = "127.0." + prefix + "." + i;
			visits.add(new Callable<String>() {
				public String call() throws Exception {
					return textFrom(address, "/counter?name=" + name);
				}
			});
		}
		// invokeAll returns only after all 30 visits have finished; their bodies are not checked.
		pool.invokeAll(visits);
	}

	@Test
	public void simultaneousVisitsFromOtherAddressesAreAllCounted() throws Exception {
		String name = unique("r");
		// Thirty threads let all 30 visits run at the same time.
		ExecutorService pool = Executors.newFixedThreadPool(30);
		try {
			visitAtOnce(pool, "3", name); // first visits to a new counter
			// Exactly 30 means that no concurrent first visit was lost while the counter was being
			// created.
			assertEquals(30, Counter.getInstance().getCounter(name));
			visitAtOnce(pool, "4", name); // visits to a cached counter
			assertEquals(60, Counter.getInstance().getCounter(name));
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void visitsAddedWhileTheWriterSavesStayPending() throws Exception {
		final Hashtable pending = new Hashtable();
		Hashtable visits = new Hashtable(), values = new Hashtable(), types = new Hashtable();
		final Object lock = new Object();
		CounterThread t = new CounterThread("test", 3600, visits, values, pending, types, lock, new XMLProperties(true, null));
		// The writer is replaced only after the thread has reached a timed wait.
		while (t.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		t.setCounterWriter(new Counterstat() {
			@Override
			public boolean saveCounter(String name, long value, int timeType) {
				synchronized (lock) {
					// Raising the pending count under the shared lock stands for two visits
					// counted while the save is running.
					pending.put(name, value + 2); // two visits counted meanwhile
				}
				return true;
			}
		});
		visits.put("n", new Hashtable());
		values.put("n", 5L);
		pending.put("n", 3L);
		types.put("n", CounterWriter.TIME_TYPE_DAY);
		// writeData runs in the test thread, so the assertions below see its result.
		t.setUpdate("n");
		t.writeData();
		// Only the two visits added during the save remain pending, and the counter keeps its time
		// type.
		assertEquals(2L, pending.get("n"));
		assertEquals(CounterWriter.TIME_TYPE_DAY, types.get("n"));
		// Stops the thread, since the test created it.
		t.interrupt();
	}
}
