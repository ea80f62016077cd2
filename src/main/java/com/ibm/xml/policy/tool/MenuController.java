/*
 * Builds the main window's File, Tools and Help menu bar plus an XPath term popup, and turns each
 * menu action into a call on the VisualTool passed to the constructor. Each menu group shares one
 * lazily created ActionListener that picks its action by comparing the item's action command with
 * Strings constants, so the command set on an item must match one of those constants. Opening a
 * target document or access request goes through a single shared JFileChooser, and only loads that
 * succeed are added to two LoadList histories that back the "recent" submenus; close() saves both
 * histories. The XPath listener edits vt.tfHref in place.
 */
package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.xacl.XACLProcessorImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Document;

public class MenuController {
    private VisualTool vt;
    /**
     * Holds the file last picked in the chooser, not its folder; getFileChooser reads it only
     * while first building the chooser, using "." if it is still null then.
     */
    private File currentDir = null;
    public HelpPanel hp;
    /**
     * Policy DOM last written into the policy viewer, compared by reference so the viewer's text
     * is rebuilt only when vt.getPolicy() returns a different object.
     */
    private Document lastPolicy = null;

    // History lists for file menu
    private LoadList target_documents;
    private LoadList access_requests;
    private JMenu docList;
    private JMenu accessReqList;

    /**
     * Stays null until getFileChooser first runs, so code outside this class should call the
     * getter rather than read the field.
     */
    public JFileChooser fileChooser = null;

    /**
     * Built once by installMenuBar through getXPathMenu; it is not added to the menu bar here.
     */
    public JPopupMenu xPathMenu = null;

    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu toolsMenu;
    private JMenu helpMenu;

    /**
     * The "close all documents" item, created disabled in getFileMenu and kept so other code can
     * toggle it with switchOn and switchOff.
     */
    public JMenuItem closeDocItem;

    /**
     * One cached listener per menu group, so every item in a group shares one instance and the
     * null check in each action method creates it at most once.
     */
    private ActionListener listenerFile = null;
    private ActionListener listenerDocList = null;
    private ActionListener listenerAccessReqList = null;
    private ActionListener listenerTools = null;
    private ActionListener listenerHelp = null;
    private ActionListener listenerXPTerm = null;

    /**
     * The two histories are created and limited before installMenuBar because getFileMenu calls
     * setListMenu on them; hp is created afterwards and is first used when Help About fires.
     */
    public MenuController(VisualTool vt) {
        this.vt = vt;

        access_requests = new LoadList(Strings.AR_LOADLIST);
        access_requests.setLimit(Strings.LIST_LIMIT);
        target_documents = new LoadList(Strings.DOC_LOADLIST);
        target_documents.setLimit(Strings.LIST_LIMIT);

        installMenuBar();

        hp = new HelpPanel(Strings.PROG_NAME);
    }

