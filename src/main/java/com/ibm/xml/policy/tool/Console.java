package com.ibm.xml.policy.tool;

import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * The console pane of the tool: messages are appended here and echoed to the original
 * standard output.
 */
public class Console extends JTextArea {
    private PrintStream out;
    private PrintStream err;

    public Console(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
        // Read-only: only println and clear change the text.
        setEditable(false);
    }

    public void clear() {
        setText("");
    }

    public void println(String message) {
        append(message + "\n");
        // Also echoes to the stream passed to the constructor.
        out.println(message);
    }

    public void scrollToEnd() {
        // Moving the caret to the end scrolls the last line into view.
        setCaretPosition(getDocument().getLength());
    }
}
