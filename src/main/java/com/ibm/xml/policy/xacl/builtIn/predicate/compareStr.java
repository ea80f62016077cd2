/*
 * Predicate that compares the text of its second and third parameters by the operation named in
 * its first, with lt, leq, gt and geq using String.compareTo, which orders by UTF-16 code units
 * and so is case-sensitive, e.g. "Z" is less than "a".
 */
package com.ibm.xml.policy.xacl.builtIn.predicate;

import com.ibm.xml.policy.util.Util;
import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.PredicateInterface;
import com.ibm.xml.policy.xacl.XaclException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class compareStr implements PredicateInterface {

    public compareStr() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public boolean evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			    DOMHandler targetDocHandler, Element status, Object context) throws XaclException {

	if (param == null) {
	    return false;
	}
	// Any parameter count other than three makes it false.
	if (param.length != 3) {
	    return false;
	}

	Node[] nodes;
	String op, str1, str2;
	nodes = (param[0]).evaluate(accessReq, query, targetDocHandler, status, context);
	op = Util.getText(nodes);
	
	nodes = (param[1]).evaluate(accessReq, query, targetDocHandler, status, context);
	str1 = Util.getText(nodes);

	nodes = (param[2]).evaluate(accessReq, query, targetDocHandler, status, context);
	str2 = Util.getText(nodes);

	// A null side follows the same rule as compareInt's missing values: both null is false and one
	// null satisfies only neq. Unlike in compareInt, empty text is a real value and sorts before
	// every other string.
	if (str1 == null && str2 == null) {
	    return false;
	} else if (str1 == null && str2 != null) {
	    if (op.equals("neq")) {
		return true;
	    } else {
		return false;
	    }
	} else if (str1 != null && str2 == null) {
	    if (op.equals("neq")) {
		return true;
	    } else {
		return false;
	    }
	}

	if (op.equals("eq")) {
	    return (str1.equals(str2));
	} else if (op.equals("neq")) {
	    return !(str1.equals(str2));
	} else if (op.equals("lt")) {
	    return (str1.compareTo(str2) < 0);
	} else if (op.equals("leq")) {
	    return (str1.compareTo(str2) <= 0);
	} else if (op.equals("gt")) {
	    return (str1.compareTo(str2) > 0);
	} else if (op.equals("geq")) {
	    return (str1.compareTo(str2) >= 0);
	} else {
	    throw new XaclException(XaclException.UNSUPPORTED_OPERATION, "during evaluating the compareStr function (" + op + ")");
	}
    }
}
