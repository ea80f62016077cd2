/*
 * Drives the visual tool end to end. Before each test, sample target, policy and status files are
 * copied into a temporary folder and a bind table naming them is written. The tool is pointed at
 * that table and at the sample group file through system properties, main is started on the event
 * thread, and the VisualTool panel is found in the showing frame. Tests press menus, buttons and
 * radio buttons on the event thread while a helper thread answers modal dialogs: file choosers get
 * a given file, and option panes get Yes with their messages returned. Results are checked in
 * widgets and in written files, some in the working directory, which stop() deletes after
 * disposing every window.
 */
package com.ibm.xml.policy.tool;

import static org.junit.Assert.*;

import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.PredicateInterface;
import com.ibm.xml.policy.xacl.XACLProcessorImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The visual tool started by its main, driven through its menus, buttons and dialogs
 * (needs a display, e.g. xvfb-run).
 */
public class VisualToolTest {

    /**
     * A fresh folder per test, so writes to the copied target and status files never reach the
     * samples.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    VisualTool vt;
    File target;
    File status;
    /**
     * Files the tests expect the tool to write into the working directory rather than the
     * temporary folder; stop() deletes them so one test's output cannot satisfy another test's
     * check.
     */
    static final String[] CWD_FILES = { "decision_list.xml", "view.xml", Strings.AR_LOADLIST, Strings.DOC_LOADLIST };

