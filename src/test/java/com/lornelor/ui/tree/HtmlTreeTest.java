/*
 * Tests HtmlTree's HTML output over a small fixed hierarchy of Item nodes. Each test gets a fresh
 * tree from tree() with a name drawn from a static counter. It then sets the layout, open state or
 * submit options and searches the generated HTML with count or contains. The tests cover the three
 * layouts, the open and close query parameters, submit links, leaves without links, a save and
 * reload through a file, and Item's answers as a tree data provider.
 */
package com.lornelor.ui.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class HtmlTreeTest {

	/** Data: hidden root 0 with 1 [2 [4], 3] and a childless 5 at the top level. */
	static class Item extends TreeNodeObjectAbstract {
		private static final long serialVersionUID = 1L;
		final String id;
		/**
		 * Holds the children; add rebuilds it as the first child plus the new one, so it holds at
		 * most two, which is all data() needs.
		 */
		Item[] down;

		Item(Item root, Item parent, String id) {
			super(root, parent);
			this.id = id;
		}

		Item add(String id) {
			// When this item's getRootNode gives null, as for the item made with a null root, this
			// item becomes the new item's root; otherwise its own root is passed on, so every item
			// in data() shares the top item.
			Item i = new Item(getRootNode() == null ? this : (Item) getRootNode(), this, id);
			down = down == null ? new Item[] { i } : new Item[] { down[0], i };
			return i;
		}

		public String getId() { return id; }
		/**
		 * Tests search the output for these names, e.g. "n4" for item 4.
		 */
		public String getName() { return "n" + id; }
		public TreeNodeObject[] getDownTreeNodeObject() { return down; }
	}

	static Item data() {
		Item root = new Item(null, null, "0");
		Item one = root.add("1");
		one.add("2").add("4");
		one.add("3");
		root.add("5");
		return root;
	}

	/**
	 * Counter behind the unique tree names; tree() and saveAndLoadKeepTheTree both increase it.
	 */
	private static int names;

	/** A tree under a name of its own, so the shared cache of built trees does not join tests. */
	static HtmlTree tree(int style, TreeNodeObject data) {
		HtmlTree t = new HtmlTree(null, data);
		t.setTreeName("HtmlTreeTest" + (names++));
		t.setHtmlStyle(style);
		t.setScroll(false);
		return t;
	}

	static int count(String s, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of non-overlapping matches: "a-b-" split on "-" gives 3 pieces, so 2.
		// Pattern.quote makes characters such as '(' or '.' match literally.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void branchesAndLeavesInEachLayout() {
		// a childless item must not make the build log a failure
		final List<LogRecord> severe = new ArrayList<LogRecord>();
		// Collects only SEVERE records, so the test can assert at the end that none were logged.
		Handler h = new Handler() {
			public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) severe.add(r); }
			public void flush() {}
			public void close() {}
		};
		Logger log = Logger.getLogger("com.lornelor.b2c.ui.tree.HtmlTree");
		log.addHandler(h);
		try {
			// Both of these layouts are expected to mark branches and leaves with the same icon
			// classes.
			for (int style : new int[] { HtmlTree.HTML_STYLE_ZTREE, HtmlTree.HTML_STYLE_TREEVIEW }) {
				HtmlTree t = tree(style, data());
				t.setOpenAll(HtmlTree.ALL_STATUS_OPEN);
				String html = t.getHtml();
				// nodes 1 and 2 are branches; 4, 3 and the childless top-level 5 are leaves
				assertEquals(html, 2, count(html, "tree-icon-node"));
				assertEquals(html, 3, count(html, "tree-icon-leaf"));
				assertEquals(html, 2, count(html, "tree-icon-chevron-down"));
				// Each layout is told apart by one marker: the ztree table class, or for the tree
				// view two indent spans before leaf 4, one for each of its ancestors 1 and 2.
				assertTrue(html, html.contains(style == HtmlTree.HTML_STYLE_ZTREE ? "class=\"tree-table ztree\""
						: "<span class=\"indent\"></span><span class=\"indent\"></span><span class=\"icon\"></span><span class=\"tree-icon-leaf\"></span><a href=\"javascript:doSubmit('4');\""));
			}
			HtmlTree t = tree(HtmlTree.HTML_STYLE_TABLE, data());
			t.setOpenAll(HtmlTree.ALL_STATUS_OPEN);
			String html = t.getHtml();
			// branches get open images (root_open for the top level), leaves none
			assertEquals(html, 2, count(html, "<img"));
			assertTrue(html, html.contains("./images/zh_CN/root_open.gif") && html.contains("./images/zh_CN/open.gif"));
			assertEquals(html, 3, count(html, "<TABLE"));
			// each row and cell closes as it opens
			assertFalse(html, html.contains("<li"));
			assertEquals(html, count(html, "<tr"), count(html, "</tr>"));
			assertEquals(html, count(html, "<td"), count(html, "</td>"));

			// a root object of its own with no children at all
			Item lone = new Item(null, null, "9") {
				private static final long serialVersionUID = 1L;
				public TreeNodeObject getRootNode() { return this; }
			};
			assertTrue(tree(HtmlTree.HTML_STYLE_ZTREE, lone).getHtml().contains("n9"));
			assertEquals(0, severe.size());
		} finally {
			// Done in finally so that the handler does not stay on the shared logger after the
			// test, whatever the outcome.
			log.removeHandler(h);
		}
	}

	@Test
	public void openAndCloseState() {
		HtmlTree t = tree(HtmlTree.HTML_STYLE_ZTREE, data());
		// With nothing open, only top-level nodes appear, and node 1's link carries open=1 to
		// expand it.
		String html = t.getHtml();
		// nothing toggled: no node 0 in the open list
		assertTrue(html, html.contains("?oldopen=&open=1&id=1"));
		assertFalse(html, html.contains("n2"));

		t = tree(HtmlTree.HTML_STYLE_ZTREE, data());
		// Opening 2 on top of the old list "1:" is expected to give "2:1:", the new id in front;
		// node 2's link then carries open=-2 to close it again.
		t.setOldopen("1:");
		t.setOpen(2);
		html = t.getHtml();
		assertTrue(html, html.contains("n4") && html.contains("open=-2&id=2"));
		assertTrue(html, html.contains("name=\"myOldOpen\" value=\"2:1:\""));

		t = tree(HtmlTree.HTML_STYLE_ZTREE, data());
		t.setOldopen("1:2:");
		// A negative open closes node 2: 4 disappears, 2 leaves the old list ("1:"), and its link
		// turns back to open=2.
		t.setOpen(-2);
		html = t.getHtml();
		assertTrue(html, html.contains("n2") && !html.contains("n4"));
		assertTrue(html, html.contains("?oldopen=1:&open=2&id=2"));

		// On the same tree, closing all hides node 2 even though the old list still names 1.
		t.setOpenAll(HtmlTree.ALL_STATUS_CLOSE);
		assertFalse(t.getHtml().contains("n2"));
	}

	@Test
	public void submitLinks() {
		HtmlTree t = tree(HtmlTree.HTML_STYLE_TREEVIEW, data());
		t.setOpenAll(HtmlTree.ALL_STATUS_OPEN);
		String html = t.getHtml();
		assertTrue(html, html.contains("<a href=\"javascript:doSubmit('1');\"") && html.contains("<a href=\"javascript:doSubmit('4');\""));

		t = tree(HtmlTree.HTML_STYLE_TREEVIEW, data());
		t.setOpenAll(HtmlTree.ALL_STATUS_OPEN);
		// In id-and-name mode with the full path, the script gets the id and the names from the
		// top level joined by '-'; adding the root at 239 puts the hidden root's "n0" in front.
		t.setSubmitMode(HtmlTree.SUBMIT_MODE_ID_NAME);
		t.setIsSubmitFullPath(true);
		t.setScriptSubmit("pick");
		t.setLeafPage("show.jsp?id={id}");
		t.setIsShowNodeLink(false);
		html = t.getHtml();
		assertTrue(html, html.contains("<a href=\"JavaScript:pick('4','n1-n2-n4');\""));
		// no node link: the name is only a double-click target
		assertTrue(html, html.contains("<div onDblClick=\"window.location='?oldopen=&open=-1&id=1'\">n1</div>"));

		t = tree(HtmlTree.HTML_STYLE_TREEVIEW, data());
		t.setOpenAll(HtmlTree.ALL_STATUS_OPEN);
		t.setSubmitMode(HtmlTree.SUBMIT_MODE_ID_NAME);
		t.setIsSubmitFullPath(true);
		t.setIsSubmitFullPathWithRoot(true);
		t.setLeafPage("show.jsp?id={id}");
		html = t.getHtml();
		assertTrue(html, html.contains("JavaScript:doSubmit('4','n0-n1-n2-n4');"));
		// a leaf page replaces the node's own link, with its id put in
		assertTrue(html, html.contains("<a href=\"show.jsp?id=2\""));
	}

	@Test
	public void iconsOnLeavesWithoutLinks() {
		for (int style : new int[] { HtmlTree.HTML_STYLE_ZTREE, HtmlTree.HTML_STYLE_TREEVIEW, HtmlTree.HTML_STYLE_TABLE }) {
			// In every layout, turning leaf links off leaves leaf 4 as plain text with no doSubmit
			// call.
			HtmlTree t = tree(style, data());
			t.setOpenAll(HtmlTree.ALL_STATUS_OPEN);
			t.setIsShowLeafLink(false);
			t.setShowSingleIcon(true);
			t.setShowGroupIcon(true);
			String html = t.getHtml();
			assertFalse(html, html.contains("doSubmit('4')"));
			assertTrue(html, html.contains(">n4<"));
		}
	}

	@Test
	public void saveAndLoadKeepTheTree() throws Exception {
		java.io.File f = java.io.File.createTempFile("htmltree", ".ser");
		// the tree keeps the request it was made with, which cannot be saved
		javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy
				.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { javax.servlet.http.HttpServletRequest.class }, (p, m, a) -> null);
		HtmlTree t = new HtmlTree(request, data());
		t.setTreeName("HtmlTreeTest" + (names++));
		t.setScroll(false);
		t.setOpen(1);
		String html = t.getHtml();
		// Between saving and loading, reload is called on the name. After loadFromFile the name is
		// expected to count as loaded again, and the copy must render the same HTML, open node
		// included.
		assertTrue(t.saveToFile(f.getPath()));
		HtmlTree.reload(t.getTreeName());
		HtmlTree back = HtmlTree.loadFromFile(f.getPath(), getClass().getClassLoader());
		// Deleted right after loading, so every later check uses only the object read back.
		f.delete();
		assertTrue(HtmlTree.isLoad(t.getTreeName()));
		assertEquals(html, back.getHtml());
	}

	@Test
	public void itemsAsTreeDataProvider() {
		Item root = data();
		Item one = (Item) root.getDownTreeNodeObject()[0];
		// getChildren(null) gives the top item alone, an Item gives its own children, and a
		// non-Item gives null.
		assertArrayEquals(new Object[] { root }, root.getChildren(null));
		assertArrayEquals(one.getDownTreeNodeObject(), root.getChildren(one));
		assertNull(root.getChildren("x"));
		assertEquals("n1", root.getText(one));
		assertNull(root.getText("x"));
		// isChecked stays null until a checkbox type is set; afterwards CHECKED gives TRUE and a
		// non-Item is expected to give FALSE.
		assertNull(root.isChecked(one));
		one.setCheckBoxType(TreeNodeObjectAbstract.CheckBoxType.CHECKBOX_TYPE_CHECKED);
		root.setCheckBoxType(TreeNodeObjectAbstract.CheckBoxType.CHECKBOX_TYPE_UNCHECKED);
		assertEquals(Boolean.TRUE, root.isChecked(one));
		assertEquals(Boolean.FALSE, root.isChecked("x"));
		assertFalse(root.isExpanded(one));
	}
}
