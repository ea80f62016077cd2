/*
 * Carries out an access request of type "execute" against the target document, following a
 * decision list. For any action other than read, every "before" provisional action of every
 * decision runs first, and if any of them returns false nothing else happens. Otherwise the first
 * decision decides whether a write, delete or create is applied to its target node, and then every
 * "after" provisional action runs. A read instead prunes the document in place into a view:
 * content and attributes without permission are stripped first, then elements left with nothing
 * readable are removed.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Executor {

  void execute(DecisionList decisionList,
	             DOMHandler targetDocHandler,
               Element status,
               Object context)
    throws XaclException {
    if (decisionList == null || targetDocHandler == null) {
      return;
    }
    // Any other request type returns without touching the document or running provisional actions.
    if (decisionList.getAccessRequest().getType().equals("execute")) {
      executeDecisions(decisionList, targetDocHandler, status, context);
    }
  }
	      
  private void executeDecisions(DecisionList decisionList,
                                DOMHandler targetDocHandler,
                                Element status,
                                Object context)
    throws XaclException {
    
    int decisionListSize = decisionList.size();
    // Counts "before" actions that returned false. The loop still runs the remaining ones after a
    // failure, and any nonzero count skips both the action and the "after" actions.
    int check = 0;
    String actionName = decisionList.getAccessRequest().getAction().getName();

    int i, j, pactionSize;
    Decision decision;
    Parameter[] actionParam;
    Parameter[] pactionParam;
    String actionPermission;
    ProvisionalAction pa;
    if (!actionName.equals("read")) {
      for (i=0; i<decisionListSize; i++) {
	      decision = decisionList.elementAt(i);
	      if (decision.getProvisionalActions() != null) {
	        pactionSize = decision.getProvisionalActions().length;
	      }
	      else {
	        pactionSize = 0;
	      }
	      for (j=0; j<pactionSize; j++) {
	        pa = decision.getProvisionalActions()[j];
	        pactionParam = decision.getProvisionalActions()[j].getParameters();
	        if (pa.getTiming().equals("before")) {
	          boolean result = pa.execute(decisionList.getAccessRequest(),
		                                    decision,
		                                    pactionParam,
		                                    targetDocHandler,
		                                    status,
		                                    context);
	          if (!result) {
	    	      check ++;
	          }
	        }
	      }
      }
    }
    if (check > 0) {
      return;
    }
    if (actionName.equals("read")) {
      createView(decisionList, targetDocHandler);
    }
    else {
  	  // Only decision 0 is consulted. Its permission must be exactly "grant" and the action must
  	  // be write, delete or create; otherwise the document stays unchanged but the "after" actions
  	  // below still run.
  	  decision = decisionList.getDecision(0);
      actionParam = decisionList.getAccessRequest().getAction().getParameters();
      actionPermission = decision.getPermission();
      if (actionName.equals("write") && actionPermission.equals("grant")) {
        // Write needs at least one action parameter, and only the value attribute of the first one
        // is written.
        if (actionParam == null) { 
  	      throw new XaclException(XaclException.WRITE_PARAMETER_IS_NULL, "while executing decisions");
        }
        if (actionParam.length < 1) {
          throw new XaclException(XaclException.WRITE_PARAMETER_IS_NULL, "while executing decisions");
        }
        targetDocHandler.write(decision.getTargetNode(),
  			                       actionParam[0].getValue());
      }
      else if (actionName.equals("delete") && actionPermission.equals("grant")) {
        targetDocHandler.delete(decision.getTargetNode());
      }
      else if (actionName.equals("create") && actionPermission.equals("grant")) {
        if (actionParam == null) { 
  	      throw new XaclException(XaclException.CREATE_PARAMETER_IS_NULL, "while executing decisions");
        }
        if (actionParam.length < 1) {
          throw new XaclException(XaclException.CREATE_PARAMETER_IS_NULL, "while executing decisions");
        }
        // Create inserts the child nodes of the first parameter's element, collected into an array
        // before the call.
        Element paramE = actionParam[0].getElement();
        NodeList nl = paramE.getChildNodes();
        Node[] param = new Node[nl.getLength()];
        for (j=0; j<nl.getLength(); j++) {
          param[j] = nl.item(j);
        }
        targetDocHandler.create(decision.getTargetNode(), param);
      }
    }

    // This loop also runs for read requests, and the result of each "after" action is ignored.
    for (i=0; i<decisionListSize; i++) {
      decision = decisionList.elementAt(i);
      if (decision.getProvisionalActions() != null) {
        pactionSize = decision.getProvisionalActions().length;
      }
      else {
        pactionSize = 0;
      }
      for (j=0; j<pactionSize; j++) {
        pa = decision.getProvisionalActions()[j];
        pactionParam = decision.getProvisionalActions()[j].getParameters();
        if(pa.getTiming().equals("after")) {
          pa.execute(decisionList.getAccessRequest(),
  			       decision,
  			       pactionParam,
  			       targetDocHandler,
  			       status,
  			       context);
        }
      }
    }		               
  }

  /**
   * The order of the two passes matters. The second pass judges each element only by the child
   * elements and attributes left after the first pass.
   */
  private void createView(DecisionList decisionList, DOMHandler targetDocHandler)
    throws XaclException {

    Element root = targetDocHandler.getDocument().getDocumentElement();
    removeNotAllowedToReadNodes(root, decisionList, targetDocHandler);
    removeElements(decisionList, root);
  }

  /**
   * Walks the tree depth first. DECISION_NOT_FOUND counts as no permission, and any other
   * XaclException propagates. Child elements are always recursed into; text and other non-element
   * children go when this element lacks permission, and each attribute is judged by its own
   * permission.
   */
  private void removeNotAllowedToReadNodes(Element elem, DecisionList decisionList,
					   DOMHandler targetDocHandler)
    throws XaclException {

    boolean permission_e = false;
    NodeList nl;
    int size;
    try {
      permission_e = decisionList.getPermission(elem);
    } catch (XaclException ex ) {
      if (ex.getCode() == XaclException.DECISION_NOT_FOUND) {
	      permission_e = false;
      }
      else {
	      throw ex;
      }
    }

    // check child nodes
    nl = elem.getChildNodes();
    size= nl.getLength();
    for (int i=0; i<size; i++) {
      nl.item(i);
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
	      removeNotAllowedToReadNodes((Element)nl.item(i), decisionList, targetDocHandler);
      }
      else {
	      // Removing from the live NodeList shifts later items down, so i and size step back.
	      // Example: with children [text, elem, text] and no permission, the text at 0 is removed,
	      // elem now at 0 is recursed into, and then the text now at 1 is removed.
	      if (permission_e == false) {
	        elem.removeChild(nl.item(i));
	        i--;
	        size--;
	      }
      }
    }

    // check for attributes
    NamedNodeMap map = elem.getAttributes();
    size = map.getLength();
    boolean permission_a = false;
    for (int i=0; i<size; i++) {
      Attr attr = (Attr)map.item(i);
      try {
	      permission_a = decisionList.getPermission(attr);
      } catch (XaclException ex ) {
	      if (ex.getCode() == XaclException.DECISION_NOT_FOUND) {
	        permission_a = false;
	      }
	      else {
	        throw ex;
	      }
      }
      if (permission_a == false) {
	      // Namespace declarations (xmlns and xmlns:*) are never removed. A null return from the
	      // removal raises FAILED_TO_REMOVE_ATTRIBUTE, and the live attribute map needs the same
	      // index step-back.
	      if (!(attr.getName().startsWith("xmlns:") || attr.getName().equals("xmlns"))) {
	        Attr removedAttr = Util.removeAttributeNode(elem, attr);
	        if (removedAttr == null) {
	          throw new XaclException(XaclException.FAILED_TO_REMOVE_ATTRIBUTE, "when creating the view");
	        }
	        i--;
	        size--;
	      }
      }
    }
  }

  /**
   * A leaf is an element with no child elements and no attributes, and text children do not count.
   * A leaf survives only with permission. Otherwise the element's children are pruned first. The
   * element is then removed only if no child element survived, it has no non-namespace attribute,
   * and it lacks permission. The document element is never removed.
   */
  private boolean removeElements(DecisionList decisionList, Element elem) 
    throws XaclException {
    // returns true if elem has been removed from its parent node;
    //    adjustment of an index is in charge of the caller.

    boolean permission;
    try {
      permission = decisionList.getPermission(elem);
    } catch (XaclException ex ) {
      if (ex.getCode() == XaclException.DECISION_NOT_FOUND) {
	      permission = false;
      }
      else {
	      throw ex;
      }
    }

    int NumOfChildElements = 0;
    NodeList nl = elem.getChildNodes();
    int size = nl.getLength();
    for (int i=0; i<size; i++) {
    if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
      NumOfChildElements ++;
	    }
    }
    NamedNodeMap map = elem.getAttributes();
    int NumOfAttributes = map.getLength();
    
    // Example: for <a><b/></a> with neither element permitted, b is a removed leaf. That leaves
    // count 0 and a has no attributes, but as the document element a stays, and false is returned.
    if (NumOfChildElements == 0 && NumOfAttributes == 0) {
      if (permission) {
	return false;
      }
      if (elem.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
        elem.getParentNode().removeChild(elem);
        return true;
      } else {
        return false;
      }
    }
    int count = 0;
    for (int i=0; i<size; i++) {
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
        boolean b = removeElements(decisionList,(Element)nl.item(i));          
        if (b) {
          i--;
          size--;
        }
        else {
          count ++;
        }
      }
    }
    // count is still 0 when no child element survived. In that case a non-namespace attribute
    // or the element's own read permission keeps it.
    if (count == 0) {
      for (int i=0; i<NumOfAttributes; i++) {
        Attr attr = (Attr)map.item(i);
        if (!attr.getName().equals("xmlns") && 
           !attr.getName().startsWith("xmlns:")) {
          count ++;
          break;
        }
      }
    }
    if (count == 0 && !permission) {
      if (elem.getParentNode().getNodeType() != Node.DOCUMENT_NODE) {
        elem.getParentNode().removeChild(elem);
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
}
