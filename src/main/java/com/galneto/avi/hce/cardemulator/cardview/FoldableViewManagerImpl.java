package com.galneto.avi.hce.cardemulator.cardview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.layout.UnfoldableView;
import com.galneto.avi.hce.cardemulator.layout.shading.GlanceFoldShading;

/**
 * This class takes care of the opening and folding back of a card and the formatting of the unfoldable view
 */
public class FoldableViewManagerImpl implements FoldableViewManager {

    public static final String FOLDABLEVIEW_INTENT = "unfoldable-view-broadcast";
    public static final String FOLDABLE_VIEW_EXTRA = "unfolding";

    private View mListTouchInterceptor;
    private View mDetailsLayout;
    private UnfoldableView mUnfoldableView;
    private CardView mLastOpened;
    private Activity mActivity;

    public FoldableViewManagerImpl(Activity activity, UnfoldableView unfoldableView,
            View listTouchInterceptor, View detailsLayout) {
        mUnfoldableView = unfoldableView;
        mActivity = activity;
        mListTouchInterceptor = listTouchInterceptor;
        mDetailsLayout = detailsLayout;

        // Setup the unfoldable view
        initializeViews();
    }

    private void initializeViews() {

        // Make listTouchInterceptor not clickable and detailsLayout not visible initially:
        mListTouchInterceptor.setClickable(false);
        mDetailsLayout.setVisibility(View.INVISIBLE);

        // Unfoldable view set up methods
        setUpUnfoldableView();
    }

    /**
     * Sets the fold shading and the folding listener of the unfoldable view.
     */
    private void setUpUnfoldableView() {
        final Bitmap glance = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.unfold_glance);
        mUnfoldableView.setFoldShading(new GlanceFoldShading(mActivity, glance));

        // Setup some extra's to make it all look nicer :-)
        mUnfoldableView.setOnFoldingListener(new UnfoldableView.SimpleFoldingListener() {

            // The parent of the last opened card:
            View coverView;

            @Override
            public void onUnfolding(UnfoldableView unfoldableView) {
                // Set the background of the parent to the app background:
                coverView = ((View) mLastOpened.getParent());
                coverView.setBackground(mActivity.getResources().getDrawable(R.drawable.background_app));

                mListTouchInterceptor.setClickable(true);

                //Get the supportActionBar and set backButton
                AppCompatActivity aca = AppCompatActivity.class.cast(mActivity);
                aca.getSupportActionBar()
                        .setDisplayHomeAsUpEnabled(true);

                mDetailsLayout.setVisibility(View.VISIBLE);

                // Send local broadcast with the unfolding state
                sendMessage(true);
            }

            @Override
            public void onUnfolded(UnfoldableView unfoldableView) {
                mListTouchInterceptor.setClickable(false);
            }

            @Override
            public void onFoldingBack(UnfoldableView unfoldableView) {
                mListTouchInterceptor.setClickable(true);

                //Get the supportActionBar and remove backButton
                AppCompatActivity aca = AppCompatActivity.class.cast(mActivity);
                aca.getSupportActionBar()
                        .setDisplayHomeAsUpEnabled(false);

                //Set title back to AppName:
                aca.setTitle(R.string.app_name);
            }

            @Override
            public void onFoldedBack(UnfoldableView unfoldableView) {
                mListTouchInterceptor.setClickable(false);
                coverView.setBackgroundColor(mActivity.getResources().getColor(
                        android.R.color.transparent));
                mDetailsLayout.setVisibility(View.INVISIBLE);
                // Send local broadcast with the unfolding state:
                sendMessage(false);
            }
        });
    }

    private void sendMessage(boolean unfolding) {
        Intent intent = new Intent(FOLDABLEVIEW_INTENT);
        intent.putExtra(FOLDABLE_VIEW_EXTRA, unfolding);
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(
                intent);
    }

    @Override
    public void unfold(View coverView) {
        mUnfoldableView.unfold(coverView, mDetailsLayout);
    }

    @Override
    public void foldBack() {
        mUnfoldableView.foldBack();
    }

    @Override
    public void setLastOpened(CardView lastOpened) {
        mLastOpened = lastOpened;
    }

    @Override
    public boolean isOpened() {
        return mUnfoldableView.isUnfolded();
    }
}
