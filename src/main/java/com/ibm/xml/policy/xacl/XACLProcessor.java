package com.ibm.xml.policy.xacl;

import org.w3c.dom.Element;

/**
 * This class defines an XACL Processor's API.
 */
public abstract class XACLProcessor
{
    /**
     * The global variable for the XACL XML namespace name.
     */
    public static final String XACL_NS_URI = "http://www.trl.ibm.com/projects/xml/xacl";


    /**
     * The method to evaluate multiple access requests at one time.
     *
     * @param accessReqElem an array of (the DOM Element form of) access requests.
     *                       Each access request must conform to 'accessreq_min.xsd'.
     * @return an array of lists of decisions for specified access requests.
     *          Each decision list conforms to 'decision_list.xsd'.
     */
    public abstract DecisionList[]
    process
        (Element[] accessReqElem,
         Object context) throws XaclException;


    /**
     * The method to evaluate an access request.
     *
     * @param accessReqElem (the DOM Element form of) an access request.
     *                       The access request must conform to 'accessreq_min.xsd'.
     * @return a list of decisions for the specified access request.
     *          The decision list conforms to 'decision_list.xsd'.
     */
    public DecisionList
    process
        (Element accessReqElem,
         Object context) throws XaclException
    {
        // The single request is wrapped in a one-element array so the batch method does the work.
        // The result holds one decision list per request in the same order, so index 0 is this
        // request's list.
        Element[] elem = new Element[1];
        elem[0] = accessReqElem;
        DecisionList[] dl = process(elem, context);
        return dl[0];
    }
}
