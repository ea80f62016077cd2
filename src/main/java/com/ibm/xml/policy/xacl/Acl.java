/*
 * Builds one acl from an xacl:acl element: it reads the id and precedence, wraps the subject,
 * action and condition children, rejects repeated action names, and registers itself with its Rule
 * under each action name. At request time, matching tests the subjects and then the condition, and
 * appends a matching acl to an AclList, optionally only when the requested action carries a given
 * permission. indexing fills a hashtable whose KeyTuple keys combine object, role, group and
 * action, expanding along the object, role and group hierarchies when the policy definition for an
 * action asks for "precedence" propagation. The comparators order acls by precedence for decision
 * making.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * xacl:acl<br>
 */

class Acl
{
	//**************************** fields ****************************
	private static final boolean				debug = false;
	/**
	 * Owning rule; it supplies the default precedence and receives an index entry for each action
	 * name.
	 */
	private final Rule							m_Rule;
	private final String						m_Id;
	/**
	 * Parsed with the Short constructor, so a value such as "12" gives 12, while non-numeric text
	 * or a value outside -32768..32767 throws NumberFormatException.
	 */
	private final short							m_Precedence;
	/**
	 * Null rather than empty when there are no subject children; matching then treats the acl as
	 * matching every subject, and indexing skips it.
	 */
	private final Subject[]						m_Subject;
	private final Action[]						m_Action;
	private final Condition						m_Condition;
	/**
	 * Lookup from action name to Action, used by getAction while matching.
	 */
	private Hashtable							m_ActionName2Action;

	//**************************** constructor ****************************

