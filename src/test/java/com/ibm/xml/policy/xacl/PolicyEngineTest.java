/*
 * Tests the XACL policy engine by building policy, request and target documents from string
 * fragments and running them through XACLProcessorImpl.process. The checks cover decisions, the
 * decision list, changes to the target and the status document, and the error code of each thrown
 * XaclException. Every check goes through process, which parses a fresh status document on each
 * call. It parses the target only while the target field is null, so executed actions and replaced
 * targets carry over to later calls in the same test. Contains and Refuse are loaded by the engine
 * from class names written into a policy.
 */
package com.ibm.xml.policy.xacl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.xml.policy.util.Util;

/**
 * The engine API: decisions, propagation, conflicts, defaults, conditions, built-ins,
 * extension classes and the error codes.
 */
public class PolicyEngineTest {

    /**
     * Namespace for the request and status roots. The policy root declares it as the default
     * namespace, so the unprefixed xacl fragments built below take it on when they are wrapped.
     */
    static final String NS = XACLProcessor.XACL_NS_URI;
    static final String TARGET =
        "<hospital><patient id=\"p1\"><name>Alice</name><diagnosis>flu</diagnosis></patient></hospital>";
    static final String NAME = "/hospital/patient/name";

    /** A predicate named in a policy by its class: true when a node of the first parameter has the second's text. */
    public static class Contains implements PredicateInterface {
        public void initialize(Parameter[] param) {}
        public boolean evaluate(AccessRequest ar, Node query, Parameter[] param, DOMHandler h,
                                Element status, Object context) throws XaclException {
            // The first parameter may name several nodes, such as every role from getRole. The
            // second is reduced to one string. With roles doctor and chief and the value chief,
            // the second node matches and the method returns true.
            Node[] nodes = param[0].evaluate(ar, query, h, status, context);
            String text = Util.getText(param[1].evaluate(ar, query, h, status, context));
            for (int i = 0; i < nodes.length; i++) if (nodes[i].getTextContent().equals(text)) return true;
            return false;
        }
    }

    /** A provisional action named in a policy by its class: refuses, so the action is not done. */
    public static class Refuse implements ProvisionalActionInterface {
        public boolean execute(AccessRequest ar, Decision d, Parameter[] param, DOMHandler h,
                               Element status, Object context) {
            // Returning false from a before-timed action is what keeps the write in the execute
            // test from changing the name.
            return false;
        }
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because the engine and the assertions find elements by
        // namespace URI, as getElementsByTagNameNS with NS does.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    static String xacl(String href, String acls) {
        // The xacl has no namespace of its own. It takes NS only after process embeds it inside
        // the policy root.
        return "<xacl><object href=\"" + href + "\"/><rule>" + acls + "</rule></xacl>";
    }

    static String acl(String role, String action, String permission, String extra) {
        // The extra markup goes inside the action element, which is where provisional_action
        // children are placed.
        return "<acl><subject><role>" + role + "</role></subject><action name=\"" + action
            + "\" permission=\"" + permission + "\">" + extra + "</action></acl>";
    }

    static String request(String type, String href, String subject, String action) {
        // The action markup is inserted raw, so an empty string produces a request with no action
        // element at all, as the 604 case uses.
        return "<access_req xmlns=\"" + NS + "\" type=\"" + type + "\"><object href=\"" + href
            + "\"/><subject>" + subject + "</subject>" + action + "</access_req>";
    }

    static String read(String uid, String role) {
        // A basic read request on the patient's name, with one uid and one role as the subject.
        return request("basic", NAME, "<uid>" + uid + "</uid><role>" + role + "</role>", "<action name=\"read\"/>");
    }

    /**
     * Kept for the whole test: execute requests change it in place, and a test can replace it
     * before the next process call.
     */
    Document target;
    /**
     * Replaced on every process call, so it holds only the status written by the most recent
     * request.
     */
    Document status;

    DecisionList process(String policy, String req, Hierarchy rh, Hierarchy gh) throws Exception {
        // Parsed only while null. A test that assigns its own target keeps it for the following
        // calls.
        if (target == null) target = parse(TARGET);
        status = parse("<status xmlns=\"" + NS + "\"/>");
        Element p = parse("<policy xmlns=\"" + NS + "\">" + policy + "</policy>").getDocumentElement();
        // The third and fourth arguments are the role hierarchy and the group hierarchy, matching
        // how the hierarchy tests pass roles and groups.
        return XACLProcessorImpl.process(parse(req).getDocumentElement(), target, p,
                                         status.getDocumentElement(), rh, gh);
    }

