/*
 * Pins down the behaviour of small util classes with one worked example per rule. The rules cover
 * StringUtils replacement and path normalization, random ids, MD5 hex and XML escaping, the list
 * types and XMLProperties save and reload. They also cover BufferedRandomAccessFile reads after
 * writes and FileOperation's directory, move, listing and delete results. Files go under the
 * TemporaryFolder rule, which JUnit makes empty for each test and removes afterwards.
 */
package com.lornelor.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the util classes that the filters, the counter and the WebDAV servlet rest on.
 */
public class UtilRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void replaceAllOccurrencesPairwiseAndNull() {
		assertEquals("a-b-c", StringUtils.replace("a//b//c", "//", "-"));
		// Pairwise replacement: each search string gives way to the replacement at the same index,
		// so "%a%" becomes "x" and "%b%" becomes "1", leaving "y" between them as "xy1".
		assertEquals("xy1", StringUtils.replace("%a%y%b%", new String[] {"%a%", "%b%"}, new String[] {"x", "1"}));
		assertNull(StringUtils.replace(null, "a", "b"));
		assertNull(StringUtils.replace(null, new String[] {"a"}, new String[] {"b"}));
		assertEquals("/a/b", Util.Replace("/a//b", "//", "/"));
	}

	@Test
	public void normalizePathCollapsesDotsAndSlashesNeverAboveRoot() {
		// The double slash collapses, ".." removes "b", "." is dropped and a leading slash is
		// added, giving "/a/c/d".
		assertEquals("/a/c/d", StringUtils.normalizePath("a//b/../c/./d", false));
		assertEquals("/x/y", StringUtils.normalizePath("\\x\\y", true));
		// ".." at the top stays at the top, so "/../../b" gives "/b", and null gives "/".
		assertEquals("/b", StringUtils.normalizePath("/../../b", true));
		assertEquals("/", StringUtils.normalizePath(null, true));
	}

	@Test
	public void randomStringIsAnIdentifierAndHashIsHex() {
		// Length equals the argument, with a letter first and letters or digits after.
		assertTrue(StringUtils.randomString(8).matches("[a-zA-Z][a-zA-Z0-9]{7}"));
		// The MD5 of "abc" as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.hash("abc"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", Util.XMLEncode("<a href=\"x\">&"));
		assertTrue(Arrays.asList(Util.getAllIP()).contains("127.0.0.1"));
	}

	@Test
	public void stringListSortsAndGivesRealStringArray() {
		StringList l = new StringList(new String[] {"b", "c", "a"});
		l.sort(true);
		// sort(true) is expected to give descending order, and toArray must return a real
		// String[], not Object[].
		assertArrayEquals(new String[] {"c", "b", "a"}, l.toArray());
		assertEquals(String[].class, l.toArray().getClass());
		// Starting at capacity 1, the list must grow across 20 adds; index 19 holds 19 * 3 = 57.
		LongList ll = new LongList(1);
		for (long i = 0; i < 20; i++) ll.add(i * 3);
		assertEquals(57, ll.get(19));
	}

	@Test
	public void xmlPropertiesSaveCreatesFileAndReloadsFreeTextKeys() throws Exception {
		String name = new File(tmp.getRoot(), "sub/counter.xml").getPath();
		XMLProperties p = new XMLProperties(true, "yyyy-MM-dd");
		// Loading a missing file leaves isLoad false; save must still create both the "sub" folder
		// and the file.
		p.loadResource(name, true);
		assertFalse(p.isLoad());
		// The key has spaces, angle brackets, an ampersand and quotes, which must survive the
		// write and the reload.
		p.setProperty("count_my counter <1>&\"x\"", 42);
		p.setProperty("path", name);
		assertTrue(p.save());
		XMLProperties q = new XMLProperties(true, "yyyy-MM-dd");
		q.loadResource(name, true);
		assertTrue(q.isLoad());
		assertEquals(42, q.getPropertyLong("count_my counter <1>&\"x\"", -1));
		assertEquals(name, q.getProperty("path"));
		assertNull(q.getProperty("absent"));
		// A value that is not a number gives the default.
		assertEquals(-1, q.getPropertyLong("path", -1));
	}

	@Test
	public void bufferedFileReadSeesWritesAndEndIsMinusOne() throws Exception {
		File f = tmp.newFile("list.txt");
		try (BufferedRandomAccessFile raf = new BufferedRandomAccessFile(f, "rw")) {
			raf.write("abc\r\ndef".getBytes());
			// read(pos) returns the byte at that position: in "abc\r\ndef", index 5 is 'd', and 8
			// is past the 8-byte end, so -1.
			assertEquals('d', raf.read(5));
			raf.seek(5);
			// The overwrite must be visible to a read before close, and writing at 8 grows the
			// file to 9 bytes, "abc\r\nXefg" on disk.
			raf.write("X".getBytes(), 0, 1);
			assertEquals('X', raf.read(5));
			assertEquals(-1, raf.read(8));
			raf.seek(8);
			raf.write("g".getBytes());
			assertEquals('g', raf.read(8));
			assertEquals(9, raf.length());
		}
		assertEquals("abc\r\nXefg", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void fileOperationCreatesParentsMovesOverAndListsDeep() throws Exception {
		File root = tmp.getRoot();
		FileOperation fo = new FileOperation();
		// Given a file path, only its parent folders are created, not the file.
		assertTrue(fo.createDir(root + "/a/b/page.html"));
		assertTrue(new File(root, "a/b").isDirectory());
		assertFalse(new File(root, "a/b/page.html").exists());
		File from = new File(root, "a/tmp"), to = new File(root, "a/b/page.html");
		Files.write(from.toPath(), "new".getBytes());
		Files.write(to.toPath(), "old".getBytes());
		// The move replaces the existing target and removes the source.
		assertTrue(fo.moveFile(from.getPath(), to.getPath()));
		assertEquals("new", new String(Files.readAllBytes(to.toPath())));
		assertFalse(from.exists());
		Files.write(new File(root, "a/skip.txt").toPath(), "".getBytes());
		// Folders are accepted so the listing can descend; only the .html file comes back, and a
		// missing folder gives an empty array.
		FileFilter html = f -> f.isDirectory() || f.getName().endsWith(".html");
		assertArrayEquals(new String[] {to.getAbsolutePath()}, fo.listAllFile(new File(root, "a").getPath(), false, html));
		assertEquals(0, fo.listAllFile(new File(root, "none").getPath(), false, html).length);
		assertTrue(fo.delete(new File(root, "a").getPath()));
		// A second delete of the same folder fails and leaves an error message.
		assertFalse(fo.delete(new File(root, "a").getPath()));
		assertFalse(fo.getErrorMessage().isEmpty());
	}
}