	Acl(Element elem, Rule rule) throws XaclException
	{
		m_Rule = rule;
		m_ActionName2Action = new Hashtable();
		m_Id = elem.getAttribute("id");
		// An absent attribute comes back from DOM as an empty string, so both absent and empty
		// fall back to the rule's precedence.
		if (elem.getAttribute("precedence") != null && !elem.getAttribute("precedence").equals(""))
			m_Precedence = (new Short(elem.getAttribute("precedence"))).shortValue();
		else
			m_Precedence = m_Rule.getPrecedenceValue();
		{
			// Array order follows the vector order, which is also the order in which indexing
			// visits subjects.
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "subject");
			int size = vec.size();
			if (size > 0)
			{
				m_Subject = new Subject[size];
				for (int i=0; i<size; i++)
					m_Subject[i] = new Subject((Element)vec.elementAt(i), this);
			}
			else
				m_Subject = null;
		}
		{
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "action");
			int size = vec.size();
			if (size > 0)
			{
				m_Action = new Action[size];
				for (int i=0; i<size; i++)
				{
					m_Action[i] = new Action((Element)vec.elementAt(i), this);
					// The map is filled before the duplicate check below; a repeated name would
					// overwrite the entry here, but the constructor then throws anyway.
					m_ActionName2Action.put(m_Action[i].getName(),m_Action[i]);
				}
			}
			else
				m_Action = null;
		}
		// The same action must not be duplicated in an acl.
		int size = (m_Action != null) ? m_Action.length : 0;
		// Pairwise check; with actions read, write, read, the pair i=0 and j=2 matches and
		// ACTION_REPEATED is thrown.
		for (int i=0; i<size; i++)
		{
			for (int j=i+1; j<size; j++)
				if (m_Action[i].getName().equals(m_Action[j].getName()))
					throw new XaclException(XaclException.ACTION_REPEATED, null);
		}
		// add type to index
		for (int i=0; i<size; i++)
			m_Rule.putAcl(m_Action[i].getName(), this);
		{
			// Only the first condition child is used; any further condition children are ignored.
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "condition");
			if (vec.size() > 0)
				m_Condition = new Condition((Element)vec.elementAt(0));
			else
				m_Condition = null;
		}
	}

	//**************************** methods ****************************

	Rule getRule()
	{
		return m_Rule;
	}

	Condition getCondition()
	{
		return m_Condition;
	}

	short getPrecedenceValue()
	{
		return m_Precedence;
	}

	Subject[] getSubjects()
	{
		return m_Subject;
	}

	Action[] getActions()
	{
		return m_Action;
	}

	/** get the action of the type specified by name */
	Action getAction(String name)
	{
		// Returns null for a name that is not among this acl's actions.
		return (Action)m_ActionName2Action.get(name);
	}

	String getID()
	{
		return m_Id;
	}

	/**
	* Whether the current Acl matches the access request
	*
	* @param accessReq the access request
	* @param aclList the list of matching acls; the list is updated accumulatively.<br>
	*/

	void matching(AccessRequest accessReq, Node query, AclList aclList, DOMHandler targetDocHandler, Element status, Hierarchy roleHierarchy, Hierarchy groupHierarchy, Object context, String searched_permission) throws XaclException
	{
		boolean cond_result = false;
		boolean subj_result = false;
		boolean acl_result = false;

		// Subjects are alternatives: the first one that matches the request ends the loop.
		if (m_Subject != null) {
			for (int i=0; i<m_Subject.length; i++)
				if (m_Subject[i].matching(accessReq, roleHierarchy, groupHierarchy))
				{
					subj_result = true;
					break;
				}
		}
		else
			subj_result = true;

		// The four branches below reduce to this rule: the acl matches when the subject test
		// passed and, if there is a condition, the condition evaluated true. The condition is
		// evaluated only after the subjects have matched.
		if (subj_result) {
			if (m_Condition != null)
			{ 
				if (m_Condition.evaluate(accessReq, query, targetDocHandler, status, context))
					cond_result = true;
			}

			if (m_Subject != null && m_Condition != null) {
				if (cond_result && subj_result)
					acl_result = true;
			}else if (m_Subject != null && m_Condition == null) {
				if (subj_result)
					acl_result = true;
			}else if (m_Subject == null && m_Condition != null) {
				if (cond_result)
					acl_result = true;
			}else
				acl_result = true;
		}else
			acl_result = false;

		if (acl_result) {
			// With no searched permission, every matching acl is offered. Otherwise the permission
			// of this acl's action named by the request must equal it, which assumes that action
			// is one of this acl's actions. AclList keeps only the acls with the highest
			// precedence seen so far.
			if (searched_permission == null)
				aclList.addElement(this);
			else if (searched_permission.equals(getAction(accessReq.getAction().getName()).getPermission()))
				aclList.addElement(this);
		}
	}

	void indexing(Hashtable ht,Document target, Hierarchy rh, Hierarchy gh){
		// The policy supplies the per-action propagation definitions used in the second pass.
		Policy policy = getRule().getXacl().getPolicy();
		// A new object path in ACL
		String[] tmpObj = getRule().getXacl().getObjects();
		// A new set of subjects in ACL
		Subject[] tmpSub = getSubjects();
		// A new set of actions in ACL
		Action[] tmpAction = getActions();
		// An acl without subjects or actions has no keys.
		if (tmpSub == null || tmpAction == null)
			return;

		// First pass: one base key per object, subject and action, using only the first role and
		// the first group of each subject.
		for (int i=0;i<tmpObj.length;i++){
			for (int j=0;j<tmpSub.length;j++){
				// This is the '0'th role in role-hierachy-list and the '0'th group in group-hierachy-list.
				for (int k=0;k<tmpAction.length;k++){
					KeyTuple kt = new KeyTuple(tmpObj[i],tmpSub[j].getRoles()[0],tmpSub[j].getGroups()[0],tmpAction[k].getName());
					addThisAcl(kt,ht);
				}
			}
		}

		for (int i=0;i<tmpObj.length;i++){
			for (int j=0;j<tmpSub.length;j++){
				for (int k=0;k<tmpAction.length;k++){
					// Second pass: only actions that have a policy definition get keys expanded
					// along the hierarchies.
					if (policy.getProperty().getPolicyDefinition(tmpAction[k].getName()) != null ){ 
						String[] object = null;
						String[] role = null;
						String[] group = null;

						//Propagation Policy along OH should be used
						String poh = policy.getProperty().getPolicyDefinition(tmpAction[k].getName()).getPropagationPolicyAlongOH("upward",tmpAction[k].getPermission());
						String prh = policy.getProperty().getPolicyDefinition(tmpAction[k].getName()).getPropagationPolicyAlongRH("upward",tmpAction[k].getPermission());
						String pgh = policy.getProperty().getPolicyDefinition(tmpAction[k].getName()).getPropagationPolicyAlongGH("upward",tmpAction[k].getPermission());

						// Only the first node selected by the object XPath is used. Each ancestor
						// is keyed as "//" plus its local name; for example, ancestors named doc
						// and body give the keys "//doc" and "//body".
						if (poh.equals("precedence")){
							Node n = null;
							try{
								n = XPathAPI.selectSingleNode(target,tmpObj[i]);
							}catch (TransformerException e) {
								// Wrapped in an unchecked exception because indexing declares no
								// checked exceptions.
								throw new RuntimeException("Failed to create the hashtable for the hashtable-based evaluation.");
							}
							Element[] e= Util.getAncestorNodes((Element)n);
							if (e != null){
								object = new String[e.length];
								for (int x=0;x<e.length;x++)
									object[x] = "//" + e[x].getLocalName();
							}
						}
						// With no expansion, the object falls back to the acl's own object path,
						// so at least one key is made.
						if (object == null ||object.length == 0 ){
							object = new String[1];
							object[0] = tmpObj[i]; 
						}

						if (prh.equals("precedence")){
							// Role ancestors come from the role hierarchy, starting from the
							// subject's first role.
							role = rh.getAncestors(tmpSub[j].getRoles()[0]);
						}
						if (role == null ||role.length == 0 ){ 
							role = new String[1];
							role[0] = tmpSub[j].getRoles()[0]; 
						}

						if (pgh.equals("precedence")){
							group = gh.getAncestors(tmpSub[j].getGroups()[0]);
						}
						if (group == null ||group.length == 0 ){ 
							group = new String[1];
							group[0] = tmpSub[j].getGroups()[0];
						}

						// Cross product of the expanded lists; for example, 2 objects, 3 roles and
						// 1 group give 6 keys for this action.
						for (int x=0;x<object.length;x++){
							for (int y=0;y<role.length;y++){
								for (int z=0;z<group.length;z++){
									KeyTuple kt = new KeyTuple(object[x],role[y],group[z],tmpAction[k].getName());
									addThisAcl(kt,ht);
								}
							}
						}


						//Propagation Policy along OH should be used
						poh = policy.getProperty().getPolicyDefinition(tmpAction[k].getName()).getPropagationPolicyAlongOH("downward",tmpAction[k].getPermission());
						prh = policy.getProperty().getPolicyDefinition(tmpAction[k].getName()).getPropagationPolicyAlongRH("downward",tmpAction[k].getPermission());
						pgh = policy.getProperty().getPolicyDefinition(tmpAction[k].getName()).getPropagationPolicyAlongGH("downward",tmpAction[k].getPermission());

						// Reset so that the upward lists are not reused when the downward policy
						// is not "precedence".
						object = null;
						role = null;
						group = null;
						if (poh.equals("precedence")){
							Node n = null;
							try{
								n = XPathAPI.selectSingleNode(target,tmpObj[i]);
							}catch (TransformerException e) {
								throw new RuntimeException("Failed to create the hashtable for the hashtable-based evaluation.");
							}
							// The downward pass uses descendants of the selected node, again keyed
							// by "//" plus the local name.
							Element[] e= Util.getDescendantNodes((Element)n);
							if (e != null){
								object = new String[e.length];
								for (int x=0;x<e.length;x++)
									object[x] = "//" + e[x].getLocalName();
							}
						}
						if (object == null ||object.length == 0 ){
							object = new String[1];
							object[0] = tmpObj[i]; 
						}

						if (prh.equals("precedence")){
							role = rh.getDescendants(tmpSub[j].getRoles()[0]);
						}
						if (role == null ||role.length == 0 ){ 
							role = new String[1];
							role[0] = tmpSub[j].getRoles()[0]; 
						}

						if (pgh.equals("precedence")){
							group = gh.getDescendants(tmpSub[j].getGroups()[0]);
						}
						if (group == null ||group.length == 0 ){ 
							group = new String[1];
							group[0] = tmpSub[j].getGroups()[0];
						}

						// Downward cross product; tuples equal to earlier ones reuse the same
						// vector through addThisAcl.
						for (int x=0;x<object.length;x++){
							for (int y=0;y<role.length;y++){
								for (int z=0;z<group.length;z++){
									KeyTuple kt = new KeyTuple (object[x], role[y], group[z], tmpAction[k].getName());
									addThisAcl(kt,ht);
								}
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Add an ACL which makes thie decision to a vector pointed by 'kt'. 
	 * @param kt A keytuple
	 * @param ht A Hashtable the hashtable which stores ACLs.
	 */
	private void addThisAcl(KeyTuple kt, Hashtable ht){
		// Each key maps to a vector of acls; the contains check stops the same acl from being
		// listed twice when several passes produce equal keys.
		Vector vec = (Vector)ht.get(kt);
		if (vec == null){
			vec = new Vector();
			vec.addElement(this);
			ht.put(kt,vec);
		}else
			if (!vec.contains(this))
				vec.addElement(this);
	}

	//**************************** precedence decision ****************************

	/**
	* return the comparator for precedence-based decision method
	*/
	static Comparator getPrecedenceComparator()
	{
		return new PrecedenceComparator();
	}

	/**
	* return the comparator for permission-based decision method
	*/
	static Comparator getPermissionComparator(Action action)
	{
		return new PermissionComparator(action);
	}

	private static class PrecedenceComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Acl a1 = (Acl)o1;
			Acl a2 = (Acl)o2;
			// Higher precedence sorts first; for a1=5 and a2=10 the result is 5, so a2 comes
			// before a1. The difference of two shorts always fits in an int.
			return a2.getPrecedenceValue()-a1.getPrecedenceValue();
		}
	}

	private static class PermissionComparator implements Comparator
	{
		Action action;

		PermissionComparator(Action action)
		{
			this.action = action;
		}

		public int compare(Object o1, Object o2)
		{
			// not yet implemented
			return -1;
		}
	}
}
