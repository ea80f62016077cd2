package com.ibm.xml.policy.tool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the tool's window exits the tool the same way as File > Exit.
 */
public class WindowListener extends WindowAdapter {
    /**
     * Must not be null: windowClosing calls exit on it unchecked.
     */
    private VisualTool vt;

    public WindowListener(VisualTool vt) {
        this.vt = vt;
    }

    public void windowClosing(WindowEvent e) {
        vt.exit();
    }
}
