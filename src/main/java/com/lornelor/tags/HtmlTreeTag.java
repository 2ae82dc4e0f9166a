/*
 * Renders a tree as HTML from a JSP custom tag. Each attribute setter records its value in a map
 * keyed by AttributeType. When the body ends, or at tag end if the tag has no body, the handler
 * looks up an HtmlTree stored as a request attribute under the tag's name. It copies every
 * recorded value onto that tree through the matching setter and prints the tree's HTML. The tree
 * must be in the request before the tag runs, otherwise nothing is written, and any body text
 * becomes the tree's trailing HTML.
 */
package com.lornelor.tags;

import com.lornelor.ui.tree.HtmlTree;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Per-use state lives in name and attributes, and the container drives the work through
 * doAfterBody and doEndTag, in that order when a body exists.
 */
public class HtmlTreeTag extends BodyTagSupport
{
	public static final long serialVersionUID = 1L;
	
	/**
	 * Request attribute key under which doAfterBody looks up the HtmlTree; it is set by either the
	 * id or the name attribute, and whichever setter runs last wins.
	 */
	private String name;
	
	/**
	 * Holds only the attributes the page actually set, so unset ones leave the tree's own values
	 * untouched. Values are Strings, Booleans or Integers depending on the setter, and doAfterBody
	 * casts them back by key. Nothing in this class removes entries, so a value stays until the
	 * same setter runs again.
	 */
	private Map<AttributeType, Object> attributes = new HashMap<AttributeType, Object>(); 

	/**
	 * Keys for the attribute map, one per configurable property of the tree. Each constant has its
	 * own case in doAfterBody, so a new constant needs both a setter and a case there, or the
	 * default branch ignores its value.
	 */
	public enum AttributeType {
		
		// javascript codes 
		scriptSubmit, scriptGroup, scriptSingle, scriptAddDown, scriptAddRoot, scriptEdit, scriptMoveDown, scriptMoveUp,  
		// leaf target attribute
		leafTarget, 
		// tree name
		treeName, 
		// tree page
		treePage, 
		// tree style
		treeStyle, 
		// auto-refresh attribute
		autoRefresh, 
		// submit mode
		submitMod, 
		// html style
		htmlStyle, 
		
		// display images 
		leafImage, openImage, closedImage, rootOpenImage, rootClosedImage, emptyImage, groupImage, 
		singleImage, addDownImage, addRootImage, editImage, moveDownImage, moveDownNoImage, moveUpImage, moveUpNoImage,
		
		// display texts
		groupText, singleText, addDownText, addRootText, editText, moveDownText, moveUpText, 
		
		// other attributes
		imagePath, leafPage, showLeafLink, showNodeLink, showGroupIcon, 
		showSingleIcon, showEditIcon, showMoveIcon, showAddIcon, action, formName,
		fullPathSeparator, submitFullPath, submitFullPathWithRoot, scroll, htmlAfter, htmlBefore;
		
		/**
		 * Every constant in declaration order, the same contents that values() returns.
		 */
		private static final AttributeType[] attributes = {
			scriptSubmit, scriptGroup, scriptSingle, scriptAddDown, scriptAddRoot, scriptEdit, scriptMoveDown, scriptMoveUp,  
			leafTarget, treeName, treePage, treeStyle, autoRefresh, submitMod, htmlStyle, 
			
			leafImage, openImage, closedImage, rootOpenImage, rootClosedImage, emptyImage, groupImage, 
			singleImage, addDownImage, addRootImage, editImage, moveDownImage, moveDownNoImage, moveUpImage, moveUpNoImage,
			
			groupText, singleText, addDownText, addRootText, editText, moveDownText, moveUpText, imagePath, leafPage, showLeafLink, showNodeLink, showGroupIcon, 
			showSingleIcon, showEditIcon, showMoveIcon, showAddIcon, action, formName, fullPathSeparator, submitFullPath, submitFullPathWithRoot, scroll, htmlAfter, htmlBefore
		};	
			
	};

	/**
	 * Overrides the inherited id setter so the standard id attribute names the tree in the
	 * request; the inherited id field is not assigned here.
	 */
	public void setId(String id){
		this.name = id;
	}
	
