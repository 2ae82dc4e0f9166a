/*
 * Gives TreeNodeObject implementations a base that also serves the tree component through
 * TreeDataProvider. The provider methods walk the same objects, using getDownTreeNodeObject for
 * children and getName for labels. Subclasses supply the id, name and child list. Every display
 * hook returns null, the icon flags return true, and expansion and cascading are off. Each object
 * remembers its root and parent, and a tri-state CheckBoxType sets the value isChecked reports.
 */
package com.lornelor.ui.tree;

import java.io.Serializable;

import org.operamasks.faces.component.tree.base.TreeDataProvider;

/**
 * 树
 * 
 * 
 */

public abstract class TreeNodeObjectAbstract implements TreeNodeObject, TreeDataProvider, Cloneable, Serializable
{

	public static final long serialVersionUID = 1L;

	/**
	 * 树形选择框类型
	 * 调用setCheckBoxType方法后生效
	 *
	 */
	public static enum CheckBoxType {
		/**
		 * NONE carries null, CHECKED true and UNCHECKED false; isChecked returns these values as
		 * they stand.
		 */
		CHECKBOX_TYPE_NONE(null),
		CHECKBOX_TYPE_CHECKED(new Boolean(true)),
		CHECKBOX_TYPE_UNCHECKED(new Boolean(false));
		private Boolean val;

		private CheckBoxType(Boolean iv) {
			val = iv;
		}
		/**
		 * Inverse of getVal: null gives NONE, true gives CHECKED, false gives UNCHECKED.
		 */
		public static CheckBoxType get(Boolean iv) {
			if(iv == null) {
				return CHECKBOX_TYPE_NONE;
			}else {
				return iv ? CHECKBOX_TYPE_CHECKED : CHECKBOX_TYPE_UNCHECKED;
			}
		}

		public final Boolean getVal() {
			return val;
		}
	}

	/**
	 * Defaults to NONE, so isChecked returns null until setCheckBoxType is called.
	 */
	private CheckBoxType checkBoxType = CheckBoxType.CHECKBOX_TYPE_NONE;

	private TreeNodeObject rootNode;

    private TreeNodeObject parentTreeNodeObject;

	/**
	 * 获取当前节点id
	 * 
	 * @return
	 */
	abstract public String getId();

	/**
	 * 获取当前节点名称
	 * 
	 * @return
	 */
	abstract public String getName();

	/**
	 * 获取当前节点下一级节点列表
	 * 
	 * @return
	 */
	abstract public TreeNodeObject[] getDownTreeNodeObject();

	public TreeNodeObjectAbstract(TreeNodeObject rootNode, TreeNodeObject parentTreeNodeObject)
	{
		// A null rootNode makes the object its own root; getRootNode then hides this by returning
		// null.
		this.rootNode = rootNode != null ? rootNode : this;
		this.parentTreeNodeObject = parentTreeNodeObject;
	}

    public CheckBoxType getCheckBoxType() {
        return checkBoxType;
    }

    public void setCheckBoxType(CheckBoxType checkBoxType) {
        this.checkBoxType = checkBoxType;
    }

    @Override
    public Object[] getChildren( Object node )
    {

        // A null node yields a one-element array holding this object, so this object is the single
        // top entry.
        if(node == null)
            return new Object[]{this};

        if(node instanceof TreeNodeObject)
        {

            TreeNodeObject parent;
            parent = (TreeNodeObject)node;

            // Children of any TreeNodeObject come from its getDownTreeNodeObject, which may itself
            // be null; any other node type yields null.
            return parent.getDownTreeNodeObject();

        }
        else
            return null;

    }

    @Override
    public String getText( Object node )
    {
        if(node instanceof TreeNodeObject)
        {
            return ((TreeNodeObject)node).getName();
        }
        else
            return null;
    }

    @Override
    public String getIcon( Object node )
    {
        return "";
    }

    @Override
    public String getHref( Object node )
    {
        return null;
    }

    @Override
    public String getHrefTarget( Object node )
    {
        return null;
    }

    @Override
    public Boolean isChecked( Object node ) {
    	// Another TreeNodeObjectAbstract answers with its own checkbox state; any other node falls
    	// back to this object's state, for example null while it is still NONE.
    	if( node instanceof TreeNodeObjectAbstract )
    		return ((TreeNodeObjectAbstract)node).checkBoxType.getVal();
    	else
    		return checkBoxType.getVal();
    }

    @Override
    public boolean isExpanded( Object node )
    {
        return false;
    }

    @Override
    public boolean isCascade( Object node ) {
        return false;
    }

	@Override
	public TreeNodeObject getRootNode()
	{
		// Returns null for a self-rooted object, including one built with a null rootNode.
		return rootNode == this ? null : rootNode;
	}

	protected void setRootNode(TreeNodeObject rootNode)
	{
		this.rootNode = rootNode;
	}

    @Override
    public TreeNodeObject getParentTreeNodeObject() {
        return parentTreeNodeObject;
    }

    @Override
    public int getTreeNodeType() {
        return HtmlTree.TREE_NODE_TYPE_DEFAULT;
    }

    @Override
    public String getImgURLOpen() {
        return null;
    }

    @Override
    public String getImgURLClosed() {
        return null;
    }

    @Override
    public String getImgURLEmpty() {
        return null;
    }

    @Override
    public String getImgURLLeaf() {
        return null;
    }

    @Override
    public String getGroupImage() {
        return null;
    }

    @Override
    public String getSingleImage() {
        return null;
    }

    @Override
    public String getLeafTarget() {
        return null;
    }

    @Override
    public String getPageURLLeaf() {
        return null;
    }

    @Override
    public String getPageURLTree() {
        return null;
    }

    @Override
    public String getTreeName() {
        return null;
    }

    @Override
    public String getTreeStyle() {
        return null;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getFormName() {
        return null;
    }

    @Override
    public String getSubmit( int index ) {
        return null;
    }

    @Override
    public boolean isShowGroupIcon() {
        return true;
    }

    @Override
    public boolean isShowSingleIcon() {
        return true;
    }

    @Override
    public String getNodeHtml(String appPath, String nodePath) {
        return null;
    }
}
