/*
 * Swing front end for evaluating XACL access requests: it loads a target XML document with the
 * policy and status documents that a bind table assigns to it, lets the user compose or load an
 * access request, runs the request through a ThreadedXACLProcessor, and shows and saves the
 * results. Loading goes through loadTargetDocument or loadAccessRequest, which parse with
 * DOMSource objects and, for requests, fill the composer fields through setQuery. Pressing start
 * goes through actionPerformed, queryStart, constructAccessRequest and startProcessor, then
 * documentUpdate once a decision list is available. Documents, files and lazily built widgets are
 * instance fields shared by all these methods, and each widget getter creates its component on
 * first call. The static frame must be assigned, as main does, before init or any getter that
 * reads the frame font runs.
 */
package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.util.DOMSource;
import com.ibm.xml.policy.util.Util;
import com.ibm.xml.policy.xacl.DecisionList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Runs as an applet panel that main places inside a JFrame; it is the SAX ErrorHandler for every
 * DOMSource and the ActionListener for the composer buttons.
 */
public class VisualTool  extends JApplet implements
	ErrorHandler, ActionListener {

    /**
     * Shared window holding the tool; setTitle, getTitle, init and the text pane getters all read
     * it, so it must be set before any of them runs.
     */
    private static JFrame frame;

    // PrintStreams for the Console
   public PrintStream systemOut = System.out;
    /**
     * Both streams are handed to the Console when getConsole first builds it.
     */
    public  PrintStream systemErr = System.err;

    /**
     * Namespace declarations that constructAccessRequest writes onto the access_req root, keyed by
     * attribute name such as xmlns or xmlns:p; setQuery replaces the table with the declarations
     * of a loaded request.
     */
    private Hashtable AR_NSPREFIX_TABLE = new Hashtable();
	    /**
	     * Declarations written onto the object element; the table starts empty, and setObject
	     * replaces it when a loaded request has exactly one object element.
	     */
	    private Hashtable OBJ_NSPREFIX_TABLE = new Hashtable();
    {
	// The instance initializer runs before the constructor body, so a new tool declares the XACL
	// namespace as the default namespace of any composed request.
	AR_NSPREFIX_TABLE.put("xmlns", "http://www.trl.ibm.com/projects/xml/xacl");
    }

    /**
     * Created by startProcessor on the first evaluation and reused for every later one.
     */
    private ThreadedXACLProcessor	xaclProcessor  = null;
    public MenuController 	menuController  = null;

    /**
     * Kept for the window title and for writing back: saveTargetDoc and saveStatusDoc overwrite
     * targetDocumentFile and statusFile.
     */
    private File		accessReqFile = null;
    private File		targetDocumentFile = null;
    private File		policyFile = null;
    private File		statusFile = null;

    /**
     * view is a deep copy of target_document made only for read actions, and decision_list is the
     * document form of dl.
     */
    public Document	access_req;
    public DecisionList dl;
    public Document decision_list;
    public Document view;
    public Document target_document;
    public Document policy;
    public Document status;

    private JPanel	AppletContentPanel = null;
    private JPanel	AccessReqComposerPanel = null;
    private JScrollPane    AccessReqPane = null;
    private JScrollPane    TargetDocumentPane = null;
    private JScrollPane    PolicyPane = null;
    private JScrollPane    StatusPane = null;
    private JScrollPane    ViewPane = null;
    private JScrollPane    DecisionListPane = null;
    private JScrollPane    ConsolePane = null;
    /**
     * Each document has a tree and a text pane, plus a DOMSource when it is parsed from a file;
     * the source's public id, system id and encoding are reused whenever that document is written
     * out or displayed.
     */
    private DOMTree 	TargetDocumentTree = null;
    private DOMSource  	TargetDocumentSource = null;
    private JXMLTextPane  TargetDocumentTP = null;
    private DOMTree 	PolicyTree = null;
    private DOMSource  	PolicySource = null;
    private JXMLTextPane  PolicyTP = null;
    private DOMTree 	StatusTree = null;
    private DOMSource  	StatusSource = null;
    private JXMLTextPane  StatusTP = null;
    private DOMTree	AccessReqTree = null;
    private DOMSource  	AccessReqSource = null;
    private JXMLTextPane  AccessReqTP = null;
    private DOMTree	DecisionListTree = null;
    private JXMLTextPane  DecisionListTP = null;
    private DOMTree     ViewTree = null;
    private JXMLTextPane  ViewTP = null;

    /**
     * The wait dialog and its option pane are built once by startProcessor; queryFinish closes the
     * dialog by setting the pane value to Strings.DONE.
     */
    private JDialog queryDialog = null;
    private JOptionPane queryOptionPane = null;

    private JDialog openDialog = null;
    private JOptionPane openOptionPane = null;

    private Console 		console = null;

    private DocumentViewer 	documentViewer = null;
    private ParameterViewer parameterViewer = null;
    private JFrame 			policyViewer = null;
    private JFrame 			statusViewer = null;
    private JFrame			accessReqViewer = null;
    private JFrame			decisionListViewer = null;

    /**
     * Radio groups read through getSelection by constructAccessRequest; the action and request
     * type groups each start with one button selected.
     */
    public ButtonGroup groupAction;
    public ButtonGroup groupRequestType;
    public ButtonGroup groupDefault;

    /**
     * The var/const groups for object, subject and action are only created when VARIABLE is true.
     */
    public ButtonGroup groupObjectVarConst;
    public ButtonGroup groupSubjectVarConst;
    public ButtonGroup groupActionVarConst;
    public ButtonGroup groupSignVarConst;
    public ButtonGroup groupSignPosNeg;
    public ButtonGroup groupEnforcementVarConst;

    /**
     * Composer fields; tfRole and tfGroup may hold several names separated by characters of
     * Strings.ROLES_DELIMITER.
     */
    public JTextField tfHref;
    public JTextField tfUID;
    public JTextField tfRole;
    public JTextField tfGroup;
    public JTextField tfParameter;

    /**
     * Set by loadTargetDocumentDone; the start button refuses to run until it is true.
     */
    private boolean	FILE_LOADED = false;
    /**
     * Private and assigned only here, so the var/const radio buttons are not built.
     */
    private static boolean 	VARIABLE = false;
	    /**
	     * Passed as the validation flag to every DOMSource parse.
	     */
	    private static boolean validation = false; //false -> no validation checking

    /**
     * Dispatches the composer buttons by action command; events from anything but a JButton are
     * ignored. The set-group button gets no explicit action command, so Swing reports its label
     * Strings.SET_GROUP, which is what the last branch matches.
     */
    public void actionPerformed(ActionEvent e) {
	String command = e.getActionCommand();

	if (e.getSource() instanceof JButton) {
	    if (command.equals(Strings.START_BUTTON)) {
		// Start needs a loaded target together with its policy and status; each missing piece gets
		// its own dialog and stops here.
		if (FILE_LOADED == false) {
		    unassigned(null, Strings.DIALOG_NO_FILE_OPENED);
		    return;
		}
		if(policy == null) {
		    error("No associated policy");
		    return;
		}
		if(status == null) {
		    error("No associated status");
		    return;
		}
		// Any exception from the evaluation, including failed file writes, ends up as an error
		// dialog.
		try {
		    queryStart();
		}catch(Exception ex) {
		    error(ex.toString());
		    return;
		}
	    } else if (command.equals(Strings.SET_BUTTON)) {
		getTargetDocumentTree().makeXPath();
	    } else if (command.equals(Strings.CHECK_BUTTON)) {
		getTargetDocumentTree().checkXPath(tfHref.getText());
	    } else if(command.equals(Strings.SET_GROUP)) {
		String uid = tfUID.getText();
		// An empty uid only gets a warning; otherwise the group field is replaced with the groups
		// listing that uid, or emptied when none do or the group file cannot be read.
		if (uid.equals("")) {
		    warning("Input a uid name !");
		} else {
		    tfGroup.setText(getGroupList(uid));
		    return;
		}
	    }
	}
    }

    /**
     * Resets the composer fields and selects read as the action; the request type selection is
     * left as it is. access_req is dropped too, and start and save rebuild it from the fields.
     */
    public void clearAccessRequestComposer() {
	access_req = null;
	tfHref.setText(null);
	tfUID.setText(null);
	tfRole.setText(null);
	tfGroup.setText(null);
	Enumeration actionButtons = groupAction.getElements();
	while (actionButtons.hasMoreElements()) {
	    JRadioButton button = (JRadioButton) actionButtons.nextElement();
	    // Only the button whose action command is read ends up selected.
	    if(button.getActionCommand().equals("read")) {
		button.setSelected(true);
	    }else {
		button.setSelected(false);
	    }
	}
	tfParameter.setText(null);
    }

    /**
     * Ends the program only when the menu controller's close() returns true; otherwise nothing
     * happens.
     */
    public void exit() {
	if(getMenuController().close()) {
	    frame.dispose();
	    System.exit(0);
	}
    }

    /**
     * Forgets every document and its file, empties every text pane and the target tree, and hides
     * all viewer windows.
     */
    public void closeAllDocuments() {
	access_req = null;
	target_document = null;
	policy = null;
	status = null;
	view = null;
	decision_list  = null;

	targetDocumentFile = null;
	accessReqFile = null;
	policyFile = null;
	statusFile = null;

	getAccessReqTP().clear();
	getTargetDocumentTree().documentReady(null);
	getTargetDocumentTP().clear();
	getPolicyTP().clear();
	getStatusTP().clear();
	getDecisionListTP().clear();
	getViewTP().clear();

	// loadTargetDocumentDone and loadAccessReqDone switch the close item back on.
	getMenuController().switchOff(getMenuController().closeDocItem);

	clearAccessRequestComposer();
	getConsole().clear();
	setTitle(Strings.PROG_NAME);

	getDocumentViewer().setVisible(false);
	getPolicyViewer().setVisible(false);
	getStatusViewer().setVisible(false);
	getAccessReqViewer().setVisible(false);
	getDecisionListViewer().setVisible(false);
    }

    // Construct Access Request. Tool dependent.
    private void constructAccessRequest(){
	// The request is built as raw text. Only the href is escaped, since an XPath may hold quotes,
	// '<' or '&'; the other fields end up in the markup as is. Bad input then shows up as the
	// parse error reported below.
	String accessReqStr = "<access_req ";
	// These namespace declarations come from the last loaded access request; before one is
	// loaded, the request gets the XACL namespace as its default.
	Enumeration arKeys = AR_NSPREFIX_TABLE.keys();
	String key;
	while(arKeys.hasMoreElements()) {
	    key = (String) arKeys.nextElement();
	    accessReqStr = accessReqStr + key + "=\""
		+ AR_NSPREFIX_TABLE.get(key) +"\" ";
	}
	// Both radio groups keep one selected button in this code, so getSelection returns a model
	// here.
	String type = groupRequestType.getSelection().getActionCommand();
	accessReqStr = accessReqStr + " type=\"" + type+ "\">";

	accessReqStr = accessReqStr + "<object ";
	Enumeration objKeys = OBJ_NSPREFIX_TABLE.keys();
	while(objKeys.hasMoreElements()) {
	    key = (String) objKeys.nextElement();
	    accessReqStr = accessReqStr + key + "=\""
		+ OBJ_NSPREFIX_TABLE.get(key) +"\" ";
	}
	// The href value is quoted with single quotes, so a single quote in the XPath is escaped too.
	accessReqStr = accessReqStr + "href='" + tfHref.getText().replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;")
	    + "'/>";

	// The subject element is written only if uid, role or group has text; with all three empty the
	// request has no subject.
	if(!tfUID.getText().equals("") ||
	   !tfRole.getText().equals("") ||
	   !tfGroup.getText().equals("")) {
	    accessReqStr = accessReqStr + "<subject>";
	    String value = tfUID.getText();
	    if(value!=null && !value.equals("")) {
		accessReqStr = accessReqStr
		    + "<uid>" + value + "</uid>";
	    }
	    value = tfRole.getText();
	    if(value!=null && !value.equals("")) {
		// StringTokenizer treats every character of Strings.ROLES_DELIMITER as a separator and
		// returns no empty tokens, so runs of separators produce no empty role elements; each
		// token is trimmed.
		StringTokenizer st = new StringTokenizer(value,
				Strings.ROLES_DELIMITER,false);
				    while(st.hasMoreTokens()) {
			    accessReqStr = accessReqStr
		+ "<role>" + st.nextToken().trim() + "</role>";
		}
	    }
	    value = tfGroup.getText();
	    if(value!=null && !value.equals("")) {
		StringTokenizer st = new StringTokenizer(value,
				Strings.ROLES_DELIMITER, false);
				    while (st.hasMoreTokens()) {
			    accessReqStr = accessReqStr
			+ "<group>" + st.nextToken().trim() + "</group>";
		}
	    }
	    accessReqStr = accessReqStr + "</subject>";
	}
	String value = (groupAction.getSelection()).getActionCommand();
	accessReqStr = accessReqStr + "<action name=\"" + value + "\">";
	// The parameter text goes in as markup, so it may hold child elements such as the parameter
	// element that setAction copies into this field.
	if(tfParameter.getText() != null && !tfParameter.getText().equals("")){
	    String param = tfParameter.getText();
	    accessReqStr = accessReqStr + param;
	}
	accessReqStr = accessReqStr + "</action>";
	accessReqStr = accessReqStr + "</access_req>";

	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // Namespace awareness makes the elements carry the XACL namespace from the default
	    // declaration, not just their plain names.
	    factory.setNamespaceAware(true);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    access_req = builder.parse(
		  new InputSource(new StringReader(accessReqStr)));
	}catch(Exception ex) {
	    error("Failed to parse the dynamically generated access request.");
	    getConsole().println(accessReqStr);
	    getConsole().println(ex.toString());
	    access_req =  null;
	    return;
	}
    }

    /**
     * Writes back and redraws what an evaluation may have changed. With execute true the status
     * document is saved, and the target document is saved for every action but read; a failed save
     * shows an error and skips the rest. Then the target tree and the target and view panes are
     * redrawn, visible viewer panes are refreshed, and the decisions are marked in the target
     * tree.
     */
    private void documentUpdate(boolean execute, String action) throws IOException{
	if(execute) {
	    try {
		saveStatusDoc();
	    }catch(IOException ex) {
		error(ex.toString());
		return;
	    }
    	}
		// A read works on a copy, so only the other actions overwrite the target file.
		if (execute && !action.equals("read")) {
	    try {
		saveTargetDoc();
	    }catch(IOException ex) {
		error(ex.toString());
		return;
	    }
    	}
	getTargetDocumentTree().documentReady(target_document);
	getTargetDocumentTP().writeDOM(target_document, 
				       getTargetDocumentSource().getPublicId(), 
				       getTargetDocumentSource().getSystemId(), 
				       getTargetDocumentSource().getEncoding(),
				       false);
    	// The view pane uses the target's source ids and encoding because view is cloned from the
    	// target.
    	getViewTP().writeDOM(view,
			     getTargetDocumentSource().getPublicId(),
			     getTargetDocumentSource().getSystemId(),
			     getTargetDocumentSource().getEncoding(),
			     false);
	// Hidden viewers are not rewritten; the status pane is redrawn only after an execute request.
	if(execute && getStatusViewer().isVisible()) {
	    getStatusTP().writeDOM(status,
				   getStatusSource().getPublicId(),
				   getStatusSource().getSystemId(),
				   getStatusSource().getEncoding(),
				   false);
	}
	if(getAccessReqViewer().isVisible()) {
	    getAccessReqTP().writeDOM(access_req,
				      getAccessReqSource().getPublicId(),
				      getAccessReqSource().getSystemId(),
				      getAccessReqSource().getEncoding(),
				      false);
	}
	if(getDecisionListViewer().isVisible()) {
	    getDecisionListTP().writeDOM(decision_list, null, null, null, false);
	}
	getTargetDocumentTree().showDecisions(decision_list);

	// For an executed read the view is also written as view.xml in the working directory, in
	// UTF-8, and the document viewer is shown; in every other case that viewer is emptied and
	// hidden.
	if(execute && (action.equals("read"))) {
		FileOutputStream fos = new FileOutputStream("view.xml");
		fos.write(Util.Document2ByteArray(view,null,null,"UTF-8",true,true,true));
		fos.flush();
		fos.close();
	    getDocumentViewer().setVisible(true);
	}else {
	    getDocumentViewer().clearDOM();
	    getDocumentViewer().setVisible(false);
	}
    }

    /**
     * Modal error dialog over the main panel; it overloads the SAX callback
     * error(SAXParseException) below, which only logs.
     */
    public void error(String text) {
	JOptionPane.showMessageDialog(getJAppletContentPanel(), text, Strings.ERROR,
					  JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Built once with the saved system streams; if construction throws, null is returned and the
     * next call tries again.
     */
    public Console getConsole() {
	if (console == null)
	{
	    try {
		console = new Console(systemOut, systemErr);
		console.setName("Console");
	    } catch (Throwable  Exc) {
		// do nothing
		return null;
	    }
	}
	return console;
    }

    /**
     * Every text pane getter follows this pattern: build on the first call with the frame font
     * made plain and two points larger, so a 12 point frame font gives 14 point text.
     */
    public JXMLTextPane getAccessReqTP() {
	if (AccessReqTP == null)
	{
	    AccessReqTP = new JXMLTextPane();
	    Font f = frame.getFont();
	    AccessReqTP.setFont(new Font(f.getName(),Font.PLAIN,f.getSize()+2));
	}
	return AccessReqTP;
    }

    public JXMLTextPane getTargetDocumentTP() {
	if (TargetDocumentTP == null)
	{
	    TargetDocumentTP = new JXMLTextPane();
	    Font f = frame.getFont();
	    TargetDocumentTP.setFont(new Font(f.getName(),Font.PLAIN,f.getSize()+2));
	}
	return TargetDocumentTP;
    }

    public JXMLTextPane getPolicyTP() {
	if (PolicyTP == null)
	{
	    PolicyTP = new JXMLTextPane();
	    Font f = frame.getFont();
	    PolicyTP.setFont(new Font(f.getName(),Font.PLAIN,f.getSize()+2));
	}
	return PolicyTP;
    }

    public JXMLTextPane getStatusTP() {
	if (StatusTP == null)
	{
	    StatusTP = new JXMLTextPane();
	    Font f = frame.getFont();
	    StatusTP.setFont(new Font(f.getName(),Font.PLAIN,f.getSize()+2));
	}
	return StatusTP;
    }

    public JXMLTextPane getDecisionListTP() {
	if (DecisionListTP == null)
	{
	    DecisionListTP = new JXMLTextPane();
	    Font f = frame.getFont();
	    DecisionListTP.setFont(new Font(f.getName(),Font.PLAIN,f.getSize()+2));
	}
	return DecisionListTP;
    }

    public JXMLTextPane getViewTP() {
	if (ViewTP == null)
	{
	    ViewTP = new JXMLTextPane();
	    Font f = frame.getFont();
	    ViewTP.setFont(new Font(f.getName(),Font.PLAIN,f.getSize()+2));
	}
	return ViewTP;
    }

    /**
     * Each DOMSource reports parse warnings and errors to this object's SAX callbacks, which print
     * them to the console; a construction failure is logged and leaves the field null for the next
     * call to retry.
     */
    public DOMSource getAccessReqSource() {
	if (AccessReqSource == null)
	{
	    try {
		AccessReqSource = new DOMSource();
		AccessReqSource.setErrorHandler(this);
	    } catch(Throwable Exc) {
		handleException(Exc);
	    }
	}
	return AccessReqSource;
    }

    public DOMSource getTargetDocumentSource() {
	if (TargetDocumentSource == null)
	{
	    try {
		TargetDocumentSource = new DOMSource();
		TargetDocumentSource.setErrorHandler(this);
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return TargetDocumentSource;
    }

    public DOMSource getPolicySource(){
	if (PolicySource == null)
	{
	    try {
		PolicySource = new DOMSource();
		PolicySource.setErrorHandler(this);
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return PolicySource;
    }

    public DOMSource getStatusSource(){
	if (StatusSource == null)
	{
	    try {
		StatusSource = new DOMSource();
		StatusSource.setErrorHandler(this);
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return StatusSource;
    }

    /**
     * Every tree is built with this tool as owner; only the target tree gets
     * TargetDocTreeCellRenderer, the others the default renderer.
     */
    public DOMTree getAccessReqTree() {
	if (AccessReqTree == null)
	{
	    try {
		AccessReqTree = new DOMTree(this, true, new DefaultTreeCellRenderer());
		AccessReqTree.setName("AccessRequest");
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return AccessReqTree;
    }

    public DOMTree getTargetDocumentTree() {
	if (TargetDocumentTree == null)
	{
	    try {
		TargetDocumentTree = new DOMTree(this, true, new TargetDocTreeCellRenderer());
		TargetDocumentTree.setName("TargetDocument");
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return TargetDocumentTree;
    }

    public DOMTree getPolicyTree() {
	if (PolicyTree == null)
	{
	    try {
		PolicyTree = new DOMTree(this, true, new DefaultTreeCellRenderer());
		PolicyTree.setName("Policy");
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return PolicyTree;
    }

    public DOMTree getStatusTree() {
	if (StatusTree == null)
	{
	    try {
		StatusTree = new DOMTree(this, true, new DefaultTreeCellRenderer());
		StatusTree.setName("Status");
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return StatusTree;
    }

    public DOMTree getViewTree() {
	if (ViewTree == null)
	{
	    try {
		ViewTree = new DOMTree(this, true, new DefaultTreeCellRenderer());
		ViewTree.setName("View");
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return ViewTree;
    }

    public DOMTree getDecisionListTree() {
	if (DecisionListTree == null)
	{
	    try {
		DecisionListTree = new DOMTree(this, true, new DefaultTreeCellRenderer());
		DecisionListTree.setName("DecisionList");
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return DecisionListTree;
    }

    /**
     * Scroll panes wrap the matching text pane, or the tree for target and view, under a titled
     * border; each is built once and reused by the viewer frames.
     */
    public JScrollPane getAccessReqPane() {
	if (AccessReqPane == null)
	{
	    try {
		AccessReqPane = new JScrollPane();
		AccessReqPane.setName("AccessReqPane");
		AccessReqPane.setViewportView(getAccessReqTP());
		AccessReqPane.setBorder(BorderFactory.createTitledBorder("AccessRequest"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return AccessReqPane;
    }

    public JScrollPane getTargetDocumentPane() {
	if (TargetDocumentPane == null)
	{
	    try {
		TargetDocumentPane = new JScrollPane();
		TargetDocumentPane.setName("TargetDocumentPane");
		TargetDocumentPane.setViewportView(getTargetDocumentTree());
		TargetDocumentPane.setBorder(BorderFactory.createTitledBorder("Target XML Document"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return TargetDocumentPane;
    }

    public JScrollPane getPolicyPane() {
	if (PolicyPane == null)
	{
	    try {
		PolicyPane = new JScrollPane();
		PolicyPane.setName("PolicyPane");
		PolicyPane.setViewportView(getPolicyTP());
		PolicyPane.setBorder(BorderFactory.createTitledBorder("Policy"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return PolicyPane;
    }

    public JScrollPane getStatusPane() {
	if (StatusPane == null)
	{
	    try {
		StatusPane = new JScrollPane();
		StatusPane.setName("StatusPane");
		StatusPane.setViewportView(getStatusTP());
		StatusPane.setBorder(BorderFactory.createTitledBorder("Status"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return StatusPane;
    }

    public JScrollPane getViewPane() {
	if (ViewPane == null)
	{
	    try {
		ViewPane = new JScrollPane();
		ViewPane.setName("ViewPane");
		ViewPane.setViewportView(getViewTree());
		ViewPane.setBorder(BorderFactory.createTitledBorder("View"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return ViewPane;
    }

    public JScrollPane getDecisionListPane() {
	if (DecisionListPane == null)
	{
	    try {
		DecisionListPane = new JScrollPane();
		DecisionListPane.setName("DecisionListPane");
		DecisionListPane.setViewportView(getDecisionListTP());
		DecisionListPane.setBorder(BorderFactory.createTitledBorder("DecisionList"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return DecisionListPane;
    }

    /**
     * Holds the console at the bottom of the composer column.
     */
    private JScrollPane getConsolePane() {
	if (ConsolePane == null) {
	    try {
		ConsolePane = new JScrollPane();
		ConsolePane.setName("ConsolePanel");
		ConsolePane.setViewportView(getConsole());
		ConsolePane.setBorder(BorderFactory.createTitledBorder("Console"));
	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return ConsolePane;
    }

    /**
     * Built on first use and handed this tool.
     */
    public MenuController getMenuController() {
	if (menuController == null) {
	    menuController = new MenuController(this);
	}
	return menuController;
    }

    /**
     * Each call builds fresh widgets and reassigns tfHref; getAccessReqComposerPanel calls it once
     * while building its cached panel. Any failure is logged and null is returned.
     */
    private JPanel getObjectPanel() {
	try {
	    JPanel p = new JPanel();

	    p.setName("object");
	    p.setBorder(BorderFactory.createTitledBorder(Strings.OBJECT_PANEL));

	    p.setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();

	    c.insets = new Insets(2,2,2,2);
	    c.anchor = GridBagConstraints.WEST;
	    // Row 0 holds the var/const choice, row 1 the href label and field, and row 2 the check
	    // and set buttons in columns 2 and 3.
	    c.gridx = 0; c.gridy = 0;
	    if(VARIABLE){
		groupObjectVarConst = new ButtonGroup();
		JRadioButton rb = new JRadioButton(Strings.VARIABLE);
		groupObjectVarConst.add(rb);
		c.gridwidth = 2;
		p.add(rb,c);
		rb = new JRadioButton(Strings.CONSTANT);
		rb.setSelected(true);
		groupObjectVarConst.add(rb);
		c.gridx = 2;
		p.add(rb,c);
	    }

	    JLabel l = new JLabel(Strings.HREF);
	    c.gridx = 0; c.gridy = 1; c.gridwidth=1;
	    p.add(l, c);

	    tfHref = new JTextField();
	    tfHref.addMouseListener(new MouseListener() {
		public void mouseClicked(MouseEvent e) { }
		public void mouseEntered(MouseEvent e) { }
		public void mouseExited(MouseEvent e) { }
		// Press and release are both checked because platforms differ on which of them is the
		// popup trigger; either one opens the XPath menu at the click point.
		public void mousePressed(MouseEvent e) {
		    if(e.isPopupTrigger())
			getMenuController().xPathMenu.show(e.getComponent(),e.getX(),e.getY());
		}
		public void mouseReleased(MouseEvent e) {
		    if(e.isPopupTrigger())
			getMenuController().xPathMenu.show(e.getComponent(),e.getX(),e.getY());
		}
	    });
	    tfHref.setToolTipText(Strings.XP_TOOLTIP);
	    c.gridx = 1; c.weightx = 1.0; c.gridwidth = 3;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    p.add(tfHref, c);

	    JButton b;
	    b = new JButton(Strings.CHECK_BUTTON);
	    b.setActionCommand(Strings.CHECK_BUTTON);
	    b.addActionListener(this);
	    c.weightx = 1.0;
	    c.gridx = 2; c.gridy ++; c.gridwidth = 1;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
	    p.add(b, c);

	    b = new JButton(Strings.SET_BUTTON);
	    b.setActionCommand(Strings.SET_BUTTON);
	    b.addActionListener(this);
	    c.gridx = 3;
	    p.add(b, c);

	    return p;
	} catch (Throwable Exc){
	    handleException(Exc);
	}

	return null;
    }

    /**
     * Row 1 holds read, write, create and delete in columns 0 to 3 with read selected, and row 2
     * the parameter label and a field spanning columns 1 to 3. The action commands are the names
     * constructAccessRequest writes and setAction matches.
     */
    private JPanel getActionPanel(){
	try {
	    JPanel p = new JPanel();
	    p.setName("action");

	    GridBagLayout gridbag = new GridBagLayout();
	    p.setLayout(gridbag);
	    GridBagConstraints c = new GridBagConstraints();
	    c.insets = new Insets(0,2,0,2);
	    c.anchor = GridBagConstraints.WEST;
	    p.setBorder(BorderFactory.createTitledBorder(Strings.ACTION_PANEL));

	    c.gridx = 0; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;

	    JRadioButton rb;
	    if(VARIABLE) {
		groupActionVarConst = new ButtonGroup();
		rb = new JRadioButton(Strings.VARIABLE);
		groupActionVarConst.add(rb);
		c.weightx = 1.0;
		p.add(rb,c);
		rb = new JRadioButton(Strings.CONSTANT);
		rb.setSelected(true);
		groupActionVarConst.add(rb);
		c.gridx = 1;
		p.add(rb, c);
	    }
	    groupAction = new ButtonGroup();
	    rb = new JRadioButton("read");
	    rb.setActionCommand("read");
	    rb.setSelected(true);
	    groupAction.add(rb);
	    c.gridx = 0; c.gridy++;
	    p.add(rb,c);
	    rb = new JRadioButton("write");
	    rb.setActionCommand("write");
	    groupAction.add(rb);
	    c.gridx = 1;
	    p.add(rb,c);
	    rb = new JRadioButton("create");
	    rb.setActionCommand("create");
	    groupAction.add(rb);
	    c.gridx = 2;
	    p.add(rb,c);
	    rb = new JRadioButton("delete");
	    rb.setActionCommand("delete");
	    groupAction.add(rb);
	    c.gridx = 3;
	    p.add(rb,c);

	    JLabel l = new JLabel("parameter");
	    c.gridx = 0; c.gridy++; c.gridwidth = 1;
	    p.add(l,c);
	    tfParameter = new JTextField();
	    tfParameter.setToolTipText(Strings.PARAMETER_TIP);
	    c.gridx = 1; c.weightx = 1.0; c.gridwidth = 3;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    p.add(tfParameter, c);

	    return p;
	} catch (Throwable Exc){
	    handleException(Exc);
	}
	return null;
    }

    /**
     * Rows 1 to 3 hold uid, role and group, with fields spanning two columns, and row 4 the button
     * that fills tfGroup from the group file. Weight and fill are reset before each label so only
     * the fields stretch.
     */
    private JPanel getSubjectPanel(){
	try {
	    JPanel p = new JPanel();
	    p.setName("subject");
	    GridBagLayout gridbag = new GridBagLayout();
	    p.setBorder(BorderFactory.createTitledBorder(Strings.SUBJECT_PANEL));
	    p.setLayout(gridbag);

	    GridBagConstraints c = new GridBagConstraints();
	    c.insets = new Insets(2,2,2,2);
	    c.anchor = GridBagConstraints.WEST;
	    c.gridx = 0; c.gridy = 0;
	    if(VARIABLE) {
		groupSubjectVarConst = new ButtonGroup();
		JRadioButton rb = new JRadioButton(Strings.VARIABLE);
		groupSubjectVarConst.add(rb);
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;
		p.add(rb,c);
		rb = new JRadioButton(Strings.CONSTANT);
		rb.setSelected(true);
		groupSubjectVarConst.add(rb);
		c.gridx = 2;
		c.gridwidth = 1;
		p.add(rb,c);
	    }
	    JLabel l = new JLabel("uid");
	    c.gridx = 0; c.gridy++;
	    p.add(l, c);
	    tfUID = new JTextField();
	    tfUID.setToolTipText(Strings.UID_TIP);
	    c.gridx = 1; c.gridwidth = 2;
	    c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
	    p.add(tfUID,c);
	    l = new JLabel("role");
	    c.gridx = 0; c.gridy++; c.gridwidth = 1;
	    c.weightx = 0.0; c.fill = GridBagConstraints.NONE;
	    p.add(l,c);
	    tfRole = new JTextField();
	    tfRole.setToolTipText(Strings.ROLES_TIP);
	    c.gridx = 1; c.gridwidth = 2;
	    c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
	    p.add(tfRole, c);
	    l = new JLabel("group");
	    c.gridx = 0; c.gridy++; c.gridwidth = 1;
	    c.weightx = 0.0; c.fill = GridBagConstraints.NONE;
	    p.add(l, c);
	    tfGroup = new JTextField();
	    tfGroup.setToolTipText(Strings.GROUPS_TIP);
	    c.gridx = 1; c.gridwidth = 2;
	    c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL;
	    p.add(tfGroup,c);
	    JButton b = new JButton(Strings.SET_GROUP);
	    b.addActionListener(this);
	    c.weightx = 1.0;
	    c.gridx = 2; c.gridy ++; c.gridwidth = 1;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.WEST;
	    p.add(b, c);

	    return p;
	} catch (Throwable Exc) {
	    handleException(Exc);
	}
	return null;
    }

    /**
     * Built once: the label is at row 0, the start button spans rows 1 to 3 of column 0 beside the
     * basic, query and execute buttons in column 1, then the object, subject and action panels and
     * the console fill rows 4 to 7 across three columns. Only the console gets vertical weight, so
     * it takes the spare height.
     */
    private JPanel getAccessReqComposerPanel() {
	if (AccessReqComposerPanel == null) {
	    try {
		AccessReqComposerPanel = new JPanel();
		AccessReqComposerPanel.setName("AccessReqComposerPanel");
		AccessReqComposerPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0; c.gridy = 0;

		JLabel arLabel = new JLabel ("Access Request");
		Font f = arLabel.getFont();
		arLabel.setFont(new Font(f.getName(),Font.BOLD,f.getSize()+1));
		AccessReqComposerPanel.add(arLabel,c);

		JButton button;
		button = new JButton(Strings.START_BUTTON);
		button.setName("start");
		button.setActionCommand(Strings.START_BUTTON);
		button.addActionListener(this);
		c.gridy ++ ;
		c.gridwidth = 1;
		c.gridheight = 3;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(10,10,5,0);
		AccessReqComposerPanel.add(button,c);

		JRadioButton rb;
		groupRequestType = new ButtonGroup();
		rb = new JRadioButton ("basic",true);
		rb.setName("basic");
		rb.setToolTipText(Strings.RT_TOOL_TIP);
		rb.setActionCommand("basic");
		groupRequestType.add(rb);
		c.gridx ++;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(5,10,0,2);
		AccessReqComposerPanel.add(rb,c);
		rb = new JRadioButton("query");
		rb.setName("query");
		rb.setToolTipText(Strings.RT_TOOL_TIP);
		rb.setActionCommand("query");
		groupRequestType.add(rb);
		c.insets = new Insets(5,10,0,2);
		c.gridy ++;
		c.anchor = GridBagConstraints.NORTH;
		AccessReqComposerPanel.add(rb,c);
		rb = new JRadioButton("execute");
		rb.setName("execute");
		rb.setToolTipText(Strings.RT_TOOL_TIP);
		rb.setActionCommand("execute");
		groupRequestType.add(rb);
		c.insets = new Insets(5,10,0,2);
		c.gridy ++;
		c.anchor = GridBagConstraints.NORTH;
		AccessReqComposerPanel.add(rb,c);

		c.gridwidth = 3;
		c.insets = new Insets(5,5,5,5);
		c.gridx = 0; c.gridy ++;
		AccessReqComposerPanel.add(getObjectPanel(),c);

		c.gridy ++;
		AccessReqComposerPanel.add(getSubjectPanel(),c);

		c.gridy ++;
		AccessReqComposerPanel.add(getActionPanel(),c);

		c.gridy ++;
		c.weighty = 1.0;
		AccessReqComposerPanel.add(getConsolePane(),c);

	    } catch (Throwable Exc) {
		handleException(Exc);
	    }
	}
	return AccessReqComposerPanel;
    }

    /**
     * The composer sits in column 0 with no horizontal weight and the target tree pane in column 1
     * with all of it, so resizing widens only the tree; both span two rows.
     */
    public JPanel getJAppletContentPanel() {
	if (AppletContentPanel == null) {
	    try {
		AppletContentPanel = new JPanel();
		AppletContentPanel.setName("AppletContentPane");
		GridBagLayout gridbag = new GridBagLayout();
		AppletContentPanel.setLayout(gridbag);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5,5,5,5); //top, left, bottom, right
		c.gridx =0; c.gridy=0;
		c.weightx=0.0;
		c.gridheight = 2;

		c.fill = GridBagConstraints.BOTH;
		AppletContentPanel.add(getAccessReqComposerPanel(),c);

		c.gridx=1;
		c.weightx=1.0; c.weighty=1.0;
		AppletContentPanel.add(getTargetDocumentPane(),c);

		// enable Tooltips
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		ttm.registerComponent(AppletContentPanel);
		ttm.setInitialDelay(Strings.APPLET_INITDELAY);
		ttm.setDismissDelay(Strings.APPLET_DISMISSDELAY);

	    } catch (Throwable  Exc){
		handleException(Exc);
	    }
	}
	return AppletContentPanel;
    }

    /**
     * Sizes the shared frame to 800 by 700, sets the title, creates the menu controller, clears
     * the console and installs the content panel, and only then makes the frame visible.
     */
    public void init() {
	frame.setSize(800,700);

	setName("XACL Visual Tool");
	// Closing the window does nothing by itself; what happens is left to the registered
	// WindowListener.
	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	frame.addWindowListener(new WindowListener(this));

	// set the initial title
	setTitle(Strings.PROG_NAME);

	// instantiate MenuController
	getMenuController();

	// clear Console
	getConsole().clear();

	// let the content arrangement begin
	setContentPane(getJAppletContentPanel());

	frame.setVisible(true);
    }

    /**
     * Only the throwable's message reaches the console, not its stack trace.
     */
    public void handleException(Throwable exception) {
	println(exception.getMessage());
    }

    /**
     * Clears old decisions and composer fields first so nothing of an earlier request lingers,
     * parses the file, then copies the request into the composer through setQuery before showing
     * it. Returns false after a dialog when the file is missing or unparsable, or after a console
     * message when setQuery rejects the content.
     */
    public boolean loadAccessRequest(String fileName) {

	getTargetDocumentTree().removeDecisions();
	clearAccessRequestComposer();
	getAccessReqTP().clear();

	try {
	    access_req = getAccessReqSource().parseByFileName(fileName, validation);
	} catch (FileNotFoundException e) {
	    error(Strings.DIALOG_FILE_NOT_FOUND + "\n\n" + fileName);
	    println("");
	    return false;
	} catch (SAXException  e) {
	    error(Strings.DIALOG_XML_PARSE_ERROR + "\n\n" + fileName);
	    println("");
	    return false;
	} catch (IOException  e) {
	    error(Strings.DIALOG_FILE_NOT_FOUND + "\n\n" + fileName) ;
	    println("");
	    return false;
	}
	if(!setQuery(access_req.getDocumentElement())) {
	    return false;
	}
	getAccessReqTP().writeDOM(access_req, getAccessReqSource().getPublicId(), 
				  getAccessReqSource().getSystemId(),
				  getAccessReqSource().getEncoding(), false);
	if (access_req == null) {
	    return false;
	}
	accessReqFile = new File(fileName);
	loadAccessReqDone(access_req);
	return true;
    }

    /**
     * Loads a target document, looks up its policy and status in the bind table and parses them
     * too; every text pane is emptied first. Each failure returns false, with a dialog for
     * security and not-found errors and a console message otherwise.
     */
    boolean loadTargetDocument(String fileName) {

	getDocumentViewer().setVisible(false);
	getConsole().clear();
	// clean the tree
	getTargetDocumentTree().documentReady(null);
	// clean text panes
	getTargetDocumentTP().clear();
	getPolicyTP().clear();
	getStatusTP().clear();
	getDecisionListTP().clear();
	getViewTP().clear();

	try {
	    target_document=getTargetDocumentSource().parseByFileName(fileName, validation);
		// A null result counts as failure without a message; parse problems may already have been
		// logged by the error handler.
		if( target_document == null) {
			return false;
		} // end if
	    targetDocumentFile = new File(fileName);
	} catch (SecurityException exc) {
	    error(Strings.DIALOG_FILE_SECURITY_EXCEPTION +
			      "\n\n" + new File(fileName).getAbsolutePath());
	    println("SecurityException:"+ exc.getMessage() );
		return false;
	} catch (FileNotFoundException exc) {
	    error(Strings.DIALOG_FILE_NOT_FOUND +
		  "\n\n" + new File(fileName).getAbsolutePath());
	    println("FileNotFoundException:" + exc.getMessage());
	    return false;
	} catch (SAXException  exc) {
	    println("SAXException during document parse: " +
		    new File(fileName).getAbsolutePath());
	    println("SAXException: " + exc.getMessage() );
	    return false;
	} catch (IOException  exc) {
	    println("IOException during document parse: " +
		    new File(fileName).getAbsolutePath());
	    println("IOException: " + exc.getMessage() );
    	return false;
	}

	// The bind table path comes from the system property com.ibm.xml.policy.tool.bindTablePath,
	// else bind.xml in the working directory.
	String path = System.getProperty("com.ibm.xml.policy.tool.bindTablePath");
	if(path == null) {
	    path = "bind.xml";
	}
	Element bind_table;
	try {
	    // Parsed with a default builder that is not namespace-aware, so the lookups below match
	    // element names as written.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); //default
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    bind_table = builder.parse(path).getDocumentElement();
	} catch(Exception e) {
	    println("Bind table Not Found.");
	    println(e.getMessage());
	    return false;
	}
	String policyName = null;
	String statusName = null;
	// look up the binding by the target file name
	NodeList targets = bind_table.getElementsByTagName("target");
	int count = 0;
	for(int i=0; i<targets.getLength(); i++) {
	    if(((Element)targets.item(i)).getAttribute("href").equals
	       (targetDocumentFile.getName())) {
		Element bind = (Element)(((Element)targets.item(i)).getParentNode());
		NodeList nodes = bind.getElementsByTagName("policy");
		if(nodes.getLength() > 0) {
		    policyName=((Element)nodes.item(0)).getAttribute("href");
		}
		nodes = bind.getElementsByTagName("status");
		if(nodes.getLength() > 0) {
		    statusName=((Element)nodes.item(0)).getAttribute("href");
		}
		count++;
	    }
	}
	// Two or more targets naming the same file are ambiguous and stop the load.
	if(count>1) {
	    println("Multiple Bindings for "
		    + targetDocumentFile.getName() + " found.");
	    return false;
	}
	// Only when the name lookup left policy or status unknown is the parser's system id tried as
	// href; the counter restarts so the same ambiguity rule applies.
	if(policyName==null || statusName==null) {
	    // fall back to the binding by the system id
	    count=0;
	    for(int i=0; i<targets.getLength(); i++) {
		if(((Element)targets.item(i)).getAttribute("href").equals
		   (getTargetDocumentSource().getSystemId())) {
		    Element bind = (Element)(((Element)targets.item(i)).getParentNode());
		    NodeList nodes = bind.getElementsByTagName("policy");
		    if(nodes.getLength() > 0) {
			policyName=((Element)nodes.item(0)).getAttribute("href");
		    }
		    nodes = bind.getElementsByTagName("status");
		    if(nodes.getLength() > 0) {
			statusName=((Element)nodes.item(0)).getAttribute("href");
		    }
		    count++;
		}
	    }
	}
	if(count>1) {
	    println("Multiple Bindings for "
		    + getTargetDocumentSource().getSystemId() + " found.");
	    return false;
	}
	if(policyName == null) {
	    error("No associated policy is found in bind.xml.");
	    return false;
	}
	// The hrefs are used as given, so saveStatusDoc later writes statusFile resolved against the
	// working directory.
	policyFile = new File(policyName);
	if(statusName == null) {
	    error("No associated status is found in bind.xml.");
	    return false;
	}
	statusFile=new File(statusName);

	// Policy and status each use their own DOMSource, whose ids and encoding are reused when they
	// are written back or displayed.
	try {
	    policy = getPolicySource().parseByFileName(policyName, validation);
		if ( policy == null) {
			return false;
		} // end if
	} catch (SecurityException exc) {
	    error(Strings.DIALOG_FILE_SECURITY_EXCEPTION +
			      "\n\n" + policyFile.getAbsolutePath());
	    println("SecurityException:"+ exc.getMessage() );
	    return false;
	} catch (FileNotFoundException exc) {
	    error(Strings.DIALOG_FILE_NOT_FOUND +
		  "\n\n" + policyFile.getAbsolutePath());
	    println("FileNotFoundException:" + exc.getMessage());
	    return false;
	} catch (SAXException  exc) {
	    println("SAXException during document parse: " +
		    policyFile.getAbsolutePath());
	    println("SAXException: " + exc.getMessage() );
	    return false;
	} catch (IOException  exc) {
	    println("IOException during document parse: " +
		    policyFile.getAbsolutePath());
	    println("IOException: " + exc.getMessage() );
	    return false;
	}

	try {
	    status = getStatusSource().parseByFileName(statusName, validation);
		if ( status == null ) {
			return false;
		} // end if
	} catch (SecurityException exc) {
	    error(Strings.DIALOG_FILE_SECURITY_EXCEPTION +
			      "\n\n" + statusFile.getAbsolutePath());
	    println("SecurityException:"+ exc.getMessage() );
	    return false;
	} catch (FileNotFoundException exc) {
	    error(Strings.DIALOG_FILE_NOT_FOUND +
		  "\n\n" + statusFile.getAbsolutePath());
	    println("FileNotFoundException:"+ exc.getMessage());
	    return false;
	} catch (SAXException  exc) {
	    println("SAXException during document parse: " +
		    statusFile.getAbsolutePath());
	    println("SAXException: " + exc.getMessage() );
	    return false;
	} catch (IOException  exc) {
	    println("IOException during document parse: " +
		    statusFile.getAbsolutePath());
	    println("IOException: " + exc.getMessage() );
	    return false;
	}

	// Only after all three documents parse is the load marked done.
	loadTargetDocumentDone(target_document);
	return true;
    }

    /**
     * Shows the document in the target tree and sets the title to program name, target name and
     * request name, for example "<program> - a.xml - No access request file loaded". Setting
     * FILE_LOADED is what lets the start button run.
     */
    private void loadTargetDocumentDone(Document doc) {
	getTargetDocumentTree().documentReady(doc);
	if (targetDocumentFile != null) {
	    setTitle(Strings.PROG_NAME +
		     " - "+targetDocumentFile.getName());
	} else {
	    setTitle(Strings.PROG_NAME + " - " +
		     "No target file opened");
	}
	if (accessReqFile != null) {
	    setTitle(getTitle() + " - " + accessReqFile.getName());
	} else {
	    setTitle(getTitle() + " - " + "No access request file loaded");
	}
	FILE_LOADED = true;
	getMenuController().switchOn(getMenuController().closeDocItem);
    }

    /**
     * Same title as loadTargetDocumentDone, but the tree and FILE_LOADED are left alone, so
     * loading only a request still leaves start refused.
     */
    private void loadAccessReqDone(Document doc) {
	if (targetDocumentFile != null) {
	    setTitle(Strings.PROG_NAME +
		     " - "+targetDocumentFile.getName());
	} else {
	    setTitle(Strings.PROG_NAME + " - " +
		     "No target file opened");
	}
	if (accessReqFile != null) {
	    setTitle(getTitle() + " - " + accessReqFile.getName());
	} else {
	    setTitle(getTitle() + " - " + "No access request file loaded");
	}
	getMenuController().switchOn(getMenuController().closeDocItem);
    }

    /**
     * Tries the platform look and feel and keeps the default if that fails, then creates the
     * frame, puts the tool in its center and calls init; any startup failure is printed with its
     * stack trace.
     */
    public static void main(String[] args) {
	try {
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {
	    // ugly fallback, but no big deal, since it's cosmetic only
	}

	try {
	    frame = new JFrame();
	    VisualTool aVisualTool = new VisualTool();
	    // The frame must exist before init, which sizes, titles and shows it.
	    frame.getContentPane().add("Center", aVisualTool);
	    aVisualTool.init();
	} catch (Throwable exception) {
	    System.err.println("Exception occurred in main() of java.applet.Applet");
	    exception.printStackTrace(System.out);
	}
    }

    /**
     * Each SAX callback formats position, public id and message into one console line and returns
     * normally without throwing.
     */
    public void warning(SAXParseException exc) {
	StringBuffer errorString = new StringBuffer();
	errorString.append("Warning at line ");
	errorString.append(exc.getLineNumber());
	errorString.append(", column ");
	errorString.append(exc.getColumnNumber());
	errorString.append(", ID ");
	errorString.append(exc.getPublicId());
	errorString.append(": ");
	errorString.append(exc.getMessage());

	println(errorString.toString());
    }

    public void error(SAXParseException exc) {
	StringBuffer errorString = new StringBuffer();
	errorString.append("Error at line ");
	errorString.append(exc.getLineNumber());
	errorString.append(", column ");
	errorString.append(exc.getColumnNumber());
	errorString.append(", ID ");
	errorString.append(exc.getPublicId());
	errorString.append(": ");
	errorString.append(exc.getMessage());

	println(errorString.toString());
    }

    public void fatalError(SAXParseException exc) {
	StringBuffer errorString = new StringBuffer();
	errorString.append("Fatal error at line ");
	errorString.append(exc.getLineNumber());
	errorString.append(", column ");
	errorString.append(exc.getColumnNumber());
	errorString.append(", ID ");
	errorString.append(exc.getPublicId());
	errorString.append(": ");
	errorString.append(exc.getMessage());

	println(errorString.toString());
    }

    /**
     * All console output goes through getConsole, so the console is built on first use.
     */
    public void println(String message) {
	getConsole().println(message);
    }

    /**
     * Called when an evaluation ends. It polls every 500 ms until the wait pane exists and is
     * visible, then sets its value to Strings.DONE and hides the dialog; hiding the modal dialog
     * lets queryDialog.show() in queryStart return, where DONE tells it the run completed.
     */
    public void queryFinish(Thread thread) {
	while (queryOptionPane == null || !queryOptionPane.isVisible())
	{
	    // An interrupt only ends the current sleep; the loop keeps waiting.
	    try { Thread.sleep(500); } catch (InterruptedException  exc) { }
	}
	queryOptionPane.setValue(Strings.DONE);
	queryDialog.setVisible(false);
    }

    /**
     * Rebuilds the request from the composer, clears old decisions, starts the processor on the
     * right document and waits for it. When a decision list exists for an element or attribute
     * target, the result goes to documentUpdate and the list is saved. A request that fails to
     * build ends here with no evaluation.
     */
    private void queryStart() throws IOException, 
        ParserConfigurationException{
	getConsole().clear();
	constructAccessRequest();
	if(access_req == null) {
	    return;
	}
	// remove previous decisions from the tree
	getTargetDocumentTree().removeDecisions();
	// start query
	String action = (groupAction.getSelection()).getActionCommand();
	// A read runs on a deep clone, so whatever the processor does to view leaves target_document
	// as loaded; other actions run on target_document itself.
	if(action.equals("read")) {
	    view = (Document)target_document.cloneNode(true);
	    view.getDoctype();
	    startProcessor(access_req, view, policy, status);
	} else {
	    startProcessor(access_req, target_document, policy, status);
	}
	// The modal wait dialog blocks here until queryFinish closes it or the user presses stop.
	if(xaclProcessor.stopped() == false) {
	    queryDialog.show();
	    // if the evaluation was not completed, don't try to get a decision list,
	    // it will be incomplete
	    String s = (String) queryOptionPane.getValue();
	    if (s == null || !s.equals(Strings.DONE)) {
		xaclProcessor.stopProcessor();
		return;
	    }
	}

	// dl carries the access request with its resolved target node; decisions are applied only when
	// that node is an element or an attribute.
	dl = xaclProcessor.getDecisionList();
	decision_list = dl.getDocument();
	
	if(dl.getAccessRequest().getTargetNode().getNodeType() == Node.ELEMENT_NODE ||
	   dl.getAccessRequest().getTargetNode().getNodeType() == Node.ATTRIBUTE_NODE){
	    if(decision_list!=null) {
		// execute decides in documentUpdate whether the status and target files are overwritten;
		// afterwards the list is written as decision_list.xml in the working directory, in UTF-8.
		boolean execute = (groupRequestType.getSelection().
				     getActionCommand().equals("execute"));
		documentUpdate(execute, action);
		FileOutputStream fos = new FileOutputStream("decision_list.xml");
		fos.write(Util.Document2ByteArray(decision_list,null,null,"UTF-8",true,true,true));
		fos.flush();fos.close();
	    }
	} else {
	    warning("The target node must be either an element or an attribute.");
	    return;
	}
		console.scrollToEnd();
    }

    /**
     * Shows text in a warning dialog, exactly as warning(String) does.
     */
    public void question(String text) {
	JOptionPane.showMessageDialog(getJAppletContentPanel(), text, Strings.WARNING,
				      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Rebuilds the request from the current fields and writes it in UTF-8 with the access request
     * source's ids; nothing is saved when the fields do not form a parsable request.
     */
    public void saveAccessRequest() throws IOException {
			constructAccessRequest();//reconstruct the access request to the current state
			if(access_req ==null) {
					warning("No access request to save.");
					return;
			}
			int returnVal;
			// The chooser reopens until the user cancels it or a file is written.
			do {
	    		returnVal = getMenuController().
					getFileChooser().showSaveDialog(getJAppletContentPanel());
	    		if(returnVal == JFileChooser.APPROVE_OPTION) {
					File file = getMenuController().getFileChooser().getSelectedFile();
					// i starts at 0, the value of JOptionPane.YES_OPTION, so a file that does not
					// exist yet is written without asking.
					int i = 0;
					if(file.exists()) {
						i = JOptionPane.showConfirmDialog(getJAppletContentPanel(),
									Strings.DIALOG_FILE_EXISTS, Strings.DFE_TITLE,
									JOptionPane.YES_NO_CANCEL_OPTION);
						// Cancel ends the save, while No falls through and the loop shows the
						// chooser again.
						if(i == JOptionPane.CANCEL_OPTION) {
				    		return;
						}
			    	}//if file.exists
			    	if(i==JOptionPane.YES_OPTION) {
						FileOutputStream fos =
								new FileOutputStream(file.getAbsolutePath());
						fos.write(Util.Document2ByteArray(access_req,
						getAccessReqSource().getPublicId(),
						getAccessReqSource().getSystemId(),
						"UTF-8",true,true,true));
						fos.flush();fos.close();
						return;
		    		} //if YES_OPTION
				}//if approve option
			} while(returnVal!=JFileChooser.CANCEL_OPTION);
    }

    /**
     * Overwrites the loaded target file with the serialized document, keeping its public id,
     * system id and encoding; nothing happens when no target is loaded.
     */
    public void saveTargetDoc() throws IOException {
	if(target_document != null ) {
	    FileOutputStream fos = new FileOutputStream(targetDocumentFile.getAbsolutePath());
	    fos.write(Util.Document2ByteArray(target_document,
					      getTargetDocumentSource().getPublicId(),
					      getTargetDocumentSource().getSystemId(),
					      getTargetDocumentSource().getEncoding(),
					      true,true,true));
	    fos.flush();fos.close();
	}
    }

    /**
     * Same as saveTargetDoc, for the status document and statusFile.
     */
    public void saveStatusDoc() throws IOException {
	if(status != null) {
	    FileOutputStream fos = new FileOutputStream(statusFile.getAbsolutePath());
	    fos.write(Util.Document2ByteArray(status,
					      getStatusSource().getPublicId(),
					      getStatusSource().getSystemId(),
					      getStatusSource().getEncoding(),
					      true,true,true));
	    fos.flush();fos.close();
	}
    }

    /**
     * Titles live on the shared frame, not on the applet.
     */
    private void setTitle(String title) {
	frame.setTitle(title);
    }

    private String getTitle() {
	return frame.getTitle();
    }

    /**
     * Returns false without starting when no request is given. Otherwise it builds the wait pane,
     * its dialog over the main panel and the processor on first use, then starts the processor on
     * the four documents.
     */
    private boolean startProcessor(Document access_req,
				   Document target_doc,
				   Document policy,
				   Document status){
	if( access_req == null ) {
	    println(Strings.NO_AccessRequest);
	    return false;
	}

	// Stop is the pane's only option, so pressing it sets the value to Strings.STOP_REQUEST, which
	// queryStart treats as not done.
	if (queryOptionPane == null){
	    queryOptionPane =
		new JOptionPane(Strings.DIALOG_EVALUATION_START,
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null,
				new Object[] {Strings.STOP_REQUEST});
	}

	if (queryDialog == null) {
	    queryDialog = queryOptionPane.createDialog(getJAppletContentPanel(), Strings.WAIT);
	}

	if (xaclProcessor == null) {
	    xaclProcessor = new ThreadedXACLProcessor(this);
	}
	// The same processor object is started again for every request.
	xaclProcessor.start(access_req,
			    target_doc,
			    policy,
			    status);
	return true;
    }

    /**
     * Returns false without a dialog when value has text; otherwise shows message as a
     * missing-input warning and returns true. The start button passes null, so it always gets the
     * dialog.
     */
    private boolean unassigned(String value, String message){
	if(value != null && !value.equals("")) return false;
	JOptionPane.showMessageDialog(getJAppletContentPanel(), message, Strings.INPUT_MISSING,
				      JOptionPane.WARNING_MESSAGE);
	return true;
    }

    public void warning(String text) {
	JOptionPane.showMessageDialog(getJAppletContentPanel(), text, Strings.WARNING,
				      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Fills the composer from a loaded request root. Returns false on a null root, a rejected
     * element count or an IO failure while copying the parameter, after reporting the reason.
     */
    private boolean setQuery(Element query) {
	if (query == null) {
	    return false;
	}
	// The root's namespace declarations replace the table, so a request rebuilt from the fields
	// keeps the loaded prefixes.
	AR_NSPREFIX_TABLE = new Hashtable();
	NamedNodeMap map = query.getAttributes();
	for(int i=0; i<map.getLength(); i++) {
	    Attr attr = (Attr) map.item(i);
	    if(attr.getName().equals("xmlns") ||
	       attr.getName().startsWith("xmlns:") ) {
		AR_NSPREFIX_TABLE.put(attr.getName(), attr.getNodeValue());
	    }
	}

	// Steps run in the order type, object, subject, action; the first one that returns a message
	// prints it and stops, and fields filled by earlier steps stay filled.
	String ret = setType(query);
	if (ret != null) {
            println(ret);
	    return false;
	}

	ret = setObject(query);
	if (ret != null) {
	    println(ret);
	    return false;
	}

	ret = setSubject(query);
	if (ret != null) {
	    println(ret);
	    return false;
	}

	try {
	    ret = setAction(query);
	} catch(IOException ex) {
	    error(ex.toString());
	    return false;
	}
	if (ret != null) {
	    println(ret);
	    return false;
	}
	return true;

    }

    /**
     * A missing type attribute reads as an empty string, matches no button and leaves the current
     * choice; this step never returns an error.
     */
    private String setType(Element d) {
	String type = d.getAttribute("type");
	Enumeration buttons = groupRequestType.getElements();
	while(buttons.hasMoreElements()) {
	    JRadioButton button = (JRadioButton) buttons.nextElement();
	    if(button.getActionCommand().equals(type)) {
		button.setSelected(true);
		break;
	    }
	}
	return null;
    }

    /**
     * No object element is accepted and leaves tfHref and OBJ_NSPREFIX_TABLE untouched; two or
     * more are rejected with a message.
     */
    private String setObject(Element d) {
	Vector vec = Util.getChildElementsByTagNameNS(d, "http://www.trl.ibm.com/projects/xml/xacl", "object");
	int size = vec.size();
	if(size < 1) {
	    return null;
	} else if(size > 1) {
	    return "More than one object element in access_req.";
	}

	Element object = (Element)vec.elementAt(0);
	tfHref.setText(object.getAttribute("href"));

	// The object table is replaced only here, with the declarations on the object element itself.
	OBJ_NSPREFIX_TABLE = new Hashtable();
	NamedNodeMap map = object.getAttributes();
	for(int i=0; i<map.getLength(); i++) {
	    Attr attr = (Attr) map.item(i);
	    if(attr.getName().equals("xmlns") ||
	       attr.getName().startsWith("xmlns:") ) {
		OBJ_NSPREFIX_TABLE.put(attr.getName(), attr.getNodeValue());
	    }
	}

	return null;
    }

    /**
     * Selects the action button named by the name attribute; an unknown name leaves the selection
     * as it was. The first parameter child is serialized as markup into tfParameter, and
     * constructAccessRequest puts it back inside the action element.
     */
    private String setAction(Element d) throws IOException,UnsupportedEncodingException {
	Vector vec = Util.getChildElementsByTagNameNS(d,"http://www.trl.ibm.com/projects/xml/xacl","action");
	int size = vec.size();
	if(size < 1) {
	    return null;
	} else if(size > 1) {
	    return "More than one action element in access_req.";
	}

	Element ActionNode = (Element)vec.elementAt(0);
	String Action = ActionNode.getAttribute("name");
	Enumeration actionButtons = groupAction.getElements();
	while (actionButtons.hasMoreElements()) {
	    JRadioButton button = (JRadioButton) actionButtons.nextElement();
	    if(button.getActionCommand().equals(Action)) {
		button.setSelected(true);
		break;
	    }
	}

	vec = Util.getChildElementsByTagNameNS(ActionNode, "http://www.trl.ibm.com/projects/xml/xacl","parameter");

	if(vec.size()!=0) {
	    Element parameterNode = (Element)vec.elementAt(0);
	    // Only the first parameter child is copied; any further ones are not shown in the field.
	    tfParameter.setText(Util.Element2String(parameterNode,null,null,"UTF-8",false,false,false));
	}

	return null;
    }

    /**
     * uid takes the trimmed text of the first uid descendant. Roles and groups are joined with the
     * first character of Strings.ROLES_DELIMITER, so with d as that character, roles r1 and r2
     * become r1 + d + r2, which constructAccessRequest splits again.
     */
    private String setSubject(Element d) {
	Vector vec = Util.getChildElementsByTagNameNS(d, "http://www.trl.ibm.com/projects/xml/xacl", "subject");
	int size = vec.size();
	if(size<1)
	    return null;
	if(size>1)
	    return "More than one subject element in access_req.";
	Element subject = (Element)vec.elementAt(0);

	NodeList list;
	list = subject.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "uid");
	if(list.getLength() >0 ) {
	    Node uidNode=list.item(0);
	    String uid = DecisionTreeNode.getTextFrom(uidNode).trim();
	    tfUID.setText(uid);
	}
	// roles stays null when there are no role elements, and setText(null) then empties the field.
	String roles=null;
	list = subject.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl", "role");
	for(int i = 0; i<list.getLength(); i++ ) {
	    Node roleNode = list.item(i);
	    if(roles == null) {
		roles=DecisionTreeNode.getTextFrom(roleNode);
	    } else {
		roles= roles + Strings.ROLES_DELIMITER.substring(0,1)
		    + DecisionTreeNode.getTextFrom(roleNode);
	    }
	}
	tfRole.setText(roles);

	String groups = null;
	list = subject.getElementsByTagNameNS("http://www.trl.ibm.com/projects/xml/xacl","group");
	for(int i=0; i<list.getLength(); i++) {
	    Node groupNode = list.item(i);
	    if(groups == null) {
		groups = DecisionTreeNode.getTextFrom(groupNode);
	    } else {
		groups = groups + Strings.ROLES_DELIMITER.substring(0,1)
		    + DecisionTreeNode.getTextFrom(groupNode);
	    }
	}
	tfGroup.setText(groups);
	return null;
    }

    public DocumentViewer getDocumentViewer() {
	if(documentViewer == null) {
	    documentViewer = new DocumentViewer(this);
	}
	return documentViewer;
    }

    public ParameterViewer getParameterViewer() {
	if(parameterViewer == null) {
	    parameterViewer = new ParameterViewer();
	}
	return parameterViewer;
    }

    /**
     * Each viewer frame is built once at 800 by 600, with its pane filling the window through a
     * one-cell GridLayout; documentUpdate checks their visibility to decide what to redraw.
     */
    public JFrame getPolicyViewer() {
	if(policyViewer == null) {
	    policyViewer = new JFrame();
	    policyViewer.setTitle(Strings.MENU_TOOLS_POLICY_VIEWER + " - "
				  + Strings.PROG_NAME);
	    policyViewer.setSize(800,600);
	    policyViewer.getContentPane().setLayout(new GridLayout());
	    policyViewer.getContentPane().add(getPolicyPane());
	}
	return policyViewer;
    }

    public JFrame getStatusViewer() {
	if(statusViewer == null) {
	    statusViewer = new JFrame();
	    statusViewer.setTitle(Strings.MENU_TOOLS_STATUS_VIEWER + " - "
				  + Strings.PROG_NAME);
	    statusViewer.setSize(800,600);
	    statusViewer.getContentPane().setLayout(new GridLayout());
	    statusViewer.getContentPane().add(getStatusPane());
	}
	return statusViewer;
    }

    public JFrame getAccessReqViewer() {
	if(accessReqViewer == null) {
	    accessReqViewer = new JFrame();
	    accessReqViewer.setTitle(Strings.MENU_TOOLS_ACCESS_REQ_VIEWER + " - "
				  + Strings.PROG_NAME);
	    accessReqViewer.setSize(800,600);
	    accessReqViewer.getContentPane().setLayout(new GridLayout());
	    accessReqViewer.getContentPane().add(getAccessReqPane());
	}
	return accessReqViewer;
    }

    public JFrame getDecisionListViewer() {
	if(decisionListViewer == null) {
	    decisionListViewer = new JFrame();
	    decisionListViewer.setTitle(Strings.MENU_TOOLS_DECISION_LIST_VIEWER + " - "
				  + Strings.PROG_NAME);
	    decisionListViewer.setSize(800,600);
	    decisionListViewer.getContentPane().setLayout(new GridLayout());
	    decisionListViewer.getContentPane().add(getDecisionListPane());
	}
	return decisionListViewer;
    }

    /**
     * Accessors for the current documents; each is null before a load or after closeAllDocuments.
     */
    public Document getPolicy() {
	return policy;
    }
    public Document getStatus() {
	return status;
    }
    public Document getDecisionList() {
	return decision_list;
    }
    public Document getAccessRequest() {
	return access_req;
    }

    /**
     * Lists the groups that have uid as a member, read from the file named by the system property
     * com.ibm.xml.policy.tool.groupDefinitionPath, else group.xml in the working directory.
     */
    String getGroupList(String uid) {
	String fileName = System.getProperty("com.ibm.xml.policy.tool.groupDefinitionPath");
	if(fileName == null)
	    fileName = "group.xml";
	    
	Document group_doc;
	try {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // Validation is on for the group file; a parse, IO or configuration failure shows a
	    // dialog, logs the exception and returns an empty string.
	    factory.setValidating(true);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    group_doc = builder.parse(fileName);
	} catch(SAXException ex) {
	    error("Failed to parser "+fileName);
	    getConsole().println(ex.toString());
	    return "";
	} catch(IOException ex) {
	    error("Failed to open "+fileName);
	    getConsole().println(ex.toString());
	    return "";
	} catch(ParserConfigurationException ex) {
	    error("Failed to parser "+fileName);
	    getConsole().println(ex.toString());
	    return "";
	}
	Vector vec = new Vector();
	// Each group's first name descendant gives its name, and the group is added once as soon as
	// one member's text equals uid, so a uid listed twice in one group is not duplicated. For
	// example group g1 with members u1 and u2 and group g2 with member u2 give g1 and g2 for u2.
	NodeList groupNodes = group_doc.getElementsByTagName("group");
	for(int i=0; i<groupNodes.getLength(); i++) {
	    NodeList names = ((Element)groupNodes.item(i)).getElementsByTagName("name");
	    String group_name = Util.getTextNodeValue((Element)names.item(0));
	    NodeList members = ((Element)groupNodes.item(i)).getElementsByTagName("member");
	    for(int j=0; j<members.getLength(); j++) {
		if(Util.getTextNodeValue((Element)members.item(j)).equals(uid)) {
		    vec.addElement(new String(group_name));
		    break;
		}
	    }
	}
	// Matches are copied into an array for Util.makeList; no match returns an empty string, which
	// clears tfGroup.
	if(vec.size()>0) {
	    String [] group = new String [vec.size()];
	    System.arraycopy(vec.toArray(), 0, group, 0, group.length);
	    return Util.makeList(group);
	} else {
	    return "";
	}
    }
}
