/*
 * Opens a window with two read-only panes taken from the VisualTool: the target XML document and
 * the initiator's view. The panes belong to the tool, and clearDOM empties both through it.
 */
package com.ibm.xml.policy.tool;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class DocumentViewer extends JFrame {

	public DocumentViewer(VisualTool vt)
	{
		super("Document Viewer");
		this.vt=vt;

		init();
	}

	private void init() {

		setSize(900, 600);

		setTitle(Strings.MENU_TOOLS_DOCUMENT_VIEWER + " - " + Strings.PROG_NAME);
		getContentPane().setLayout(new GridLayout(0,1));
		targetSP = new JScrollPane();
		targetSP.setBorder(BorderFactory.createTitledBorder("Target XML Document"));	
		viewSP = new JScrollPane();
		viewSP.setBorder(BorderFactory.createTitledBorder("Initiator's View"));
	
		vt.getTargetDocumentTP().setEditable(false);
		targetSP.setViewportView(vt.getTargetDocumentTP());
		vt.getViewTP().setEditable(false);
		viewSP.setViewportView(vt.getViewTP());

		// Replaces the earlier GridLayout(0,1) with a one-row grid, so the two scroll panes sit
		// side by side.
		getContentPane().setLayout(new GridLayout());
  		getContentPane().add(targetSP);
  		getContentPane().add(viewSP);
	}

	public void clearDOM() {
		vt.getTargetDocumentTP().clear();
		vt.getViewTP().clear();
	}
	
	private JScrollPane targetSP;
	private JScrollPane viewSP;
	
	private VisualTool vt;

}
