/*
 * Holds an ordered, growable list of TreeObject children with a name, a selected-child index and
 * an optional TreeNodeObject. TreeNode keeps one of these as its child container, so its addChild
 * and delChild end up here. NODE and LEAF are the type codes that TreeNode and TreeLeaf pass to
 * TreeObject.
 */
package com.lornelor.ui.tree;

import java.io.Serializable;
import java.util.Vector;

/**
 * 树
 * 
 */
public class Tree implements TreeInterface, Serializable { 

    public static final long serialVersionUID = 1L;
    
    private String name;
    
    /**
     * Index of the selected child; it starts at 0 and is never checked against size().
     */
    private int selected;
    
    private Vector<TreeObject> children;
    
    public static int NODE = 0;
    
    public static int LEAF = 1;
    
    private TreeNodeObject treeNodeObject = null;
    
    public Tree() {
        this.children = new Vector<TreeObject>();
        treeNodeObject = null;
    }
    
    public Tree(String name) {
        this.name = name;
        this.children = new Vector<TreeObject>();
        treeNodeObject = null;
    }
    
    /**
     * 构造一个树
     * 
     * @param name
     *            名称
     * @param treeNodeObject
     *            树节点对象
     */
    public Tree( String name, TreeNodeObject treeNodeObject ) 
    {
        this.name        = name;
        this.children    = new Vector<TreeObject>();  
        this.treeNodeObject = treeNodeObject;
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
     * 设置树节点名称
     * 
     * @param name
     *            树节点名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 得到树被选择的子节点的索引
     * 
     * @return 树被选择的子节点的索引
     */
    public int getSelected() {
        return selected;
    }

    /**
     * 设置树被选择的子节点的索引
     * 
     * @param selected
     *            树被选择的子节点的索引
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * 追加一个子节点
     * 
     * @param object
     *            要追加的子节点
     */
    public void addChild(TreeObject object ) {
        // Appends at the end, so children keep insertion order; the same object can be added
        // twice.
        this.children.addElement( object  );
    }
    
    /**
     * 删除一个子节点
     * 
     * @param node
     *            要删除的子节点
     */
    public void delChild(TreeObject node) {
        // Removes only the first element equal to node; if none matches, nothing changes.
        this.children.remove(node);
    }

    public TreeNodeObject getTreeNodeObject() {
        return treeNodeObject;
    }
    
    public TreeObject getChild(int i) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when i is negative or not below
        // size().
        return children.elementAt(i);
    }

    public int size() {
        return this.children.size();
    }
  
}