    @Before public void start() throws Exception {
        // samples is a relative path, resolved against the working directory, so the tests run
        // from the directory holding it.
        for (String name : new String[] { "target.xml", "policy.xml", "status.xml" })
            Files.copy(new File("samples", name).toPath(), new File(dir.getRoot(), name).toPath());
        target = new File(dir.getRoot(), "target.xml");
        status = new File(dir.getRoot(), "status.xml");
        File bind = dir.newFile("bind.xml");
        // Binds target.xml to the copied policy and status files; a target under any other name
        // has no policy, which mistakesGiveTheirMessages relies on.
        Files.write(bind.toPath(), ("<bind_table><bind><target href=\"target.xml\"/><policy href=\""
            + new File(dir.getRoot(), "policy.xml") + "\"/><status href=\"" + status + "\"/></bind></bind_table>").getBytes("UTF-8"));
        // Set before main starts the tool; they stay set across tests, and each start() sets them
        // again.
        System.setProperty("com.ibm.xml.policy.tool.bindTablePath", bind.getPath());
        System.setProperty("com.ibm.xml.policy.tool.groupDefinitionPath", new File("samples/group.xml").getAbsolutePath());
        // main runs on the event thread and edt waits for it, so its frame exists before the
        // search below.
        edt(() -> VisualTool.main(new String[0]));
        // Picks the showing frame whose first content component is a VisualTool; frames disposed
        // by earlier tests are not showing and are passed over.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && ((JFrame) f).getContentPane().getComponentCount() > 0
                && ((JFrame) f).getContentPane().getComponent(0) instanceof VisualTool)
                vt = (VisualTool) ((JFrame) f).getContentPane().getComponent(0);
        assertNotNull(vt);
    }

    @After public void stop() throws Exception {
        // Disposing every window, dialogs and viewers included, leaves nothing showing for the
        // next test's frame search.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        for (String name : CWD_FILES) new File(name).delete();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test lambdas can call methods that
     * declare them.
     */
    interface Action { void run() throws Exception; }

    /**
     * Runs the action on the event thread and blocks until it ends. An Exception is kept in the
     * one-element array and rethrown unchanged on the caller's thread, so callers can catch its
     * own type, as the exit test does with SecurityException. An Error such as a failed assertion
     * is not caught here; invokeAndWait reports it wrapped in an InvocationTargetException.
     */
    static void edt(Action a) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { a.run(); } catch (Exception e) { failure[0] = e; }
        });
        if (failure[0] != null) throw failure[0];
    }

    interface Answer { void to(JDialog d); }

    /** Runs the action while a helper hands each showing dialog to the answer, every 100 ms. */
    static void answeringDialogs(Answer answer, Action a) throws Exception {
        // The action blocks the event thread while a modal dialog is open, but modal dialogs keep
        // dispatching events, so the helper's invokeAndWait still runs on that thread and can work
        // the dialog.
        Thread helper = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog && w.isShowing()) answer.to((JDialog) w);
                    });
                }
            } catch (Exception e) { }
        });
        helper.start();
        // The helper is stopped and joined even when the action fails, so it never answers a later
        // test's dialogs, and everything it recorded is visible once join returns.
        try { edt(a); } finally { helper.interrupt(); helper.join(); }
    }

    /** Runs the action while a helper answers its dialogs: a file chooser gets the file, any other "Yes". */
    static String answering(File file, Action a) throws Exception {
        // Messages of answered option panes, one per line; an empty result means no option pane
        // was answered.
        StringBuffer seen = new StringBuffer();
        answeringDialogs(w -> {
            // The wait dialog shown during a request is left alone, so the request is not stopped.
            if (Strings.WAIT.equals(w.getTitle())) return;
            JFileChooser fc = (JFileChooser) find(w, JFileChooser.class, null);
            JOptionPane op = (JOptionPane) find(w, JOptionPane.class, null);
            if (fc != null) {
                fc.setSelectedFile(file);
                fc.approveSelection();
            } else if (op != null) {
                seen.append(op.getMessage()).append('\n');
                // Setting the value closes a dialog made by JOptionPane, as a click on Yes would.
                op.setValue(JOptionPane.YES_OPTION);
            }
        }, a);
        return seen.toString();
    }

    /**
     * Depth-first search in component order that returns the first match, or null. When text is
     * given, the match must also have that button text, so text may only be passed with a button
     * type such as JButton, JMenuItem or JRadioButton.
     */
    static Component find(Container c, Class type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The menu item reached by the labels, e.g. "File", "Exit"; a label may repeat, so the n-th is meant by "#n". */
    JMenuItem menu(String... path) {
        MenuElement e = vt.getJMenuBar();
        for (String label : path) {
            // A "#n" suffix sets how many earlier matches to pass over: for "Recent Files#1" skip
            // is 1 and the label "Recent Files", so the first item with that text brings skip to 0
            // and the second is chosen.
            int skip = label.contains("#") ? Integer.parseInt(label.substring(label.indexOf('#') + 1)) : 0;
            label = label.replaceAll("#.*", "");
            MenuElement next = null;
            for (MenuElement sub : all(e))
                if (sub instanceof JMenuItem && ((JMenuItem) sub).getText().equals(label) && skip-- == 0) { next = sub; break; }
            // When no item matches, e becomes null, and if this was the last label the caller gets
            // null.
            e = next;
        }
        return (JMenuItem) e;
    }

    /**
     * Lists the items at one menu level. A JMenuItem, JMenus included, is kept without looking
     * inside it, and any other element, such as a menu's popup, is looked through. On the bar it
     * gives the top menus; on a JMenu it gives that menu's items.
     */
    static java.util.List<MenuElement> all(MenuElement e) {
        java.util.List<MenuElement> list = new java.util.ArrayList<>();
        for (MenuElement sub : e.getSubElements()) {
            if (sub instanceof JMenuItem) list.add(sub);
            else list.addAll(all(sub));
        }
        return list;
    }

    /**
     * Buttons are looked for by their text, only inside the tool's content panel.
     */
    JButton button(String label) {
        return (JButton) find(vt.getJAppletContentPanel(), JButton.class, label);
    }

    void select(String label) {
        ((JRadioButton) find(vt.getJAppletContentPanel(), JRadioButton.class, label)).setSelected(true);
    }

    String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Breadth-first from the root, so the shallowest node whose DOM node has the name wins; null
     * when none does. Every node in the tree is cast to MyMutableTreeNode.
     */
    DefaultMutableTreeNode treeNode(String name) {
        Object root = vt.getTargetDocumentTree().getModel().getRoot();
        for (Enumeration e = ((DefaultMutableTreeNode) root).breadthFirstEnumeration(); e.hasMoreElements();) {
            MyMutableTreeNode t = (MyMutableTreeNode) e.nextElement();
            if (t.getNode().getNodeName().equals(name)) return t;
        }
        return null;
    }

    /**
     * Fills the access request composer in one event-thread call; type and action select radio
     * buttons by their labels, and the rest are text fields.
     */
    void compose(String type, String href, String uid, String role, String action, String parameter) throws Exception {
        edt(() -> {
            select(type);
            vt.tfHref.setText(href);
            vt.tfUID.setText(uid);
            vt.tfRole.setText(role);
            select(action);
            vt.tfParameter.setText(parameter);
        });
    }

    @Test public void openTargetThroughBindTableAndRecentFiles() throws Exception {
        // The file chooser opened by the menu item is answered with the copied target file.
        answering(target, () -> menu("File", "Open Target Document...").doClick());
        edt(() -> {
            assertEquals("XACL Visual Tool - target.xml - No access request file loaded", ((JFrame) SwingUtilities.getWindowAncestor(vt)).getTitle());
            assertEquals("hospital", vt.getTargetDocumentTree().getModel().getRoot().toString());
            assertNotNull(treeNode("diagnosis"));
            assertTrue(menu("File", "Close All Documents").isEnabled());
            // The first "Recent Files" menu lists target documents by absolute path; after all
            // documents are closed, clicking that entry loads the target again.
            JMenuItem recent = menu("File", "Recent Files", target.getAbsolutePath());
            assertNotNull(recent);
            vt.closeAllDocuments();
            recent.doClick();
            assertNotNull(treeNode("name"));
        });
    }

    @Test public void loadAccessRequestFillsTheComposer() throws Exception {
        // Made absolute so that getPath() below gives the same path the recent-files entry shows.
        File query = new File("samples/query.xml").getAbsoluteFile();
        answering(query, () -> menu("File", "Load Access Request...").doClick());
        edt(() -> {
            assertEquals("/hospital/patient", vt.tfHref.getText());
            assertEquals("bob", vt.tfUID.getText());
            assertEquals("doctor", vt.tfRole.getText());
            assertEquals("query", vt.groupRequestType.getSelection().getActionCommand());
            vt.clearAccessRequestComposer();
            // The second "Recent Files" menu, reached with "#1", holds access request files;
            // clicking the entry refills the composer just cleared.
            menu("File", "Recent Files#1", query.getPath()).doClick();
            assertEquals("/hospital/patient", vt.tfHref.getText());
        });
    }

    @Test public void composedRequestShowsDecisionsAndParameterInspector() throws Exception {
        edt(() -> assertTrue(vt.loadTargetDocument(target.getPath())));
        compose("basic", "/hospital/patient/diagnosis", "bob", "doctor", "write", "<parameter value=\"cold\"/>");
        // No file is chosen here; any option pane is answered Yes.
        answering(null, () -> button(Strings.START_BUTTON).doClick());
        edt(() -> {
            DefaultMutableTreeNode t = treeNode("diagnosis");
            DecisionTreeNode d = (DecisionTreeNode) t.getUserObject();
            assertEquals("href: /hospital/patient/diagnosis, permission: grant", d.getTooltipText());
            // The renderer is asked for the component it would paint for the node; dark green is
            // the colour expected for a granted node.
            Component c = vt.getTargetDocumentTree().getCellRenderer().getTreeCellRendererComponent(
                vt.getTargetDocumentTree(), t, false, true, false, 0, false);
            assertEquals(java.awt.Color.green.darker(), c.getForeground());
            // The inspector item in the decision node's popup is labelled with the constant in
            // angle brackets; its mouse listeners are called directly with a MOUSE_ENTERED event,
            // which is expected to show the parameter viewer.
            JMenuItem inspector = (JMenuItem) find(d.getPopup(), JMenuItem.class, "<" + Strings.PARA_INSPECTOR + ">");
            for (java.awt.event.MouseListener l : inspector.getMouseListeners())
                l.mouseEntered(new MouseEvent(inspector, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
            assertTrue(vt.getParameterViewer().isVisible());
        });
        // A basic request writes its decisions to decision_list.xml but, unlike an execute
        // request, leaves the target's diagnosis as it was.
        assertTrue(read(new File("decision_list.xml")).contains("permission=\"grant\""));
        assertTrue(read(target).contains("<diagnosis>flu</diagnosis>"));
    }

    /** A predicate named in the policy by its class: takes a second, so the wait dialog shows. */
    public static class Slow implements PredicateInterface {
        public void initialize(Parameter[] param) {}
        /**
         * Each evaluation sleeps a second and then always holds; an interrupt cuts the sleep short
         * and is swallowed.
         */
        public boolean evaluate(AccessRequest ar, Node query, Parameter[] param, DOMHandler h, Element status, Object context) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            return true;
        }
    }

    @Test public void waitDialogKeepsItsStopButtonAndStopDropsTheResult() throws Exception {
        File policy = new File(dir.getRoot(), "policy.xml");
        // Every compareStr in the copied policy becomes this test's Slow class, so evaluating the
        // request takes long enough for the wait dialog to appear.
        Files.write(policy.toPath(), read(policy).replace("compareStr", Slow.class.getName()).getBytes("UTF-8"));
        edt(() -> assertTrue(vt.loadTargetDocument(target.getPath())));
        compose("basic", "/hospital/patient/diagnosis", "bob", "doctor", "read", "");
        // A first run that is left to finish; deleting its decision_list.xml proves it was written
        // and ensures the final check sees only what the stopped run writes.
        edt(() -> button(Strings.START_BUTTON).doClick());
        assertTrue(new File("decision_list.xml").delete());
        boolean[] stopped = { false };
        // In the second run only the wait dialog is answered, by pressing its Stop button, and the
        // flag records that the button was found.
        answeringDialogs(w -> {
            JButton stop = Strings.WAIT.equals(w.getTitle()) ? (JButton) find(w, JButton.class, Strings.STOP_REQUEST) : null;
            if (stop != null) { stop.doClick(); stopped[0] = true; }
        }, () -> button(Strings.START_BUTTON).doClick());
        assertTrue(stopped[0]);
        assertFalse(new File("decision_list.xml").exists());
    }

    @Test public void executeReadOpensTheDocumentViewer() throws Exception {
        edt(() -> assertTrue(vt.loadTargetDocument(target.getPath())));
        edt(() -> assertTrue(vt.loadAccessRequest("samples/read.xml")));
        answering(null, () -> button(Strings.START_BUTTON).doClick());
        edt(() -> assertTrue(vt.getDocumentViewer().isVisible()));
        assertTrue(read(new File("view.xml")).contains("<hospital><patient><name>Alice</name></patient></hospital>"));
        assertTrue(read(status).contains("<log "));
        assertTrue(read(target).contains("flu"));
    }

    @Test public void executeWriteChangesTargetAndStatusFiles() throws Exception {
        edt(() -> assertTrue(vt.loadTargetDocument(target.getPath())));
        compose("execute", "/hospital/patient/diagnosis", "bob", "doctor", "write", "<parameter value=\"cold\"/>");
        answering(null, () -> button(Strings.START_BUTTON).doClick());
        assertTrue(read(target).contains("<diagnosis>cold</diagnosis>"));
        assertTrue(read(status).contains("<reason>diagnosis changed</reason>"));
        edt(() -> assertEquals("cold", treeNode("diagnosis").getFirstChild().toString()));
    }

    @Test public void saveAccessRequestWritesAndAsksBeforeOverwriting() throws Exception {
        // An href holding quotes, '<' and brackets, which must come back unchanged after being
        // saved to XML and loaded again.
        String href = "/hospital/patient[@id='p1' and 1<2]";
        compose("query", href, "ann", "nurse", "read", "");
        File saved = new File(dir.getRoot(), "saved.xml");
        // The first save to a new file raises no option pane, so the collected messages are empty.
        assertEquals("", answering(saved, () -> menu("File", "Save Access Request...").doClick()));
        String xml = read(saved);
        assertTrue(xml.contains("type=\"query\""));
        assertTrue(xml.contains("<uid>ann</uid><role>nurse</role>"));
        // Saving to the same file again asks before overwriting, and the Yes answer lets the save
        // go ahead.
        assertTrue(answering(saved, () -> menu("File", "Save Access Request...").doClick()).contains(Strings.DIALOG_FILE_EXISTS));
        edt(() -> {
            assertTrue(vt.loadAccessRequest(saved.getPath()));
            assertEquals(href, vt.tfHref.getText());
        });
    }

    @Test public void closeAllDocumentsEmptiesTheTool() throws Exception {
        edt(() -> {
            assertTrue(vt.loadTargetDocument(target.getPath()));
            vt.tfHref.setText("/hospital");
            // Closing empties the tree, the policy and the composer, and disables its own menu
            // item.
            menu("File", "Close All Documents").doClick();
            assertNull(vt.getTargetDocumentTree().getModel().getRoot());
            assertNull(vt.getPolicy());
            assertEquals("", vt.tfHref.getText());
            assertFalse(menu("File", "Close All Documents").isEnabled());
        });
    }

    @Test public void toolsViewersToggleAndClear() throws Exception {
        edt(() -> assertTrue(vt.loadTargetDocument(target.getPath())));
        compose("basic", "/hospital/patient/name", "bob", "doctor", "read", "");
        // Running a request first gives the policy and decision list viewers content to show.
        answering(null, () -> button(Strings.START_BUTTON).doClick());
        edt(() -> {
            String[] items = { "Policy Viewer", "Status Viewer", "Access Request Viewer", "Decision List Viewer" };
            JFrame[] frames = { vt.getPolicyViewer(), vt.getStatusViewer(), vt.getAccessReqViewer(), vt.getDecisionListViewer() };
            // Each Tools item shows its viewer; a second click on Policy Viewer hides that viewer
            // again.
            for (int i = 0; i < items.length; i++) {
                menu("Tools", items[i]).doClick();
                assertTrue(items[i], frames[i].isVisible());
            }
            assertTrue(vt.getPolicyTP().getText().contains("xacl"));
            assertTrue(vt.getDecisionListTP().getText().contains("decision_list"));
            menu("Tools", "Policy Viewer").doClick();
            assertFalse(vt.getPolicyViewer().isVisible());
            vt.getConsole().println("some text");
            menu("Tools", "Clear Console").doClick();
            assertEquals("", vt.getConsole().getText());
            // Clear Access Request empties the composer's fields and drops the held request.
            menu("Tools", "Clear Access Request").doClick();
            assertEquals("", vt.tfUID.getText());
            assertNull(vt.getAccessRequest());
        });
    }

    @Test public void checkSetAndXPathTerms() throws Exception {
        edt(() -> {
            assertTrue(vt.loadTargetDocument(target.getPath()));
            vt.tfHref.setText("/hospital/patient/*");
            // Check selects the nodes the href matches; in the sample target the pattern matches
            // two nodes under patient.
            button(Strings.CHECK_BUTTON).doClick();
            assertEquals(2, vt.getTargetDocumentTree().getSelectionCount());
            // Set works the other way, putting the selected node's path into the href field.
            vt.getTargetDocumentTree().setSelectionPath(new TreePath(((MyMutableTreeNode) treeNode("diagnosis")).getPath()));
            button(Strings.SET_BUTTON).doClick();
            assertEquals("/hospital/patient/diagnosis", vt.tfHref.getText());
            vt.tfHref.setText("/hospital/");
            // Caret 10 is the end of "/hospital/"; the axis from the first XPath submenu and then
            // the function from the second are inserted at the caret, giving
            // "/hospital/child::count()".
            vt.tfHref.setCaretPosition(10);
            ((JMenuItem) find(vt.getMenuController().xPathMenu.getComponent(0) instanceof JMenu
                ? ((JMenu) vt.getMenuController().xPathMenu.getComponent(0)).getPopupMenu() : null, JMenuItem.class, "child::")).doClick();
            ((JMenuItem) find(((JMenu) vt.getMenuController().xPathMenu.getComponent(1)).getPopupMenu(), JMenuItem.class, "count")).doClick();
            assertEquals("/hospital/child::count()", vt.tfHref.getText());
            vt.tfHref.setText("a.b.c");
            // With the caret at 2 in "a.b.c", the remove item deletes "b." and leaves "a.c".
            vt.tfHref.setCaretPosition(2);
            ((JMenuItem) find(((JMenu) vt.getMenuController().xPathMenu.getComponent(0)).getPopupMenu(), JMenuItem.class, Strings.XP_REMOVE)).doClick();
            assertEquals("a.c", vt.tfHref.getText());
        });
    }

    @Test public void setGroupsReadsGroupFile() throws Exception {
        edt(() -> {
            vt.tfUID.setText("bob");
            button(Strings.SET_GROUP).doClick();
            // The uid's groups from the group file, joined by ", ".
            assertEquals("staff, ward1", vt.tfGroup.getText());
        });
        vt.tfUID.setText("");
        // An empty uid makes Set Group show an option pane with this message instead.
        assertTrue(answering(null, () -> button(Strings.SET_GROUP).doClick()).contains("Input a uid name !"));
    }

    @Test public void helpAboutAndVersion() throws Exception {
        edt(() -> {
            menu("Help", "About...").doClick();
            assertTrue(vt.getMenuController().hp.isVisible());
            // The About page is an HTML pane whose text mentions bind.xml.
            assertTrue(((JEditorPane) find(vt.getMenuController().hp.hpFrame, JEditorPane.class, null)).getText().contains("bind.xml"));
        });
        JEditorPane page = (JEditorPane) find(vt.getMenuController().hp.hpFrame, JEditorPane.class, null);
        edt(() -> {
            // Keeps the href of the last anchor in the page that has one, then activates it as a
            // link.
            String href = null;
            for (HTMLDocument.Iterator a = ((HTMLDocument) page.getDocument()).getIterator(HTML.Tag.A); a.isValid(); a.next())
                if (a.getAttributes().getAttribute(HTML.Attribute.HREF) != null) href = (String) a.getAttributes().getAttribute(HTML.Attribute.HREF);
            page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, href));
        });
        // Checked in a later event-thread call, after the link handling, that the page has
        // scrolled away from its top.
        edt(() -> assertTrue(page.getVisibleRect().y > 0));
        // The Version dialog's message carries the processor's version.
        assertTrue(answering(null, () -> menu("Help", "Version").doClick()).contains(XACLProcessorImpl.getVersion()));
    }

    @Test public void exitAndClosingTheWindowSaveRecentLists() throws Exception {
        answering(target, () -> menu("File", "Open Target Document...").doClick());
        // A security manager that allows everything except exit, which it counts and refuses by
        // throwing, so the JVM keeps running; the old manager is restored in finally.
        SecurityManager old = System.getSecurityManager();
        int[] exits = { 0 };
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) { }
            public void checkExit(int status) { exits[0]++; throw new SecurityException("exit " + status); }
        });
        try {
            Window frame = SwingUtilities.getWindowAncestor(vt);
            // Closing the window leads to exit; the SecurityException comes back through edt
            // unchanged and is swallowed.
            try { edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))); } catch (SecurityException e) { }
            assertEquals(1, exits[0]);
            // The document load list was written with the opened target before exiting; it is
            // deleted so the Exit item can be seen to write it again.
            assertTrue(read(new File(Strings.DOC_LOADLIST)).contains(target.getAbsolutePath()));
            new File(Strings.DOC_LOADLIST).delete();
            try { edt(() -> menu("File", "Exit").doClick()); } catch (SecurityException e) { }
            assertEquals(2, exits[0]);
            assertTrue(new File(Strings.DOC_LOADLIST).exists());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test public void mistakesGiveTheirMessages() throws Exception {
        // Starting a request with no target document gives the no-file-opened message.
        assertTrue(answering(null, () -> button(Strings.START_BUTTON).doClick()).contains(Strings.DIALOG_NO_FILE_OPENED));
        // A missing file makes loadTargetDocument return false and show the not-found message.
        assertTrue(answering(null, () -> assertFalse(vt.loadTargetDocument("nope.xml"))).contains(Strings.DIALOG_FILE_NOT_FOUND));
        File other = new File(dir.getRoot(), "other.xml");
        Files.copy(target.toPath(), other.toPath());
        // A copy of the target under a name the bind table lacks has no policy, so loading it
        // fails with this message.
        assertTrue(answering(null, () -> assertFalse(vt.loadTargetDocument(other.getPath()))).contains("No associated policy is found in bind.xml."));
    }
}
