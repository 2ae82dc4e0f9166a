/*
 * Turns a hierarchy of TreeNodeObject data into HTML for a web page, in one of three layouts:
 * nested lists for HTML_STYLE_ZTREE (the default), list rows with indent spans for
 * HTML_STYLE_TREEVIEW, and nested tables for HTML_STYLE_TABLE. getHtml(request) reads the open,
 * openall, oldopen, myOldOpen and reload request parameters and session values into instance
 * state, then getHtml(dataObject, request) runs populateJdbc to build or reuse a Tree of TreeNode
 * and TreeLeaf objects and merges the set of expanded node ids. It then calls the matching render
 * method, which walks the tree and calls the per-row node, leaf and editIcons builders. The static
 * trees and treeIndexes tables are shared by every instance and keyed by tree name, while
 * openNodes, nextNodeId, open and oldOpen belong to one instance. An instance can be serialized
 * with saveToFile and restored with loadFromFile, which puts its built tree back into the shared
 * cache.
 */
package com.lornelor.ui.tree;

import com.lornelor.util.ParamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: HtmlTree
 * </p>
 * 
 * <p>
 * 将一个Tree对象转化为Html网页显示
 * </p>
 * ***** 配置属性说明 ***** <br>
 * 以下属性可以在配置文件中予以说明<br>
 * 1、 treePage ********* 树对应的显示页面<br>
 * 2、 leafPage ********* 树叶对应的显示页面<br>
 * 3、 openImage ********* 展开树枝时的图标<br>
 * 4、 rootOpenImage ******* 根展开树枝时的图标<br>
 * 5、 closedImage ******** 收缩树枝时的图标<br>
 * 6、 rootClosedImage ****** 根收缩树枝时的图标<br>
 * 7、 leafImage ********** 树叶的图标<br>
 * 8、 emptyImage ********* 不显示链接图标<br>
 * 9、 imagePath ********** 图标路径<br>
 * 10、oldopen *********** 已打开树枝的ID<br>
 * 
 */

public class HtmlTree implements Serializable
{

    /**
     * Used by saveToFile and loadFromFile through Java serialization. Changing the value makes
     * files written earlier fail to read with InvalidClassException, which loadFromFile logs
     * before returning null.
     */
    public static final long serialVersionUID = 1L;

    /**
     * Values for openAll: OPEN makes isOpen report every node as expanded, CLOSE reports every
     * node as collapsed, and KEEP defers to the openNodes set. INVALID is the sentinel
     * getHtml(request) uses when the "openall" parameter is absent; setOpenAll rejects it.
     */
    public static final int ALL_STATUS_OPEN = 1;
    public static final int ALL_STATUS_CLOSE = -1;
    public static final int ALL_STATUS_KEEP = 0;
    public static final int ALL_STATUS_INVALID = -2;

    /**
     * Layout selectors for htmlStyle. getHtml handles TREEVIEW and TABLE explicitly and sends
     * every other value, including ZTREE, to renderZtree.
     */
    public static final int HTML_STYLE_ZTREE = 1;
    public static final int HTML_STYLE_TREEVIEW = 2;
    public static final int HTML_STYLE_TABLE = 3;

    /**
     * The logger is looked up by a fixed name string rather than by the class, so logging
     * configuration has to target that string.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("com.lornelor.b2c.ui.tree.HtmlTree");

    /**
     * Built trees shared by all instances in the JVM, keyed by tree name. populateJdbc reuses an
     * entry unless reloadFlag is set, and the static reload methods remove entries. Hashtable
     * synchronizes single calls, and getHtml and reloadByPrefix also lock the table itself for
     * multi-step work.
     */
    private static Hashtable<String, Tree> trees = new Hashtable<String, Tree>();
    /**
     * Next free node id for each cached tree, stored after a build. The auto-refresh code in the
     * render methods reads it so that children rebuilt later get ids above those already in the
     * shared tree.
     */
    private static Hashtable<String, Integer> treeIndexes = new Hashtable<String, Integer>();

    /**
     * Counter that buildNode and buildLeaf use to hand out node ids, reset to 1 before each full
     * build. The ids travel in the "open" and "oldopen" URL parameters and key openNodes, so they
     * only keep their meaning between requests while the same cached tree is reused.
     */
    private int nextNodeId = 1;

    // 记录展开节点的ID
    private Hashtable<Integer, String> openNodes = new Hashtable<Integer, String>();

    // 属性
    private String treeName = "";
    /**
     * Page that node toggle links point to when the data object's getPageURLTree returns null.
     * When it is empty, getHtml(request) fills it from request attributes or the context and
     * servlet path.
     */
    private String treePage = "";
    /**
     * Default page for leaf rows and node labels when the data object gives none. Node renderers
     * replace a "{id}" placeholder in it with the data object's id.
     */
    private String leafPage = "";
    /**
     * Form target written by getHtml when the data object's getLeafTarget returns null.
     */
    private String leafTarget = "";
    /**
     * Default image file names. Renderers prefix imagePath only when a name contains neither '/'
     * nor '\\', so a value that already carries a path is written as given.
     */
    private String openImage = "open.gif";
    private String rootOpenImage = "root_open.gif";
    private String closedImage = "close.gif";
    private String rootClosedImage = "root_close.gif";
    private String emptyImage = "empty.gif";
    private String leafImage = "rgn.gif";
    private String groupImage = "group.gif";
    /**
     * Title text for the group-submit icon. scriptGroup names the JavaScript function it calls,
     * and the other *Text and script* fields below work the same way for their own icons.
     */
    private String groupText = "群发";
    private String scriptGroup = "doGroup";
    private String singleImage = "single.gif";
    /**
     * Prefix for bare image names; setImagePath keeps a trailing slash on it. getHtml(request)
     * rewrites a leading "./" on the field itself: with context path "/shop", "./images/zh_CN/"
     * becomes "/shop/images/zh_CN/", and later calls find no "./" to rewrite.
     */
    private String imagePath = "./images/zh_CN/";
    private String singleText = "单发";
    private String scriptSingle = "doSingle";
    private String addDownImage = "adddown.gif";
    private String addDownNoImage = "adddownno.gif";
    private String addDownText = "添加下级";
    private String scriptAddDown = "doAddDown";
    private String addRootImage = "addroot.gif";
    private String addRootText = "添加根节点";
    private String scriptAddRoot = "doAddRoot";
    private String editImage = "treeedit.gif";
    private String editText = "修改";
    private String scriptEdit = "doEdit";

    private String moveDownImage = "movedown.gif";
    private String moveDownNoImage = "movedownno.gif";
    private String moveDownText = "下移";
    private String scriptMoveDown = "doMoveDown";

    private String moveUpImage = "moveup.gif";
    private String moveUpNoImage = "moveupno.gif";
    private String moveUpText = "上移";
    private String scriptMoveUp = "doMoveUp";

    /**
     * CSS class for the outer list or table, used when the data object's getTreeStyle returns
     * null. When empty, the renderers fall back to their built-in class names.
     */
    private String treeStyle = "";
    /**
     * When true, each render rebuilds the children of the node whose id equals open from the data
     * source, so the shared cached tree picks up new data for the node just expanded.
     */
    private boolean autoRefresh = false;
    /**
     * Form action written by getHtml when the data object's getAction returns null; formName is
     * used the same way for the form name.
     */
    private String action = "../command/ecShowValues";
    private String formName = "menu";

    /**
     * Id of the node toggled by the current request: positive means it was expanded, negative that
     * it was collapsed. It is changed only through setOpen, which ignores 0.
     */
    private int open = 0;
    /**
     * Absolute value of open. The renderers give the link of this node the anchor name "A", so
     * "#A" links scroll back to it.
     */
    private int absOpen;
    /**
     * Colon-separated list of expanded node ids, for example "3:7:". It is rebuilt from openNodes
     * on each render and carried in toggle links, the hidden myOldOpen field and the session.
     */
    private String oldOpen = "";
    /**
     * One of ALL_STATUS_OPEN, ALL_STATUS_CLOSE or ALL_STATUS_KEEP; setOpenAll ensures it holds one
     * of these.
     */
    private int openAll = ALL_STATUS_KEEP;
    /**
     * Makes populateJdbc rebuild even when a tree with the same name is cached. No code in this
     * class sets it back to false, so once it is set every later build on this instance rebuilds.
     */
    private boolean reloadFlag = false;
    /**
     * When true, generated toggle and double-click URLs end in "#A" so the browser jumps to the
     * anchor on the toggled node.
     */
    private boolean scroll = true;
    /**
     * Data source that getHtml() and getHtml(request) render from. The one-argument constructor
     * leaves it null; the getHtml overloads that take a TreeNodeObject do not use it.
     */
    private TreeNodeObject rootObject;

    // 生成提交脚本时的附加逻辑，用于控制提交后续的内容
    public static final int SUBMIT_MODE_DEFAULT = 0;
    /**
     * In SUBMIT_MODE_ID_NAME the generated submit script passes both id and name, with the name
     * optionally extended to a full path. Every other value, including SUBMIT_MODE_ID, takes the
     * default branch and passes only the id.
     */
    public static final int SUBMIT_MODE_ID_NAME = 1;
    public static final int SUBMIT_MODE_ID = 2;
    /**
     * Read by buildNode and buildLeaf when they generate a submit script, so changing it affects
     * only trees built afterwards.
     */
    private int submitMode = SUBMIT_MODE_DEFAULT;

    /**
     * Chooses the layout in getHtml. The cached tree does not depend on it, so switching style
     * needs no rebuild.
     */
    private int htmlStyle = HTML_STYLE_ZTREE;
    /**
     * Fallback JavaScript function for every action whose own script name is null. setScriptSubmit
     * ignores null or empty values, so this keeps a usable name.
     */
    private String scriptSubmit = "doSubmit";

    /**
     * The constructors append Math.random() to this prefix, so each instance gets its own cache
     * key unless setTreeName or the data object supplies a name. populateJdbc and getHtml log a
     * notice when the name still carries the prefix.
     */
    protected final static String AUTO_TREENAME_PREFIX = "Auto";
    /**
     * Passed to the data object's getSubmit so it can return different scripts for nodes
     * (buildNode) and leaves (buildLeaf).
     */
    protected final static int SUBMIT_TYPE_NODE = 1;
    protected final static int SUBMIT_TYPE_LEAF = 2;

    /**
     * Declared type a data object returns from getTreeNodeType. It can override the structure: an
     * item without children declared NODE is drawn with the tree page and node icon, and an item
     * with children declared LEAF uses the leaf page. DEFAULT follows the structure.
     */
    public static final int TREE_NODE_TYPE_DEFAULT = 1;
    public static final int TREE_NODE_TYPE_NODE = 2;
    public static final int TREE_NODE_TYPE_LEAF = 3;

    /**
     * Appended as the last script argument by the single and group icons, so one JavaScript
     * function can tell which icon was clicked.
     */
    public static final String TREE_SUBMIT_TYPE_GROUP = "2";
    public static final String TREE_SUBMIT_TYPE_SINGLE = "1";

    /**
     * Whether buildNode and buildLeaf compute a submit link. Without a link, node renderers show
     * the name inside a div that only toggles on double-click, and leaf renderers show plain text.
     */
    private boolean showNodeLink = true;
    private boolean showLeafLink = true;
    /**
     * Instance-wide switches for the row icons. The single and add icons also need the data
     * object's own flag or type to allow them, while the group icon on nodes only needs this
     * switch.
     */
    private boolean showGroupIcon = false;
    private boolean showSingleIcon = false;
    private boolean showEditIcon = false;
    private boolean showMoveIcon = true;
    private boolean showAddIcon = true;

    /**
     * In SUBMIT_MODE_ID_NAME these make the submitted name a path of ancestor names joined by
     * fullPathSeparator. The topmost ancestor is included only when submitFullPathWithRoot is set;
     * buildNode has a worked example.
     */
    private boolean submitFullPath = false;
    private boolean submitFullPathWithRoot = false;
    private String fullPathSeparator = "-";

    // 记录构建过程中，访问过的key，避免出现死循环
    private Hashtable<String, TreeNode> visitedKeys = new Hashtable<String, TreeNode>();

    // 生成树的根节点
    private Tree rootTree;
    /**
     * Transient, so it is not written by saveToFile. After loadFromFile it is null until
     * setRequest is called; getHtml() and getHtml(dataObject) pass it on.
     */
    private transient HttpServletRequest request;
    /**
     * Markup placed inside the form as given: htmlBefore before the tree, htmlAfter after the
     * hidden-field table.
     */
    private String htmlBefore;
    private String htmlAfter;

    /**
     * Creates a Tree.
     */
    public HtmlTree(HttpServletRequest request)
    {
        this.request = request;
        rootObject = null;
        // The random suffix gives each new instance a distinct default cache key, so without an
        // explicit name every instance builds its own tree.
        treeName = AUTO_TREENAME_PREFIX + String.valueOf(Math.random());
    }

    /**
     * Creates a Tree.
     * 
     * @param object
     *            the TreeNodeObject
     */
    public HtmlTree(HttpServletRequest request, TreeNodeObject object)
    {
        this.request = request;
        rootObject = object;
        treeName = AUTO_TREENAME_PREFIX + String.valueOf(Math.random());
    }

    /**
     * Reports whether the shared cache holds a tree under this name, that is, whether populateJdbc
     * or loadFromFile stored one and no reload call has removed it since.
     */
    public static boolean isLoad(String name)
    {
        return trees.containsKey(name);
    }