	/**
	 * Same effect as setId, since both write the one lookup key.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	public void setScriptGroup(String script){
		this.attributes.put(AttributeType.scriptGroup, script);		
	}

	public void setScriptSingle(String script){
		this.attributes.put(AttributeType.scriptSingle, script);		
	}

	public void setScriptAddDown(String script){
		this.attributes.put(AttributeType.scriptAddDown, script);		
	}

	public void setScriptAddRoot(String script){
		this.attributes.put(AttributeType.scriptAddRoot, script);		
	}

	public void setScriptEdit(String script){
		this.attributes.put(AttributeType.scriptEdit, script);		
	}

	public void setScriptMoveDown(String script){
		this.attributes.put(AttributeType.scriptMoveDown, script);		
	}

	public void setScriptMoveUp(String script){
		this.attributes.put(AttributeType.scriptMoveUp, script);		
	}

	public void setScriptSubmit(String script){
		this.attributes.put(AttributeType.scriptSubmit, script);		
	}

	public void setLeafTarget(String target){
		this.attributes.put(AttributeType.leafTarget, target);		
	}

	/**
	 * Separate from name: this value is handed to the tree itself, while name only locates the
	 * tree among the request attributes.
	 */
	public void setTreeName(String name){
		this.attributes.put(AttributeType.treeName, name);		
	}

	public void setTreePage(String page){
		this.attributes.put(AttributeType.treePage, page);		
	}

	public void setTreeStyle(String style){
		this.attributes.put(AttributeType.treeStyle, style);		
	}

	/**
	 * The boolean is boxed to Boolean when stored, and doAfterBody relies on that by casting the
	 * value straight back to Boolean.
	 */
	public void setAutoRefresh(boolean refresh){
		this.attributes.put(AttributeType.autoRefresh, refresh);		
	}

	/**
	 * Stored under the submitMod key as a boxed Integer, which the cast in doAfterBody expects.
	 */
	public void setSubmitMode(int mode){
		this.attributes.put(AttributeType.submitMod, mode);		
	}

	/**
	 * Stored as a boxed Integer, matching the Integer cast applied to this key in doAfterBody.
	 */
	public void setHtmlStyle(int style){
		this.attributes.put(AttributeType.htmlStyle, style);		
	}

	public void setLeafImage(String image){
		this.attributes.put(AttributeType.leafImage, image);		
	}

	public void setOpenImage(String image){
		this.attributes.put(AttributeType.openImage, image);		
	}

	public void setClosedImage(String image){
		this.attributes.put(AttributeType.closedImage, image);		
	}

	public void setRootOpenImage(String image){
		this.attributes.put(AttributeType.rootOpenImage, image);		
	}

	public void setRootClosedImage(String image){
		this.attributes.put(AttributeType.rootClosedImage, image);		
	}

	public void setEmptyImage(String image){
		this.attributes.put(AttributeType.emptyImage, image);		
	}

	public void setGroupImage(String image){
		this.attributes.put(AttributeType.groupImage, image);		
	}

	public void setSingleImage(String image){
		this.attributes.put(AttributeType.singleImage, image);		
	}

	public void setAddDownImage(String image){
		this.attributes.put(AttributeType.addDownImage, image);		
	}

	public void setAddRootImage(String image){
		this.attributes.put(AttributeType.addRootImage, image);		
	}

	public void setEditImage(String image){
		this.attributes.put(AttributeType.editImage, image);		
	}

	public void setMoveDownImage(String image){
		this.attributes.put(AttributeType.moveDownImage, image);		
	}

	public void setMoveDownNoImage(String image){
		this.attributes.put(AttributeType.moveDownNoImage, image);		
	}

	public void setMoveUpImage(String image){
		this.attributes.put(AttributeType.moveUpImage, image);		
	}

	public void setMoveUpNoImage(String image){
		this.attributes.put(AttributeType.moveUpNoImage, image);		
	}


	public void setGroupText(String text){
		this.attributes.put(AttributeType.groupText, text);		
	}

	/**
	 * Has no effect whenever the tag has a body, because the body text is applied to the tree
	 * after this value.
	 */
	public void setHtmlAfter(String text){
		this.attributes.put(AttributeType.htmlAfter, text);		
	}

	public void setHtmlBefore(String text){
		this.attributes.put(AttributeType.htmlBefore, text);		
	}

	
	public void setSingleText(String text){
		this.attributes.put(AttributeType.singleText, text);		
	}

	public void setAddDownText(String text){
		this.attributes.put(AttributeType.addDownText, text);		
	}

	public void setAddRootText(String text){
		this.attributes.put(AttributeType.addRootText, text);		
	}

	public void setEditText(String text){
		this.attributes.put(AttributeType.editText, text);		
	}

	public void setMoveDownText(String text){
		this.attributes.put(AttributeType.moveDownText, text);		
	}

	public void setMoveUpText(String text){
		this.attributes.put(AttributeType.moveUpText, text);		
	}
	
	public void setImagePath(String image){
		this.attributes.put(AttributeType.imagePath, image);		
	}

	public void setLeafPage(String page){
		this.attributes.put(AttributeType.leafPage, page);		
	}

