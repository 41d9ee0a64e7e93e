package com.galneto.avi.hce.cardemulator;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.galneto.avi.hce.cardemulator.databinding.ActivityWizardBinding;
import com.galneto.avi.hce.cardemulator.wizard.RegistrationWizardModel;
import com.galneto.avi.hce.cardemulator.wizard.model.AbstractWizardModel;
import com.galneto.avi.hce.cardemulator.wizard.model.ModelCallbacks;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.ui.PageFragmentCallbacks;

import java.util.List;

/**
 * The registration wizard: one page at a time of the sign-up or log-in sequence, with Previous and
 * Next; Next on the completed last page opens the cards screen.
 */
public class WizardActivity extends AppCompatActivity implements PageFragmentCallbacks, ModelCallbacks {

    private ActivityWizardBinding mBinding;
    private AbstractWizardModel mWizardModel;
    private List<Page> mCurrentPageSequence;
    private WizardPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model exists before super.onCreate, where restored fragments look up their pages.
        mWizardModel = new RegistrationWizardModel(this);
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_wizard);

        mWizardModel.registerListener(this);
        mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        mBinding.pager.setAdapter(mPagerAdapter);
        mBinding.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mBinding.strip.setCurrentPage(position);
                updateBottomBar();
            }
        });

        mBinding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = mBinding.pager.getCurrentItem();
                if (position == mCurrentPageSequence.size() - 1) {
                    // The last page (registration) is completed: the wizard is done.
                    startActivity(new Intent(WizardActivity.this, MainActivity.class));
                    finish();
                } else {
                    mBinding.pager.setCurrentItem(position + 1);
                }
            }
        });

        mBinding.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBinding.pager.setCurrentItem(mBinding.pager.getCurrentItem() - 1);
            }
        });

        onPageTreeChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWizardModel.unregisterListener(this);
    }

    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        mPagerAdapter.notifyDataSetChanged();
        mBinding.strip.setPageCount(mCurrentPageSequence.size());
        updateBottomBar();
    }

    @Override
    public void onPageDataChanged(Page page) {
        if (page.isRequired() && recalculateCutOffPage()) {
            mPagerAdapter.notifyDataSetChanged();
        }
        updateBottomBar();
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return mWizardModel;
    }

    @Override
    public void onNextPage() {
        mBinding.pager.setCurrentItem(mBinding.pager.getCurrentItem() + 1);
    }

    /**
     * Next is disabled while the current page is required and not completed.
     */
    private void updateBottomBar() {
        int position = mBinding.pager.getCurrentItem();
        Page page = mCurrentPageSequence.get(position);
        mBinding.nextButton.setEnabled(!page.isRequired() || page.isCompleted());
        mBinding.nextButton.setText(position == mCurrentPageSequence.size() - 1 ? R.string.button_finish : R.string.button_next);
        mBinding.prevButton.setEnabled(position > 0);
    }

    /**
     * The pager ends at the first required page that is not completed, so that it cannot be swiped
     * past.
     *
     * @return true when the end moved
     */
    private boolean recalculateCutOffPage() {
        int cutOffPage = mCurrentPageSequence.size();
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i + 1;
                break;
            }
        }

        if (mPagerAdapter.mCutOffPage != cutOffPage) {
            mPagerAdapter.mCutOffPage = cutOffPage;
            return true;
        }
        return false;
    }

    private class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mCurrentPageSequence.get(position).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // The current page keeps its place; the others are made again from the current sequence.
            return object == mPrimaryItem ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            return Math.min(mCutOffPage, mCurrentPageSequence.size());
        }
    }
}
