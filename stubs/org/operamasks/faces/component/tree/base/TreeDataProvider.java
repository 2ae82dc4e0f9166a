/*
 * STAND-IN for the interface of the OperaMasks tree component (org.operamasks.faces), which no
 * registry serves. It declares only the methods that TreeNodeObjectAbstract overrides.
 */
package org.operamasks.faces.component.tree.base;

public interface TreeDataProvider {

	Object[] getChildren(Object node);

	String getText(Object node);

	String getIcon(Object node);

	String getHref(Object node);

	String getHrefTarget(Object node);

	Boolean isChecked(Object node);

	boolean isExpanded(Object node);

	boolean isCascade(Object node);
}
