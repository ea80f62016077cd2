/*
 * Holds one decision's href, permission and provisional actions, read from a DOM element, and
 * shows them as a Swing popup. The constructor reads the attributes and calls extractPActions,
 * which fills pactions with one text line per provisional action and paction_parameters with that
 * action's parameter list, in the same order. getPopup builds the menu once from these fields and
 * caches it; parameters with more than plain text get a menu item that shows them in the tool's
 * parameter viewer. Errors are counted and their messages joined instead of thrown. getTextFrom
 * and setTextFrom turn element content into a string and back.
 */
package com.ibm.xml.policy.tool;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**************************************************************************
 * class DecisionTreeNode: holds pertinent information for each node
 * in the ancestor tree
 */


class DecisionTreeNode {

	

	String label;
	
	VisualTool vt;
	String href;
	String permission;

	String pactions;
	/**
	 * One NodeList per provisional action, in the same order as the lines of pactions;
	 * getSinglePopup depends on that pairing.
	 */
	List paction_parameters;
	/**
	 * Keeps the Parameter listeners created for the popup's parameter inspector items.
	 */
	List menuParaList;
	
	DecisionTreeNode() {
		label=null;
		href="";
		permission="";

		pactions=null;
		paction_parameters=null;

		popup = null;
		
		orgUserObject=null;

		ERROR=0;
		ERROR_MESSAGE=null;
	}
	
	DecisionTreeNode(Element d, VisualTool vt) {
		label=null;
		href="";
		permission="";
		popup = null;
		this.vt=vt;

		pactions=null;
		paction_parameters=null;
	
		orgUserObject=null;
		
		// calculate popup background and foreground
		JToolTip jtt = new JToolTip();
		jtt.setTipText("aux");
		popupBack = jtt.getBackground();
		popupFore = jtt.getForeground();

		
		if(d!=null) {
				// getAttribute gives an empty string when the attribute is absent, so href and
				// permission stay non-null here.
				href=d.getAttribute("href");
				permission=d.getAttribute("permission");
			
				extractPActions(d);
		}
		else {
			setError("DecisionTreeNode constructor: no decision element passed");
		}
			
	}
	
