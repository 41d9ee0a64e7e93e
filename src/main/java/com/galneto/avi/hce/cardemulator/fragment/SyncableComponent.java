/*
 * Views that CardsFragment refreshes through sync after data or selection changes.
 */
package com.galneto.avi.hce.cardemulator.fragment;

public interface SyncableComponent {

    void sync();
}
