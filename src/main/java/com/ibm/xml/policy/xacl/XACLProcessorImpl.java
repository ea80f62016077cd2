package com.ibm.xml.policy.xacl;

import com.ibm.xml.policy.util.DOMSource;
import com.ibm.xml.policy.util.ErrorHandlerImpl;
import com.ibm.xml.policy.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

/**
 * Processor bound for its whole life to one target document, policy, status element and pair of
 * hierarchies. Each process call evaluates requests against them, and provisional actions may
 * change the target document and the status element in place.
 */
public class XACLProcessorImpl extends XACLProcessor
{
    /** The version information of the XACL Processor. */
    static final String m_Version = "XACLProcessor Version 1.3 (August 23, 2002)";

    /** This value must be TRUE if the AC supports attribute-wise AC. */
    static final boolean attr_wise_ac_support = true;

    /** Policy is represented by this global variable. */
    private final Policy m_Policy;

    /** A target document handler is kept in this variable. */
    private final DOMHandler m_TargetDocHandler;

    /** A status element is kept in this variable. */
    private final Element m_StatusElem;

    /** A role hierarchy is kept in this variable. */
    private final Hierarchy m_RoleHierarchy;

    /** A group hierarchy is kept in this variable. */
    private final Hierarchy m_GroupHierarchy;


    /**
     * This constructor is used from another Java Class.
     **/
    public XACLProcessorImpl
        (Document targetDoc, Element policyElem, Element statusElem,
         Hierarchy roleHierarchy, Hierarchy groupHierarchy) throws XaclException
    {
        m_Policy = new Policy(policyElem);
        m_TargetDocHandler = new DOMHandler(targetDoc);
        // The node-to-XACL table is built from the policy against the target document, so both the
        // Policy and the DOMHandler must exist before this call.
        m_Policy.createNode2XaclTable(m_TargetDocHandler);
        m_StatusElem = statusElem;
        m_RoleHierarchy = roleHierarchy;
        m_GroupHierarchy = groupHierarchy;
    }


    public static String
    getVersion()
    {
        return m_Version;
    }


    /**
     * The method to evaluate multiple access requests at one time.
     *
     * @param accessReqElem an array of (the DOM Element form of) access requests.
     *                       Each access request must conform to 'accessreq_min.xsd'.
     * @return an array of lists of decisions for specified access requests.
     *          Each decision list conforms to 'decision_list.xsd'.
     */
    public DecisionList[]
    process
        (Element[] accessReqElem, Object context) throws XaclException
    {
        DocumentType dt = null;
        // The doctype is removed by default. Any property value other than "true"
        // (case-insensitive) keeps it. When removed, it stays detached for the whole batch and is
        // appended back only after the loop.
        String flag = System.getProperty("com.ibm.xml.policy.removeDocType", "true");
        if(flag.toLowerCase().equals("true")) {
            dt = m_TargetDocHandler.getDocument().getDoctype();
            if(dt != null)
                m_TargetDocHandler.getDocument().removeChild(dt);
        }


        // There is one slot per request, filled at the same index as its request.
        DecisionList[] decision_list = new DecisionList[accessReqElem.length];

        // Declaration and creation of classes
        Evaluator eva = new Evaluator();
        // One Evaluator and one Executor serve every request in the batch.
        Executor exe = new Executor();

        // Requests run strictly in order. Provisional actions for request i are executed before
        // request i+1 is evaluated, so later requests see the target and status as changed by
        // earlier ones.
        try {
        for(int i = 0; i < accessReqElem.length; i++) {
            // Get access_request
            AccessRequest accessReq = new AccessRequest(accessReqElem[i]);
            accessReq.setTargetDocumentHandler(m_TargetDocHandler);

            // Check the requested object.
            if(accessReq.getTargetNodeXPath() == null)
                throw new XaclException(XaclException.REQUESTED_OBJECT_IS_NULL,
                    "when starting the policy evaluation.");

            // Check the requested action.
            if(accessReq.getAction() == null)
                throw new XaclException(XaclException.REQUESTED_ACTION_IS_NULL,
                    "when starting the policy evaluation.");


            // Evaluate the access request.
            decision_list[i] = eva.evaluate
                (accessReq, m_TargetDocHandler, m_Policy, m_StatusElem,
                    m_RoleHierarchy, m_GroupHierarchy, context);

            // Execute the provisional actions.
            exe.execute(decision_list[i], m_TargetDocHandler, m_StatusElem, context);

            // Re-generate the indexes when type="execute".
            if(accessReq.getType().equals("execute")) {
                // An "execute" request may have changed the target document. The table is rebuilt
                // so later requests in this batch match policy objects against the current nodes
                // rather than stale ones.
                m_Policy.createNode2XaclTable(m_TargetDocHandler);
            }
        }
        } finally {
        // The doctype goes back only if it was removed above, also when an exception leaves the
        // loop early.
        if(flag.toLowerCase().equals("true") && dt != null)
                m_TargetDocHandler.getDocument().appendChild(dt);
        }
        return decision_list;
    }