    /**
     * Reads an HtmlTree written by saveToFile. When the stored bean already holds a built tree,
     * its tree and next node id go into the shared caches, so a later populateJdbc under the same
     * name reuses the tree without a rebuild. Returns null when the file is missing, the class
     * version does not match, a class cannot be found or reading fails; each of these cases is
     * logged except an error while closing.
     */
    public static HtmlTree loadFromFile(String fileName, ClassLoader loader)
    {
        try
        {
            FileInputStream ins = new FileInputStream(fileName);
            try
            {
                // With a class loader, classes in the stream are resolved through
                // ObjectInputStreamWithClassLoader; otherwise through the default
                // ObjectInputStream lookup.
                ObjectInputStream in = (loader != null)
                        ? new ObjectInputStreamWithClassLoader(ins, loader) : new ObjectInputStream(ins);
                try
                {
                    HtmlTree bean = (HtmlTree) in.readObject();
                    // rootTree is null when the instance was saved before any render, in which
                    // case the caches are left alone and the bean is still returned.
                    if (bean.rootTree != null)
                    {
                        trees.put(bean.getTreeName(), bean.rootTree);
                        // The next node id is stored too, so that auto-refresh rebuilds on the
                        // restored tree hand out ids above those it already contains.
                        treeIndexes.put(bean.getTreeName(), new Integer(bean.nextNodeId));
                    }
                    return bean;
                }
                catch (InvalidClassException ise)
                {
                    LOGGER.info("树读取失败，文件内容无效：" + fileName);
                }
                catch (ClassNotFoundException cfne)
                {
                    LOGGER.error("构建新对象异常，请确保所有涉及的树对象类均序列化。", cfne);
                }
                finally
                {
                    // Closes the object stream on every exit from the read, including a successful
                    // return; the outer finally then closes the file stream as well.
                    in.close();
                }
            }
            catch (IOException ioe)
            {
                LOGGER.warn("读取对象异常。", ioe);
            }
            finally
            {
                ins.close();
            }
        }
        catch (FileNotFoundException fnfe)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("文件不存在：" + fileName);
            }
        }
        catch (IOException ioe)
        {}

        return null;
    }

    /**
     * Writes this whole instance, including rootTree, openNodes and all settings, with Java
     * serialization; the request is skipped because it is transient. Every object reachable from
     * the instance, including the tree data objects, must be Serializable, otherwise writeObject
     * throws an IOException that is logged and makes the method return false.
     */
    public boolean saveToFile(String fileName)
    {
        boolean result = false;
        try
        {
            FileOutputStream out;
            try
            {
                out = new FileOutputStream(fileName);
            }
            catch (FileNotFoundException fnfe)
            {
                // The first open failed: an existing file is deleted, otherwise missing parent
                // directories are created. Then one more open is tried, and if it also fails the
                // outer catch logs it.
                File file = new File(fileName);
                if (file.exists())
                {
                    file.delete();
                }
                else
                {
                    file.getParentFile().mkdirs();
                }
                out = new FileOutputStream(fileName);
            }

            try
            {
                // The object stream wraps the file stream; closing it here and closing out again
                // in the finally both run on success.
                ObjectOutputStream ob = new ObjectOutputStream(out);
                ob.writeObject(this);
                ob.flush();
                ob.close();
            }
            finally
            {
                out.close();
            }
            // Reached only after the object was written and both streams closed without an
            // exception, so true means the file is complete.
            result = true;
        }
        catch (FileNotFoundException fnfe)
        {
            LOGGER.warn("无法创建文件。", fnfe);
        }
        catch (IOException ioe)
        {
            LOGGER.warn("写入文件异常。", ioe);
        }
        return result;
    }

    public final String getTreeName()
    {
        return treeName;
    }

    public final void setTreeName(String value)
    {
        treeName = value;
    }

    public final String getTreePage()
    {
        return treePage;
    }

    public final void setTreePage(String value)
    {
        treePage = value;
    }

    public final String getLeafPage()
    {
        return leafPage;
    }

    public final void setLeafPage(String value)
    {
        leafPage = value;
    }

    public final String getLeafTarget()
    {
        return leafTarget;
    }

    public final void setLeafTarget(String value)
    {
        leafTarget = value;
    }

    public final String getTreeStyle()
    {
        return treeStyle;
    }

    public final void setTreeStyle(String value)
    {
        treeStyle = value;
    }

    public final String getAction()
    {
        return action;
    }

    public final void setAction(String value)
    {
        action = value;
    }

    public final String getFormName()
    {
        return formName;
    }

    public final void setFormName(String value)
    {
        formName = value;
    }

    public final int getOpen()
    {
        return open;
    }

    /**
     * Ignores 0, so a request without a toggle keeps the previous value. Otherwise it also stores
     * the absolute value: -7 sets open to -7 and absOpen to 7, so node 7 gets the scroll anchor
     * whether it was just opened or closed.
     */
    public final void setOpen(int value)
    {
        if (value != 0)
        {
            open = value;
            absOpen = (open < 0) ? -open : open;
        }
    }

    public final int getOpenAll()
    {
        return openAll;
    }

    /**
     * Accepts only OPEN, CLOSE and KEEP; any other value, including ALL_STATUS_INVALID, leaves the
     * current setting unchanged.
     */
    public final void setOpenAll(int value)
    {
        if (value == ALL_STATUS_OPEN || value == ALL_STATUS_CLOSE || value == ALL_STATUS_KEEP)
        {
            openAll = value;
        }
    }

    public final String getOldopen()
    {
        return oldOpen;
    }

    /**
     * May receive null from request.getParameter; getHtml(dataObject, request) skips parsing when
     * oldOpen is null.
     */
    public final void setOldopen(String value)
    {
        oldOpen = value;
    }

    public final boolean getReload()
    {
        return reloadFlag;
    }

    /**
     * getHtml(request) sets this when the request has a "reload" or "myOldOpen" parameter, forcing
     * the next populateJdbc to rebuild.
     */
    public final void setReload(boolean value)
    {
        reloadFlag = value;
    }

    public final int getSubmitMode()
    {
        return submitMode;
    }

    public final void setSubmitMode(int value)
    {
        submitMode = value;
    }

    public final int getHtmlStyle()
    {
        return htmlStyle;
    }

    public final void setHtmlStyle(int value)
    {
        htmlStyle = value;
    }

    public final boolean isAutoRefresh()
    {
        return autoRefresh;
    }

    public final void setIsAutoRefresh(boolean value)
    {
        autoRefresh = value;
    }

    public final boolean isShowNodeLink()
    {
        return showNodeLink;
    }

    public final void setIsShowNodeLink(boolean value)
    {
        showNodeLink = value;
    }

    public final boolean isShowLeafLink()
    {
        return showLeafLink;
    }

    public final void setIsShowLeafLink(boolean value)
    {
        showLeafLink = value;
    }

    public final boolean isSubmitFullPath()
    {
        return submitFullPath;
    }

    public final void setIsSubmitFullPath(boolean value)
    {
        submitFullPath = value;
    }

    public final boolean isSubmitFullPathWithRoot()
    {
        return submitFullPathWithRoot;
    }

    public final void setIsSubmitFullPathWithRoot(boolean value)
    {
        submitFullPathWithRoot = value;
    }

    public final String getFullPathSeparator()
    {
        return fullPathSeparator;
    }

    public final void setFullPathSeparator(String value)
    {
        fullPathSeparator = value;
    }

    /**
     * 设置当前目录下的展开图像
     */
    public final void setOpenImage(String value)
    {
        openImage = value;
    }

    /**
     * 设置当前目录下的闭合图像
     */
    public final void setClosedImage(String value)
    {
        closedImage = value;
    }

    /**
     * 设置根目录下的展开图像
     */
    public final void setRootOpenImage(String value)
    {
        rootOpenImage = value;
    }

    /**
     * 设置根目录下的闭合图像
     */
    public final void setRootClosedImage(String value)
    {
        rootClosedImage = value;
    }

    /**
     * 设置空白图像
     */
    public final void setEmptyImage(String value)
    {
        emptyImage = value;
    }

    /**
     * 设置链接图像
     */
    public final void setLeafImage(String value)
    {
        leafImage = value;
    }

    public final boolean getScroll()
    {
        return scroll;
    }

    public final void setScroll(boolean value)
    {
        scroll = value;
    }

    public final boolean isShowGroupIcon()
    {
        return showGroupIcon;
    }

    public final void setShowGroupIcon(boolean value)
    {
        showGroupIcon = value;
    }

    public final boolean isShowSingleIcon()
    {
        return showSingleIcon;
    }

    public final void setShowSingleIcon(boolean value)
    {
        showSingleIcon = value;
    }

    public final boolean isShowEditIcon()
    {
        return showEditIcon;
    }

    public final void setShowEditIcon(boolean value)
    {
        showEditIcon = value;
    }

    public final boolean isShowMoveIcon()
    {
        return showMoveIcon;
    }

    public final void setShowMoveIcon(boolean value)
    {
        showMoveIcon = value;
    }

    public final boolean isShowAddIcon()
    {
        return showAddIcon;
    }

    public final void setShowAddIcon(boolean value)
    {
        showAddIcon = value;
    }

    public final String getGroupImage()
    {
        return groupImage;
    }

    public final void setGroupImage(String value)
    {
        groupImage = value;
    }

    public final String getGroupText()
    {
        return groupText;
    }

    public final void setGroupText(String value)
    {
        groupText = value;
    }

    public final String getSingleImage()
    {
        return singleImage;
    }

    public final void setSingleImage(String value)
    {
        singleImage = value;
    }

    public final String getSingleText()
    {
        return singleText;
    }

    public final void setSingleText(String value)
    {
        singleText = value;
    }

    public final String getAddDownImage()
    {
        return addDownImage;
    }

    public final void setAddDownImage(String value)
    {
        addDownImage = value;
    }

    public final String getAddDownNoImage()
    {
        return addDownNoImage;
    }

    public final void setAddDownNoImage(String value)
    {
        addDownNoImage = value;
    }

    public final String getAddDownText()
    {
        return addDownText;
    }

    public final void setAddDownText(String value)
    {
        addDownText = value;
    }

    public final String getAddRootImage()
    {
        return addRootImage;
    }

    public final void setAddRootImage(String value)
    {
        addRootImage = value;
    }

    public final String getAddRootText()
    {
        return addRootText;
    }

    public final void setAddRootText(String value)
    {
        addRootText = value;
    }

    public final String getEditImage()
    {
        return editImage;
    }

    public final void setEditImage(String value)
    {
        editImage = value;
    }

    public final String getEditText()
    {
        return editText;
    }

    public final void setEditText(String value)
    {
        editText = value;
    }

    public final String getMoveDownImage()
    {
        return moveDownImage;
    }

    public final void setMoveDownImage(String value)
    {
        moveDownImage = value;
    }

    public final String getMoveDownNoImage()
    {
        return moveDownNoImage;
    }

    public final void setMoveDownNoImage(String value)
    {
        moveDownNoImage = value;
    }

    public final String getMoveDownText()
    {
        return moveDownText;
    }

    public final void setMoveDownText(String value)
    {
        moveDownText = value;
    }

    public final String getMoveUpImage()
    {
        return moveUpImage;
    }

    public final void setMoveUpImage(String value)
    {
        moveUpImage = value;
    }

    public final String getMoveUpNoImage()
    {
        return moveUpNoImage;
    }

    public final void setMoveUpNoImage(String value)
    {
        moveUpNoImage = value;
    }

    public final String getMoveUpText()
    {
        return moveUpText;
    }

    public final void setMoveUpText(String value)
    {
        moveUpText = value;
    }

    public final String getImagePath()
    {
        return imagePath;
    }

    /**
     * A null value is ignored. Otherwise the value is trimmed and given a trailing slash unless it
     * is empty: " img " becomes "img/", while "" stays empty so bare image names are written
     * unprefixed.
     */
    public final void setImagePath(String value)
    {
        if (value != null)
        {
            imagePath = value.trim();
            if (imagePath.length() > 0 && imagePath.charAt(imagePath.length() - 1) != '/')
            {
                imagePath = imagePath + "/";
            }
        }
    }

    /**
     * Null or empty values are stored as null, which makes renderers use scriptSubmit instead. The
     * other action-script setters below follow the same rule.
     */
    public final void setScriptGroup(String value)
    {
        scriptGroup = (value != null && value.length() > 0) ? value : null;
    }

    public final void setScriptSingle(String value)
    {
        scriptSingle = (value != null && value.length() > 0) ? value : null;
    }

    public final void setScriptAddDown(String value)
    {
        scriptAddDown = (value != null && value.length() > 0) ? value : null;
    }

    public final void setScriptAddRoot(String value)
    {
        scriptAddRoot = (value != null && value.length() > 0) ? value : null;
    }

    public final void setScriptEdit(String value)
    {
        scriptEdit = (value != null && value.length() > 0) ? value : null;
    }

    public final void setScriptMoveDown(String value)
    {
        scriptMoveDown = (value != null && value.length() > 0) ? value : null;
    }

    public final void setScriptMoveUp(String value)
    {
        scriptMoveUp = (value != null && value.length() > 0) ? value : null;
    }

    /**
     * Unlike the other script setters, null or empty input is ignored here, so the fallback name
     * cannot be cleared.
     */
    public final void setScriptSubmit(String value)
    {
        if (value != null && value.length() > 0)
        {
            scriptSubmit = value;
        }
    }

    public final String getHtmlBefore()
    {
        return htmlBefore;
    }

    /**
     * Stored and written later without any escaping, so it must already be valid markup for the
     * inside of the form.
     */
    public final void setHtmlBefore(String value)
    {
        htmlBefore = value;
    }

    public final String getHtmlAfter()
    {
        return htmlAfter;
    }

    public final void setHtmlAfter(String value)
    {
        htmlAfter = value;
    }

    /**
     * 从数据对象创建树的数据结构。
     */
    public synchronized boolean populateJdbc(TreeNodeObject dataObject)
    {
        // Resolves the cache key: the data object's tree name, then this instance's name, then the
        // data object's class name. getHtml(dataObject, request) repeats the first two steps to
        // find the built tree in the cache afterwards.
        String treeName = dataObject.getTreeName();
        if (treeName == null)
        {
            treeName = this.treeName;
            if (this.treeName != null && this.treeName.startsWith(AUTO_TREENAME_PREFIX))
            {
                LOGGER.info("没有设置唯一标识的树名称，这样会使系统效率低下。");
            }
        }

        // Only a null or empty name falls back to the class name, so data objects of the same
        // class without names share one cache entry.
        if (treeName == null || treeName.length() == 0)
        {
            treeName = dataObject.getClass().getName();
            LOGGER.debug("树数据对象" + dataObject.getClass().toString() + "没有指定名字：" + treeName);
        }

        // 判断是否已经加载
        if (trees.get(treeName) != null && reloadFlag == false)
        {
            // A cached tree is reused without a rebuild. This instance adopts it only when it has
            // none yet, and nextNodeId is not touched.
            if (rootTree == null)
            {
                rootTree = trees.get(treeName);
            }
            return true;
        }

        // A full build starts from empty cycle tracking and id 1. Ids are given in pre-order: with
        // no root node, two top-level items each having one child get 1 for the first item, 2 for
        // its child, 3 for the second item and 4 for its child.
        visitedKeys.clear();
        nextNodeId = 1;

        try
        {
            // There are two shapes. Without a root data object, a "root" Tree directly holds the
            // top-level items, each flagged as root. With one, the Tree wraps it and holds a
            // single node built from it. getHtml later checks rootTree.getTreeNodeObject() for
            // null to decide whether to show the add-root icon.
            TreeNodeObject rootNode = dataObject.getRootNode();
            if (rootNode == null)
            {
                rootTree = new Tree("root");
                TreeNodeObject[] nodes = dataObject.getDownTreeNodeObject();
                if (nodes != null)
                {
                    int count = nodes.length;
                    for (int i = 0; i < count; i++)
                    {
                        if (nodes[i] != null)
                        {
                            // isLastLevel asks the data object for its children, so any item
                            // without children becomes a TreeLeaf whatever type it declares.
                            final TreeObject child = isLastLevel(nodes[i]) ? buildLeaf(nodes[i]) : buildNode(nodes[i]);
                            // Root-flagged nodes use rootOpenImage and rootClosedImage in the
                            // table layout. First and last flags decide whether editIcons offers
                            // the move arrows.
                            child.setIsRoot(true);
                            if (i == 0)
                            {
                                child.setIsFirst(true);
                            }
                            if (i == count - 1)
                            {
                                child.setIsLast(true);
                            }
                            rootTree.addChild(child);
                        }
                    }
                }
            }
            else
            {
                // The root data object is always built as a node, even when it has no children,
                // and is flagged as root.
                rootTree = new Tree("root", rootNode);
                final TreeObject child = buildNode(rootNode);
                child.setIsRoot(true);
                rootTree.addChild(child);
            }
        }
        catch (Exception e)
        {
            // A failure in the build leaves an empty tree and skips the cache update, so the next
            // call tries again. getHtml turns the false result into a fixed error paragraph.
            LOGGER.error("构造树失败！", e);
            rootTree = new Tree("root");
            return false;
        }

        // The cache entry and the next free id are stored together so that later auto-refresh
        // rebuilds keep numbering above the existing ids.
        trees.put(treeName, rootTree);
        treeIndexes.put(treeName, new Integer(nextNodeId));
        return true;
    }

    /**
     * Builds a TreeNode for one data object, then its children depth-first. The data object's
     * getSubmit(SUBMIT_TYPE_NODE) supplies the link script, or one is generated from submitMode.
     * Children without children of their own become leaves, and other children recurse, with a
     * check on each parent-child id pair to stop cycles. An exception while fetching children is
     * logged, and the node is returned with the children added so far.
     */
    private TreeObject buildNode(final TreeNodeObject dataObject)
    {
        String submit;
        TreeObject child;
        // An item declared LEAF follows showLeafLink even though it is built as a node here; every
        // other type follows showNodeLink.
        if ((showNodeLink && dataObject.getTreeNodeType() != TREE_NODE_TYPE_LEAF)
                || (showLeafLink && dataObject.getTreeNodeType() == TREE_NODE_TYPE_LEAF))
        {
            // A non-null script from the data object is used as given, and no generated script is
            // made.
            submit = dataObject.getSubmit(SUBMIT_TYPE_NODE);
            if (submit == null)
            {
                StringBuffer buf = new StringBuffer();
                // Generated scripts: in default mode, id "12" with scriptSubmit "doSubmit" gives
                // javascript:doSubmit('12'); in SUBMIT_MODE_ID_NAME with name "Cat" it gives
                // JavaScript:doSubmit('12','Cat');.
                switch (submitMode)
                {
                    case SUBMIT_MODE_ID_NAME :
                        // Walks up the ancestors, putting each name and a separator in front of
                        // the text built so far. With separator "-" and path Root > A > B > C,
                        // node C gets "A-B-C", or "Root-A-B-C" with submitFullPathWithRoot. A node
                        // whose parent is the top ancestor gets just "C" without that flag.
                        if (submitFullPath)
                        {
                            boolean flag = false;
                            TreeNodeObject parentTreeNodeObject = dataObject.getParentTreeNodeObject();
                            // Skips the walk when there is no parent, or when the parent is the
                            // top ancestor and the root is not wanted, leaving buf empty so no
                            // separator is added.
                            if (parentTreeNodeObject != null
                                    && (submitFullPathWithRoot || parentTreeNodeObject
                                            .getParentTreeNodeObject() != null))
                            {
                                do
                                {
                                    if (parentTreeNodeObject == null)
                                    {
                                        break;
                                    }

                                    if (flag != false)
                                    {
                                        buf.insert(0, fullPathSeparator);
                                    }
                                    else
                                    {
                                        flag = true;
                                    }

                                    buf.insert(0, parentTreeNodeObject.getName());
                                    parentTreeNodeObject = parentTreeNodeObject.getParentTreeNodeObject();
                                }
                                while ((submitFullPathWithRoot || parentTreeNodeObject == null)
                                        || (parentTreeNodeObject.getParentTreeNodeObject() != null));
                            }
                            // The separator between the path and the node's own name is added only
                            // when some ancestor name was written.
                            if (buf.length() > 0)
                            {
                                buf.append(fullPathSeparator);
                            }
                        }
                        buf.append(dataObject.getName());
                        // The path and name are already in buf, so the script head, id and
                        // argument quotes are inserted in front of them, in reverse order, to give
                        // JavaScript:doSubmit('12','A-B-C');.
                        buf.insert(0, "','").insert(0, dataObject.getId()).insert(0, "('").insert(0, scriptSubmit)
                                .insert(0, "JavaScript:");
                        buf.append("');");
                        break;
                    default :
                        buf.append("javascript:").append(scriptSubmit).append("('").append(dataObject.getId())
                                .append("');");
                }
                submit = buf.toString();
            }
        }
        else
        {
            submit = null;
        }

        // An empty or missing name becomes two spaces, so the label is never empty text.
        String name = dataObject.getName();

        if (name == null || name.length() <= 0)
        {
            name = "  ";
        }

        // The id is taken before the children are built, which gives the pre-order numbering. The
        // group and single flags need both this instance's switch and the data object's own flag.
        child = new TreeNode(nextNodeId++, name, submit, dataObject, showGroupIcon && dataObject.isShowGroupIcon(),
                showSingleIcon && dataObject.isShowSingleIcon());

        // recursive call child records
        try
        {
            // A null child array counts as no children, so the node is kept with an empty child
            // list.
            TreeNodeObject[] nodes = dataObject.getDownTreeNodeObject();
            int iCount = (nodes != null) ? nodes.length : 0;
            String key;

            for (int i = 0; i < iCount; i++)
            {
                TreeObject grandChild = null;

                if (isLastLevel(nodes[i]))
                {
                    grandChild = buildLeaf(nodes[i]);
                }
                else
                {
                    // The cycle key is "parentId,childId". A pair seen before in this build
                    // (visitedKeys is cleared only by populateJdbc) is refused and logged, which
                    // stops a data cycle from recursing forever. Leaves are not tracked because
                    // they do not recurse.
                    key = dataObject.getId() + "," + nodes[i].getId();
                    if (!visitedKeys.containsKey(key))
                    {
                        visitedKeys.put(key, (TreeNode) child);
                        grandChild = buildNode(nodes[i]);
                    }
                    else
                    {
                        LOGGER.error("发现死循环的关系：" + dataObject.getName() + " ID=" + dataObject.getId() + " 下级："
                                + nodes[i].getName() + " ID=" + nodes[i].getId());
                    }
                }

                // grandChild is null only when the edge was refused. The first and last flags come
                // from the index in the data array.
                if (grandChild != null)
                {
                    if (i == 0)
                    {
                        grandChild.setIsFirst(true);
                    }
                    if (i == iCount - 1)
                    {
                        grandChild.setIsLast(true);
                    }

                    ((TreeNode) child).addChild(grandChild);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("添加树节点失败！", e);
        }

        return child;
    }

    /**
     * check last level
     */
    public boolean isLastLevel(TreeNodeObject dataObject)
    {
        // Returns true when the data object reports no children or throws while asked, so a
        // failing item is shown as a leaf instead of stopping the build.
        boolean result = true;
        try
        {
            TreeNodeObject[] nodes = dataObject.getDownTreeNodeObject();
            if (nodes != null && nodes.length > 0)
            {
                result = false;
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("判断是否最后一层时异常。", e);
        }
        return result;
    }

    /**
     * build tree leaf
     */
    private TreeObject buildLeaf(TreeNodeObject dataObject)
    {
        // Mirrors the link rule in buildNode: an item declared NODE follows showNodeLink, and
        // every other type follows showLeafLink.
        int treeNodeType = dataObject.getTreeNodeType();
        String submit;
        if ((showLeafLink && treeNodeType != TREE_NODE_TYPE_NODE)
                || (showNodeLink && treeNodeType == TREE_NODE_TYPE_NODE))
        {
            // The data object can supply a leaf-specific script here; the generated fallback below
            // is the same as in buildNode.
            submit = dataObject.getSubmit(SUBMIT_TYPE_LEAF);

            if (submit == null)
            {
                StringBuffer buf = new StringBuffer();
                switch (submitMode)
                {
                    case SUBMIT_MODE_ID_NAME :
                        if (submitFullPath)
                        {
                            boolean flag = false;
                            TreeNodeObject parentTreeNodeObject = dataObject.getParentTreeNodeObject();
                            if (parentTreeNodeObject != null
                                    && (submitFullPathWithRoot || parentTreeNodeObject
                                            .getParentTreeNodeObject() != null))
                            {
                                do
                                {
                                    if (parentTreeNodeObject == null)
                                    {
                                        break;
                                    }

                                    if (flag != false)
                                    {
                                        buf.insert(0, fullPathSeparator);
                                    }
                                    else
                                    {
                                        flag = true;
                                    }

                                    buf.insert(0, parentTreeNodeObject.getName());
                                    parentTreeNodeObject = parentTreeNodeObject.getParentTreeNodeObject();
                                }
                                while ((submitFullPathWithRoot || parentTreeNodeObject == null)
                                        || (parentTreeNodeObject.getParentTreeNodeObject() != null));
                            }
                            if (buf.length() > 0)
                            {
                                buf.append(fullPathSeparator);
                            }
                        }
                        buf.append(dataObject.getName());
                        buf.insert(0, "','").insert(0, dataObject.getId()).insert(0, "('").insert(0, scriptSubmit)
                                .insert(0, "JavaScript:");
                        buf.append("');");
                        break;
                    default :
                        buf.append("javascript:").append(scriptSubmit).append("('").append(dataObject.getId())
                                .append("');");
                }
                submit = buf.toString();
            }
        }
        else
        {
            submit = null;
        }

        String name = dataObject.getName();

        if (name == null || name.length() <= 0)
        {
            name = "  ";
        }

        // Leaves draw ids from the same counter as nodes. Their group and single flags are not
        // stored on the TreeLeaf; renderers read them from the data object.
        return new TreeLeaf(nextNodeId++, name, submit, dataObject);
    }

    /**
     * Renders the given data object using the request stored in this instance. Unlike
     * getHtml(request), it does not read open or reload parameters first.
     */
    public final String getHtml(TreeNodeObject dataObject)
    {
        return getHtml(dataObject, this.request);
    }

    /**
     * 生成显示的HTML。
     * 
     * @param	request
     *          可以指定当前的Web请求对象，主要提供缺省属性配置分析，可以为空。
     */
    public final String getHtml(HttpServletRequest request)
    {
        // A null request skips all parameter and session handling, and rendering uses the current
        // instance state.
        if (request != null)
        {
            // A missing "open" parameter reads as 0, meaning no toggle in this request; a missing
            // "openall" parameter reads as ALL_STATUS_INVALID so it can be told apart from KEEP.
            int open = ParamUtils.getIntParameter(request, "open", 0);
            int openAll = ParamUtils.getIntParameter(request, "openall", ALL_STATUS_INVALID);

            // 如果页面链接没有带open参数，则从会话中获得展开的节点数据
            String openKey = "TreeOpen_" + this.getTreeName();
            // With no toggle, the last toggled id stored in the session under "TreeOpen_<tree
            // name>" is reused, so a plain reload keeps the highlight and anchor. Otherwise the
            // new id is stored there, but only if a session already exists; none is created.
            if (open == 0)
            {
                open = ParamUtils.getIntSessionAttribute(request, openKey, 0);
            }
            else
            {
                HttpSession session = request.getSession(false);
                if (session != null)
                {
                    session.setAttribute(openKey, String.valueOf(open));
                }
            }

            // oldopen from the request is read only together with a non-zero open, and it may be
            // null.
            if (open != 0)
            {
                setOpen(open);
                setOldopen(request.getParameter("oldopen"));
            }

            // Only an explicit openall parameter changes openAll; setOpenAll still drops values
            // outside the three states.
            if (openAll != ALL_STATUS_INVALID)
            {
                setOpenAll(openAll);
            }

            // myOldOpen is the hidden field written by getHtml, so a form post brings back the
            // expanded list and forces a rebuild of the tree.
            String myOldOpen = request.getParameter("myOldOpen");
            if (myOldOpen != null)
            {
                setReload(true);
                setOldopen(myOldOpen);
            }

            // Any "reload" parameter, whatever its value, forces the next build.
            if (request.getParameter("reload") != null)
            {
                setReload(true);
            }

            // When no tree page is configured, the current URI is taken from the "CS.cu" request
            // attribute, then "CentralServlet.current_uri", then the context path plus servlet
            // path. The result stays on this instance for later renders.
            if (this.treePage == null || this.treePage.length() == 0)
            {
                try
                {
                    this.treePage = (String) request.getAttribute("CS.cu");
                    if (this.treePage == null)
                    {
                        this.treePage = (String) request.getAttribute("CentralServlet.current_uri");
                    }
                }
                catch (Exception e)
                {
                    treePage = null;
                }
                if (treePage == null || treePage.length() == 0)
                {
                    treePage = request.getContextPath() + request.getServletPath();
                }
            }

            // Only a leading "./" is rewritten to the context path; other relative or absolute
            // prefixes are left as they are.
            if (imagePath.startsWith("./"))
            {
                imagePath = request.getContextPath() + imagePath.substring(1);
            }
        }

        // Renders from rootObject with the given request, which may differ from the stored one.
        return getHtml(rootObject, request);
    }

    /**
     * 生成HTML字符串。
     * 
     * @param	dataObject
     *            数据对象
     * @return String 返回HTML字符串
     */
    public final String getHtml(TreeNodeObject dataObject, HttpServletRequest request)
    {

        // Same name resolution as the start of populateJdbc, so the rendered tree is looked up in
        // the cache under the key it was stored under.
        String treeName = dataObject.getTreeName();
        if (treeName == null)
        {
            treeName = this.treeName;
            if (this.treeName != null && this.treeName.startsWith(AUTO_TREENAME_PREFIX))
            {
                LOGGER.info("没有设置唯一标识的树名称，这样会使系统效率低下。");
            }
        }
        // populateJdbc returns false only when building threw, so this fixed message replaces the
        // whole tree output.
        if (!populateJdbc(dataObject))
        {
            return "<p><strong>树节点初始化成功，但不能列出数据，请通知系统管理员查看系统日志以便修正错误。</strong></p>";
        }

        if (request != null)
        {
            // 如果页面展开节点为空，则尝试从会话中再次获得展开的节点数据
            HttpSession session = request.getSession(false);
            // A non-empty expanded list in the session under "<tree name>.oldopen" replaces the
            // one from the request, so the session decides which nodes start expanded.
            String sessionOpen = (session != null) ? (String) session.getAttribute(treeName + ".oldopen") : null;
            if (sessionOpen != null && sessionOpen.length() > 0)
            {
                oldOpen = sessionOpen;
            }
        }

        if (oldOpen != null)
        {
            // Each colon-separated token becomes a key in openNodes; non-numeric tokens are logged
            // and skipped. openNodes is not cleared between calls on the same instance, so ids
            // accumulate until a negative open removes them.
            StringTokenizer st = new StringTokenizer(oldOpen, ":");
            String theOpen = null;

            while (st.hasMoreElements())
            {
                try
                {
                    theOpen = st.nextToken();
                    openNodes.put(Integer.valueOf(theOpen), theOpen);
                }
                catch (NumberFormatException nfe)
                {
                    System.out.println("Warning: TreeNodeObject was passed dodgy parameters!");
                    LOGGER.error("节点标识非数字：" + theOpen);
                }
            }
        }

        // Applies the toggle. Starting from "3:7:", open=-7 leaves {3} and oldOpen becomes "3:";
        // open=5 adds 5. With open equal to 0, key 0 is removed, and since ids start at 1 this
        // changes nothing.
        if (open > 0)
        {
            openNodes.put(new Integer(open), String.valueOf(open));
        }
        else
        {
            openNodes.remove(new Integer(-open));
        }

        // Hashtable enumeration order is unspecified, so the ids may come out in a different order
        // than they went in; only membership is read back.
        StringBuffer sbNewOpen = new StringBuffer();
        for (Enumeration<String> e = openNodes.elements(); e.hasMoreElements();)
        {
            sbNewOpen.append(e.nextElement()).append(":");
        }
        oldOpen = sbNewOpen.toString();

        if (request != null)
        {
            // 展开的节点列表记录到会话中
            HttpSession session = request.getSession(false);
            // The merged list is written back to the session, if one exists, for the next request
            // to pick up.
            if (session != null)
            {
                session.setAttribute(treeName + ".oldopen", oldOpen);
            }
        }

        // Build up the html specific parts
        String leafTarget = dataObject.getLeafTarget();
        String action = dataObject.getAction();
        String formName = dataObject.getFormName();

        // The data object's leaf target, action and form name each override the instance defaults
        // only when they are non-null.
        if (leafTarget == null)
        {
            leafTarget = this.leafTarget;
        }

        if (action == null)
        {
            action = this.action;
        }

        if (formName == null)
        {
            formName = this.formName;
        }

        // The tree sits inside a form so the hidden appId and myOldOpen fields post along with
        // whatever the node scripts submit.
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"treeview\">");
        sb.append('\n').append("<Form method=\"post\" action=\"").append(action).append("\" name=\"")
                .append(formName).append("\" target=\"").append(leafTarget).append("\">");
        String htmlValue;
        if ((htmlValue = this.getHtmlBefore()) != null)
        {
            sb.append(htmlValue);
        }

        // 共享的树在自动刷新时会被修改，输出期间加锁
        synchronized (trees)
        {
            // The lock on the shared trees table is held while rendering, because with autoRefresh
            // the render methods replace children inside the cached tree. reloadByPrefix takes the
            // same lock.
            switch (htmlStyle)
            {
                case HTML_STYLE_TREEVIEW :
                    sb.append(renderList(dataObject, trees.get(treeName), 0));
                    break;
                case HTML_STYLE_TABLE :
                    sb.append(renderTable(dataObject, trees.get(treeName))); // 表格格式
                    break;
                default :
                    sb.append(renderZtree(dataObject, trees.get(treeName), 0)); // 取得该树快捷树对象
                    break;
            }
        }

        sb.append('\n').append("<table border=\"0\">");

        // The add-root icon appears only with edit icons on and when the tree has no root data
        // object. It calls scriptAddRoot, or scriptSubmit when that is null, with two empty
        // arguments.
        if (isShowEditIcon() && rootTree.getTreeNodeObject() == null)
        {
            sb.append("<tr><td class=\"tree-rootadd\">")
                    .append("<a class=\"tree-rootadd-a\" href=\"javascript:")
                    .append((scriptAddRoot != null) ? scriptAddRoot : scriptSubmit).append("('','')\" title=\"")
                    .append(addRootText).append("\"><img src=\"");
            // A bare file name gets imagePath in front; a name containing a slash or backslash is
            // written as given. The other image writers use the same test.
            if (addRootImage.indexOf('/') < 0 && addRootImage.indexOf('\\') < 0)
            {
                sb.append(imagePath);
            }
            sb.append(addRootImage);
            sb.append("\" border=\"0\"></a></td></tr>");
        }
        sb.append("<tr><td>\n");

        sb.append("<input type=\"hidden\" name=\"appId\" value=\"\" >\n");

        // Carries the merged expanded list back on a form post, where getHtml(request) treats it
        // as myOldOpen.
        sb.append("<input type=\"hidden\" name=\"myOldOpen\" value=\"").append(oldOpen).append("\" >\n");

        sb.append("</td></tr></table>");

        if ((htmlValue = this.getHtmlAfter()) != null)
        {
            sb.append(htmlValue);
        }

        sb.append('\n').append("</Form>\n");
        sb.append("</div>");

        return sb.toString();
    }

    /**
     * openAll OPEN or CLOSE decides for every node. In KEEP mode a node is open only if its id is
     * in openNodes, and a null node counts as closed.
     */
    private final boolean isOpen(TreeNode node)
    {
        switch (openAll)
        {
            case ALL_STATUS_OPEN :
                return true;
            case ALL_STATUS_CLOSE :
                return false;
            default :
                if (node != null && openNodes.containsKey(new Integer(node.getId())))
                {
                    return true;
                }
                else
                {
                    return false;
                }
        }
    }

    /**
     * Writes one branch as a table: a row per child, and after each open node a further row whose
     * second cell holds a nested table of that node's children, built by recursion. This nesting
     * gives the indentation. Leaves go through tableLeaf.
     */
    private final String renderTable(TreeNodeObject owner, Tree branch)
    {
        // 以表格形式输出树分支
        StringBuffer rval = new StringBuffer();

        // 样式设置
        String treeStyle = owner.getTreeStyle();
        // A null style from the data object falls back to this instance's style; an empty result
        // then uses the built-in "tree-table" class.
        if (treeStyle == null)
        {
            treeStyle = this.treeStyle;
        }
        rval.append('\n').append("<TABLE border=\"0\"");
        if (treeStyle != null && treeStyle.length() > 0)
        {
            rval.append(" class=\"").append(treeStyle).append("\"");
        }
        else
        {
            rval.append(" class=\"tree-table\"");
        }
        rval.append(">\n");

        if (branch != null)
        {
            // Before rebuilding anything, the counter is raised to the next id stored for this
            // branch name, so children created during an auto-refresh do not reuse ids already in
            // the shared tree.
            if (autoRefresh && branch.getName() != null)
            {
                Integer iid = treeIndexes.get(branch.getName());
                if (iid != null && iid.intValue() > this.nextNodeId)
                {
                    this.nextNodeId = iid.intValue();
                }
            }
            // Children are visited in list order, so rows follow the data object's order at build
            // time.
            for (int i = 0; i < branch.size(); i++)
            {
                TreeObject item = branch.getChild(i);
                // The Tree.NODE type decides the cast. Anything else is treated as a TreeLeaf.
                if (item.getType() == Tree.NODE)
                {
                    TreeNode subNodeBranchParent = (TreeNode) item;
                    rval.append(tableNode(owner, subNodeBranchParent));

                    // Children of closed nodes are skipped entirely, so only expanded branches
                    // cost rendering time.
                    if (isOpen(subNodeBranchParent))
                    {
                        // Only the node toggled in this request (positive open, since it must be
                        // open) is refreshed. Its old children are dropped and rebuilt from the
                        // data object with fresh ids from nextNodeId, and their first and last
                        // flags are set again.
                        if (autoRefresh && subNodeBranchParent.getId() == open)
                        {
                            // 动态刷新
                            TreeNodeObject treeNodeObject = subNodeBranchParent.getTreeNodeObject();
                            if (treeNodeObject != null)
                            {
                                try
                                {
                                    TreeNodeObject[] subTreeNodeObject = treeNodeObject.getDownTreeNodeObject();
                                    if (subTreeNodeObject != null)
                                    {
                                        Tree subBranch = subNodeBranchParent.getChildren();
                                        // Repeatedly removes index 0 until the list is empty,
                                        // clearing the children before the fresh ones are added.
                                        while (subBranch.size() > 0)
                                        {
                                            subBranch.delChild(subBranch.getChild(0));
                                        }
                                        // A null array from the data object skips the refresh and
                                        // keeps the old children; an empty array leaves the node
                                        // with none.
                                        int count = subTreeNodeObject.length;
                                        for (int childIndex = 0; childIndex < count; childIndex++)
                                        {
                                            TreeObject child;
                                            if (isLastLevel(subTreeNodeObject[childIndex]))
                                            {
                                                child = buildLeaf(subTreeNodeObject[childIndex]);
                                            }
                                            else
                                            {
                                                child = buildNode(subTreeNodeObject[childIndex]);
                                            }
                                            if (childIndex == 0)
                                            {
                                                child.setIsFirst(true);
                                            }
                                            if (childIndex == count - 1)
                                            {
                                                child.setIsLast(true);
                                            }
                                            subNodeBranchParent.addChild(child);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    LOGGER.error("刷新树节点异常。", e);
                                }
                            }
                        }
                        // The spacer cell in the first column shifts the nested table one step to
                        // the right.
                        rval.append("<tr><td>&nbsp;</td><td>")
                                .append(renderTable(owner, subNodeBranchParent.getChildren())).append("</td></tr>");
                    }

                }
                else
                {
                    TreeLeaf treeLeaf = (TreeLeaf) item;
                    rval.append(tableLeaf(owner, treeLeaf));
                }
            }
            // Stores the counter after this branch so later rebuilds continue above it.
            if (autoRefresh && branch.getName() != null)
            {
                treeIndexes.put(branch.getName(), new Integer(nextNodeId));
            }
        }
        rval.append("\n</TABLE>");
        return rval.toString();
    }

    /**
     * Writes the list layout. Level 0 opens the ul and one li. Each row at a deeper level is its
     * own li with one indent span per level, and children are written after their parent row
     * rather than inside a nested list. The auto-refresh logic is the same as in renderTable.
     */
    private final String renderList(TreeNodeObject owner, Tree branch, int iLevel)
    {
        StringBuffer rval = new StringBuffer();

        // 样式设置
        String treeStyle = owner.getTreeStyle();
        if (treeStyle == null)
        {
            treeStyle = this.treeStyle;
        }
        // Only the outermost call writes the list container and its opening li; listNode at level
        // 0 writes no li of its own.
        if (iLevel == 0)
        {
            rval.append("<ul ");
            if (treeStyle != null && treeStyle.length() > 0)
            {
                rval.append(" class=\"").append(treeStyle).append("\"");
            }
            else
            {
                rval.append(" class=\"tree-table\"");
            }
            rval.append(">\n");
            rval.append("<li class=\"list-group-item node-treeview\">");
        }

        // With a null branch only the container tags are written.
        if (branch != null)
        {
            if (autoRefresh && branch.getName() != null)
            {
                Integer iid = treeIndexes.get(branch.getName());
                if (iid != null && iid.intValue() > this.nextNodeId)
                {
                    this.nextNodeId = iid.intValue();
                }
            }
            for (int i = 0; i < branch.size(); i++)
            {
                TreeObject item = branch.getChild(i);
                if (item.getType() == Tree.NODE)
                {
                    TreeNode subNodeBranchParent = (TreeNode) item;
                    rval.append(listNode(owner, subNodeBranchParent, iLevel));

                    if (isOpen(subNodeBranchParent))
                    {
                        // Same refresh rule as in renderTable: only the node whose id equals a
                        // positive open is rebuilt.
                        if (autoRefresh && subNodeBranchParent.getId() == open)
                        {
                            // 动态刷新
                            TreeNodeObject treeNodeObject = subNodeBranchParent.getTreeNodeObject();
                            if (treeNodeObject != null)
                            {
                                try
                                {
                                    TreeNodeObject[] subTreeNodeObject = treeNodeObject.getDownTreeNodeObject();
                                    if (subTreeNodeObject != null)
                                    {
                                        Tree subBranch = subNodeBranchParent.getChildren();
                                        while (subBranch.size() > 0)
                                        {
                                            subBranch.delChild(subBranch.getChild(0));
                                        }
                                        int count = subTreeNodeObject.length;
                                        for (int childIndex = 0; childIndex < count; childIndex++)
                                        {
                                            TreeObject child;
                                            if (isLastLevel(subTreeNodeObject[childIndex]))
                                            {
                                                child = buildLeaf(subTreeNodeObject[childIndex]);
                                            }
                                            else
                                            {
                                                child = buildNode(subTreeNodeObject[childIndex]);
                                            }
                                            if (childIndex == 0)
                                            {
                                                child.setIsFirst(true);
                                            }
                                            if (childIndex == count - 1)
                                            {
                                                child.setIsLast(true);
                                            }
                                            subNodeBranchParent.addChild(child);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    LOGGER.error("刷新树节点异常。", e);
                                }
                            }
                        }
                        // The recursion writes its rows straight after the parent row and closes
                        // with a "</li>".
                        rval.append(renderList(owner, subNodeBranchParent.getChildren(), iLevel + 1));
                    }

                }
                else
                {
                    TreeLeaf treeLeaf = (TreeLeaf) item;
                    rval.append(listLeaf(owner, treeLeaf, iLevel));
                }
            }
            if (autoRefresh && branch.getName() != null)
            {
                treeIndexes.put(branch.getName(), new Integer(nextNodeId));
            }
        }
        // Level 0 closes the li and ul it opened; deeper levels add a closing li tag.
        if (iLevel == 0)
        {
            rval.append("</li>");
            rval.append("\n</ul>");
        }
        else
        {
            rval.append("\n</li>");
        }
        return rval.toString();
    }

    /**
     * Writes the default layout as true nesting: every call opens a ul and an li, each node
     * becomes its own li through treeviewNode, and an open node's children follow as a nested ul
     * from a recursive call. The auto-refresh logic is the same as in renderTable.
     */
    private final String renderZtree(TreeNodeObject owner, Tree branch, int iLevel)
    {
        StringBuffer rval = new StringBuffer();

        // 樣式設置
        String treeStyle = owner.getTreeStyle();
        if (treeStyle == null)
        {
            treeStyle = this.treeStyle;
        }
        // A configured style applies at every level. Otherwise the top level gets "tree-table
        // ztree" and nested levels "tree-table-ul".
        rval.append("<ul ");
        if (treeStyle != null && treeStyle.length() > 0)
        {
            rval.append(" class=\"").append(treeStyle).append("\"");
        }
        else
        {
            if (iLevel > 0)
            {
                rval.append(" class=\"tree-table-ul\"");
            }
            else
            {
                rval.append(" class=\"tree-table ztree\"");
            }

        }
        rval.append(">\n");
        rval.append("<li>");
        if (branch != null)
        {
            if (autoRefresh && branch.getName() != null)
            {
                Integer iid = treeIndexes.get(branch.getName());
                if (iid != null && iid.intValue() > this.nextNodeId)
                {
                    this.nextNodeId = iid.intValue();
                }
            }
            for (int i = 0; i < branch.size(); i++)
            {
                TreeObject item = branch.getChild(i);
                if (item.getType() == Tree.NODE)
                {
                    TreeNode subNodeBranchParent = (TreeNode) item;
                    // treeviewNode gets the level so it can mark nested rows as active and draw
                    // the dotted line.
                    rval.append(treeviewNode(owner, subNodeBranchParent, iLevel));

                    if (isOpen(subNodeBranchParent))
                    {
                        if (autoRefresh && subNodeBranchParent.getId() == open)
                        {
                            // 动态刷新
                            TreeNodeObject treeNodeObject = subNodeBranchParent.getTreeNodeObject();
                            if (treeNodeObject != null)
                            {
                                try
                                {
                                    TreeNodeObject[] subTreeNodeObject = treeNodeObject.getDownTreeNodeObject();
                                    if (subTreeNodeObject != null)
                                    {
                                        Tree subBranch = subNodeBranchParent.getChildren();
                                        while (subBranch.size() > 0)
                                        {
                                            subBranch.delChild(subBranch.getChild(0));
                                        }
                                        int count = subTreeNodeObject.length;
                                        for (int childIndex = 0; childIndex < count; childIndex++)
                                        {
                                            TreeObject child;
                                            if (isLastLevel(subTreeNodeObject[childIndex]))
                                            {
                                                child = buildLeaf(subTreeNodeObject[childIndex]);
                                            }
                                            else
                                            {
                                                child = buildNode(subTreeNodeObject[childIndex]);
                                            }
                                            if (childIndex == 0)
                                            {
                                                child.setIsFirst(true);
                                            }
                                            if (childIndex == count - 1)
                                            {
                                                child.setIsLast(true);
                                            }
                                            subNodeBranchParent.addChild(child);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    LOGGER.error("刷新树节点异常。", e);
                                }
                            }
                        }
                        // The nested ul for the children is added right after the node's li,
                        // inside the li opened by this call.
                        rval.append(renderZtree(owner, subNodeBranchParent.getChildren(), iLevel + 1));
                    }

                }

                else
                {
                    TreeLeaf treeLeaf = (TreeLeaf) item;
                    rval.append(treeviewLeaf(owner, treeLeaf, iLevel));
                }
            }
            if (autoRefresh && branch.getName() != null)
            {
                treeIndexes.put(branch.getName(), new Integer(nextNodeId));
            }
            // This closing ul is written only when the branch is non-null; the level-dependent
            // closing tags below are written either way.
            rval.append("\n</ul>");
        }
        // Level 0 closes with a li and a ul, deeper levels with an li only.
        if (iLevel == 0)
        {
            rval.append("</li>");
            rval.append("\n</ul>");
        }
        else
        {
            rval.append("\n</li>");
        }
        return rval.toString();
    }

    /**
     * Writes one table row for a node: the first cell holds a toggle link with the open or closed
     * image, and the second holds the label link, optional single and group icons and edit icons.
     * The toggle URL is the page plus oldopen, open and id: with page "/app/tree.jsp", oldOpen
     * "3:" and closed node 7 whose data id is "42", it is
     * "/app/tree.jsp?oldopen=3:&open=7&id=42#A", with open=-7 once the node is open.
     */
    private final String tableNode(TreeNodeObject rootObject, TreeNode node)
    {
        StringBuffer rval = new StringBuffer();

        StringBuffer sbURL = new StringBuffer();
        // Computed once per row; the same value chooses the sign of open in the URL and the image.
        boolean flagOpen = isOpen(node);
        String submitArgs = "";
        // A node without its own data object is drawn with the owner passed in by the render
        // method.
        TreeNodeObject treeNodeObject = (node != null ? node.getTreeNodeObject() : null);
        if (treeNodeObject == null)
        {
            treeNodeObject = rootObject;
        }

        String pageURL;
        // Items not declared LEAF toggle through the tree page and items declared LEAF through the
        // leaf page, each falling back to the instance default when the data object returns null.
        if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_LEAF)
        {
            pageURL = treeNodeObject.getPageURLTree();
            if (pageURL == null)
            {
                pageURL = this.treePage;
            }
        }
        else
        {
            pageURL = treeNodeObject.getPageURLLeaf();
            if (pageURL == null)
            {
                pageURL = this.leafPage;
            }
        }

        rval.append("<tr><td><a ");
        // Only the node toggled last gets the "A" anchor that the "#A" suffix scrolls to.
        if (absOpen == node.getId())
        {
            rval.append("name=\"A\" ");
        }
        sbURL.append(pageURL);
        // A "?" already in the page URL means parameters follow, so further ones are joined with
        // "&".
        if (sbURL.indexOf("?") > 0)
        {
            sbURL.append('&');
        }
        else
        {
            sbURL.append('?');
        }
        sbURL.append("oldopen=").append(oldOpen).append("&open=").append((flagOpen) ? (-node.getId()) : node.getId())
                .append("&id=").append(treeNodeObject.getId());
        if (scroll)
        {
            sbURL.append("#A");
        }
        rval.append("href=\"").append(sbURL);
        rval.append("\" target=\"_self\">");
        // A non-empty image from the data object is used first; otherwise the default, with the
        // root variant for root-flagged nodes. Bare file names get imagePath in front.
        if (flagOpen)
        {
            String imgURL = treeNodeObject.getImgURLOpen();
            rval.append("<img src=\"");
            if (imgURL != null && imgURL.length() > 0)
            {
                if (imgURL.indexOf('/') < 0 && imgURL.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append(imgURL);
            }
            else
            {
                if (openImage.indexOf('/') < 0 && openImage.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append((node.isRoot()) ? rootOpenImage : openImage);
            }
            rval.append("\" border=\"0\">");
        }
        else
        {
            String imgURL = treeNodeObject.getImgURLClosed();
            rval.append("<img src=\"");
            if (imgURL != null && imgURL.length() > 0)
            {
                if (imgURL.indexOf('/') < 0 && imgURL.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append(imgURL);
            }
            else
            {
                if (closedImage.indexOf('/') < 0 && closedImage.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append((node.isRoot()) ? rootClosedImage : closedImage);
            }
            rval.append("\" border=\"0\">");
        }
        rval.append("</a>");
        rval.append("</td><td class=tree-item>");
        // nodeLink is the submit script from buildNode, or null when links are off. The label's
        // href is the leaf page, from the data object or the instance, and nodeLink is used only
        // when that page is empty.
        String nodeLink = node.getLink();
        String leafPage = treeNodeObject.getPageURLLeaf();
        boolean hasLink;

        String sURL = sbURL.toString();

        if (leafPage == null)
        {
            leafPage = this.leafPage;
        }
        // hasLink records whether a page was configured; it decides below whether the href is the
        // page or the script.
        hasLink = (leafPage != null && leafPage.length() > 0);
        if (nodeLink != null && !hasLink)
        {
            leafPage = nodeLink;
            hasLink = true;
        }
        if (leafPage != null && leafPage.length() > 0)
        {
            // 允许用{id}来表示id的占位，方便在传值时嵌入链接信息
            leafPage = leafPage.replace("{id}", treeNodeObject.getId());
        }

        // Double-clicking the label follows the toggle URL, so a double-click expands or collapses
        // the node.
        StringBuffer dbClick = new StringBuffer();
        dbClick.append("window.location='").append(sURL).append("';return false;");

        // Non-empty custom HTML from the node replaces the label, icons and edit icons.
        String nodeHtml = node.getNodeHtml(nodeLink, dbClick.toString());
        if (nodeHtml != null && nodeHtml.length() > 0)
        {
            // 使用自定义HTML，其他按钮等不再添加
            rval.append(nodeHtml);
        }
        else
        {
            // 添加名称及链接
            if (nodeLink != null)
            {
                // Entered only when nodeLink is non-null, so leafPage is non-null from here on.
                rval.append("<a href=\"");
                if (!hasLink)
                {
                    leafPage = nodeLink;
                }

                // Takes the argument list of the script after its last ':' without the closing
                // bracket. "JavaScript:doSubmit('12','Cat');" yields "('12','Cat'", and the single
                // icon then calls doSingle('12','Cat','1').
                if (isShowGroupIcon() || isShowSingleIcon())
                {
                    int index = leafPage.lastIndexOf(":");
                    if (index >= 0)
                    {
                        index = leafPage.indexOf('(', index);
                        if (index > 0)
                        {
                            int lastIndex = leafPage.indexOf(')', index);
                            if (lastIndex >= 0)
                            {
                                submitArgs = leafPage.substring(index, lastIndex);
                            }
                        }
                    }
                }

                rval.append(leafPage);
                rval.append("\" onDblClick=\"").append(dbClick).append('"');
                // The label of the last toggled node, opened or closed, gets the active class.
                if (Math.abs(open) == node.getId())
                {
                    rval.append(" class=\"tree-item_active\"");
                }
                rval.append('>').append(node.getName()).append("</a>");
                if (isShowSingleIcon() || isShowGroupIcon())
                {
                    // The single icon needs both this instance's switch and the data object's
                    // flag; its image comes from the data object first, then singleImage.
                    if (isShowSingleIcon() && treeNodeObject.isShowSingleIcon())
                    {
                        rval.append("<a class=\"tree-single\" href=\"javascript:")
                                .append((scriptSingle != null) ? scriptSingle : scriptSubmit).append(submitArgs)
                                .append(",'").append(TREE_SUBMIT_TYPE_SINGLE).append("')")
                                .append("\" title=\"").append(singleText).append("\"><img src=\"");
                        if (treeNodeObject.getSingleImage() != null)
                        {
                            if (treeNodeObject.getSingleImage().indexOf('/') < 0
                                    && treeNodeObject.getSingleImage().indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(treeNodeObject.getSingleImage());
                        }
                        else
                        {
                            if (singleImage.indexOf('/') < 0 && singleImage.indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(singleImage);
                        }
                        rval.append("\" border=\"0\"></a>");
                    }
                    // The group icon on nodes needs only the instance switch, and its script gets
                    // the same arguments with the group type.
                    if (isShowGroupIcon())
                    {
                        rval.append("<a class=\"tree-group\" href=\"javascript:")
                                .append((scriptGroup != null) ? scriptGroup : scriptSubmit).append(submitArgs).append(",'")
                                .append(TREE_SUBMIT_TYPE_GROUP).append("')")
                                .append("\" title=\"").append(groupText).append("\"><img src=\"");
                        if (treeNodeObject.getGroupImage() != null)
                        {
                            if (treeNodeObject.getGroupImage().indexOf('/') < 0
                                    && treeNodeObject.getGroupImage().indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(treeNodeObject.getGroupImage());
                        }
                        else
                        {
                            if (groupImage.indexOf('/') < 0 && groupImage.indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(groupImage);
                        }
                        rval.append("\" border=\"0\"></a>");
                    }
                }
                // Edit icons are added only to nodes that have a label link.
                if (isShowEditIcon())
                {
                    // 添加修改、上下移、添加下级
                    rval.append(editIcons(node, treeNodeObject));
                }
            }
            // 无名称及链接
            else
            {
                // Without a link the name is shown in a div, and double-clicking it follows the
                // toggle URL.
                rval.append("<div onDblClick=\"window.location='").append(sbURL).append("'\">").append(node.getName())
                        .append("</div>");
            }
        }
        rval.append("</td></tr>");

        return rval.toString();
    }

    /**
     * Writes one row of the list layout. At level 0 it writes no li of its own and relies on the
     * one opened by renderList; deeper levels open an li and add one indent span per level. The
     * toggle link carries a chevron class instead of an image, and the label, icons and edit icons
     * are built as in tableNode.
     */
    private final String listNode(TreeNodeObject rootObject, TreeNode node, int iLevel)
    {
        StringBuffer rval = new StringBuffer();

        StringBuffer sbURL = new StringBuffer();
        boolean flagOpen = isOpen(node);
        String submitArgs = "";
        TreeNodeObject treeNodeObject = (node != null ? node.getTreeNodeObject() : null);
        if (treeNodeObject == null)
        {
            treeNodeObject = rootObject;
        }

        String pageURL;
        if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_LEAF)
        {
            pageURL = treeNodeObject.getPageURLTree();
            if (pageURL == null)
            {
                pageURL = this.treePage;
            }
        }
        else
        {
            pageURL = treeNodeObject.getPageURLLeaf();
            if (pageURL == null)
            {
                pageURL = this.leafPage;
            }
        }
        // Level 2, for example, gets two indent spans before the toggle link.
        if (iLevel == 0)
        {
            rval.append("<a ");
        }
        else
        {
            rval.append("<li class=\"list-group-item node-treeview\">");
            // 根据树的层级 添加缩进
            for (int j = 0; j <= iLevel - 1; j++)
            {
                rval.append("<span class=\"indent\" codeline=\"3020\"></span>");
            }
            rval.append("<a ");
        }
        if (absOpen == node.getId())
        {
            rval.append("name=\"A\" ");
        }
        sbURL.append(pageURL);
        if (sbURL.indexOf("?") > 0)
        {
            sbURL.append('&');
        }
        else
        {
            sbURL.append('?');
        }
        sbURL.append("oldopen=").append(oldOpen).append("&open=").append((flagOpen) ? (-node.getId()) : node.getId())
                .append("&id=").append(treeNodeObject.getId());
        if (scroll)
        {
            sbURL.append("#A");
        }
        rval.append("href=\"").append(sbURL);
        rval.append("\" target=\"_self\"");
        // Open nodes get the down chevron and closed nodes the right chevron; the link is empty
        // and relies on CSS for its look.
        if (flagOpen)
        {
            rval.append("class=\" tree-icon-chevron-down\">");
        }
        else
        {
            rval.append("class=\" tree-icon-chevron-right\">");
        }
        rval.append("</a>");
        // The icon span follows the declared type: anything not declared LEAF shows the node icon.
        if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_LEAF)
        {
            rval.append("<span class=\"tree-icon-node\">").append("</span>");
        }
        else
        {
            rval.append("<span class=\"tree-icon-leaf\">").append("</span>");
        }
        String nodeLink = node.getLink();
        String leafPage = treeNodeObject.getPageURLLeaf();
        boolean hasLink;

        String sURL = sbURL.toString();

        if (leafPage == null)
        {
            leafPage = this.leafPage;
        }
        // Same link choice as in tableNode: a configured leaf page wins over the submit script.
        hasLink = (leafPage != null && leafPage.length() > 0);
        if (nodeLink != null && !hasLink)
        {
            leafPage = nodeLink;
            hasLink = true;
        }
        if (leafPage != null && leafPage.length() > 0)
        {
            // 允许用{id}来表示id的占位，方便在传值时嵌入链接信息
            leafPage = leafPage.replace("{id}", treeNodeObject.getId());
        }

        StringBuffer dbClick = new StringBuffer();
        dbClick.append("window.location='").append(sURL).append("';return false;");

        // Non-empty custom HTML from the node replaces the label and every icon in the row.
        String nodeHtml = node.getNodeHtml(nodeLink, dbClick.toString());
        if (nodeHtml != null && nodeHtml.length() > 0)
        {
            // 使用自定义HTML，其他按钮等不再添加
            rval.append(nodeHtml);
        }
        else
        {
            // 添加名称及链接
            if (nodeLink != null)
            {
                rval.append("<a href=\"");
                if (!hasLink)
                {
                    leafPage = nodeLink;
                }

                // Same argument extraction as in tableNode, feeding the single and group icon
                // scripts.
                if (isShowGroupIcon() || isShowSingleIcon())
                {
                    int index = leafPage.lastIndexOf(":");
                    if (index >= 0)
                    {
                        index = leafPage.indexOf('(', index);
                        if (index > 0)
                        {
                            int lastIndex = leafPage.indexOf(')', index);
                            if (lastIndex >= 0)
                            {
                                submitArgs = leafPage.substring(index, lastIndex);
                            }
                        }
                    }
                }

                rval.append(leafPage);
                rval.append("\" onDblClick=\"").append(dbClick).append('"');
                if (Math.abs(open) == node.getId())
                {
                    rval.append(" class=\"tree-item_active\"");
                }
                rval.append('>').append(node.getName()).append("</a>");
                if (isShowSingleIcon() || isShowGroupIcon())
                {
                    if (isShowSingleIcon() && treeNodeObject.isShowSingleIcon())
                    {
                        rval.append("<a class=\"tree-single\" href=\"javascript:")
                                .append((scriptSingle != null) ? scriptSingle : scriptSubmit).append(submitArgs)
                                .append(",'").append(TREE_SUBMIT_TYPE_SINGLE).append("')")
                                .append("\" title=\"").append(singleText).append("\"><img src=\"");
                        if (treeNodeObject.getSingleImage() != null)
                        {
                            if (treeNodeObject.getSingleImage().indexOf('/') < 0
                                    && treeNodeObject.getSingleImage().indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(treeNodeObject.getSingleImage());
                        }
                        else
                        {
                            if (singleImage.indexOf('/') < 0 && singleImage.indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(singleImage);
                        }
                        rval.append("\" border=\"0\"></a>");
                    }
                    if (isShowGroupIcon())
                    {
                        rval.append("<a class=\"tree-group\" href=\"javascript:")
                                .append((scriptGroup != null) ? scriptGroup : scriptSubmit).append(submitArgs).append(",'")
                                .append(TREE_SUBMIT_TYPE_GROUP).append("')")
                                .append("\" title=\"").append(groupText).append("\"><img src=\"");
                        if (treeNodeObject.getGroupImage() != null)
                        {
                            if (treeNodeObject.getGroupImage().indexOf('/') < 0
                                    && treeNodeObject.getGroupImage().indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(treeNodeObject.getGroupImage());
                        }
                        else
                        {
                            if (groupImage.indexOf('/') < 0 && groupImage.indexOf('\\') < 0)
                            {
                                rval.append(imagePath);
                            }
                            rval.append(groupImage);
                        }
                        rval.append("\" border=\"0\"></a>");
                    }
                }
                if (isShowEditIcon())
                {
                    // 添加修改、上下移、添加下级
                    rval.append(editIcons(node, treeNodeObject));
                }
            }
            // 无名称及链接
            else
            {
                rval.append("<div onDblClick=\"window.location='").append(sbURL).append("'\">").append(node.getName())
                        .append("</div>");
            }
        }
        rval.append("</li>");

        return rval.toString();
    }

    /**
     * Writes one node of the default layout as its own li. Rows below the top level get a
     * dotted-line div and, when the node was expanded in this request, the "active" class. The
     * toggle link carries a chevron class, and the label, icons and edit icons are built as in
     * tableNode.
     */
    private final String treeviewNode(TreeNodeObject rootObject, TreeNode node, int iLevel)
    {
          StringBuffer rval = new StringBuffer();

          StringBuffer sbURL = new StringBuffer();
          boolean flagOpen = isOpen(node);
          String submitArgs = "";
          TreeNodeObject treeNodeObject = (node != null ? node.getTreeNodeObject() : null);
          if (treeNodeObject == null)
          {
              treeNodeObject = rootObject;
          }

          String pageURL;
          if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_LEAF)
          {
              pageURL = treeNodeObject.getPageURLTree();
              if (pageURL == null)
              {
                  pageURL = this.treePage;
              }
          }
          else
          {
              pageURL = treeNodeObject.getPageURLLeaf();
              if (pageURL == null)
              {
                  pageURL = this.leafPage;
              }
          }
          // 父节点的样式展开多级样式active
          rval.append("<li class=\"list-group-item node-treeview");
          // Compares with open itself, not its absolute value, so a node just collapsed (negative
          // open) is not marked active, while its label still gets tree-item_active from the
          // Math.abs test below.
          if (iLevel > 0 && node.getId() == open)
          {
              rval.append(" active");
          }
          rval.append("\">");
          // 根据树的层级 添加缩进
          if (iLevel > 0)
          {
              // Only nested rows get the dotted line; top-level rows start straight with the
              // toggle link.
              rval.append("<div class=\"dottedline\"></div>");
          }
          rval.append("<a ");

          if (absOpen == node.getId())
          {
              rval.append("name=\"A\" ");
          }
          sbURL.append(pageURL);
          if (sbURL.indexOf("?") > 0)
          {
              sbURL.append('&');
          }
          else
          {
              sbURL.append('?');
          }
          // Same toggle URL as in tableNode: page, oldopen, signed open and data id, plus "#A"
          // when scroll is on.
          sbURL.append("oldopen=").append(oldOpen).append("&open=").append((flagOpen) ? (-node.getId()) : node.getId())
                  .append("&id=").append(treeNodeObject.getId());
          if (scroll)
          {
              sbURL.append("#A");
          }
          rval.append("href=\"").append(sbURL);
          rval.append("\" target=\"_self\"");
          if (flagOpen)
          {
              rval.append("class=\" tree-icon-chevron-down\">");
          }
          else
          {
              rval.append("class=\" tree-icon-chevron-right\">");
          }
          rval.append("</a>");
          if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_LEAF)
          {
              rval.append("<span class=\"tree-icon-node\">").append("</span>");
          }
          else
          {
              rval.append("<span class=\"tree-icon-leaf\">").append("</span>");
          }
          String nodeLink = node.getLink();
          String leafPage = treeNodeObject.getPageURLLeaf();
          boolean hasLink;

          String sURL = sbURL.toString();

          if (leafPage == null)
          {
              leafPage = this.leafPage;
          }
          hasLink = (leafPage != null && leafPage.length() > 0);
          if (nodeLink != null && !hasLink)
          {
              leafPage = nodeLink;
              hasLink = true;
          }
          if (leafPage != null && leafPage.length() > 0)
          {
              // 允许用{id}来表示id的占位，方便在传值时嵌入链接信息
              leafPage = leafPage.replace("{id}", treeNodeObject.getId());
          }

          StringBuffer dbClick = new StringBuffer();
          dbClick.append("window.location='").append(sURL).append("';return false;");

          // Non-empty custom HTML from the node replaces the label and every icon.
          String nodeHtml = node.getNodeHtml(nodeLink, dbClick.toString());
          if (nodeHtml != null && nodeHtml.length() > 0)
          {
              // 使用自定义HTML，其他按钮等不再添加
              rval.append(nodeHtml);
          }
          else
          {
              // 添加名称及链接
              if (nodeLink != null)
              {
                  rval.append("<a href=\"");
                  if (!hasLink)
                  {
                      leafPage = nodeLink;
                  }

                  if (isShowGroupIcon() || isShowSingleIcon())
                  {
                      int index = leafPage.lastIndexOf(":");
                      if (index >= 0)
                      {
                          index = leafPage.indexOf('(', index);
                          if (index > 0)
                          {
                              int lastIndex = leafPage.indexOf(')', index);
                              if (lastIndex >= 0)
                              {
                                  submitArgs = leafPage.substring(index, lastIndex);
                              }
                          }
                      }
                  }

                  rval.append(leafPage);
                  rval.append("\" onDblClick=\"").append(dbClick).append('"');
                  if (Math.abs(open) == node.getId())
                  {
                      rval.append(" class=\"tree-item_active\"");
                  }
                  rval.append('>').append(node.getName()).append("</a>");
                  if (isShowSingleIcon() || isShowGroupIcon())
                  {
                      if (isShowSingleIcon() && treeNodeObject.isShowSingleIcon())
                      {
                          rval.append("<a class=\"tree-single\" href=\"javascript:")
                                  .append((scriptSingle != null) ? scriptSingle : scriptSubmit).append(submitArgs)
                                  .append(",'").append(TREE_SUBMIT_TYPE_SINGLE).append("')")
                                  .append("\" title=\"").append(singleText).append("\"><img src=\"");
                          if (treeNodeObject.getSingleImage() != null)
                          {
                              if (treeNodeObject.getSingleImage().indexOf('/') < 0
                                      && treeNodeObject.getSingleImage().indexOf('\\') < 0)
                              {
                                  rval.append(imagePath);
                              }
                              rval.append(treeNodeObject.getSingleImage());
                          }
                          else
                          {
                              if (singleImage.indexOf('/') < 0 && singleImage.indexOf('\\') < 0)
                              {
                                  rval.append(imagePath);
                              }
                              rval.append(singleImage);
                          }
                          rval.append("\" border=\"0\"></a>");
                      }
                      if (isShowGroupIcon())
                      {
                          rval.append("<a class=\"tree-group\" href=\"javascript:")
                                  .append((scriptGroup != null) ? scriptGroup : scriptSubmit).append(submitArgs).append(",'")
                                  .append(TREE_SUBMIT_TYPE_GROUP).append("')")
                                  .append("\" title=\"").append(groupText).append("\"><img src=\"");
                          if (treeNodeObject.getGroupImage() != null)
                          {
                              if (treeNodeObject.getGroupImage().indexOf('/') < 0
                                      && treeNodeObject.getGroupImage().indexOf('\\') < 0)
                              {
                                  rval.append(imagePath);
                              }
                              rval.append(treeNodeObject.getGroupImage());
                          }
                          else
                          {
                              if (groupImage.indexOf('/') < 0 && groupImage.indexOf('\\') < 0)
                              {
                                  rval.append(imagePath);
                              }
                              rval.append(groupImage);
                          }
                          rval.append("\" border=\"0\"></a>");
                      }
                  }
                  if (isShowEditIcon())
                  {
                      // 添加修改、上下移、添加下级
                      rval.append(editIcons(node, treeNodeObject));
                  }
              }
              // 无名称及链接
              else
              {
                  rval.append("<div onDblClick=\"window.location='").append(sbURL).append("'\">").append(node.getName())
                          .append("</div>");
              }
          }
          rval.append("</li>");

          return rval.toString();
    }

    /**
     * Writes a table row for a leaf: a spacer cell, then the label with its link, an optional
     * single icon and the edit icons. A leaf has no toggle, so its double-click URL carries
     * oldopen and id but no open parameter.
     */
    private final String tableLeaf(TreeNodeObject rootObject, TreeLeaf leaf)
    {
        StringBuffer rval = new StringBuffer();
        StringBuffer sURL = new StringBuffer();

        TreeNodeObject treeNodeObject = (leaf != null ? leaf.getTreeNodeObject() : null);
        if (treeNodeObject == null)
        {
            treeNodeObject = rootObject;
        }

        String imagePath;
        String leafPage;
        // Items declared NODE use the tree page and the empty image; all others use the leaf page
        // and leaf image, each falling back to the instance default.
        if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_NODE)
        {
            imagePath = treeNodeObject.getImgURLLeaf();
            leafPage = treeNodeObject.getPageURLLeaf();
            if (imagePath == null || imagePath.length() == 0)
            {
                imagePath = this.leafImage;
            }
            if (leafPage == null)
            {
                leafPage = this.leafPage;
            }
        }
        else
        {
            imagePath = treeNodeObject.getImgURLEmpty();
            leafPage = treeNodeObject.getPageURLTree();
            if (imagePath == null || imagePath.length() == 0)
            {
                imagePath = this.emptyImage;
            }
            if (leafPage == null)
            {
                leafPage = this.treePage;
            }
        }

        if (imagePath.indexOf('/') < 0 && imagePath.indexOf('\\') < 0)
        {
            imagePath = this.imagePath + imagePath;
        }

        // The spacer cell lines the leaf up with the label column of node rows.
        rval.append("<tr><td>&nbsp;</td><td class=tree-item>");

        StringBuffer doubleclick = new StringBuffer();

        // Only a non-empty page gives a double-click script. With page "/leaf.jsp", oldOpen "3:"
        // and id "42" the script is window.location='/leaf.jsp?oldopen=3:&id=42#A';return false;.
        if (leafPage != null && leafPage.length() > 0)
        {
            doubleclick.append("window.location='").append(leafPage);
            if (doubleclick.indexOf("?") > 0)
            {
                doubleclick.append('&');
            }
            else
            {
                doubleclick.append('?');
            }

            doubleclick.append("oldopen=").append(oldOpen).append("&id=").append(treeNodeObject.getId());

            if (scroll)
            {
                doubleclick.append("#A");
            }
            doubleclick.append("';return false;");
        }

        // Custom HTML from the leaf receives its link and double-click script, and a non-empty
        // result replaces the rest of the row.
        String nodeHtml = leaf.getNodeHtml(leaf.getLink(), doubleclick.toString());
        if (nodeHtml != null && nodeHtml.length() > 0)
        {
            // 使用自定义HTML，其他按钮等不再添加
            rval.append(nodeHtml);
        }
        else
        {
            if (leaf.getLink() != null)
            {
                rval.append("<a href=\"");
                // With group icons on, the link gets the single type as an extra last argument
                // before its final "')": "javascript:doSubmit('42');" becomes
                // "javascript:doSubmit('42','1');". A link without "')" is used as given.
                if (isShowGroupIcon())
                {
                    String leafLink = leaf.getLink();
                    int index = leafLink.lastIndexOf("')");
                    if (index >= 0)
                    {
                        sURL.append(leafLink.substring(0, index)).append("','").append(TREE_SUBMIT_TYPE_SINGLE)
                                .append(leafLink.substring(index));
                        rval.append(sURL);
                    }
                    else
                    {
                        rval.append(leaf.getLink());
                    }
                }
                else
                {
                    rval.append(leaf.getLink());
                }

                rval.append("\" ");
                // The double-click handler is attached only when a page was found.
                if (leafPage != null && leafPage.length() > 0)
                {
                    rval.append(" onDblClick=\"").append(doubleclick).append('"');
                }
                rval.append('>');
            }

            rval.append(leaf.getName());
            if (leaf.getLink() != null)
            {
                rval.append("</a>");
            }

            // Leaves can get only the single icon, built from the link by cutting it before its
            // last "')" and adding the single type; a leaf without a link gets no icon.
            if (isShowSingleIcon() || isShowGroupIcon())
            {
                String leafLink = leaf.getLink();
                int index = (leafLink != null) ? leafLink.lastIndexOf("')") : -1;
                if (index >= 0)
                {
                    sURL.delete(0, sURL.length());
                    sURL.append(leafLink.substring(0, index)).append("','");

                    // As on nodes, the single icon needs both the instance switch and the data
                    // object's flag.
                    if (isShowSingleIcon() && treeNodeObject.isShowSingleIcon())
                    {
                        rval.append("<a href=\"").append(sURL).append(TREE_SUBMIT_TYPE_SINGLE)
                        .append(leafLink.substring(index)).append("\" title=\"")
                                .append(singleText).append("\"><img src=\"");
                        if (treeNodeObject.getSingleImage() != null)
                        {
                            if (treeNodeObject.getSingleImage().indexOf('/') < 0
                                    && treeNodeObject.getSingleImage().indexOf('\\') < 0)
                            {
                                rval.append(this.imagePath);
                            }
                            rval.append(treeNodeObject.getSingleImage());
                        }
                        else
                        {
                            if (singleImage.indexOf('/') < 0 && singleImage.indexOf('\\') < 0)
                            {
                                rval.append(this.imagePath);
                            }
                            rval.append(singleImage);
                        }
                        rval.append("\" border=\"0\"></a>");
                    }
                }
            }

            // Edit icons on leaves do not depend on a link, unlike on nodes.
            if (isShowEditIcon())
            {
                // 添加修改、上下移、添加下级
                rval.append(editIcons(leaf, treeNodeObject));
            }

        }

        rval.append("</td></tr>");

        return rval.toString();
    }

    /**
     * Writes one leaf row of the list layout: an li with one span per level up to and including
     * iLevel, the last being an icon span when deeper than the top. Level 2 gives indent, indent,
     * icon and level 0 a single indent. Link, double-click and icon handling are the same as in
     * tableLeaf.
     */
    private final String listLeaf(TreeNodeObject rootObject, TreeLeaf leaf, int iLevel)
    {
        StringBuffer rval = new StringBuffer();
        StringBuffer sURL = new StringBuffer();

        TreeNodeObject treeNodeObject = (leaf != null ? leaf.getTreeNodeObject() : null);
        if (treeNodeObject == null)
        {
            treeNodeObject = rootObject;
        }

        String imagePath;
        String leafPage;
        if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_NODE)
        {
            imagePath = treeNodeObject.getImgURLLeaf();
            leafPage = treeNodeObject.getPageURLLeaf();
            if (imagePath == null || imagePath.length() == 0)
            {
                imagePath = this.leafImage;
            }
            if (leafPage == null)
            {
                leafPage = this.leafPage;
            }
        }
        else
        {
            imagePath = treeNodeObject.getImgURLEmpty();
            leafPage = treeNodeObject.getPageURLTree();
            if (imagePath == null || imagePath.length() == 0)
            {
                imagePath = this.emptyImage;
            }
            if (leafPage == null)
            {
                leafPage = this.treePage;
            }
        }

        if (imagePath.indexOf('/') < 0 && imagePath.indexOf('\\') < 0)
        {
            imagePath = this.imagePath + imagePath;
        }

        // Every leaf opens its own li; renderList closes the list containers.
        rval.append("<li class=\"list-group-item node-treeview\">");

        // 根据树的层级添加缩进，最后一级显示图标位
        for (int j = 0; j <= iLevel; j++)
        {
            if (j > 0 && j == iLevel)
            {
                rval.append("<span class=\"icon\"></span>");
            }
            else
            {
                rval.append("<span class=\"indent\"></span>");
            }

        }

        // A leaf declared NODE shows the node icon, matching the tree page it navigates to.
        if (treeNodeObject.getTreeNodeType() == TREE_NODE_TYPE_NODE)
        {
            rval.append("<span class=\"tree-icon-node\">").append("</span>");
        }
        else
        {
            rval.append("<span class=\"tree-icon-leaf\">").append("</span>");
        }

        // Built only when a page is found; it navigates without an open parameter, so the expanded
        // state is kept.
        StringBuffer doubleclick = new StringBuffer();

        if (leafPage != null && leafPage.length() > 0)
        {
            doubleclick.append("window.location='").append(leafPage);
            if (doubleclick.indexOf("?") > 0)
            {
                doubleclick.append('&');
            }
            else
            {
                doubleclick.append('?');
            }

            doubleclick.append("oldopen=").append(oldOpen).append("&id=").append(treeNodeObject.getId());

            if (scroll)
            {
                doubleclick.append("#A");
            }
            doubleclick.append("';return false;");
        }

        // Non-empty custom HTML from the leaf replaces the label and every icon.
        String nodeHtml = leaf.getNodeHtml(leaf.getLink(), doubleclick.toString());
        if (nodeHtml != null && nodeHtml.length() > 0)
        {
            // 使用自定义HTML，其他按钮等不再添加
            rval.append(nodeHtml);
        }
        else
        {
            if (leaf.getLink() != null)
            {
                rval.append("<a href=\"");
                // Same single-type rewrite of the link as in tableLeaf when group icons are on.
                if (isShowGroupIcon())
                {
                    String leafLink = leaf.getLink();
                    int index = leafLink.lastIndexOf("')");
                    if (index >= 0)
                    {
                        sURL.append(leafLink.substring(0, index)).append("','").append(TREE_SUBMIT_TYPE_SINGLE)
                                .append(leafLink.substring(index));
                        rval.append(sURL);
                    }
                    else
                    {
                        rval.append(leaf.getLink());
                    }
                }
                else
                {
                    rval.append(leaf.getLink());
                }

                rval.append("\" ");
                if (leafPage != null && leafPage.length() > 0)
                {
                    rval.append(" onDblClick=\"").append(doubleclick).append('"');
                }
                rval.append('>');
            }

            rval.append(leaf.getName());
            if (leaf.getLink() != null)
            {
                rval.append("</a>");
            }

            // Same single-icon rule as in tableLeaf; leaves get no group icon.
            if (isShowSingleIcon() || isShowGroupIcon())
            {
                String leafLink = leaf.getLink();
                int index = (leafLink != null) ? leafLink.lastIndexOf("')") : -1;
                if (index >= 0)
                {
                    sURL.delete(0, sURL.length());
                    sURL.append(leafLink.substring(0, index)).append("','");

                    if (isShowSingleIcon() && treeNodeObject.isShowSingleIcon())
                    {
                        rval.append("<a href=\"").append(sURL).append(TREE_SUBMIT_TYPE_SINGLE)
                        .append(leafLink.substring(index)).append("\" title=\"")
                                .append(singleText).append("\"><img src=\"");
                        if (treeNodeObject.getSingleImage() != null)
                        {
                            if (treeNodeObject.getSingleImage().indexOf('/') < 0
                                    && treeNodeObject.getSingleImage().indexOf('\\') < 0)
                            {
                                rval.append(this.imagePath);
                            }
                            rval.append(treeNodeObject.getSingleImage());
                        }
                        else
                        {
                            if (singleImage.indexOf('/') < 0 && singleImage.indexOf('\\') < 0)
                            {
                                rval.append(this.imagePath);
                            }
                            rval.append(singleImage);
                        }
                        rval.append("\" border=\"0\"></a>");
                    }
                }
            }

            if (isShowEditIcon())
            {
                // 添加修改、上下移、添加下级
                rval.append(editIcons(leaf, treeNodeObject));
            }

        }
        rval.append("</li>");
        return rval.toString();
    }

    /**
     * Writes one leaf row of the default layout as an li. Nesting comes from the surrounding ul
     * from renderZtree, so the row needs no per-level indent spans, only an icon span with a
     * dotted line. Link, double-click and icon handling are the same as in tableLeaf.
     */
    private final String treeviewLeaf(TreeNodeObject rootObject, TreeLeaf leaf, int iLevel)
    {
          StringBuffer rval = new StringBuffer();
          StringBuffer sURL = new StringBuffer();

          TreeNodeObject treeNodeObject = (leaf != null ? leaf.getTreeNodeObject() : null);
          if (treeNodeObject == null)
          {
              treeNodeObject = rootObject;
          }

          String imagePath;
          String leafPage;
          if (treeNodeObject.getTreeNodeType() != TREE_NODE_TYPE_NODE)
          {
              imagePath = treeNodeObject.getImgURLLeaf();
              leafPage = treeNodeObject.getPageURLLeaf();
              if (imagePath == null || imagePath.length() == 0)
              {
                  imagePath = this.leafImage;
              }
              if (leafPage == null)
              {
                  leafPage = this.leafPage;
              }
          }
          else
          {
              imagePath = treeNodeObject.getImgURLEmpty();
              leafPage = treeNodeObject.getPageURLTree();
              if (imagePath == null || imagePath.length() == 0)
              {
                  imagePath = this.emptyImage;
              }
              if (leafPage == null)
              {
                  leafPage = this.treePage;
              }
          }

          if (imagePath.indexOf('/') < 0 && imagePath.indexOf('\\') < 0)
          {
              imagePath = this.imagePath + imagePath;
          }

          // Each leaf is its own li inside the ul opened by renderZtree for this level.
          rval.append("<li class=\"list-group-item node-treeview\">");

          // The dotted-line div sits inside the icon span, in the place the toggle link has on
          // node rows.
          rval.append("<span class=\"icon\">")
                  .append("<div class=\"dottedline\"></div>").append("</span>");

          // A leaf declared NODE shows the node icon.
          if (treeNodeObject.getTreeNodeType() == TREE_NODE_TYPE_NODE)
          {
              rval.append("<span class=\"tree-icon-node\">").append("</span>");
          }
          else
          {
              rval.append("<span class=\"tree-icon-leaf\">").append("</span>");
          }

          StringBuffer doubleclick = new StringBuffer();

          // The double-click script is built only when a page is found, and it carries no open
          // parameter.
          if (leafPage != null && leafPage.length() > 0)
          {
              doubleclick.append("window.location='").append(leafPage);
              if (doubleclick.indexOf("?") > 0)
              {
                  doubleclick.append('&');
              }
              else
              {
                  doubleclick.append('?');
              }

              doubleclick.append("oldopen=").append(oldOpen).append("&id=").append(treeNodeObject.getId());

              if (scroll)
              {
                  doubleclick.append("#A");
              }
              doubleclick.append("';return false;");
          }

          // Non-empty custom HTML from the leaf replaces the label and every icon.
          String nodeHtml = leaf.getNodeHtml(leaf.getLink(), doubleclick.toString());
          if (nodeHtml != null && nodeHtml.length() > 0)
          {
              // 使用自定义HTML，其他按钮等不再添加
              rval.append(nodeHtml);
          }
          else
          {
              if (leaf.getLink() != null)
              {
                  rval.append("<a href=\"");
                  // Same single-type rewrite of the link as in tableLeaf when group icons are on.
                  if (isShowGroupIcon())
                  {
                      String leafLink = leaf.getLink();
                      int index = leafLink.lastIndexOf("')");
                      if (index >= 0)
                      {
                          sURL.append(leafLink.substring(0, index)).append("','").append(TREE_SUBMIT_TYPE_SINGLE)
                                  .append(leafLink.substring(index));
                          rval.append(sURL);
                      }
                      else
                      {
                          rval.append(leaf.getLink());
                      }
                  }
                  else
                  {
                      rval.append(leaf.getLink());
                  }

                  rval.append("\" ");
                  if (leafPage != null && leafPage.length() > 0)
                  {
                      rval.append(" onDblClick=\"").append(doubleclick).append('"');
                  }
                  rval.append('>');
              }

              rval.append(leaf.getName());
              if (leaf.getLink() != null)
              {
                  rval.append("</a>");
              }

              // Same single-icon rule as in tableLeaf; leaves get no group icon.
              if (isShowSingleIcon() || isShowGroupIcon())
              {
                  String leafLink = leaf.getLink();
                  int index = (leafLink != null) ? leafLink.lastIndexOf("')") : -1;
                  if (index >= 0)
                  {
                      sURL.delete(0, sURL.length());
                      sURL.append(leafLink.substring(0, index)).append("','");

                      if (isShowSingleIcon() && treeNodeObject.isShowSingleIcon())
                      {
                          rval.append("<a href=\"").append(sURL).append(TREE_SUBMIT_TYPE_SINGLE)
                          .append(leafLink.substring(index)).append("\" title=\"")
                                  .append(singleText).append("\"><img src=\"");
                          if (treeNodeObject.getSingleImage() != null)
                          {
                              if (treeNodeObject.getSingleImage().indexOf('/') < 0
                                      && treeNodeObject.getSingleImage().indexOf('\\') < 0)
                              {
                                  rval.append(this.imagePath);
                              }
                              rval.append(treeNodeObject.getSingleImage());
                          }
                          else
                          {
                              if (singleImage.indexOf('/') < 0 && singleImage.indexOf('\\') < 0)
                              {
                                  rval.append(this.imagePath);
                              }
                              rval.append(singleImage);
                          }
                          rval.append("\" border=\"0\"></a>");
                      }
                  }
              }

              if (isShowEditIcon())
              {
                  // 添加修改、上下移、添加下级
                  rval.append(editIcons(leaf, treeNodeObject));
              }

          }

          rval.append("</li>");
      return rval.toString();
    }

    /**
     * 节点的编辑图标（上移、下移、添加下级、修改）
     */
    private final StringBuffer editIcons(TreeObject item, TreeNodeObject nodeObject)
    {
        // Builds the edit-icons block: up and down arrows unless the item is first or last, when a
        // disabled image takes their place; an add-child link for nodes or items declared NODE,
        // otherwise a disabled image; and an edit link in every case. Each link calls its own
        // script, or scriptSubmit when that is null, with ('id','name').
        StringBuffer rval = new StringBuffer();
        rval.append("<div class=\"edit-icons\">");

        // 上移、下移
        if (isShowMoveIcon())
        {
            // The first and last flags come from the build or an auto-refresh rebuild. An only
            // child is both, so both of its arrows are disabled.
            if (!item.isFirst())
            {
                rval.append("<a class=\"tree-icon-arrow-up\" href=\"javascript:")
                        .append((scriptMoveUp != null) ? scriptMoveUp : scriptSubmit).append("('")
                        .append(nodeObject.getId()).append("','")
                        .append(nodeObject.getName()).append("')")
                        .append("\" title=\"").append(moveUpText).append("\"></a>");
            }
            else
            {
                rval.append("<img src=\"");
                if (moveUpNoImage.indexOf('/') < 0 && moveUpNoImage.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append(moveUpNoImage).append("\" border=\"0\">");
            }

            // The last child cannot move down, so it gets the disabled down image.
            if (!item.isLast())
            {
                rval.append("<a class=\"tree-icon-arrow-down\" href=\"javascript:")
                        .append((scriptMoveDown != null) ? scriptMoveDown : scriptSubmit).append("('")
                        .append(nodeObject.getId()).append("','")
                        .append(nodeObject.getName()).append("')")
                        .append("\" title=\"").append(moveDownText).append("\"></a>");
            }
            else
            {
                rval.append("<img src=\"");
                if (moveDownNoImage.indexOf('/') < 0 && moveDownNoImage.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append(moveDownNoImage).append("\" border=\"0\">");
            }
        }

        // 如果是叶子节点，或树节点的类型是叶子型，则不显示添加
        if (isShowAddIcon())
        {
            // A structural leaf can still take children when its data object is declared NODE.
            if (item instanceof TreeNode || nodeObject.getTreeNodeType() == TREE_NODE_TYPE_NODE)
            {
                rval.append("<a class=\"tree-icon-plus\" href=\"javascript:")
                        .append((scriptAddDown != null) ? scriptAddDown : scriptSubmit).append("('")
                        .append(nodeObject.getId()).append("','")
                        .append(nodeObject.getName()).append("')")
                        .append("\" title=\"").append(addDownText).append("\"></a>");
            }
            else
            {
                rval.append("<img src=\"");
                if (addDownNoImage.indexOf('/') < 0 && addDownNoImage.indexOf('\\') < 0)
                {
                    rval.append(imagePath);
                }
                rval.append(addDownNoImage).append("\" border=\"0\">");
            }
        }

        // 修改
        rval.append("<a class=\"tree-icon-edit\" href=\"javascript:")
                .append((scriptEdit != null) ? scriptEdit : scriptSubmit).append("('")
                .append(nodeObject.getId()).append("','")
                .append(nodeObject.getName()).append("')")
                .append("\" title=\"").append(editText).append("\"></a>");
        // The edit link always ends the block, so every row that shows edit icons can be edited.
        rval.append("</div>");
        return rval;
    }

    /**
     * Returns a fixed script block that moves the page to the "#A" anchor the renderers put on the
     * last toggled node.
     */
    public String adjustScrollPosition()
    {
        return "<SCRIPT> window.location.href=\"#A\"; window.scroll(0, -20); </SCRIPT>";
    }

    /**
     * Drops one cached tree, so the next populateJdbc under that name rebuilds; returns whether an
     * entry was there.
     */
    public static boolean reload(String treeName)
    {
        return (trees.remove(treeName) != null);
    }

    /**
     * Empties the whole shared cache, so every tree is rebuilt on its next render; the result is
     * always true.
     */
    public static boolean reload()
    {
        trees.clear();
        return true;
    }

    /**
     * Removes every cached tree whose name starts with the prefix; a null or empty prefix clears
     * all trees. Both paths return true.
     */
    public static boolean reloadByPrefix(String prefix)
    {
        if (prefix != null && prefix.length() > 0)
        {
            // The matching keys are collected while holding the lock on trees, because iterating a
            // Hashtable's key set needs outside locking, and removed afterwards through the
            // synchronized remove.
            List<String> list = new ArrayList<String>(trees.size());
            synchronized (trees)
            {
                for (String key : trees.keySet())
                {
                    if (key.startsWith(prefix))
                    {
                        list.add(key);
                    }
                }
            }
            for (String key : list)
            {
                trees.remove(key);
            }
            return true;
        }
        // With no usable prefix, everything is cleared instead of nothing.
        return reload();
    }

    /**
     * Needed after loadFromFile, since the request field is transient; getHtml() and
     * getHtml(dataObject) render with this request.
     */
    public void setRequest(HttpServletRequest request)
    {
        this.request = request;
    }

    /**
     * Renders rootObject with the stored request and without reading any request parameters first.
     */
    public String getHtml()
    {
        return getHtml(rootObject, this.request);
    }

    /**
     * Object stream that resolves classes and proxy interfaces through a given class loader
     * instead of the default lookup, so loadFromFile can read objects whose classes only that
     * loader can see.
     */
    private static class ObjectInputStreamWithClassLoader extends ObjectInputStream
    {
        /**
         * Loader given by the caller of loadFromFile; every class lookup in this stream goes
         * through it.
         */
        ClassLoader classLoader;

        /**
         * The underlying stream header is read by the super constructor before the loader is
         * stored, which works because resolveClass is called only later, from readObject.
         */
        public ObjectInputStreamWithClassLoader(InputStream in, ClassLoader classLoader) throws IOException
        {
            super(in);
            this.classLoader = classLoader;
        }

        /**
         * Passing false loads the class without running its static initializers at resolution
         * time.
         */
        protected Class<?> resolveClass(ObjectStreamClass v) throws IOException, ClassNotFoundException
        {
            return Class.forName(v.getName(), false, classLoader);
        }

        /**
         * Each proxy interface is loaded through the same loader, and the proxy class is then
         * defined in that loader.
         */
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
        {
            Class[] cinterfaces = new Class[interfaces.length];
            for (int i = 0; i < interfaces.length; i++)
            {
                cinterfaces[i] = Class.forName(interfaces[i], false, classLoader);
            }

            // Proxy.getProxyClass needs every interface to be visible from the given loader, which
            // the loads above ensure.
            return Proxy.getProxyClass(classLoader, cinterfaces);
        }
    }
}
