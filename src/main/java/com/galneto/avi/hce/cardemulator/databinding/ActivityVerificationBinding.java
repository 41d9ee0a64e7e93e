/*
 * Wraps the activity_verification layout so callers get its three views without looking them up by
 * id. Each inflate and bind path ends in the constructor. The constructor uses mapBindings to
 * gather the root and the views listed in sViewsWithIds into an array of four, and casts each slot
 * into its field. It then marks the binding dirty and asks for a rebind. Because the layout binds
 * no expressions, executeBindings only clears the dirty flag.
 */
package com.galneto.avi.hce.cardemulator.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galneto.avi.hce.cardemulator.R;

/**
 * Binds activity_verification; it has no variables and only exposes the toolbar, the code field
 * and the confirm button.
 */
public class ActivityVerificationBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // These views take indices 1 to 3, and index 0 is the root LinearLayout.
        sViewsWithIds.put(R.id.app_bar, 1);
        sViewsWithIds.put(R.id.txt_verification, 2);
        sViewsWithIds.put(R.id.btn_confirm, 3);
    }

    @NonNull
    public final Toolbar appBar;
    @NonNull
    public final Button btnConfirm;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final EditText txtVerification;

    public ActivityVerificationBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count of 4 must cover every index in sViewsWithIds plus the root at 0; a view given
        // index 4 or higher would not fit the array.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.appBar = (Toolbar) bindings[1];
        this.btnConfirm = (Button) bindings[3];
        this.mboundView0 = (LinearLayout) bindings[0];
        // The layout tag that bind checks is cleared here, and setRootTag then attaches this
        // binding to the root view.
        this.mboundView0.setTag(null);
        this.txtVerification = (EditText) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A single bit is enough because the layout has no variables. hasPendingBindings
            // reports true until executeBindings resets the flag to 0.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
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
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so a field change never leads to a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and reset under the same lock that invalidateAll uses, so a
        // concurrent invalidation is not lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    @NonNull
    public static ActivityVerificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityVerificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and adds it to root only when attachToRoot is true.
        return (ActivityVerificationBinding)DataBindingUtil.<ActivityVerificationBinding>inflate(inflater, com.galneto.avi.hce.cardemulator.R.layout.activity_verification, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityVerificationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityVerificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The layout is inflated with no parent and left unattached. It then passes through bind,
        // so its layout tag is checked.
        return bind(inflater.inflate(com.galneto.avi.hce.cardemulator.R.layout.activity_verification, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityVerificationBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityVerificationBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Accepts only a view tagged "layout/activity_verification_0"; any other view throws a
        // RuntimeException.
        if (!"layout/activity_verification_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityVerificationBinding(bindingComponent, view);
    }
}