    /**
     * Static one-shot entry point that returns the decision list for a single request.
     */
    public static DecisionList
    process
	(Element accessReqElem, Document targetDoc, Element policyElem, Element statusElem,
         Hierarchy roleHierarchy, Hierarchy groupHierarchy) throws XaclException
    {
        Element[] elem = new Element[1];
        elem[0] = accessReqElem;
        DecisionList dl[] = process(elem, targetDoc, policyElem, statusElem, roleHierarchy, groupHierarchy);
        return dl[0];
    }


    /**
     * A new processor is built on every call, so the policy and its node table are rebuilt each
     * time. Reuse an instance for repeated requests against the same documents.
     */
    public static DecisionList[] process(Element[] accessReqElem, Document targetDoc, Element policyElem,
     Element statusElem, Hierarchy roleHierarchy, Hierarchy groupHierarchy) throws XaclException
    {
        XACLProcessor xp = new XACLProcessorImpl(targetDoc, policyElem, statusElem,
         roleHierarchy, groupHierarchy);
        // The static entry points always pass a null context.
        return xp.process(accessReqElem, null);
    }


    /**
     * Command-line driver that takes four file arguments. The group and role hierarchies are
     * optional and come from system properties. Result files are written to the working directory.
     */
    public static void
    main(String[] argv)
    {
        // Exactly four file arguments are required, in the order request, target, policy, status.
        if(argv.length != 4)
        {
            System.err.println("");
            System.err.println("Usage: java " +
             "-Dcom.ibm.xml.policy.xacl.gh=<group_hierarchy> " +
             "-Dcom.ibm.xml.policy.xacl.rh=<role_hierarchy> " +
             "com.ibm.xml.policy.xacl.XACLProcessorImpl " +
             " <access_request_file> <target_file> <policy_file> <status_file>");
            System.exit(1);
        }
		
        try {
            Document target = null;
            Document accessReq = null;
            Document status = null;
            Document policy = null;
			
			
            String rName = argv[0];
            String tName = argv[1];
            String pName = argv[2];
            String sName = argv[3];
			
            // loading the access request file
            System.out.println("loading " + rName);
            DOMSource accessSource = new DOMSource();
            accessSource.setErrorHandler(new ErrorHandlerImpl());
            try {
                // Every load below follows one rule: any parse failure prints the message and
                // exits with status 1, so later steps never see a half-loaded set of documents.
                accessReq = accessSource.parseByFileName(rName, true);
            }
            catch (Exception e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }
			
            // loading the target document
            System.out.println("loading " + tName);
            DOMSource targetSource = new DOMSource();
            targetSource.setErrorHandler(new ErrorHandlerImpl());
            try {
                target = targetSource.parseByFileName(tName, false);
            }
            catch (Exception e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }
			
            // loading the policy file
            System.out.println("loading " + pName);
            DOMSource policySource = new DOMSource();
            policySource.setErrorHandler(new ErrorHandlerImpl());
            try {
                policy = policySource.parseByFileName(pName, true);
            }
            catch (Exception e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }
            // loading the status file
            System.out.println("loading " + sName);
            DOMSource statusSource = new DOMSource();
            statusSource.setErrorHandler(new ErrorHandlerImpl());
            try {
                status = statusSource.parseByFileName(sName, true);
            }
            catch (Exception e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }

            Hierarchy gh = null;
            Hierarchy rh = null;
            Document ghd = null;
            Document rhd = null;
            String ghfile = System.getProperty("com.ibm.xml.policy.xacl.gh");
            // An unset or empty property leaves the hierarchy null, and null is passed on to the
            // processor as is.
            if(ghfile != null && !ghfile.equals(""))
            {
                DOMSource ghSource = new DOMSource();
                ghSource.setErrorHandler(new ErrorHandlerImpl());
                try {
                    ghd =  ghSource.parseByFileName(ghfile, false);
                    gh = new HierarchyImpl(ghd);
                }
                catch (Exception e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }
            String rhfile = System.getProperty("com.ibm.xml.policy.xacl.rh");
            if(rhfile != null && !rhfile.equals(""))
            {
                DOMSource rhSource = new DOMSource();
                rhSource.setErrorHandler(new ErrorHandlerImpl());
                try {
                    rhd =  rhSource.parseByFileName(rhfile, false);
                    rh = new HierarchyImpl(rhd);
                }
                catch (Exception e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }

            Document decision_list = null;

            // Processing the access request is conducted here.
            if(accessReq != null && target != null && policy != null && status != null) {
                // Checking a start time
                long start = System.currentTimeMillis();
				
				
                // The static process takes the role hierarchy before the group hierarchy, hence rh
                // before gh. The timing covers processor construction as well as evaluation, since
                // the processor is created inside this call.
                decision_list = XACLProcessorImpl.process(accessReq.getDocumentElement(), target, policy.getDocumentElement(), status.getDocumentElement(), rh, gh).getDocument();
				
                // Checking a end time
                long end = System.currentTimeMillis();
				
                long time = end - start;
				
                System.out.println("The processing time was "+ time + " ms.");
                System.out.println("Policy enforcement was completed.");


                // Results are printed in files.
                // (1) If a decision list is not NULL, the file "decision_list.xml" will appear.
                // (2) If type="execute", two more files will be generated:
                //       the changed target document in "target_result.xml" and
                //       the changed status in "status_result.xml".

                FileOutputStream fos;
                // Output files are written with fixed names in the working directory and replace
                // any existing file.
                if(decision_list != null) {
                    fos = new FileOutputStream("decision_list.xml");
                    fos.write(Util.Document2ByteArray(decision_list, null, null, "UTF-8", true, true, true));
                    fos.flush();
                    fos.close();
                }
                else {
                    System.out.println("Decision list is null.");
                }

                // The "execute" test reads the type attribute of the request's root element, the
                // same value that triggers index regeneration in the processor.
                if(accessReq.getDocumentElement().getAttribute("type").equals("execute")) {
                    System.out.println("See two files: target_result.xml and status_result.xml");
					
                    // Result file of target
                    fos = new FileOutputStream("target_result.xml");
                    fos.write(Util.Document2ByteArray(target, null, null, "UTF-8", true, true, true));
                    fos.flush();
                    fos.close();
					
                    // Result file of status
                    fos = new FileOutputStream("status_result.xml");
                    // The status file is written with the public id, system id and encoding of its
                    // source. The target file uses null ids and UTF-8.
                    fos.write(Util.Document2ByteArray(status, statusSource.getPublicId(), statusSource.getSystemId(), statusSource.getEncoding(), true, true, true));
                    fos.flush();
                    fos.close();

                }
            }
            else {
                System.err.println("Policy enforcement was not completed.");
                System.exit(1);
            }
        }
        catch (XaclException e) {
            e.printStackTrace();
            System.out.println("XaclException:");
            System.out.println(e.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            System.out.println("IOException:");
            System.out.println(e.getMessage());
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            System.out.println("ParserConfigurationException:");
            System.out.println(e.getMessage());
        }
    }
}
