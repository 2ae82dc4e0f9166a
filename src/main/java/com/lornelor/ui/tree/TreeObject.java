/*
 * Base for every tree entry. It fixes the type code at construction and carries first, last and
 * root flags that start false and change only through their setters.
 */
package com.lornelor.ui.tree;

import java.io.Serializable;

/**
 * 树的节点
 * 
 */
public abstract class TreeObject implements Serializable{ 

    public static final long serialVersionUID = 1L;
    
    private boolean first;

    private boolean last;

    private boolean root;
    
    /**
     * Set to Tree.NODE by TreeNode and Tree.LEAF by TreeLeaf; there is no setter, so it cannot
     * change after construction.
     */
    private int type;
    
    public TreeObject( int type ) {
        first = false;
        last = false;
        root = false;
        this.type = type;
    }
    
    public abstract String getName();
    
    public int getType() {
        return type;
    }

    public boolean isFirst() {
        return first;
    }

    public void setIsFirst( boolean first ) {
        this.first = first;
    }

    public boolean isLast() {
        return last;
    }

    public void setIsLast( boolean last ) {
        this.last = last;
    }

    public final boolean isRoot() {
        return root;
    }

    public void setIsRoot( boolean root ) {
        this.root = root;
    }
    
}