	/**
	 * Like the other show flags, this is stored as a Boolean and applied through the tree's
	 * matching setter only when the page sets it.
	 */
	public void setShowLeafLink(boolean show){
		this.attributes.put(AttributeType.showLeafLink, show);		
	}

	public void setShowNodeLink(boolean show){
		this.attributes.put(AttributeType.showNodeLink, show);		
	}

	public void setShowGroupIcon(boolean show){
		this.attributes.put(AttributeType.showGroupIcon, show);		
	}

	public void setShowSingleIcon(boolean show){
		this.attributes.put(AttributeType.showSingleIcon, show);		
	}

	public void setShowEditIcon(boolean show){
		this.attributes.put(AttributeType.showEditIcon, show);		
	}

	public void setShowMoveIcon(boolean show){
		this.attributes.put(AttributeType.showMoveIcon, show);		
	}

	public void setShowAddIcon(boolean show){
		this.attributes.put(AttributeType.showAddIcon, show);		
	}

	public void setAction(String action){
		this.attributes.put(AttributeType.action, action);		
	}

	public void setFormName(String name){
		this.attributes.put(AttributeType.formName, name);		
	}

	public void setFullPathSeparator(String separator){
		this.attributes.put(AttributeType.fullPathSeparator, separator);
	}

	public void setSubmitFullPath(boolean submitFullPath){
		this.attributes.put(AttributeType.submitFullPath, submitFullPath);
	}

	public void setSubmitFullPathWithRoot(boolean submitFullPathWithRoot){
		this.attributes.put(AttributeType.submitFullPathWithRoot, submitFullPathWithRoot);
	}

	public void setScroll(boolean scroll){
		this.attributes.put(AttributeType.scroll, scroll);
	}

