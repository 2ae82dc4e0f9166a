/*
 * Represents an expandable tree node tagged as Tree.NODE, with an id, name, link, visibility flag,
 * two icon flags and an optional TreeNodeObject. Its children live in a Tree created in every
 * constructor and named after the node. addChild and delChild simply forward to that Tree, so
 * getChildren exposes the same list. Visibility starts false and is changed by setVisible or
 * toggleVisible. HTML rendering is delegated to the TreeNodeObject exactly as in TreeLeaf.
 */
package com.lornelor.ui.tree;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 树的节点
 * 
 */
public class TreeNode extends TreeObject implements TreeInterface, Serializable {

    public static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger("com.lornelor.b2c.ui.tree.TreeObject");
    
    private int id;
    
    private String name;
    
    private String link;
    
    private Tree children;

    private boolean visible;

    /**
     * Both icon flags default to true; only the six-argument constructor or the setters change
     * them.
     */
    private boolean showGroupIcon = true;

    private boolean showSingleIcon = true;

    private TreeNodeObject treeNodeObject = null;

    public TreeNode(int id, String name) {
        super(Tree.NODE);
        this.id      = id;
        this.name    = name;
        this.visible = false;
        // The child Tree takes the name given here; a later setName renames only this node, not
        // the Tree.
        this.children = new Tree(name);
        treeNodeObject = null;
    }

    public TreeNode(int id, String name, String link) {

        super(Tree.NODE);
        this.id      = id;
        this.name    = name;
        this.link    = link;

        this.visible = false;
        this.children = new Tree(name);
        treeNodeObject = null;
    }

    public TreeNode(int id, String name, String link, TreeNodeObject treeNodeObject) {

        super(Tree.NODE);
        this.id      = id;
        this.name    = name;
        this.link    = link;
        this.visible = false;
        this.children = new Tree(name);
        this.treeNodeObject = treeNodeObject;
    }

    public TreeNode( int id, String name, String link, TreeNodeObject treeNodeObject, boolean showGroupIcon,
            boolean showSingleIcon ) {

        super( Tree.NODE );
        this.id = id;
        this.name = name;
        this.link = link;
        this.visible = false;
        this.children = new Tree( name );
        this.treeNodeObject = treeNodeObject;
        this.showGroupIcon = showGroupIcon;
        this.showSingleIcon = showSingleIcon;
    }

    /**
     * 追加一个子节点
     * 
     * @param treeNode
     *            子节点
     */
    public void addChild(TreeObject treeNode) {
        // Forwards to the child Tree, which appends at the end and accepts duplicates.
        this.children.addChild( treeNode );
    }
    
    /**
     * 删除一个子节点
     * 
     * @param treeNode
     *            子节点
     */
    public void delChild(TreeObject treeNode) {
        this.children.delChild(treeNode);
    }

    public TreeNodeObject getTreeNodeObject() {
        return treeNodeObject;
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * 得到树节点名称
     * 
     * @return 树节点名称
     */
    public String getName() {
        return name;
    }

    /**
     * 得到树节点连接URL
     * 
     * @return 树节点连接URL
     */
    public String getLink() {
        return link;
    }

    /**
     * 得到树节点连接子节点
     * 
     * @return 树节点连接子节点
     */
    public Tree getChildren() {
        // Returns the same Tree that addChild and delChild modify, not a copy, so changes made
        // through either path are visible to both.
        return children;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setShowGroupIcon(boolean showGroupIcon) {
        this.showGroupIcon = showGroupIcon;
    }

    public void setShowSingleIcon(boolean showSingleIcon) {
        this.showSingleIcon = showSingleIcon;
    }

    public boolean isShowGroupIcon() {
        return showGroupIcon;
    }

    public boolean isShowSingleIcon() {
        return showSingleIcon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void toggleVisible() {
        this.visible = !this.visible;
    }
    
    /**
     * Returns null when no TreeNodeObject is attached; otherwise it asks that object for the HTML,
     * passing the two paths through unchanged.
     */
    public String getNodeHtml(String appPath, String nodePath) {
        if( treeNodeObject == null ) {
            return null;
        }
        else {
            try {
                return treeNodeObject.getNodeHtml(appPath, nodePath);
            }
            catch(java.lang.AbstractMethodError error) {
                LOG.info(treeNodeObject.getClass().getName()+" 需要实现getNodeHtml()接口！");
                return null;
            }
        }
    }
}
