package com.galneto.avi.hce.cardemulator.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the wizard: its title, the data entered on it and whether it must be completed before
 * the user can go on.
 */
public abstract class Page implements PageTreeNode {
    protected ModelCallbacks mCallbacks;

    /**
     * Entered values, stored under each page's *_DATA_KEY constants.
     */
    protected Bundle mData = new Bundle();
    protected String mTitle;
    protected boolean mRequired = false;
    /**
     * Set for pages of a branch, so that pages with the same title on two branches keep apart.
     */
    protected String mParentKey;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    @Override
    public Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    public abstract Fragment createFragment();

    public String getKey() {
        return (mParentKey != null) ? mParentKey + ":" + mTitle : mTitle;
    }

    /**
     * @param dest Gets all the items for the page that are relevant; a page without items adds none
     */
    public void getPageItems(List<PageItem> dest) {
    }

    public boolean isCompleted() {
        return true;
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }
}
