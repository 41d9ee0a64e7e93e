/*
 * Interface for opening a card's details view by unfolding it, and folding it back.
 */
package com.galneto.avi.hce.cardemulator.cardview;

import android.support.v7.widget.CardView;
import android.view.View;

public interface FoldableViewManager {

    void unfold(View detailsView);

    void foldBack();

    void setLastOpened(CardView card);

    boolean isOpened();
}
