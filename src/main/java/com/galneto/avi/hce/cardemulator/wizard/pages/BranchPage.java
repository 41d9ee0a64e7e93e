package com.galneto.avi.hce.cardemulator.wizard.pages;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.galneto.avi.hce.cardemulator.wizard.model.ModelCallbacks;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.model.PageList;
import com.galneto.avi.hce.cardemulator.wizard.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A page where the user picks one choice; the pages of the chosen branch follow it.
 */
public class BranchPage extends Page {
    public static final String CHOICE_DATA_KEY = "choice";

    private List<String> mChoices = new ArrayList<>();
    private List<PageList> mBranches = new ArrayList<>();

    public BranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    /**
     * @param choice The title of the branch
     * @param pages  The pages that follow when this choice is picked
     * @return this page instance
     */
    public BranchPage addBranch(String choice, Page... pages) {
        PageList childPageList = new PageList(pages);
        for (Page page : childPageList) {
            page.setParentKey(choice);
        }
        mChoices.add(choice);
        mBranches.add(childPageList);
        return this;
    }

    public List<String> getChoices() {
        return mChoices;
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }

        for (PageList branch : mBranches) {
            Page found = branch.findByKey(key);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        int chosen = mChoices.indexOf(mData.getString(CHOICE_DATA_KEY));
        if (chosen != -1) {
            mBranches.get(chosen).flattenCurrentPageSequence(dest);
        }
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.create(getKey());
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(CHOICE_DATA_KEY));
    }

    @Override
    public void notifyDataChanged() {
        // A new choice changes the pages that follow.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }
}
