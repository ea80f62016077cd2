package com.ibm.xml.policy.tool;

import com.ibm.xml.policy.xacl.DecisionList;
import com.ibm.xml.policy.xacl.XACLProcessorImpl;
import com.ibm.xml.policy.xacl.XaclException;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Evaluates one access request at a time on a thread of its own and reports the end to the
 * tool through queryFinish. One instance serves every request.
 */
public class ThreadedXACLProcessor implements Runnable {
    private VisualTool vt;
    private Document accessReq;
    private Document target;
    private Document policy;
    private Document status;
    private DecisionList dl;
    private boolean stopped;
    // set when the tool asked stopped() and was told false: it then waits in its dialog
    private boolean waiting;
    private volatile boolean cancelled;

    public ThreadedXACLProcessor(VisualTool vt) {
        this.vt = vt;
    }

    public void start(Document accessReq, Document target, Document policy, Document status) {
        this.accessReq = accessReq;
        this.target = target;
        this.policy = policy;
        this.status = status;
        // Reset before the thread starts, so nothing from the previous request carries over.
        dl = null;
        stopped = false;
        waiting = false;
        cancelled = false;
        // Every run shares these fields, so only one request may run at a time.
        new Thread(this).start();
    }

    public void run() {
        try {
            // The tool loads no role or group hierarchy.
            dl = XACLProcessorImpl.process(accessReq.getDocumentElement(), target,
                                           policy.getDocumentElement(),
                                           status.getDocumentElement(), null, null);
        } catch (XaclException e) {
            // A failure is printed and leaves dl null; the run still reaches the hand-off below.
            vt.println(e.getMessage());
        } catch (RuntimeException e) {
            vt.println(e.toString());
        }
        boolean finish;
        // Taking the same lock as stopped() means exactly one side sees the end: the tool learns
        // it from stopped(), or the worker calls queryFinish.
        synchronized (this) {
            stopped = true;
            finish = waiting;
        }
        // A tool that was told the evaluation had ended shows no wait dialog to close. The dialog
        // resets its value when it is shown, so queryFinish is queued on the event thread behind
        // the events of that showing.
        if (finish) {
            final Thread worker = Thread.currentThread();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // cancelled is volatile because stopProcessor sets it from another
                            // thread.
                            if (!cancelled)
                                vt.queryFinish(worker);
                        }
                    });
                }
            });
        }
    }

    public synchronized boolean stopped() {
        // The tool is marked as waiting only when it is told the run is still going.
        waiting = !stopped;
        return stopped;
    }

    public void stopProcessor() {
        cancelled = true;
        // The worker is not interrupted; it runs to its end.
        dl = null;
    }

    public DecisionList getDecisionList() {
        // Null until the run ends, after a failure, or after stopProcessor.
        return dl;
    }
}