    String decide(String policy, String req) throws Exception {
        // A basic request is read through its first decision only.
        return process(policy, req, null, null).getDecision(0).getPermission();
    }

    int code(String policy, String req) throws Exception {
        try {
            process(policy, req, null, null);
        } catch (XaclException e) {
            return e.getCode();
        }
        // fail throws, so the return below is reached only to satisfy the compiler.
        fail("no XaclException");
        return 0;
    }

    /** Read of the name by a doctor, granted under the given condition. */
    String when(String condition) throws Exception {
        // The condition follows the action inside the acl, so the name read is granted only when
        // the condition holds and falls to the default deny otherwise.
        return decide(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                           + condition + "</acl>"), read("bob", "doctor"));
    }

    static String pred(String name, String op, String a, String b) {
        // The first parameter carries the operator, such as eq or lt, ahead of the two operands.
        return "<predicate name=\"" + name + "\"><parameter value=\"" + op + "\"/>" + a + b + "</predicate>";
    }

    static String val(String v) {
        return "<parameter value=\"" + v + "\"/>";
    }

    static String fn(String name, String params) {
        // Wraps a function call so it can be used wherever a parameter value is expected.
        return "<parameter><function name=\"" + name + "\">" + params + "</function></parameter>";
    }

    static String and(String preds) {
        return "<condition operation=\"and\">" + preds + "</condition>";
    }

    @Test public void constructedProcessorDecidesTheSamplePolicy() throws Exception {
        Document t = parse(TARGET);
        // The path is resolved against the working directory, so the test must run from the
        // project root where samples exists.
        Document policy = parse(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("samples/policy.xml")), "UTF-8"));
        Document st = parse("<status xmlns=\"" + NS + "\"/>");
        // One constructed processor serves all three requests, each of which passes only the
        // request and a null context.
        XACLProcessorImpl xp = new XACLProcessorImpl(t, policy.getDocumentElement(), st.getDocumentElement(), null, null);
        String diag = "/hospital/patient/diagnosis";
        // Each row lists uid, role, the expected permission, and the acl that should decide. A
        // null acl means the default policy must have decided, as it does for carol.
        String[][] cases = { { "ann", "nurse", "deny", "a3" }, { "bob", "doctor", "grant", "a2" }, { "carol", "doctor", "deny", null } };
        for (int i = 0; i < cases.length; i++) {
            Element req = parse(request("basic", diag, "<uid>" + cases[i][0] + "</uid><role>" + cases[i][1] + "</role>",
                                        "<action name=\"read\"/>")).getDocumentElement();
            Decision d = xp.process(req, null).getDecision(0);
            assertEquals(cases[i][0], cases[i][2], d.getPermission());
            assertEquals(cases[i][3] == null, d.isDefaultPolicyApplied());
            if (cases[i][3] != null) assertEquals(cases[i][3], d.getOriginatingAcl());
        }
    }

    @Test public void queryDecidesTargetAttributesAndSubtree() throws Exception {
        String policy = xacl(NAME, acl("doctor", "read", "grant", "<provisional_action name=\"log\" timing=\"after\"/>"));
        DecisionList dl = process(policy, request("query", "/hospital/patient", "<role>doctor</role>", "<action name=\"read\"/>"), null, null);
        // Four decisions in document order: the patient element, its id attribute, then the name
        // and diagnosis children.
        assertEquals(4, dl.size());
        String[] hrefs = { "/hospital/patient", "/hospital/patient/@id", NAME, "/hospital/patient/diagnosis" };
        for (int i = 0; i < hrefs.length; i++) assertEquals(hrefs[i], dl.getDecision(i).getTargetNodeXPath());
        // Only the name has an acl, so only decision 2 is granted and carries the single log
        // action.
        assertEquals("grant", dl.getDecision(2).getPermission());
        assertEquals(1, dl.getDecision(2).getProvisionalActions().length);
        // The node passed is the patient element, whose decision 0 has no granting acl, so the
        // answer is false.
        assertFalse(dl.getPermission(target.getDocumentElement().getFirstChild()));
        assertEquals("/hospital/patient/@id",
                     dl.getDocument().getElementsByTagNameNS(NS, "decision").item(1).getAttributes().getNamedItem("href").getNodeValue());
    }

    @Test public void executeCreateDeleteAndProvisionalActionsChangeTarget() throws Exception {
        String patient = "/hospital/patient";
        // A before-timed write with the values name and Bob runs ahead of the create. An
        // after-timed log records the action in the status document.
        String policy = xacl(patient, acl("doctor", "create", "grant",
                                          "<provisional_action name=\"write\" timing=\"before\">" + val("name") + val("Bob") + "</provisional_action>"
                                          + "<provisional_action name=\"log\" timing=\"after\"/>"))
            + xacl("/hospital/patient/diagnosis", acl("doctor", "delete", "grant", ""));
        process(policy, request("execute", patient, "<role>doctor</role>",
                                "<action name=\"create\"><parameter><note>rest</note></parameter></action>"), null, null);
        // The write set the name to Bob, and the create's parameter content appended a note
        // element under the patient.
        assertEquals("Bob", target.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("rest", target.getElementsByTagName("note").item(0).getTextContent());
        assertEquals(1, status.getElementsByTagNameNS(NS, "log").getLength());
        // The diagnosis has its own delete grant, so this delete removes it.
        process(policy, request("execute", "/hospital/patient/diagnosis", "<role>doctor</role>", "<action name=\"delete\"/>"), null, null);
        assertEquals(0, target.getElementsByTagName("diagnosis").getLength());
        // a delete that is denied, and a write whose before action refuses, leave the target alone
        process(policy, request("execute", NAME, "<role>doctor</role>", "<action name=\"delete\"/>"), null, null);
        assertEquals(1, target.getElementsByTagName("name").getLength());
        String refuse = xacl(NAME, acl("doctor", "write", "grant",
                                       "<provisional_action name=\"" + Refuse.class.getName() + "\" timing=\"before\"/>"));
        process(refuse, request("execute", NAME, "<role>doctor</role>", "<action name=\"write\"><parameter value=\"Eve\"/></action>"), null, null);
        assertEquals("Bob", target.getElementsByTagName("name").item(0).getTextContent());
    }

    @Test public void roleAndGroupHierarchiesPropagate() throws Exception {
        // employee sits above doctor and nurse.
        Hierarchy roles = new HierarchyImpl(parse(
            "<node-definition name=\"employee\"><sub><node-definition name=\"doctor\"/><node-definition name=\"nurse\"/></sub></node-definition>"));
        // For read, grants flow downward along both the object hierarchy and the role hierarchy.
        // That lets an employee grant on the patient reach a nurse and every node beneath the
        // patient.
        String pd = "<property><policy_definition id=\"pd1\">"
            + "<propagation_along_oh direction=\"downward\" permission=\"grant\" name=\"override\"/>"
            + "<propagation_along_rh direction=\"downward\" permission=\"grant\" name=\"precedence\"/>"
            + "</policy_definition><action_definition name=\"read\" policy=\"pd1\"/></property>";
        String policy = pd + xacl("/hospital/patient", acl("employee", "read", "grant", ""));
        String query = request("query", "/hospital/patient", "<role>nurse</role>", "<action name=\"read\"/>");
        // Without a role hierarchy, nurse matches no acl, and all four nodes are denied.
        DecisionList without = process(policy, query, null, null);
        DecisionList with = process(policy, query, roles, null);
        assertEquals(4, with.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("deny", without.getDecision(i).getPermission());
            assertEquals("grant", with.getDecision(i).getPermission());
        }
        // by default a grant to a junior role reaches the senior one (upward precedence)
        assertEquals("grant", process(xacl(NAME, acl("nurse", "read", "grant", "")), read("x", "employee"), roles, null)
                     .getDecision(0).getPermission());
        // staff sits above ward1, so an acl for staff matches a ward1 requestor only when this
        // group hierarchy is passed.
        Hierarchy groups = new HierarchyImpl(parse(
            "<node-definition name=\"staff\"><sub><node-definition name=\"ward1\"/></sub></node-definition>"));
        String byGroup = xacl(NAME, "<acl><subject><group>staff</group></subject><action name=\"read\" permission=\"grant\"/></acl>");
        String req = request("basic", NAME, "<group>ward1</group>", "<action name=\"read\"/>");
        assertEquals("deny", process(byGroup, req, null, null).getDecision(0).getPermission());
        assertEquals("grant", process(byGroup, req, null, groups).getDecision(0).getPermission());
        // every role and group of the acl needs one of the requestor's, and more of them do no harm
        String both = xacl(NAME, "<acl><subject><role>doctor</role><role>chief</role></subject><action name=\"read\" permission=\"grant\"/></acl>");
        String seniorAndDoctor = request("basic", NAME, "<role>employee</role><role>doctor</role>", "<action name=\"read\"/>");
        // The requestor's employee and doctor roles cover the acl's doctor role but not chief, so
        // the acl does not apply and the result is deny.
        assertEquals("deny", process(both, seniorAndDoctor, roles, null).getDecision(0).getPermission());
        assertEquals("grant", process(xacl(NAME, acl("doctor", "read", "grant", "")), seniorAndDoctor, roles, null).getDecision(0).getPermission());
        String twoGroups = xacl(NAME, "<acl><subject><group>staff</group><group>ward2</group></subject><action name=\"read\" permission=\"grant\"/></acl>");
        // ward1 and staff together cover staff but not ward2, so this two-group acl still does not
        // apply.
        assertEquals("deny", process(twoGroups, request("basic", NAME, "<group>ward1</group><group>staff</group>", "<action name=\"read\"/>"),
                                     null, groups).getDecision(0).getPermission());
    }

    @Test public void objectHierarchyOverrideAndPrecedence() throws Exception {
        // read grants propagate downward (no_override): a deny below still wins
        String policy = xacl("/hospital", acl("doctor", "read", "grant", "")) + xacl(NAME, acl("doctor", "read", "deny", ""));
        DecisionList dl = process(policy, request("query", "/hospital/patient", "<role>doctor</role>", "<action name=\"read\"/>"), null, null);
        // Decision 0 is the patient, which inherits the grant on hospital, and decision 2 is the
        // name, which has its own deny.
        assertEquals("grant", dl.getDecision(0).getPermission());
        assertEquals("deny", dl.getDecision(2).getPermission());
        // the xacl with the higher precedence wins over a conflicting one
        String prec = "<xacl precedence=\"5\"><object href=\"" + NAME + "\"/><rule>" + acl("doctor", "read", "grant", "") + "</rule></xacl>"
            + "<xacl precedence=\"1\"><object href=\"" + NAME + "\"/><rule>" + acl("doctor", "read", "deny", "") + "</rule></xacl>";
        // The two acls target the same node and conflict, and the xacl with precedence 5 beats the
        // one with precedence 1.
        assertEquals("grant", decide(prec, read("bob", "doctor")));
        // delete denials propagate upward by default; with downward ones too, a node and its parent
        // each decide without the other's pass back
        String downward = "<property><policy_definition id=\"p\"><propagation_along_oh direction=\"downward\" permission=\"deny\" "
            + "name=\"override\"/></policy_definition><action_definition name=\"delete\" policy=\"p\"/></property>";
        String del = xacl("/hospital/patient", acl("doctor", "delete", "grant", "")) + xacl(NAME, acl("doctor", "delete", "deny", ""));
        // The diagnosis has no acl of its own and gets the downward deny from the patient's acl.
        // The name's deny only goes upward to the patient and never reaches the diagnosis.
        assertEquals("deny", decide(downward + del, request("basic", "/hospital/patient/diagnosis", "<role>doctor</role>", "<action name=\"delete\"/>")));
        // a readable element whose child elements are all unreadable stays in the read view
        target = parse("<a><b>t<c/></b></a>");
        process(xacl("/a", acl("doctor", "read", "grant", "")) + xacl("/a/b/c", acl("doctor", "read", "deny", "")),
                request("execute", "/a", "<role>doctor</role>", "<action name=\"read\"/>"), null, null);
        // An execute read prunes the target to its readable view: c is removed, but b and its text
        // stay.
        assertEquals("t", target.getDocumentElement().getFirstChild().getTextContent());
    }

    @Test public void conflictResolutionAndDefaultPolicies() throws Exception {
        // A requestor holding both roles matches one grant acl and one deny acl for the same
        // action.
        String both = xacl(NAME, acl("doctor", "read", "grant", "") + acl("nurse", "read", "deny", ""));
        String req = request("basic", NAME, "<role>doctor</role><role>nurse</role>", "<action name=\"read\"/>");
        // With no policy definition the conflict resolves to deny. The definitions below choose
        // gtp, or ntp with a grant default, and both give grant.
        assertEquals("deny", decide(both, req));
        assertEquals("grant", decide(definition("<conflict_resolution name=\"gtp\"/>") + both, req));
        assertEquals("grant", decide(definition("<conflict_resolution name=\"ntp\"/><default name=\"grant\"/>") + both, req));
        // A conflict_resolution named error makes the conflict raise code 607.
        assertEquals(607, code(definition("<conflict_resolution name=\"error\"/>") + both, req));
        // A policy with no xacl at all leaves only the default, which decides grant here, or
        // raises 608 for error and 609 for none.
        assertEquals("grant", decide(definition("<default name=\"grant\"/>"), req));
        assertEquals(608, code(definition("<default name=\"error\"/>"), req));
        assertEquals(609, code(definition("<default name=\"none\"/>"), req));
    }

    static String definition(String body) {
        // Binds the read action to the policy definition with id p, so the body's settings apply
        // to read requests.
        return "<property><policy_definition id=\"p\">" + body
            + "</policy_definition><action_definition name=\"read\" policy=\"p\"/></property>";
    }

    @Test public void conditionsCombineWithAndOrNot() throws Exception {
        // t always holds and f never does. Combining them with and, or and not tests each
        // operation.
        String t = pred("compareStr", "eq", val("a"), val("a"));
        String f = pred("compareStr", "eq", val("a"), val("b"));
        assertEquals("grant", when(and(t + t)));
        assertEquals("deny", when(and(t + f)));
        assertEquals("grant", when("<condition operation=\"or\">" + f + t + "</condition>"));
        assertEquals("grant", when("<condition operation=\"not\">" + f + "</condition>"));
        assertEquals("deny", when("<condition operation=\"not\"><condition operation=\"or\">" + f + t + "</condition></condition>"));
        // A not with two predicates, and an unknown operation such as xor, are both rejected with
        // code 301.
        assertEquals(301, code(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                    + "<condition operation=\"not\">" + t + t + "</condition></acl>"), read("bob", "doctor")));
        assertEquals(301, code(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                    + "<condition operation=\"xor\">" + t + "</condition></acl>"), read("bob", "doctor")));
    }

    @Test public void builtInPredicatesCompare() throws Exception {
        assertEquals("grant", when(and(pred("compareStr", "neq", val("a"), val("b")) + pred("compareStr", "lt", val("a"), val("b")))));
        assertEquals("grant", when(and(pred("compareInt", "lt", val("9"), val("10")) + pred("compareInt", "geq", val("10"), val("10")))));
        assertEquals("deny", when(and(pred("compareInt", "gt", val("9"), val("10")))));
        // A value that is not a number still compares as not equal to 10, so neq holds.
        assertEquals("grant", when(and(pred("compareInt", "neq", val("none"), val("10")))));
        // The literal timestamp comes before getDate's value, so before holds and after fails.
        assertEquals("grant", when(and(pred("compareDate", "before", val("12/31/02 11:59 PM"), fn("getDate", "")))));
        assertEquals("deny", when(and(pred("compareDate", "after", val("12/31/02 11:59 PM"), fn("getDate", "")))));
        // on is not accepted as a compareDate operator, and the engine raises 405.
        assertEquals(405, code(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                    + and(pred("compareDate", "on", val("1/1/02 1:00 AM"), val("1/1/02 1:00 AM"))) + "</acl>"), read("bob", "doctor")));
    }

    @Test public void builtInFunctionsReadRequestAndTarget() throws Exception {
        // getUid yields the request's uid, which is bob.
        assertEquals("grant", when(and(pred("compareStr", "eq", fn("getUid", ""), val("bob")))));
        String onPatient = xacl("/hospital/patient", "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                + and(pred("compareStr", "eq", fn("getAttribute", val("id")), val("p1"))
                                      + pred("compareStr", "eq", fn("getValue", val("name")), val("Alice"))) + "</acl>");
        assertEquals("grant", decide(onPatient, request("basic", "/hospital/patient", "<role>doctor</role>", "<action name=\"read\"/>")));
        // Asking for an attribute the patient does not have raises 201.
        assertEquals(201, code(onPatient.replace("\"id\"", "\"nope\""),
                               request("basic", "/hospital/patient", "<role>doctor</role>", "<action name=\"read\"/>")));
    }

    @Test public void classesNamedInThePolicyAreLoaded() throws Exception {
        String policy = xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                             + and("<predicate name=\"" + Contains.class.getName() + "\">" + fn("getRole", "") + val("chief") + "</predicate>") + "</acl>");
        assertEquals("grant", decide(policy, request("basic", NAME, "<role>doctor</role><role>chief</role>", "<action name=\"read\"/>")));
        assertEquals("deny", decide(policy, read("bob", "doctor")));
    }

    @Test public void badRequestsAndPoliciesGiveTheirCodes() throws Exception {
        String grant = xacl(NAME, acl("doctor", "read", "grant", ""));
        String sub = "<role>doctor</role>";
        // 204 is an href that matches no node, 205 is one matching both children of the patient,
        // and 207 is one naming a text node. 604 is a request with no action.
        assertEquals(204, code(grant, request("basic", "/hospital/none", sub, "<action name=\"read\"/>")));
        assertEquals(205, code(grant, request("basic", "/hospital/patient/*", sub, "<action name=\"read\"/>")));
        assertEquals(207, code(grant, request("basic", NAME + "/text()", sub, "<action name=\"read\"/>")));
        assertEquals(604, code(grant, request("basic", NAME, sub, "")));
        // An xacl object that names a text node gives 210, and two action elements in one acl give
        // 212.
        assertEquals(210, code(xacl(NAME + "/text()", acl("doctor", "read", "grant", "")), read("bob", "doctor")));
        assertEquals(212, code(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                    + "<action name=\"read\" permission=\"deny\"/></acl>"), read("bob", "doctor")));
        // An unknown predicate name raises 404, and an unknown function name raises 403.
        assertEquals(404, code(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                    + and("<predicate name=\"nope\"/>") + "</acl>"), read("bob", "doctor")));
        assertEquals(403, code(xacl(NAME, "<acl><subject><role>doctor</role></subject><action name=\"read\" permission=\"grant\"/>"
                                    + and(pred("compareStr", "eq", fn("nope", ""), val("a"))) + "</acl>"), read("bob", "doctor")));
        // an xacl without rules or without objects matches nothing
        assertEquals("grant", decide(grant + "<xacl><object href=\"" + NAME + "\"/></xacl>" + "<xacl><rule/></xacl>", read("bob", "doctor")));
        // A provisional action name that matches neither a built-in nor a loadable class raises
        // 502 when the execute request runs it.
        assertEquals(502, code(xacl(NAME, acl("doctor", "write", "grant", "<provisional_action name=\"nope\" timing=\"before\"/>")),
                               request("execute", NAME, sub, "<action name=\"write\"><parameter value=\"x\"/></action>")));
    }

    @Test public void xpathIndexCountsSiblingsOnly() throws Exception {
        // The root has a b with a nested b, followed by a second b.
        target = parse("<a><b><b/></b><b/></a>");
        Node second = target.getDocumentElement().getLastChild();
        // The index counts only same-named siblings. The last child is the second b under a, and
        // the nested b has no b sibling, so it gets no index.
        assertEquals("/a/b[2]", Util.makeXPath(second));
        assertEquals("/a/b[1]/b", Util.makeXPath(target.getDocumentElement().getFirstChild().getFirstChild()));
        DecisionList dl = process(xacl("/a", acl("doctor", "read", "grant", "")),
                                  request("query", "/a", "<role>doctor</role>", "<action name=\"read\"/>"), null, null);
        // The query decisions run in document order: a, b[1], the nested b, then b[2] at index 3,
        // tied to that very node.
        assertEquals("/a/b[2]", dl.getDecision(3).getTargetNodeXPath());
        assertSame(second, dl.getDecision(3).getTargetNode());
        target = parse("<a xmlns:p=\"urn:p\"/>");
        // A namespace declaration's attribute node is addressed on the namespace axis, and Xalan's
        // XPathAPI resolves that path back to the URI.
        String ns = Util.makeXPath(target.getDocumentElement().getAttributeNode("xmlns:p"));
        assertEquals("/a/namespace::p", ns);
        assertEquals("urn:p", org.apache.xpath.XPathAPI.selectSingleNode(target, ns).getNodeValue());
    }
}