    /**
     * Handles entries in the recent access request submenu: the action command is passed as the
     * file name to vt.loadAccessRequest, a null command is ignored, and a failed load only shows
     * an error.
     */
    private ActionListener actionAccessReqList() {
        if (listenerAccessReqList == null) {
            listenerAccessReqList = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String name = e.getActionCommand();
                        if ((name != null) && !vt.loadAccessRequest(name))
                            vt.error("The access request could not be loaded correctly.");
                    }
                };
        }

        return listenerAccessReqList;
    }

    /**
     * Same pattern as actionAccessReqList, but the command is passed to vt.loadTargetDocument.
     */
    private ActionListener actionDocList() {
        if (listenerDocList == null) {
            listenerDocList = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String name = e.getActionCommand();
                        if ((name != null) && !vt.loadTargetDocument(name))
                            vt.error("The target document could not be opened correctly.");
                    }
                };
        }

        return listenerDocList;
    }

    /**
     * Handles the fixed File items; a command that matches none of the compared constants does
     * nothing.
     */
    private ActionListener actionFile() {
        if (listenerFile == null) {
            listenerFile = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String command = e.getActionCommand();

                        if (command.equals(Strings.MENU_OPEN_TARGET_DOC)) {
                            // Show dialog as open dialog
                            int returnVal = getFileChooser().showOpenDialog(vt.getJAppletContentPanel());
                            if (returnVal == JFileChooser.APPROVE_OPTION) {
                                // Stores the selected file itself; the chooser already keeps its
                                // own current directory between dialogs.
                                currentDir = getFileChooser().getSelectedFile();

                                // The history gets the absolute path only when the load reports
                                // success, so failed files never appear under the recent entries.
                                if (vt.loadTargetDocument(getFileChooser().getSelectedFile().getAbsolutePath()))
                                    target_documents.add(getFileChooser().getSelectedFile().getAbsolutePath());
                                else
                                    vt.error("The target document could not be opened correctly.");
                            }
                        } else if (command.equals(Strings.MENU_LOAD_ACCESS_REQ)) {
                            // Show dialog as open dialog
                            int returnVal = getFileChooser().showOpenDialog(vt.getJAppletContentPanel());
                            if (returnVal == JFileChooser.APPROVE_OPTION) {
                                currentDir = getFileChooser().getSelectedFile();

                                if (vt.loadAccessRequest(getFileChooser().getSelectedFile().getAbsolutePath()))
                                    access_requests.add(getFileChooser().getSelectedFile().getAbsolutePath());
                                else
                                    vt.error("The access request could not be loaded correctly.");
                            }
                        } else if (command.equals(Strings.MENU_SAVE_ACCESS_REQ)) {
                            // A failed save is shown as the exception's text through vt.error
                            // rather than propagated.
                            try { vt.saveAccessRequest(); }
                            catch (IOException ex) { vt.error(ex.toString()); }
                        } else if (command.equals(Strings.MENU_FILE_EXIT))
                            vt.exit();
                        else if (command.equals(Strings.MENU_CLOSE_ALL_DOCS))
                            vt.closeAllDocuments();
                    }
                };
        }

        return listenerFile;
    }

    /**
     * Handles the two Help items: About shows the help panel and loads Strings.HELP_PAGE into it,
     * Version shows XACLProcessorImpl.getVersion() in an information dialog.
     */
    private ActionListener actionHelp() {
        if (listenerHelp == null) {
            listenerHelp = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String command = e.getActionCommand();

                        if (command.equals(Strings.MENU_HELP_ABOUT)) {
                            hp.setVisible(true);
                            hp.readPage(Strings.HELP_PAGE);
                        } else if (command.equals(Strings.MENU_HELP_VERSION))
                            JOptionPane.showMessageDialog(vt.getJAppletContentPanel(),
                                                          XACLProcessorImpl.getVersion(),
                                                          Strings.MENU_HELP_VERSION, JOptionPane.INFORMATION_MESSAGE);
                    }
                };
        }

        return listenerHelp;
    }

    /**
     * Each viewer item toggles its window: if it is showing it is hidden and nothing is rewritten,
     * otherwise the current DOM is written into its text pane and the window is shown.
     */
    private ActionListener actionTools() {
        if (listenerTools == null) {
            listenerTools = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String command = e.getActionCommand();

                        if (command.equals(Strings.MENU_TOOLS_CLEAR_CONSOLE))
                            vt.getConsole().clear();
                        else if (command.equals(Strings.MENU_TOOLS_CLEAR_REQUEST))
                            vt.clearAccessRequestComposer();
                        else if (command.equals(Strings.MENU_TOOLS_POLICY_VIEWER)) {
                            if (vt.getPolicyViewer().isVisible()) {
                                vt.getPolicyViewer().setVisible(false);
                                return;
                            }

                            // Example: the first open has lastPolicy null, so the policy is
                            // written; hiding and reopening with the same Document object skips
                            // writeDOM and keeps the existing text.
                            if (lastPolicy != vt.getPolicy()) {
                                vt.getPolicyTP().writeDOM(vt.getPolicy(),
                                                          vt.getPolicySource().getPublicId(),
                                                          vt.getPolicySource().getSystemId(),
                                                          vt.getPolicySource().getEncoding(),
                                                          false);
                            }

                            lastPolicy = vt.getPolicy();
                            vt.getPolicyViewer().setVisible(true);
                        } else if (command.equals(Strings.MENU_TOOLS_STATUS_VIEWER)) {
                            if (vt.getStatusViewer().isVisible()) {
                                vt.getStatusViewer().setVisible(false);
                                return;
                            }

                            // Unlike the policy viewer, the status text is rewritten every time
                            // the viewer is shown.
                            vt.getStatusTP().writeDOM(vt.getStatus(),
                                                      vt.getStatusSource().getPublicId(),
                                                      vt.getStatusSource().getSystemId(),
                                                      vt.getStatusSource().getEncoding(),
                                                      false);
                            vt.getStatusViewer().setVisible(true);
                        } else if (command.equals(Strings.MENU_TOOLS_ACCESS_REQ_VIEWER)) {
                            if (vt.getAccessReqViewer().isVisible()) {
                                vt.getAccessReqViewer().setVisible(false);
                                return;
                            }

                            vt.getAccessReqTP().writeDOM(vt.getAccessRequest(),
                                                         vt.getAccessReqSource().getPublicId(),
                                                         vt.getAccessReqSource().getSystemId(),
                                                         vt.getAccessReqSource().getEncoding(),
                                                         false);
                            vt.getAccessReqViewer().setVisible(true);
                        } else if (command.equals(Strings.MENU_TOOLS_DECISION_LIST_VIEWER)) {
                            if (vt.getDecisionListViewer().isVisible()) {
                                vt.getDecisionListViewer().setVisible(false);
                                return;
                            }

                            // The decision list has no source object here, so public id, system id
                            // and encoding are all passed as null.
                            vt.getDecisionListTP().writeDOM(vt.getDecisionList(),
                                                            null,
                                                            null,
                                                            null,
                                                            false);
                            vt.getDecisionListViewer().setVisible(true);
                        }
                    }
                };
        }

        return listenerTools;
    }

    /**
     * A Strings.XP_REMOVE command deletes the term around the caret; any other command is inserted
     * as literal text.
     */
    private ActionListener actionXPTerm() {
        if (listenerXPTerm == null) {
            listenerXPTerm = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (e.getActionCommand().equals(Strings.XP_REMOVE))
                            removeTerm(vt.tfHref);
                        else
                            insertText(e, vt.tfHref);
                    }
                };
        }

        return listenerXPTerm;
    }

    /**
     * Inserts the action command at the caret of text. Example: "a/b" with caret 2 and command
     * "child::" gives "a/child::b" with the caret moved to 9. If the insert throws
     * BadLocationException, the method returns without moving focus or caret.
     */
    private static void insertText(ActionEvent e, JTextField text) {
        String command = e.getActionCommand();

        javax.swing.text.Document doc = text.getDocument();
        int pos = text.getCaretPosition();
        try { doc.insertString(pos, command, null); }
        catch (BadLocationException exc) { return; }

        text.requestFocus();
        text.setCaretPosition(pos + command.length());
    }

    /**
     * Deletes the dot-separated segment that holds the caret, together with one adjoining dot.
     * Example: "a.bc.d" with caret 3 gives left 2 and right 5, removing "bc." to leave "a.d". Any
     * BadLocationException makes it return without refocusing.
     */
    private static void removeTerm(JTextField text) {
        javax.swing.text.Document doc = text.getDocument();
        String s;
        try { s = doc.getText(0, doc.getLength()); }
        catch (BadLocationException exc) { return; }

        if (s != null) {
            int pos = text.getCaretPosition();

            // The search starts at pos - 1 so a dot just left of the caret bounds the segment;
            // with pos 0 the start is -1, lastIndexOf returns -1, and left becomes 0.
            int left = s.lastIndexOf(".", pos - 1);
            if (left < 0) left = 0;
            else left++;
            int right = s.indexOf(".", pos);
            // No dot to the right means the segment runs to the end, so left steps back over the
            // preceding dot instead. Example: "a.bc.d" with caret 6 gives left 4 and right 6,
            // removing ".d" to leave "a.bc"; with no dots at all the whole text is removed.
            if (right < 0) {
                right = doc.getLength();
                if (left > 0) left--;
            } else right++;

            // An empty document gives left 0 and right 0, so nothing is removed.
            if (left < right) {
                try { doc.remove(left, right-left); }
                catch (BadLocationException exc) { return; }
            }
        }

        text.requestFocus();
    }

    /**
     * Writes both history lists via saveList and always returns true.
     */
    public boolean close() {
        target_documents.saveList();
        access_requests.saveList();

        return true;
    }

    /**
     * Creates the chooser on first call with an XMLFileFilter added and selected; later calls
     * return the same instance unchanged.
     */
    public JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();

            XMLFileFilter ff = new XMLFileFilter();
            fileChooser.addChoosableFileFilter(ff);
            fileChooser.setFileFilter(ff);

            // "." resolves against the process's working directory.
            if (currentDir == null)
                currentDir = new File(".");

            fileChooser.setCurrentDirectory(currentDir);
        }

        return fileChooser;
    }

    /**
     * Builds a new File menu each call: open target document with its recent list, load access
     * request with its recent list, save, then close all and exit.
     */
    private JMenu getFileMenu() {
        fileMenu = new JMenu(Strings.MENU_MAIN_FILE);

        JMenuItem menuItem = new JMenuItem(Strings.MENU_OPEN_TARGET_DOC);
        menuItem.setActionCommand(Strings.MENU_OPEN_TARGET_DOC);
        menuItem.addActionListener(actionFile());
        fileMenu.add(menuItem);

        // setListMenu's return value replaces fileMenu, and the items after this line are added to
        // that returned menu.
        fileMenu = target_documents.setListMenu(fileMenu, actionDocList(), Strings.MENU_FILE_RECENT);

        fileMenu.addSeparator();

        menuItem = new JMenuItem(Strings.MENU_LOAD_ACCESS_REQ);
        menuItem.setActionCommand(Strings.MENU_LOAD_ACCESS_REQ);
        menuItem.addActionListener(actionFile());
        fileMenu.add(menuItem);

        fileMenu = access_requests.setListMenu(fileMenu, actionAccessReqList(), Strings.MENU_FILE_RECENT);

        menuItem = new JMenuItem(Strings.MENU_SAVE_ACCESS_REQ);
        menuItem.setActionCommand(Strings.MENU_SAVE_ACCESS_REQ);
        menuItem.addActionListener(actionFile());
        fileMenu.add(menuItem);

        fileMenu.addSeparator();

        menuItem = new JMenuItem(Strings.MENU_CLOSE_ALL_DOCS);
        // Starts disabled; the reference is kept in closeDocItem so it can be enabled later.
        menuItem.setEnabled(false);
        menuItem.setActionCommand(Strings.MENU_CLOSE_ALL_DOCS);
        menuItem.addActionListener(actionFile());
        fileMenu.add(menuItem);
        closeDocItem = menuItem;

        menuItem = new JMenuItem(Strings.MENU_FILE_EXIT);
        menuItem.setActionCommand(Strings.MENU_FILE_EXIT);
        menuItem.addActionListener(actionFile());
        fileMenu.add(menuItem);

        return fileMenu;
    }

    /**
     * Both Help items share the cached actionHelp listener.
     */
    private JMenu getHelpMenu() {
        helpMenu = new JMenu(Strings.MENU_MAIN_HELP);

        JMenuItem menuItem = new JMenuItem(Strings.MENU_HELP_ABOUT);
        menuItem.setActionCommand(Strings.MENU_HELP_ABOUT);
        menuItem.addActionListener(actionHelp());
        helpMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.MENU_HELP_VERSION);
        menuItem.setActionCommand(Strings.MENU_HELP_VERSION);
        menuItem.addActionListener(actionHelp());
        helpMenu.add(menuItem);

        return helpMenu;
    }

    /**
     * Four viewer toggles, a separator, then the two clear actions, all sharing the cached
     * actionTools listener.
     */
    private JMenu getToolsMenu() {
        toolsMenu = new JMenu(Strings.MENU_MAIN_TOOLS);

        JMenuItem menuItem = new JMenuItem(Strings.MENU_TOOLS_POLICY_VIEWER);
        menuItem.setActionCommand(Strings.MENU_TOOLS_POLICY_VIEWER);
        menuItem.addActionListener(actionTools());
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.MENU_TOOLS_STATUS_VIEWER);
        menuItem.setActionCommand(Strings.MENU_TOOLS_STATUS_VIEWER);
        menuItem.addActionListener(actionTools());
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.MENU_TOOLS_ACCESS_REQ_VIEWER);
        menuItem.setActionCommand(Strings.MENU_TOOLS_ACCESS_REQ_VIEWER);
        menuItem.addActionListener(actionTools());
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.MENU_TOOLS_DECISION_LIST_VIEWER);
        menuItem.setActionCommand(Strings.MENU_TOOLS_DECISION_LIST_VIEWER);
        menuItem.addActionListener(actionTools());
        toolsMenu.add(menuItem);

        toolsMenu.addSeparator();

        menuItem = new JMenuItem(Strings.MENU_TOOLS_CLEAR_REQUEST);
        menuItem.setActionCommand(Strings.MENU_TOOLS_CLEAR_REQUEST);
        menuItem.addActionListener(actionTools());
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(Strings.MENU_TOOLS_CLEAR_CONSOLE);
        menuItem.setActionCommand(Strings.MENU_TOOLS_CLEAR_CONSOLE);
        menuItem.addActionListener(actionTools());
        toolsMenu.add(menuItem);

        return toolsMenu;
    }

    /**
     * Built only once; axis items use the term itself as the command, while function items get
     * "()" appended so inserting one yields a call. Any Throwable during construction goes to
     * vt.handleException, and xPathMenu may then stay partly filled.
     */
    private JPopupMenu getXPathMenu() {
        if (xPathMenu == null) {
            try {
                xPathMenu = new JPopupMenu();
                xPathMenu.setName("XPathMenu");

                JMenu subMenu = new JMenu(Strings.XP_AXIS);
                JMenuItem menuItem;
                for (int i = 0; i < Strings.XP_AXIS_TERMS.length; i++) {
                    menuItem = new JMenuItem(Strings.XP_AXIS_TERMS[i]);
                    menuItem.setActionCommand(Strings.XP_AXIS_TERMS[i]);
                    menuItem.addActionListener(actionXPTerm());
                    subMenu.add(menuItem);
                }
                xPathMenu.add(subMenu);

                subMenu = new JMenu(Strings.XP_FUNCTION);
                for (int i = 0; i < Strings.XP_FUNCTION_TERMS.length; i++) {
                    menuItem = new JMenuItem(Strings.XP_FUNCTION_TERMS[i]);
                    // Example: a term "count" shows the label "count" but inserts "count()".
                    menuItem.setActionCommand(new StringBuffer().append(Strings.XP_FUNCTION_TERMS[i]).append("()").toString());
                    menuItem.addActionListener(actionXPTerm());
                    subMenu.add(menuItem);
                }
                xPathMenu.add(subMenu);
            } catch (java.lang.Throwable ivjExc) { vt.handleException(ivjExc); }
        }

        return xPathMenu;
    }

    /**
     * Creates a new bar and attaches it to vt before filling it; the add order sets the
     * left-to-right order File, Tools, Help. Calling it again rebuilds the three menus but reuses
     * the popup and the cached listeners.
     */
    public void installMenuBar() {
        menuBar = new JMenuBar();
        vt.setJMenuBar(menuBar);

        menuBar.add(getFileMenu());
        menuBar.add(getToolsMenu());
        menuBar.add(getHelpMenu());

        getXPathMenu();
    }

    public void switchOff(JMenuItem item) { item.setEnabled(false); }
    public void switchOn(JMenuItem item) { item.setEnabled(true); }
}
