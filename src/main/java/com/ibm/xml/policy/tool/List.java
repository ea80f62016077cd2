/*
 * Doubly linked list of arbitrary objects that tracks its first and last element and a count.
 * Elements are handed out to callers, and insert, remove and replace take an Element back,
 * confirming membership by walking from the start and comparing identity. Enumeration starts from
 * a sentinel element whose next is the first element. Index-based methods walk an Enumeration and
 * count.
 */
package com.ibm.xml.policy.tool;

public class List {

    private Element                     start = null;
    private Element                     last = null;

    /**
     * Changed by append, both inserts and remove; clear resets it to 0.
     */
    private int                         count = 0;

    public class Element {
        public Object                       listedObject = null;
        public Element                      previous = null;
        public Element                      next = null;

        public Element() { }

        public Element(Object obj) {
            listedObject = obj;
        }

        public String toString() {
            if (listedObject != null)
                return listedObject.toString();
            else
                return "null";
        }
    }

    public class Enumeration {

        private Element                     current;

        public Enumeration () {
            // The sentinel is not part of the list; it captures the start at construction, so the
            // first nextElement returns the first element.
            current = new Element(null);
            current.next = start;
        }

        public Element nextElement() {
            if (current != null) {
                current = current.next;
                return current;
            }
            else
                return null;
        }

        public boolean hasMoreElements() {
            return (current.next != null);
        }
    }

    public Element append(Object obj) {
        Element _new = new Element(obj);
        if (last == null) {
            start = _new;
            last = start;
        }
        else {
            _new.previous = last;
            last.next = _new;
            last = _new;
        }
        count++;
        return _new;
    }

    /**
     * Only the list's references are dropped; elements already handed out keep their links to one
     * another.
     */
    public void clear() {
        start = null;
        last = null;
        count = 0;
    }

    public int getCount() {
        return count;
    }

    /**
     * Zero-based: with three elements, index 2 returns the last one, and negative or out-of-range
     * indexes return null.
     */
    public Element getElementAt(int index) {
        Enumeration list = getList();
        int i = 0;
        while (list.hasMoreElements()) {
            Element e = list.nextElement();
            if (i == index)
                return e;
            i++;
        }
        return null;
    }

    public Enumeration getList() {
        return new Enumeration();
    }

    /**
     * Returns null when ref is null, the list is empty, or ref is not an element of this list.
     */
    public Element insertAfter(Element ref, Object _new) {
        if (ref == null)
            return null;
        if (last == null) {
            System.err.println("Internal error: list start is null.");
            return null;
        }
        // Membership is checked by identity in linear time.
        for (Element le = start; le != null; le = le.next) {
            if (le == ref) {
                Element newLe = new Element(_new);
                newLe.previous = ref;
                newLe.next = ref.next;
                if (ref.next != null)
                    ref.next.previous = newLe;
                ref.next = newLe;

                // Inserting after the tail makes the new element the tail.
                if (ref == last)
                    last = newLe;
                count++;
                return newLe;
            }
        }
        return null;
    }

    public Element insertBefore(Element ref, Object _new) {
        if (ref == null)
            return null;
        if (last == null) {
            System.err.println("Internal error: list start is null.");
            return null;
        }
        for (Element le = start; le != null; le = le.next) {
            if (le == ref) {
                Element newLe = new Element(_new);
                newLe.next = ref;
                newLe.previous = ref.previous;
                if (ref.previous != null)
                    ref.previous.next = newLe;
                ref.previous = newLe;

                if (ref == start)
                    start = newLe;
                count++;
                return newLe;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return (getCount() == 0);
    }

    /**
     * Example: in A,B,C removing B links A.next to C and C.previous to A; removing the only
     * element sets both start and last to null.
     */
    public void remove(Element re) {
        if (re == null)
            return;
        if (last == null) {
            System.err.println("Internal error: list start is null.");
            return;
        }
        for (Element le = start; le != null; le = le.next) {
            if (le == re) {
                if (le == start)
                    start = le.next;
                if (le == last)
                    last = le.previous;
                if (le.previous != null)
                    le.previous.next = le.next;
                if (le.next != null)
                    le.next.previous = le.previous;
                count--;
                return;
            }
        }
    }

    /**
     * An index outside 0..count-1 removes nothing.
     */
    public void removeAt(int index) {
        Enumeration list = getList();
        int i = 0;
        while (list.hasMoreElements()) {
            Element e = list.nextElement();
            if (i == index) {
                remove(e);
                return;
            }
            i++;
        }
    }

    /**
     * Keeps the element and its position and swaps only its payload.
     */
    public void replace(Element e, Object _new) {
        if (e == null)
            return;
        if (last == null) {
            System.err.println("Internal error: list start is null.");
            return;
        }
        for (Element le = start; le != null; le = le.next) {
            if (le == e) {
                le.listedObject = _new;
                return;
            }
        }
    }
}
