/*
 * Finds the wizard screen's views (a step strip, a pager, a divider, and previous and next
 * buttons) and exposes them as fields. No values are bound to them. The dirty-flag bookkeeping
 * still runs, so the base class sees one pending pass after construction, but executeBindings only
 * clears the mask and writes nothing to the views.
 */
package com.galneto.avi.hce.cardemulator.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.wizard.ui.StepPagerStrip;

public class ActivityWizardBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Every child view here is found by id. Slot 0 of the six-slot bindings array is the root
        // layout.
        sViewsWithIds.put(R.id.strip, 1);
        sViewsWithIds.put(R.id.pager, 2);
        sViewsWithIds.put(R.id.divider, 3);
        sViewsWithIds.put(R.id.prev_button, 4);
        sViewsWithIds.put(R.id.next_button, 5);
    }

    @NonNull
    public final View divider;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final Button nextButton;
    @NonNull
    public final ViewPager pager;
    @NonNull
    public final Button prevButton;
    @NonNull
    public final StepPagerStrip strip;

    public ActivityWizardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Each cast below assumes its slot holds the view type named. If a view under one of these
        // ids has another type, a ClassCastException is thrown here.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.divider = (View) bindings[3];
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.nextButton = (Button) bindings[5];
        this.pager = (ViewPager) bindings[2];
        this.prevButton = (Button) bindings[4];
        this.strip = (StepPagerStrip) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the full-refresh bit and the only bit this class ever sets.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // This is true only between invalidateAll and the next executeBindings, because no setter
        // sets any bit.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Returns true for any id without storing anything, because this binding has no variables
        // to assign.
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Reading and clearing the mask is the whole pass, and the copied value is not used
            // afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    @NonNull
    public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityWizardBinding)DataBindingUtil.<ActivityWizardBinding>inflate(inflater, com.galneto.avi.hce.cardemulator.R.layout.activity_wizard, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent and without attaching it, then checks the layout tag through
        // bind.
        return bind(inflater.inflate(com.galneto.avi.hce.cardemulator.R.layout.activity_wizard, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityWizardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityWizardBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/activity_wizard_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityWizardBinding(bindingComponent, view);
    }
}
