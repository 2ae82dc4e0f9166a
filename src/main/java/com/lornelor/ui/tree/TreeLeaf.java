/*
 * Represents a leaf entry carrying an id, display name, link and optional TreeNodeObject, tagged
 * as Tree.LEAF through TreeObject. Its HTML comes from the attached TreeNodeObject, or is null
 * when none is attached or the object has no getNodeHtml.
 */
package com.lornelor.ui.tree;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeLeaf extends TreeObject implements Serializable { 

    public static final long serialVersionUID = 1L;
    
    private static final Logger LOG = LoggerFactory.getLogger("com.lornelor.b2c.ui.tree.TreeLeaf");
    
    private int id;

    private String name;

    private String link;

    private TreeNodeObject treeNodeObject = null;
  
    /**
     * 构造一个树叶
     * 
     */
    public TreeLeaf(int id, String name, String link, TreeNodeObject treeNodeObject) {
        
        super( Tree.LEAF );
        // The id is set only when a TreeNodeObject is given; otherwise it stays 0 whatever id was
        // passed.
        if( treeNodeObject != null ) {
            if( id > 0 ) {
                this.id = id;
            }
            else {
                // A non-positive id falls back to the object's id: id 0 with getId() returning
                // "42" gives 42, while a non-numeric string is logged and leaves the id at 0.
                try {
                    this.id = Integer.parseInt(treeNodeObject.getId());
                } catch (Exception ee) {
                    // Any exception thrown while logging is swallowed so construction still
                    // completes.
                    try {
                        LOG.error("转换节点编号" + treeNodeObject.getId() + "失败："+ee.getMessage(),ee);
                    }
                    catch(Exception eee) {
                    }
                }
            }
        }
        this.name        = name;
        this.link        = link;
        this.treeNodeObject = treeNodeObject;
        
    }
    
    public TreeNodeObject getTreeNodeObject() {
        return treeNodeObject;
    }
    
    /**
     * @return Returns the id.
     */
    public int getId() {
        return id;
    }

    /**
     * @param id The id to set.
     */
    public void setId( int id ) {
        this.id = id;
    }

    /**
     * 得到树叶名称
     * 
     * @return 树叶名称
     */
    public String getName() {
        return name;
    }

    /**
     * 得到树叶连接URL
     * 
     * @return 树叶连接URL
     */
    public String getLink() {
        return link;
    }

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
