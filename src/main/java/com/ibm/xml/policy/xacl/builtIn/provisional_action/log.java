/*
 * Appends a log entry for the access request to the status element and returns true; if there is
 * no status element, it records nothing and returns false. Every new element is created in the
 * xacl namespace by the status element's owner document. The entry carries a time attribute and,
 * in order, an optional subject, an object naming the target's XPath, and an action. The action
 * holds the requested permission, copies of the request's parameters, and one child for each
 * provisional action in the decision.
 */
package com.ibm.xml.policy.xacl.builtIn.provisional_action;

import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.Decision;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.ProvisionalActionInterface;
import com.ibm.xml.policy.xacl.XaclDateFormat;
import com.ibm.xml.policy.xacl.XaclException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/*
 *  "log" provisional-action is an example provisional-action, which does nothing
 *  but writes the access log to the status element.
 */
public class log implements ProvisionalActionInterface {

    public boolean execute(AccessRequest accessReq, Decision decision, Parameter[] param, DOMHandler targetDOMHandler, Element status, Object context)
           throws XaclException {

        // Returning false signals that nothing was logged.
        if (status == null)
            return false;

        Document doc = status.getOwnerDocument();

        // <log>
        Element log = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "log");
        log.setAttribute("time", XaclDateFormat.getCurrentTime());
        // The log element is attached before it is filled, and later children still appear because
        // they are appended to this same node.
        status.appendChild(log);

        // <subject>

        if (accessReq.getSubject() != null) {
            // The subject block is skipped entirely when the request has no subject. Inside it,
            // uid, role and group children are each optional, and an empty roles or groups array
            // adds no children.
            Element subj = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "subject");

            // <uid>
            if (accessReq.getSubject().getUid() != null) {
                Element uid = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "uid");
                Text text = doc.createTextNode(accessReq.getSubject().getUid());
                uid.appendChild(text);
                subj.appendChild(uid);
            }

            // <role>
            if (accessReq.getSubject().getRoles() != null) {
                // One role element is written per array entry, in array order; for example, two
                // roles give two role children after the uid.
                for (int i=0; i<accessReq.getSubject().getRoles().length; i++) {
                    Element role = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "role");
                    Text text = doc.createTextNode(accessReq.getSubject().getRoles()[i]);
                    role.appendChild(text);
                    subj.appendChild(role);
                }
            }

            // <group>
            if (accessReq.getSubject().getGroups() != null) {
                for (int i=0; i<accessReq.getSubject().getGroups().length; i++) {
                    Element group = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "group");
                    Text text = doc.createTextNode(accessReq.getSubject().getGroups()[i]);
                    group.appendChild(text);
                    subj.appendChild(group);
                }
            }
            log.appendChild(subj);
        }

        // <object>
        Element obj = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "object");

        // The object records where the decision applied as an XPath string, not a copy of the
        // node.
        obj.setAttribute("href", decision.getTargetNodeXPath());
        log.appendChild(obj);

        // <action>
        Element action = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "action");
        action.setAttribute("name", accessReq.getAction().getName());
        action.setAttribute("permission", decision.getPermission());

        if (accessReq.getAction().getParameters() != null) {
            for (int i=0; i<accessReq.getAction().getParameters().length; i++) {
                // Parameter elements come from another document, so each one is deep-copied into
                // the status document with importNode before it is appended.
                action.appendChild(doc.importNode(accessReq.getAction().getParameters()[i].getElement(), true));
            }
        }

        if (decision.getProvisionalActions() != null) {
            for (int i=0; i<decision.getProvisionalActions().length; i++) {

                // Each provisional action is nested inside the action element with its name, its
                // timing and deep copies of its parameter elements. This includes the log action
                // itself when it is among the decision's actions.
                Element paction = doc.createElementNS("http://www.trl.ibm.com/projects/xml/xacl", "provisional_action");

                paction.setAttribute("name", decision.getProvisionalActions()[i].getName());
                paction.setAttribute("timing", decision.getProvisionalActions()[i].getTiming());

                if (decision.getProvisionalActions()[i].getParameters() != null) {

                    for (int j=0; j<decision.getProvisionalActions()[i].getParameters().length; j++) {
                        paction.appendChild(doc.importNode(decision.getProvisionalActions()[i].getParameters()[j].getElement(), true));
                    }
                }
                action.appendChild(paction);
            }
        }
        // The action is appended last, so the entry's child order is subject, then object, then
        // action.
        log.appendChild(action);

        return  true;
    }
}