	/**
	 * The container calls this after the buffered body is evaluated, and doEndTag calls it when
	 * there is no body. It looks up the tree, applies the recorded attributes, applies the body as
	 * trailing HTML and prints the result.
	 */
	@SuppressWarnings("rawtypes")
	public int doAfterBody() throws JspException {
		
		// Null when the tag has no body, which decides both the htmlAfter override and the writer
		// used below.
		BodyContent bc = getBodyContent();
		
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		
		// The tree must be stored under the same key earlier in handling this request; a missing
		// tree yields null.
		HtmlTree tree = (HtmlTree)request.getAttribute(this.name);
		
		// Without a tree the recorded attributes and any body are dropped and nothing is printed.
		if (tree != null) {
				
			// Iteration follows HashMap order, which is unspecified, so the tree's setters are
			// called in no fixed order.
			Iterator entries = attributes.entrySet().iterator();
		    
		    while (entries.hasNext()) {
		        Entry entry = (Entry)entries.next();
		        
		        // Each key's value type is fixed by its setter. String keys go through toString,
		        // which throws NullPointerException if the page passed null. Boolean and Integer
		        // keys are cast back to the boxed type the setter stored.
		        switch ((AttributeType)entry.getKey()) {
				case action:
					tree.setAction(entry.getValue().toString());
					break;
				case autoRefresh:
					tree.setIsAutoRefresh((Boolean)entry.getValue());
					break;
				case closedImage:
					tree.setClosedImage(entry.getValue().toString());
					break;
				case rootClosedImage:
					tree.setRootClosedImage(entry.getValue().toString());
					break;
				case emptyImage:
					tree.setEmptyImage(entry.getValue().toString());
					break;
				case formName:
					tree.setFormName(entry.getValue().toString());
					break;
				case fullPathSeparator:
					tree.setFullPathSeparator(entry.getValue().toString());
					break;
				case addDownImage:
					tree.setAddDownImage(entry.getValue().toString());
					break;
				case addDownText:
					tree.setAddDownText(entry.getValue().toString());
					break;
				case addRootImage:
					tree.setAddRootImage(entry.getValue().toString());
					break;
				case addRootText:
					tree.setAddRootText(entry.getValue().toString());
					break;
				case editImage:
					tree.setEditImage(entry.getValue().toString());
					break;
				case editText:
					tree.setEditText(entry.getValue().toString());
					break;
				case moveDownImage:
					tree.setMoveDownImage(entry.getValue().toString());
					break;
				case moveDownNoImage:
					tree.setMoveDownNoImage(entry.getValue().toString());
					break;
				case moveDownText:
					tree.setMoveDownText(entry.getValue().toString());
					break;
				case moveUpImage:
					tree.setMoveUpImage(entry.getValue().toString());
					break;
				case moveUpNoImage:
					tree.setMoveUpNoImage(entry.getValue().toString());
					break;
				case moveUpText:
					tree.setMoveUpText(entry.getValue().toString());
					break;
				case groupImage:
					tree.setGroupImage(entry.getValue().toString());
					break;
				case groupText:
					tree.setGroupText(entry.getValue().toString());
					break;
				case imagePath:
					tree.setImagePath(entry.getValue().toString());
					break;
				case leafImage:
					tree.setLeafImage(entry.getValue().toString());
					break;
				case leafPage:
					tree.setLeafPage(entry.getValue().toString());
					break;
				case leafTarget:
					tree.setLeafTarget(entry.getValue().toString());
					break;
				case openImage:
					tree.setOpenImage(entry.getValue().toString());
					break;
				case rootOpenImage:
					tree.setRootOpenImage(entry.getValue().toString());
					break;
				case scriptGroup:
					tree.setScriptGroup(entry.getValue().toString());
					break;
				case scriptSingle:
					tree.setScriptSingle(entry.getValue().toString());
					break;
				case scriptAddDown:
					tree.setScriptAddDown(entry.getValue().toString());
					break;
				case scriptAddRoot:
					tree.setScriptAddRoot(entry.getValue().toString());
					break;
				case scriptEdit:
					tree.setScriptEdit(entry.getValue().toString());
					break;
				case scriptMoveDown:
					tree.setScriptMoveDown(entry.getValue().toString());
					break;
				case scriptMoveUp:
					tree.setScriptMoveUp(entry.getValue().toString());
					break;
				case scriptSubmit:
					tree.setScriptSubmit(entry.getValue().toString());
					break;
				case scroll:
					tree.setScroll((Boolean)entry.getValue());
					break;
				case showEditIcon:
					tree.setShowEditIcon((Boolean)entry.getValue());
					break;
				case showMoveIcon:
					tree.setShowMoveIcon((Boolean)entry.getValue());
					break;
				case showAddIcon:
					tree.setShowAddIcon((Boolean)entry.getValue());
					break;
				case showGroupIcon:
					tree.setShowGroupIcon((Boolean)entry.getValue());
					break;
				case showLeafLink:
					tree.setIsShowLeafLink((Boolean)entry.getValue());
					break;
				case showNodeLink:
					tree.setIsShowNodeLink((Boolean)entry.getValue());
					break;
				case showSingleIcon:
					tree.setShowSingleIcon((Boolean)entry.getValue());
					break;
				case singleImage:
					tree.setSingleImage(entry.getValue().toString());
					break;
				case singleText:
					tree.setSingleText(entry.getValue().toString());
					break;
				case submitFullPath:
					tree.setIsSubmitFullPath((Boolean)entry.getValue());
					break;
				case submitFullPathWithRoot:
					tree.setIsSubmitFullPathWithRoot((Boolean)entry.getValue());
					break;
				case submitMod:
					tree.setSubmitMode((Integer)entry.getValue());
					break;
				case htmlStyle:
					tree.setHtmlStyle((Integer)entry.getValue());
					break;
				case treeName:
					tree.setTreeName(entry.getValue().toString());
					break;
				case treePage:
					tree.setTreePage(entry.getValue().toString());
					break;
				case treeStyle:
					tree.setTreeStyle(entry.getValue().toString());
					break;
				case htmlAfter:
					tree.setHtmlAfter(entry.getValue().toString());
					break;
				case htmlBefore:
					tree.setHtmlBefore(entry.getValue().toString());
					break;
				// Reached only by a constant that has no case above; every current constant has
				// one, so this branch would silently skip keys added later.
				default:
					;// do nothing
					break;
				}
		    }
			
		    // the tag body, if any, replaces the htmlAfter attribute
		    if (bc != null) tree.setHtmlAfter(bc.getString());
			
			// With a body, output goes to the enclosing writer, because text written into the body
			// buffer is never sent to the page. Without a body it goes straight to the page's
			// writer.
			try {
				(bc != null? bc.getEnclosingWriter() : pageContext.getOut()).print(tree.getHtml(request));
			} catch (IOException e) {
				// Any failure while printing the tree surfaces to the page as a JspException.
				throw new JspException("Error: IOException while writing to the user");
			}			
		}

		// SKIP_BODY stops a second pass over the body. When doEndTag calls this method directly,
		// the return value is ignored.
		return SKIP_BODY;
	}

	/**
	 * A tag without body content never reaches doAfterBody, so the tree is applied and written
	 * here. The body content is cleared, as a pooled handler may next be used without a body.
	 */
	public int doEndTag() throws JspException {
		// The return value is discarded here; only EVAL_PAGE below decides what the container does
		// next.
		if (bodyContent == null) doAfterBody();
		bodyContent = null;
		// EVAL_PAGE lets the rest of the JSP render, including when no tree was found and nothing
		// was printed.
		return EVAL_PAGE;
	}

}
