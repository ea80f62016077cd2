/*
 * Parses an xacl:condition element into an operator tree whose nodes are and, or, not or
 * unrecognised operations, with nested conditions built recursively and predicates as leaves. The
 * constructor rejects a condition with no children and a not with more than one child. evaluate
 * walks the tree with short-circuiting and passes the request, query, document handler, status and
 * context down to the predicates. An unrecognised operation is accepted during parsing and only
 * fails when it is evaluated.
 */
package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.Util;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* xacl:condition
* 
*/

class Condition {
	//**************************** constants ****************************

	static final int	c_OP_AND	= 0;
	/**
	 * The operation codes are compared directly in evaluate; c_OP_NONE marks an operation
	 * attribute that was not recognised.
	 */
	static final int	c_OP_OR		= 1;
	static final int	c_OP_NOT	= 2;
	static final int      c_OP_NONE       = 3;

	//**************************** fields ****************************

	private final int			m_operation;
	/**
	 * Null rather than empty when there are no nested conditions; the same holds for m_Predicate.
	 */
	private final Condition[]	m_Condition;
	private final Predicate[]	m_Predicate;

	//**************************** constructor ****************************

	/**
	* constructor
	*
	* @param elem xacl:condition
	* @exception XaclException
	*/

	Condition(Element elem) throws XaclException {
		// An absent attribute reads as an empty string; the match is case-sensitive, so "AND" also
		// becomes c_OP_NONE.
		String op = elem.getAttribute("operation");
		if (op.equals("and"))
			m_operation = c_OP_AND;
		else if (op.equals("or"))
			m_operation = c_OP_OR;
		else if (op.equals("not"))
			m_operation = c_OP_NOT;
		else
			m_operation = c_OP_NONE;
		{
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "condition");
			int size = vec.size();
			if (size > 0) {
				m_Condition = new Condition[size];
				for (int i=0; i<size; i++)
					m_Condition[i] = new Condition((Element)vec.elementAt(i));
			}
			else
				m_Condition = null;
		}
		{
			Vector vec = Util.getChildElementsByTagNameNS(elem, "http://www.trl.ibm.com/projects/xml/xacl", "predicate");
			int size = vec.size();
			if (size > 0) {
				m_Predicate = new Predicate[size];
				for (int i=0; i<size; i++)
					m_Predicate[i] = new Predicate((Element)vec.elementAt(i));
			}
			else
				m_Predicate = null;
		}
		// check if there is at least one Predicate-element or a Condition-element in a Condition-element.
		{
			// Counts nested conditions plus predicates together.
			int size;
			if (m_Condition != null && m_Predicate != null)
				size = m_Condition.length+m_Predicate.length;
			else if (m_Condition != null && m_Predicate == null)
				size = m_Condition.length;
			else if (m_Condition == null && m_Predicate != null)
				size = m_Predicate.length;
			else
				size = 0;
			if (size == 0)
				throw new XaclException(XaclException.CONDITION_LOGIC_ERROR, "during importing a condition (NULL CONDITION)");
			// not needs exactly one child in total; for example, one predicate plus one nested
			// condition gives a size of 2 and is rejected.
			if (m_operation == c_OP_NOT && size != 1)
				throw new XaclException(XaclException.CONDITION_LOGIC_ERROR, "during importing a NOT condition");
		}
	}

	//**************************** evaluate ****************************

	/**
	* evaluate the current operator-tree.<br>
	*
	*/

	boolean evaluate(AccessRequest accessReq, Node query, DOMHandler targetDocHandler, Element status, Object context) throws XaclException {
		// and checks nested conditions first, then predicates; the first false returns false, and
		// with no failures the result is true.
		if (m_operation == c_OP_AND) {
			if (m_Condition != null) {
				for (int i=0; i<m_Condition.length; i++)
					if (! m_Condition[i].evaluate(accessReq, query, targetDocHandler, status, context))
						return false; // this node does not match.
			}
			if (m_Predicate != null) {
				for (int i=0; i<m_Predicate.length; i++)
					if (! m_Predicate[i].evaluate(accessReq, query, targetDocHandler, status, context))
						return false; // this node does not match.
				// all succeeded.
				return true; // this node matches.
			}
			else
				return true;
		}
		else if (m_operation == c_OP_OR) {
			// or checks predicates before nested conditions; the first true returns true,
			// otherwise the result is false.
			if (m_Predicate != null) {
				for (int i=0; i<m_Predicate.length; i++)
					if (m_Predicate[i].evaluate(accessReq, query, targetDocHandler, status, context))
						return true; // this node matches.
			}
			if (m_Condition != null) {
				for (int i=0; i<m_Condition.length; i++)
					if (m_Condition[i].evaluate(accessReq, query, targetDocHandler, status, context))
						return true; // this node matches.
				// all failed.
				return false; // this node does not match.
			}
			else
				return false;
		}
		else if (m_operation == c_OP_NOT) {
			// The constructor guarantees a single child here, so exactly one of the two arrays
			// holds one element.
			if (m_Predicate != null)
				return ! m_Predicate[0].evaluate(accessReq, query, targetDocHandler, status, context);
			else if (m_Condition != null)
				return ! m_Condition[0].evaluate(accessReq, query, targetDocHandler, status, context);
			else
				return false;
		}
		else if (m_operation == c_OP_NONE)
			throw new XaclException(XaclException.CONDITION_LOGIC_ERROR, "(" + m_operation + ")");
		else
			return false;
	}
}
