/*
 * Holds the fixed texts and settings of the visual tool: menu and button labels, dialog messages,
 * tooltips, the names of the recent-file lists and a few numbers. Every member is a static
 * constant of a final class with package access, so the tool's classes read them directly.
 */
package com.ibm.xml.policy.tool;

/**
 * The texts, labels, commands and settings of the visual tool. Labels double as action
 * commands, so the items of one menu and the buttons must all differ.
 */
final class Strings {

    static final String PROG_NAME = "XACL Visual Tool";

    // menus
    static final String MENU_MAIN_FILE = "File";
    static final String MENU_MAIN_TOOLS = "Tools";
    static final String MENU_MAIN_HELP = "Help";
    /**
     * Since labels serve as action commands, editing one of these texts also changes the command
     * string that any code comparing against it must match.
     */
    static final String MENU_OPEN_TARGET_DOC = "Open Target Document...";
    static final String MENU_FILE_RECENT = "Recent Files";
    static final String MENU_LOAD_ACCESS_REQ = "Load Access Request...";
    static final String MENU_SAVE_ACCESS_REQ = "Save Access Request...";
    static final String MENU_CLOSE_ALL_DOCS = "Close All Documents";
    static final String MENU_FILE_EXIT = "Exit";
    static final String MENU_TOOLS_POLICY_VIEWER = "Policy Viewer";
    static final String MENU_TOOLS_STATUS_VIEWER = "Status Viewer";
    static final String MENU_TOOLS_ACCESS_REQ_VIEWER = "Access Request Viewer";
    static final String MENU_TOOLS_DECISION_LIST_VIEWER = "Decision List Viewer";
    static final String MENU_TOOLS_DOCUMENT_VIEWER = "Document Viewer";
    static final String MENU_TOOLS_CLEAR_REQUEST = "Clear Access Request";
    static final String MENU_TOOLS_CLEAR_CONSOLE = "Clear Console";
    static final String MENU_HELP_ABOUT = "About...";
    static final String MENU_HELP_VERSION = "Version";

    // help page, a class-path resource relative to this package
    static final String HELP_PAGE = "help/index.html";
    static final String WAIT_LABEL = "Loading...";
    static final String OK_LABEL = "Ready";

    // recent-file lists, in the working directory
    static final String AR_LOADLIST = "accessreq.lst";
    static final String DOC_LOADLIST = "targetdoc.lst";
    /**
     * Setting for the recent-file lists named just above.
     */
    static final int LIST_LIMIT = 5;

    // decision popups
    static final String PARA_INSPECTOR = "Parameter Inspector";
    /**
     * Setting for the decision popups.
     */
    static final int POPUP_LINE_LENGTH = 60;

    // buttons and the wait dialog
    static final String START_BUTTON = "Start";
    /**
     * Button labels are action commands too, so each must differ from the others and from the menu
     * items.
     */
    static final String SET_BUTTON = "Set";
    static final String CHECK_BUTTON = "Check";
    static final String SET_GROUP = "Set Groups";
    static final String STOP_REQUEST = "Stop";
    static final String DONE = "DONE";
    static final String WAIT = "Please wait";
    static final String DIALOG_EVALUATION_START = "Evaluating the access request...";
    static final String NO_AccessRequest = "No access request.";

    // dialogs
    static final String ERROR = "Error";
    static final String WARNING = "Warning";
    static final String INPUT_MISSING = "Input missing";
    static final String DIALOG_NO_FILE_OPENED = "No target document is opened.";
    /**
     * These messages end with a colon, so detail can follow them.
     */
    static final String DIALOG_FILE_NOT_FOUND = "File not found:";
    static final String DIALOG_XML_PARSE_ERROR = "The XML file could not be parsed:";
    static final String DIALOG_FILE_SECURITY_EXCEPTION = "Access to the file is not allowed:";
    static final String DIALOG_FILE_EXISTS = "The file exists. Overwrite it?";
    static final String DFE_TITLE = "File exists";

    // the access request composer
    static final String OBJECT_PANEL = "Object";
    static final String SUBJECT_PANEL = "Subject";
    static final String ACTION_PANEL = "Action";
    static final String HREF = "href";
    static final String VARIABLE = "variable";
    static final String CONSTANT = "constant";
    /**
     * This is the same comma that ROLES_TIP and GROUPS_TIP tell the user to type, so the delimiter
     * and those tips must change together.
     */
    static final String ROLES_DELIMITER = ",";
    static final String UID_TIP = "user id";
    static final String ROLES_TIP = "roles separated by ','";
    static final String GROUPS_TIP = "groups separated by ','";
    /**
     * The example is itself XML, so its quotes are escaped inside the Java string.
     */
    static final String PARAMETER_TIP = "XML inside the action, e.g. <parameter value=\"new text\"/>";
    static final String RT_TOOL_TIP = "basic: the node only; query: the node and its subtree; execute: perform the action";
    static final String XP_TOOLTIP = "XPath of the requested node; right-click for XPath terms";

    // the XPath popup of the href field
    static final String XP_AXIS = "Axis";
    static final String XP_FUNCTION = "Function";
    static final String XP_REMOVE = "(remove term)";
    /**
     * Axis terms end in two colons, ready to precede a node test, and the list ends with
     * XP_REMOVE, so the axis menu also offers removing a term; the function list has no such
     * entry.
     */
    static final String[] XP_AXIS_TERMS = {
        "child::", "descendant::", "descendant-or-self::", "parent::", "ancestor::",
        "ancestor-or-self::", "following-sibling::", "preceding-sibling::", "attribute::",
        "self::", XP_REMOVE };
    static final String[] XP_FUNCTION_TERMS = {
        "last", "position", "count", "name", "local-name", "namespace-uri", "text", "node",
        "contains", "starts-with", "string-length", "not" };

    // tooltips, in milliseconds
    static final int APPLET_INITDELAY = 500;
    /**
     * With these values a tooltip appears after half a second and stays for ten seconds.
     */
    static final int APPLET_DISMISSDELAY = 10000;
}
