package com.lornelor.ui.tree;

/**
 * 树的节点对象接口
 * 
 * 
 */
public interface TreeNodeObject {

    /**
     * TreeNodeObjectAbstract returns null here for an object that is its own root.
     */
    TreeNodeObject getRootNode();

    /**
     * TreeLeaf parses this as an int when it is constructed with an id of 0 or less.
     */
    String getId();
    
    String getName();
    
    /**
     * Direct children only. TreeNodeObjectAbstract.getChildren passes this array through
     * unchanged, so null reaches the tree component.
     */
    TreeNodeObject [] getDownTreeNodeObject();
    
    TreeNodeObject getParentTreeNodeObject();
    
    /**
     * TreeNodeObjectAbstract returns 1 unless overridden.
     */
    int getTreeNodeType();
    
    /**
     * 打开的图像
     * 
     * @return 打开的图像文件路径
     */
    String getImgURLOpen();
    
    /**
     * 关闭的图像
     * 
     * @return 关闭的图像文件路径
     */
    String getImgURLClosed();
    
    /**
     * 空白的图像
     * 
     * @return 空白的图像文件路径
     */
    String getImgURLEmpty();
    
    /**
     * 树叶的图像
     * 
     * @return 树叶的图像文件路径
     */
    String getImgURLLeaf();
    
    /**
     * 树组图标
     * 
     * @return 树组图标
     */
    String getGroupImage();
    
    /**
     * 树单图标
     * 
     * @return 树单图标
     */
    String getSingleImage();
    
    /**
     * 叶子打开方式
     * 
     * @return 叶子打开方式
     */
    String getLeafTarget();

    /**
     * 子节点连接URL
     * 
     * @return 子节点连接URL
     */
    String getPageURLLeaf();
    
    /**
     * 整棵树连接URL
     * 
     * @return 整棵树连接URL
     */
    String getPageURLTree();
    
    /**
     * 树的名称
     * 
     * @return 树的名称
     */
    String getTreeName();

    /**
     * 树的样式名称
     * 
     * @return 树的样式名称
     */
    String getTreeStyle();

    /**
     * 提交目标页
     * 
     * @return 提交目标页
     */
    String getAction();

    /**
     * 提交表单名称
     * 
     * @return 表单名称
     */
    String getFormName();

    /**
     * 得到提交域
     * 
     * @param index
     *            字段索引
     * @return 提交域
     */
    String getSubmit(int index);

    boolean isShowGroupIcon();

    boolean isShowSingleIcon();

    /**
     * TreeNode and TreeLeaf call this. They turn an AbstractMethodError into a null result.
     */
    String getNodeHtml( String appPath, String nodePath );
}
