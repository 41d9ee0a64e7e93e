/*
 * Holds an ordered list of pages and acts as a tree node itself, passing key lookups and
 * flattening to each child page in list order.
 */
package com.galneto.avi.hce.cardemulator.wizard.model;

import java.util.ArrayList;
import java.util.Arrays;

public class PageList extends ArrayList<Page> implements PageTreeNode {
    public PageList() {
    }

    public PageList(Page... pages) {
        addAll(Arrays.asList(pages));
    }

    @Override
    public Page findByKey(String key) {
        Page page;
        // Returns the first match in list order, or null when the list is empty or no child has
        // the key.
        for (Page childPage : this) {
            page = childPage.findByKey(key);
            if (page != null) {
                return page;
            }
        }

        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page childPage : this) {
            childPage.flattenCurrentPageSequence(dest);
        }
    }
}
