package com.galneto.avi.hce.cardemulator.wizard.model;

/**
 * The callbacks that need to be implemented for a wizard
 */
public interface ModelCallbacks {
    /**
     * Called when the data of a single page changes.
     */
    void onPageDataChanged(Page page);

    /**
     * Called when the set or order of pages may have changed.
     */
    void onPageTreeChanged();
}
