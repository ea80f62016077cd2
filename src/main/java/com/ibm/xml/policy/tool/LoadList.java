/*
 * Keeps a newest-first list of up to LIMIT strings as one string joined by DELIMITER, saved to and
 * loaded from a file as a serialized String. The constructor loads the file. add puts unknown
 * entries at the front, drops the oldest once the limit is reached and rebuilds the attached menu,
 * whose items show abridged text and carry the full entry as their action command. One
 * StringTokenizer is shared by nextElement, reset and updateListMenu, so calling either of the
 * last two restarts iteration.
 */
package com.ibm.xml.policy.tool;

import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class LoadList {

    private String                          list = null;
    private String                          fileName = null;

    private JMenu                           parentMenu = null;
    private JMenu                           listMenu = null;

    private ActionListener                  listener = null;

    /**
     * An entry containing this character is split into several entries by the tokenizer.
     */
    private String                          DELIMITER = "?";
    /**
     * Default limit of 3; setLimit only accepts larger values.
     */
    private int                             LIMIT = 3;
    private int                             ABRIDGE_LENGTH = 40;

    private StringTokenizer                 st = null;

    public LoadList(String fn) {
        fileName = fn;
        loadList();
    }

    /**
     * Strings of at least ABRIDGE_LENGTH + 12 characters (52 by default) become the first 8
     * characters, "..." and the last ABRIDGE_LENGTH characters; a 60-character string becomes 51
     * characters.
     */
    public String abridge(String str) {
        if (ABRIDGE_LENGTH <= 10)
            ABRIDGE_LENGTH = 10;

        if (str.length() >= ABRIDGE_LENGTH + 12)
            return str.substring(0, 8) + "..." + str.substring(str.length() - ABRIDGE_LENGTH);
        else
            return str;
    }

    public void add(String element) {
        if (list != null) {
            boolean exist = false;
            StringTokenizer stTemp = new StringTokenizer(list, DELIMITER, false);
            while (stTemp.hasMoreElements()) {
                // An entry already present is left where it is, but reset and the menu rebuild
                // still run.
                if (((String)stTemp.nextElement()).equals(element)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                // With LIMIT 3, adding d to "a?b?c" trims it to "a?b" and then gives "d?a?b".
                if (new StringTokenizer(list, DELIMITER, false).countTokens() >= LIMIT)
                    removeLast();
                list = element + DELIMITER + list;
            }
        }
        else {
            list = element;
        }
        reset();
        updateListMenu();
    }

    /**
     * A missing or unreadable file or an unknown class leaves the list null (empty).
     */
    public String loadList() {
        try (FileInputStream in = new FileInputStream(fileName)) {
            ObjectInputStream s = new ObjectInputStream(in);
            list = (String)s.readObject();
            return list;
        }
        catch (IOException exc) {
            list = null;
            return list;
        }
        catch (ClassNotFoundException cexc) {
            list = null;
            return list;
        }
    }

    public String nextElement() {
        // The tokenizer is shared with reset and updateListMenu, so their calls restart this
        // iteration. An empty list has no elements.
        if (list == null)
            return null;
        if (st == null)
            st = new StringTokenizer(list, DELIMITER, false);

        if (st.hasMoreTokens())
            return st.nextToken();

        return null;
    }

    /**
     * Same shared tokenizer as nextElement, optionally passing the token through abridge.
     */
    public String nextElement(boolean abridged) {
        if (list == null)
            return null;
        if (st == null)
            st = new StringTokenizer(list, DELIMITER, false);

        if (st.hasMoreTokens()) {
            if (abridged)
                return abridge(st.nextToken());
            else
                return st.nextToken();
        }

        return null;
    }

    /**
     * Cuts at the last delimiter to drop the oldest entry; it is only reached with at least LIMIT
     * (3 or more) entries, so a delimiter exists.
     */
    private void removeLast() {
        list = list.substring(0, list.lastIndexOf(DELIMITER));
        reset();
    }

    public void reset() {
        if (list != null)
            st = new StringTokenizer(list, DELIMITER, false);
    }

    public boolean saveList() {
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            ObjectOutputStream s = new ObjectOutputStream(out);
            // A null list is written as a serialized null, which loadList reads back as an empty
            // list.
            s.writeObject(list);
            s.flush();
            s.close();
            out.close();
            return true;
        }
        catch (IOException exc) {
            return false;
        }
    }

    public void setLimit(int l) {
        if (l > 3)
            LIMIT = l;
    }

    public JMenu setListMenu(JMenu parentMenu, ActionListener l, String name) {
        listener = l;

        listMenu = new JMenu(name);

        updateListMenu();

        parentMenu.add(listMenu);
        return parentMenu;
    }

    public void updateListMenu() {
        if (listMenu == null)
            return;

        // The menu is rebuilt from scratch, and reset restarts the shared tokenizer at the first
        // entry.
        if (listMenu.getItemCount() > 0)
            listMenu.removeAll();
        reset();
        if (st != null && st.countTokens() > 0) {
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                JMenuItem menuItem = new JMenuItem(abridge(name));
                // The action command holds the full entry, so the listener receives the unabridged
                // string.
                menuItem.setActionCommand(name);
                menuItem.addActionListener(listener);
                listMenu.add(menuItem);
            }
            listMenu.setEnabled(true);
        }
        else {
            // The menu is disabled while the list has no entries.
            listMenu.setEnabled(false);
        }
    }
}