	void addProvisionalAction(String list, String paction) {
		if(paction==null)
			return;

		if(!(list==null || list.indexOf(paction)==-1))
			return;

		if(list==null)
			list=paction;
		else
			list=list+paction;
	}
	
	
	/**
	 * Copies the decision data and error state; popup and orgUserObject are left null, so a clone
	 * builds its own menu when asked.
	 */
	DecisionTreeNode cloneNode() {
		DecisionTreeNode clone = new DecisionTreeNode();
		
		clone.vt=vt;
		
		clone.label=label;
		clone.href=href;
		clone.permission=permission;

		clone.pactions=pactions;
		clone.paction_parameters=paction_parameters;
	
		clone.ERROR=ERROR;
		clone.ERROR_MESSAGE=ERROR_MESSAGE;

		return clone;
	}

	
	/**
	 * Finds provisional_action elements in the xacl namespace at any depth under d. For name="log"
	 * and timing="before", the line "provisional_action: log (before)" is appended to pactions.
	 */
	void extractPActions(Element d) {
		
		NodeList pactionList = d.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "provisional_action");
		for(int i=0; i<pactionList.getLength(); i++) {
			Element current = (Element)pactionList.item(i);
			String name = current.getAttribute("name");
			String timing = current.getAttribute("timing");
			if(pactions==null)
				pactions="";
			pactions+="provisional_action: "+name+" ("+timing+")\n";

			if(paction_parameters==null)
				paction_parameters=new List();
			
			paction_parameters.append(current.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "parameter"));
		}
	}


	/**
	 * ERROR counts the calls, and the messages are joined with "; ", e.g. "a; b" after two errors.
	 */
	private void setError(String message) {
		ERROR++;
		if(ERROR_MESSAGE==null) {
			ERROR_MESSAGE=message;
		}
		else {
			ERROR_MESSAGE+="; "+message;
		}
	}
	
	int getErrorCount() {
		return ERROR;
	}
	
	String getErrorMessage() {
		return ERROR_MESSAGE;
	}

	// shows a parameter in the parameter viewer when its popup menu item is entered
	private class Parameter implements MouseListener {
		Node parameter;
		String name;
		
		Parameter(String n, Node para) {
			parameter=para;
			name=n;
		}
		
		public void mouseExited(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
		public void mouseClicked(MouseEvent e) {}
		
		MouseEvent last=null;
		/**
		 * Skips a repeat of the same event object, then shows the viewer with only this parameter.
		 */
		public void mouseEntered(MouseEvent e) {
			if(vt!=null && e!=last) {
				vt.getParameterViewer().setVisible(true);
					vt.getParameterViewer().clearDOM();
					vt.getParameterViewer().writeDOM(name, parameter);
				
				last=e;
			}
		}
	}


	// when popup menu becomes invisible, so is the parameter viewer window
	private class PopupListener implements PopupMenuListener {
		public void popupMenuCanceled(PopupMenuEvent e) {}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if(vt!=null) {
				vt.getParameterViewer().setVisible(false);
			}
		}
		
		
	}


	/**
	 * The menu is built on first use only, so later changes to the fields don't reach a popup that
	 * already exists.
	 */
	JPopupMenu getPopup() {
		if(popup==null) {
			popup = (JPopupMenu) getSinglePopup(true);
			popup.addPopupMenuListener(new PopupListener());
		}
		return popup;
	}


 	private JComponent getParaMenuComponent(String name, Element para) {
		if(para==null)
			return null;

		// normalize merges adjacent text nodes, so a parameter that is only text counts as a
		// single child and is shown inline as a label.
		para.normalize();
		if(para.getChildNodes().getLength()==1 && para.getFirstChild().getNodeType()==Node.TEXT_NODE) {
			String pcdata = ((Text)para.getFirstChild()).getData();

			JLabel l=new JLabel(wrap("parameter: "+pcdata.trim()));
			l.setBackground(popupBack);
			l.setForeground(popupFore);
			return l;
		}
		else {
			JMenuItem mi = new JMenuItem("<"+Strings.PARA_INSPECTOR+">");
			Parameter p = new Parameter(name, para);
			if(menuParaList==null)
				menuParaList=new List();
			menuParaList.append(p);
			mi.addMouseListener(p);
			mi.setBackground(popupBack);
			mi.setForeground(popupFore);
			return mi; // return parameters viewer hook
		}
	}



	Color popupBack;
	Color popupFore;
	/**
	 * single selects a top-level JPopupMenu; otherwise a JMenu is built to nest inside another
	 * menu.
	 */
	private JComponent getSinglePopup(boolean single) {
		JComponent popup=null;

		if(single)
			popup=new JPopupMenu();
		else
			popup=new JMenu();


		String ref=wrap("href : "+href);
		if(ref!=null) {
			// wrap can split a long href into several lines; each one becomes its own label.
			StringTokenizer st = new StringTokenizer(ref, "\n", false);
			while(st.hasMoreTokens()) {
			JLabel l=new JLabel(st.nextToken());
			l.setBackground(popupBack);
			l.setForeground(popupFore);
			popup.add(l);
			}
		}

		if(single)
			((JPopupMenu)popup).addSeparator();
		else
			((JMenu)popup).addSeparator();

		
		String actionLabel="permission: "+permission;

		JLabel l=new JLabel(actionLabel);
		l.setBackground(popupBack);
		l.setForeground(popupFore);
		popup.add(l);
		
		
		if(pactions!=null) {
			if(single)
				((JPopupMenu)popup).addSeparator();
			else
				((JMenu)popup).addSeparator();

			StringTokenizer st = new StringTokenizer(pactions, "\n", false);
			
			
			// Each token of pactions is matched with the next parameter NodeList, so the labels of
			// an action's parameters follow that action's line.
			List.Enumeration en = paction_parameters.getList();

			while(st.hasMoreTokens()) {
				String enfLabel=st.nextToken();
				l=new JLabel(enfLabel);
				l.setBackground(popupBack);
				l.setForeground(popupFore);
				popup.add(l);

				if(en.hasMoreElements()) {
					List.Element el = en.nextElement();
					NodeList nl = (NodeList)el.listedObject;
					int len = nl.getLength();
					for(int i=0;i<len;i++) {
						popup.add(getParaMenuComponent(enfLabel, (Element)nl.item(i)));
					}
				}
			}
			
			return popup;
			
		}
		
		return popup;
	}

	JPopupMenu popup;


	Object orgUserObject;
		
	/**
	 * Joins direct text children, and CDATA children wrapped in their markers, so setTextFrom can
	 * rebuild them. The result is trimmed.
	 */
	static String getTextFrom(Node n) {
		StringBuffer text = new StringBuffer();
		Node textNode;
		NodeList textNodes = n.getChildNodes();
		for(int i=0; i<textNodes.getLength(); i++)
		{
			textNode = textNodes.item(i);
			if(textNode!=null) {
				short type = textNode.getNodeType();
				if(type==Node.TEXT_NODE) {
					text.append(textNode.getNodeValue());
				}
				if(type==Node.CDATA_SECTION_NODE) {
					text.append("<![CDATA[");
					text.append(textNode.getNodeValue());
					text.append("]]>");
				}
			}
		}
		return text.toString().trim();
	}
	
	/*
	 *		Warning: Non-text or CDATA text nodes are not preserved
	 **/
	 
	static Node setTextFrom(String text, Document doc) {
		// The nodes are gathered under a "collector" element. For "a<![CDATA[b]]>c" it holds text
		// "a", CDATA "b", then text "c".
		Node collector=doc.createElement("collector");
		
		int cdataEnd;
		int start=0;
		while(start < text.length()) {
			int end=text.indexOf("<![CDATA[", start);
			if(end==-1) {
				collector.appendChild(doc.createTextNode(text.substring(start)));
				break;
			}
			else {
				if(end>0)
					collector.appendChild(doc.createTextNode(text.substring(start, end)));
			}
			
			cdataEnd=text.indexOf("]]>", end);
			// If there is no closing marker, the rest after the opening marker is kept as plain
			// text.
			if(cdataEnd==-1) {
				collector.appendChild(doc.createTextNode(text.substring(end+"<![CDATA[".length())));
				System.err.println("Error: End of CDATA section not found.");
				break;
			}
			collector.appendChild(doc.createCDATASection(text.substring(end+"<![CDATA[".length(), cdataEnd)));
			
			start=cdataEnd+"]]>".length();
		}
		
		return collector;
	}

	
	String getTooltipText() {
		StringBuffer strb = new StringBuffer();
		if(href!=null)
			strb.append("href: " + href + ", ");
		if(permission!=null)
			strb.append("permission: " + permission);
				
		return strb.toString();
	}


	boolean isError() {
		if(ERROR>0)
			return true;
		else return false;
	}
	
	
	int ERROR;
	String ERROR_MESSAGE;



	public String toString() {
		StringBuffer strb = new StringBuffer();
		if(orgUserObject!=null)
			strb.insert(0, orgUserObject.toString()+" ");
			

		strb.append("[" + permission + "]");

		return strb.toString();
	}
	
	
	private String wrap(String line) {
		return wrapLine(line, Strings.POPUP_LINE_LENGTH);
	}
	
	/**
	 * A line shorter than length is returned as it is. Otherwise it is cut every length characters
	 * and each piece ends with a newline; for length 4, "abcdefghij" becomes "abcd\nefgh\nij\n".
	 */
	private String wrapLine(String line, int length) {
		if(line.length()<length) {
			return line;
		}
		
		String wrappedLine="";
		for(int i=0; i<line.length(); i+=length) {
			int j=i+length;
			if(j>line.length())
				j=line.length();
			wrappedLine+=line.substring(i,j)+"\n";
		
		}
		return wrappedLine;
	}

}
