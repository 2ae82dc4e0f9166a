/*
 * Child add and remove operations plus the attached TreeNodeObject, shared by Tree and TreeNode.
 */
package com.lornelor.ui.tree;

/**
 * 树的节点通用接口
 */
public interface TreeInterface {
    
    public void addChild(TreeObject treeNode);
    
    public void delChild(TreeObject treeNode);
    
    public TreeNodeObject getTreeNodeObject();
}
