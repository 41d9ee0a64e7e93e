package com.galneto.avi.hce.cardemulator;

import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galneto.avi.hce.cardemulator.databinding.ActivityAboutBinding;

import alletor.nedapaccess.com.AlleTor;

import timber.log.Timber;

/**
 * Shows the app's version and the user signed in to the SDK.
 */
public class AboutActivity extends AppCompatActivity {

	private ActivityAboutBinding mBinding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinding = DataBindingUtil.setContentView(this, R.layout.activity_about);

		try {
			mBinding.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Timber.w(e, "Version of the app not found.");
		}
		mBinding.setUser(AlleTor.getExistingInstance().getUserService().getUsername());

		setSupportActionBar(mBinding.appBar);
		mBinding.appBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		mBinding.appBar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
