/*
 * Builds a policy from an element. It uses the first property child, or a default Property built
 * from null, and one Xacl per xacl child, each given this policy. createNode2XaclTable must run
 * before matching: it maps each target-document node to the Xacls that target it, and matching
 * reads only that table. matching gathers ACLs for the query node, then for table nodes related to
 * it by ancestry if the action's propagation policy says "precedence". indexing builds a table of
 * ACL vectors sorted by precedence.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Policy {
  
  private final Property m_Property;
  private final Xacl[] m_Xacl;
  
  private Hashtable m_Node2Xacl;

  Policy(Element elem) throws XaclException {
    Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "property");
    if (vec.size() > 0) {
      m_Property = new Property((Element)vec.elementAt(0));
    } else {
      m_Property = new Property(null);
    }

    vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "xacl");
    final int size = vec.size();
    m_Node2Xacl = new Hashtable(size);
    if (size > 0) {
      m_Xacl = new Xacl[size];
      for (int i = 0; i < size; i++) {
	      m_Xacl[i] = new Xacl((Element)vec.elementAt(i), this);
      }
    } else {
      // With no xacl children m_Xacl stays null; putXacl reads its length but is reached only
      // through the null-checked loop.
      m_Xacl = null;
    }
  }

  Xacl[] getXacl() {
    return m_Xacl;
  }

  Property getProperty() {
    return m_Property;
  }

  Vector findXacl(Node node) {
    return (Vector)m_Node2Xacl.get(node);
  }

  private void putXacl(Node node, Xacl xacl) {
    final Object obj = m_Node2Xacl.get(node);
    if (obj == null) {
      final Vector vec = new Vector(m_Xacl.length);
      vec.addElement(xacl);
      m_Node2Xacl.put(node, vec);
    } else {
      ((Vector)obj).addElement(xacl);
    }
  }

  void createNode2XaclTable(DOMHandler targetDocHandler) throws XaclException {
    // Clearing first stops nodes from an earlier target document from matching.
    m_Node2Xacl.clear();
    if (m_Xacl != null) {
      for (int i = 0; i < m_Xacl.length; i++) {
	final Node[] targetNodeArray = m_Xacl[i].getTargetNodes(targetDocHandler);
	for (int j = 0; j < targetNodeArray.length; j++) {
	  putXacl(targetNodeArray[j], m_Xacl[i]);
	}
      }
    }
  }

  AclList matching(AccessRequest accessReq,
		   Node query,
		   DOMHandler targetDocHandler,
		   Element status,
		   Hierarchy roleHierarchy,
		   Hierarchy groupHierarchy,
		   Object context)
    throws XaclException {
    
    // direct matching
    final AclList aclList = new AclList();
    // A null result means no Xacl targets the query node itself.
    Vector xaclVector = findXacl(query);
    if (xaclVector != null) {
      for (int i = 0; i < xaclVector.size(); i++) {
	      final Xacl xacl = (Xacl)xaclVector.elementAt(i);
	      xacl.matching(accessReq, query, aclList, targetDocHandler, status, roleHierarchy, groupHierarchy, context, null);
	    }
    }

    // indirect matching (Downward)
    String down_grant_prop =
      getProperty().getPolicyDefinition(accessReq.getAction().getName()).
      getPropagationPolicyAlongOH("downward", "grant");
    String down_deny_prop =
      getProperty().getPolicyDefinition(accessReq.getAction().getName()).
      getPropagationPolicyAlongOH("downward", "deny");
    boolean flag_grant = false;
    boolean flag_deny = false;
    
    // Only the exact value "precedence" enables a direction. With both grant and deny enabled,
    // null is passed as the last argument; otherwise the single enabled permission name is passed.
    if (down_grant_prop.equals("precedence")) {
      flag_grant= true;
    }
    if (down_deny_prop.equals("precedence")) {
      flag_deny = true;
    }
    if (flag_grant || flag_deny) {

      // Downward takes table nodes n with isAncestor(n, query), and upward below takes those with
      // isAncestor(query, n). Hashtable key order is unspecified, so ACLs from related nodes are
      // appended in no fixed order.
      Enumeration e = m_Node2Xacl.keys();
      while (e.hasMoreElements()) {
        Node node = (Node)e.nextElement();
        if (targetDocHandler.isAncestor(node, query)) {
          xaclVector = findXacl(node);
          if(xaclVector == null) {
            continue;
          }
          for (int i = 0; i < xaclVector.size(); i++) {
            Xacl xacl = (Xacl)xaclVector.elementAt(i);
            if (flag_grant && flag_deny) {
              xacl.matching(accessReq, node, aclList, targetDocHandler,
			    status, roleHierarchy, groupHierarchy,
			    context, null);
            }
            else if (flag_grant) {
              xacl.matching(accessReq, node, aclList, targetDocHandler,
			    status, roleHierarchy, groupHierarchy,
			    context, "grant");
            }
            else if (flag_deny) {
              xacl.matching(accessReq, node, aclList, targetDocHandler,
			    status, roleHierarchy, groupHierarchy,
			    context, "deny");
            }
          }
        }
      }
    }

    // indirect matching (Upward)
    String up_grant_prop =
      getProperty().getPolicyDefinition(accessReq.getAction().getName()).
      getPropagationPolicyAlongOH("upward", "grant");
    
    String up_deny_prop =
      getProperty().getPolicyDefinition(accessReq.getAction().getName()).
      getPropagationPolicyAlongOH("upward", "deny");
    
    flag_grant = false;
    flag_deny = false;
    
    if (up_grant_prop.equals("precedence")) {
      flag_grant = true;
    }
    if (up_deny_prop.equals("precedence")) {
      flag_deny = true;
    }
    if (flag_grant || flag_deny) {
      Enumeration e = m_Node2Xacl.keys();
      while (e.hasMoreElements()) {
        Node node = (Node)e.nextElement();
        if (targetDocHandler.isAncestor(query, node)) {
          xaclVector = findXacl(node);
          if (xaclVector == null) {
            continue;
          }
          for (int i = 0; i < xaclVector.size(); i++) {
            final Xacl xacl = (Xacl)xaclVector.elementAt(i);
            if (flag_grant && flag_deny) {
              xacl.matching(accessReq, node, aclList, targetDocHandler,
			    status, roleHierarchy, groupHierarchy,
			    context, null);
            }
            else if (flag_grant) {
              xacl.matching(accessReq, node, aclList, targetDocHandler,
			    status, roleHierarchy, groupHierarchy,
			    context, "grant");
            }
            else if (flag_deny) {
              xacl.matching(accessReq, node, aclList, targetDocHandler,
			    status, roleHierarchy, groupHierarchy,
			    context, "deny");
            }
          }
        }
      }
    } else {
      return aclList;
    }

    return aclList;
  }

  /**
   * Each Xacl adds its entries to ht, and every value must be a Vector of Acl.
   */
  Hashtable indexing(Document target, Hierarchy rh, Hierarchy gh) {
    final Hashtable ht = new Hashtable();

    if (m_Xacl != null) {
      for (int i = 0; i < m_Xacl.length; i++) {
        m_Xacl[i].indexing(ht, target, rh, gh);
      }
    }

    // sort each indexed ACL vector by precedence
    Enumeration e = ht.keys();
    while (e.hasMoreElements()) {
      Vector vec = (Vector)ht.get(e.nextElement());
      Acl[] acls = new Acl[vec.size()];
      System.arraycopy(vec.toArray(), 0, acls, 0, acls.length);
      // Arrays.sort on objects is stable, so ACLs of equal precedence keep their insertion order.
      // setElementAt then writes the sorted order back into the same Vector held by the table.
      Arrays.sort(acls, Acl.getPrecedenceComparator());
      for (int i=0; i<acls.length; i++) {
	vec.setElementAt(acls[i], i);
      }
    }
    return ht;
  }
}
