/*
 * Answers hierarchy queries over a document of nested "node-definition" elements identified by
 * their name attribute. Moving up one hierarchy level takes two getParentNode steps, so each child
 * definition sits inside an intermediate element whose parent is the parent definition. Only the
 * first definition carrying a given name is used. An unknown name gives false, or null from the
 * list methods.
 */
package com.ibm.xml.policy.xacl;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HierarchyImpl implements Hierarchy {

  final Document m_Document;
	
  public HierarchyImpl(Document doc) {
    m_Document = doc;
  }

  public boolean isAncestorOrEqual(String ancestor_node, String node) {
    // Equal names count as related even when neither is defined.
    if (ancestor_node.equals(node)) {
      return true;
    }

    NodeList nl = m_Document.getElementsByTagName("node-definition");
    for (int i=0; i<nl.getLength(); i++) {
      if (((Element)nl.item(i)).getAttribute("name").equals(node)) {
        if(check(ancestor_node, nl.item(i))) {
          return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Example: for all > (wrapper) > staff > (wrapper) > nurse, check("all", nurse) reaches staff,
   * which does not match, and then all, giving true. Reaching the Document instead ends with
   * false.
   */
  private boolean check(String ancestor_node, Node node) {
    do {
      node = node.getParentNode();
      if (node.getNodeType() == Node.DOCUMENT_NODE) {
        return false;
      }
      node = node.getParentNode();
    } while(!(((Element)node).getAttribute("name").equals(ancestor_node)));
    return true;
  }

  /**
   * Returns the node itself first, then its ancestors nearest first. For the example above, that
   * is ["nurse", "staff", "all"].
   */
  public String[] getAncestors(String node) {
    Vector vec = new Vector();
    vec.addElement(node);
    NodeList nl = m_Document.getElementsByTagName("node-definition");
    for (int i=0; i<nl.getLength(); i++) {
      if(((Element)nl.item(i)).getAttribute("name").equals(node)) {
        Node tmp = nl.item(i);
        while(true){
	  tmp = tmp.getParentNode();
	  if(tmp.getNodeType() == Node.DOCUMENT_NODE) {
	    String[] ancestors = new String[vec.size()];
	    System.arraycopy(vec.toArray(), 0, ancestors, 0, ancestors.length);
	    return ancestors;
	  }
	  tmp = tmp.getParentNode();
          vec.addElement((((Element)tmp).getAttribute("name")));          
        }
      }
    }
    return null;
  }

  /**
   * Returns the node itself, followed by every nested definition name at any depth in document
   * order.
   */
  public String[] getDescendants(String node) {
    Vector vec = new Vector();
    vec.addElement(node);
    NodeList nl = m_Document.getElementsByTagName("node-definition");
    for (int i=0; i<nl.getLength(); i++) {
      if (((Element)nl.item(i)).getAttribute("name").equals(node)) {
        Element tmp = (Element)nl.item(i);
        NodeList des = tmp.getElementsByTagName("node-definition");
        for (int j=0; j<des.getLength(); j++) {
          vec.addElement(((Element)des.item(j)).getAttribute("name"));
        }
        String[] descendants = new String[vec.size()];
        System.arraycopy(vec.toArray(), 0, descendants, 0, descendants.length);
        return descendants;
      }
    }
    return null;
  }
}
