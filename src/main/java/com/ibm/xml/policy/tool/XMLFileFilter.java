package com.ibm.xml.policy.tool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets the file choosers show folders and XML files only.
 */
public class XMLFileFilter extends FileFilter {

    public boolean accept(File f) {
        // Folders must pass so the chooser can browse into them; the match ignores case, so ".XML"
        // counts.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    public String getDescription() {
        return "XML files (*.xml)";
    }
}
