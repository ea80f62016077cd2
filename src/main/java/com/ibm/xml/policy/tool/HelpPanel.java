/*
 * Builds a help window: a frame holding a scroll pane with a read-only HTML editor pane above a
 * one-line status label. Pages are loaded from classpath resources through readPage. A click on a
 * link stores the event, sets the label to a wait text and queues a task that loads the link's
 * description as a resource, falls back to scrolling to it as an anchor, and then sets the label
 * back. The editor pane reaches into its panel for the scroll pane, label and last event, so init
 * has to create all of them before any link or scroll call.
 */
package com.ibm.xml.policy.tool;

import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpPanel {

    public  JFrame              hpFrame;

    private String              TITLE;

    private JPanel              hpJAppletContentPane;
    private JScrollPane         hpJScrollPane;
    private EditorPane          hpJEditorPane;

    JLabel                      waitLabel;

    /**
     * Shared with the editor pane's listener, which overwrites it for every hyperlink event type
     * and reads it again inside the queued load task.
     */
    HyperlinkEvent              lastEvent;

    /**
     * HTML view tied to one HelpPanel, whose fields it uses for link handling and scrolling.
     */
    public static class EditorPane extends JEditorPane {

        final HelpPanel     helpPanel;

        public EditorPane(HelpPanel helpPanel) {
            super();
            this.helpPanel = helpPanel;

            addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    helpPanel.lastEvent = e;
                    if (helpPanel.lastEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        helpPanel.waitLabel.setText(Strings.WAIT_LABEL);

                        // load the linked page, or jump to an anchor if it is no resource
                        Runnable readRun  = new Runnable() {
                            public void run() {
                                // readPage returns false when no resource matches the description
                                // (null stream) or the read fails; only then is the description
                                // used as an anchor name in the current page.
                                if (!helpPanel.readPage(getClass().getResourceAsStream(helpPanel.lastEvent.getDescription())))
                                    myScrollToReference(helpPanel.lastEvent.getDescription());
                                helpPanel.waitLabel.setText(Strings.OK_LABEL);
                            }
                        };
                        // The load runs in a later event-queue turn instead of inside the listener
                        // callback.
                        SwingUtilities.invokeLater(readRun);
                    }
                }
            });

            // The HTML content type selects the editor kit that read(in, null) uses, so loaded
            // pages are rendered as HTML.
            setContentType("text/html");
            setEditable(false);
            setAutoscrolls(true);
        }

        public void scrollHalfPageUp() {
            Rectangle rec = helpPanel.hpJScrollPane.getViewport().getViewRect();
            // Example: view y=100, height=400 gives rec.y = 100 - 20 + 200 = 280, so the view
            // moves down by 180 pixels, just under half a page.
            rec.y = rec.y - 20 + rec.height / 2;
            scrollRectToVisible(rec);
        }

        public void myScrollToReference(String reference) {
            scrollToReference(reference);
        }
    }

    public HelpPanel(String title) {
        super();
        TITLE = title;
        init();
    }

    public void init() {

        hpFrame = new JFrame();
        hpFrame.setName("HelpPanel");
        // Fixed initial size of 500 by 650 pixels.
        hpFrame.setSize(500 ,650);
        hpFrame.setTitle(Strings.MENU_MAIN_HELP + " - " + TITLE);

        hpJAppletContentPane = new JPanel();
        hpJAppletContentPane.setName("JAppletContentPane");
        // The vertical box stacks the scroll pane above the label, and alignmentX 0 on both keeps
        // their left edges lined up.
        hpJAppletContentPane.setLayout(new BoxLayout(hpJAppletContentPane, BoxLayout.Y_AXIS));

        hpJScrollPane = new JScrollPane();
        hpJScrollPane.setAlignmentX(0);

        // The editor pane reads hpJScrollPane and waitLabel through this panel, so both must
        // exist before any link or scroll call.
        hpJEditorPane = new EditorPane(this);
        hpJScrollPane.setViewportView(hpJEditorPane);

        waitLabel = new JLabel(Strings.OK_LABEL, JLabel.LEFT);
        waitLabel.setName("wait_label");
        waitLabel.setAlignmentX(0);
        waitLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        hpJAppletContentPane.add(hpJScrollPane);
        hpJAppletContentPane.add(waitLabel);

        hpFrame.setContentPane(hpJAppletContentPane);
    }

    public boolean isVisible() {
        return hpFrame.isVisible();
    }

    public boolean readPage(java.io.InputStream in) {

        if (in != null) {
            // try-with-resources closes the stream whether or not the read succeeds; any Throwable
            // is swallowed, so a failure shows up only as false.
            try (in) {
                hpJEditorPane.read(in, null);
                return true;
            }
            catch (Throwable exc) { }
        }
        return false;
    }

    public boolean readPage(String name) {
        // The name is resolved as a resource relative to this class.
        return readPage(getClass().getResourceAsStream(name));
    }

    public void setVisible(boolean v) {
        hpFrame.setVisible(v);
    }
}
