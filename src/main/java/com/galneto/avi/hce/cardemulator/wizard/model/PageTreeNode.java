/*
 * Lets a page tree be searched by key and flattened in order.
 */
package com.galneto.avi.hce.cardemulator.wizard.model;

import java.util.ArrayList;

public interface PageTreeNode {
    Page findByKey(String key);

    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
