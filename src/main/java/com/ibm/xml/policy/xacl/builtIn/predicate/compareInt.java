/*
 * Predicate that compares two integers, taken from its second and third parameters, by the
 * operation named in its first: eq, neq, lt, leq, gt or geq. Any other name throws
 * UNSUPPORTED_OPERATION, but only once both values parse. Fewer or more than three parameters make
 * it false.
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

public class compareInt implements PredicateInterface {

    public compareInt() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public boolean evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			    DOMHandler targetDocHandler, Element status, Object context) throws XaclException {

	if (param == null) {
	    return false;
	}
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

	// Text that is empty or not an integer counts as a missing value.
	Integer integer1 = null;
	Integer integer2 = null;
	// new Integer accepts an optional sign but no surrounding spaces, so " 7" counts as missing,
	// and so does null text or a value outside the int range.
	try { integer1 = new Integer(str1); } catch (NumberFormatException e) {}
	try { integer2 = new Integer(str2); } catch (NumberFormatException e) {}

	// When exactly one side is missing only neq holds, e.g. ("neq", "abc", "5") is true and ("lt",
	// "abc", "5") false; both missing is false for every operation.
	if (integer1 == null && integer2 == null) {
	    return false;
	} else if (integer1 == null && integer2 != null) {
	    if (op.equals("neq")) {
		return true;
	    } else {
		return false;
	    }
	} else if (integer1 != null && integer2 == null) {
	    if (op.equals("neq")) {
		return true;
	    } else {
		return false;
	    }
	}

	// Both values are present here, so unboxing cannot fail.
	int int1 = integer1.intValue();
	int int2 = integer2.intValue();

	if (op.equals("eq")) {
	    return (int1 ==  int2);
	} else if (op.equals("neq")) {
	    return (int1 !=  int2);
	} else if (op.equals("lt")) {
	    return (int1 <  int2);
	} else if (op.equals("leq")) {
	    return (int1 <=  int2);
	} else if (op.equals("gt")) {
	    return (int1 >  int2);
	} else if (op.equals("geq")) {
	    return (int1 >=  int2);
	} else {
	    throw new XaclException(XaclException.UNSUPPORTED_OPERATION, "during evaluating the compareInt function (" + op + ")");
	}
    }
}
