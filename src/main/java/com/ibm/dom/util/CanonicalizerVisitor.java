/*
 * Sorts an index array by the strings it points to, using an in-place heap sort that leaves keys
 * untouched; equal keys may end up in any order.
 */
package com.ibm.dom.util;

/**
 * Sorting helper of the canonicalizer.
 */
public class CanonicalizerVisitor {

    /**
     * Permutes indices[0..len) so that keys[indices[i]] are in ascending order.
     */
    public static void heapSort(int[] indices, String[] keys, int len) {
        // Builds a max-heap, working from the last parent down to the root.
        for (int i = len / 2 - 1; i >= 0; i--)
            siftDown(indices, keys, i, len);
        for (int end = len - 1; end > 0; end--) {
            // Moves the largest key to the end, then sifts the new root down within the shrunk
            // heap.
            int t = indices[0]; indices[0] = indices[end]; indices[end] = t;
            siftDown(indices, keys, 0, end);
        }
    }

    private static void siftDown(int[] indices, String[] keys, int i, int len) {
        while (2 * i + 1 < len) {
            int child = 2 * i + 1;
            if (child + 1 < len && keys[indices[child + 1]].compareTo(keys[indices[child]]) > 0) child++;
            if (keys[indices[i]].compareTo(keys[indices[child]]) >= 0) return;
            int t = indices[i]; indices[i] = indices[child]; indices[child] = t;
            i = child;
        }
    }
}
