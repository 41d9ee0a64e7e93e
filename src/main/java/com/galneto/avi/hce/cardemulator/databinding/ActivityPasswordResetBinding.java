/*
 * Binds the password reset screen to one nullable username, which is shown in a single text view.
 * The toolbar and the confirm button are only found by id so that callers can use them.
 * setUsername sets a dirty bit and asks for a rebind, and executeBindings reads and clears the bit
 * mask under a lock on this object, then copies the username into the text view when the bit is
 * set.
 */
package com.galneto.avi.hce.cardemulator.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.R;

public class ActivityPasswordResetBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The views found by id fill slots 2 and 3. Slot 0 is the root layout and slot 1 is the
        // username text view, which is why the array below has four slots.
        sViewsWithIds.put(R.id.app_bar, 2);
        sViewsWithIds.put(R.id.button_confirm_password_reset, 3);
    }

    @NonNull
    public final RelativeLayout activityPasswordReset;
    @NonNull
    public final Toolbar appBar;
    @NonNull
    public final Button buttonConfirmPasswordReset;
    @Nullable
    private String mUsername;
    @NonNull
    public final TextView passwordResetUsername;

    public ActivityPasswordResetBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.activityPasswordReset = (RelativeLayout) bindings[0];
        // Only the root and the text view that is written to have their tags cleared. The views
        // found by id keep their tags.
        this.activityPasswordReset.setTag(null);
        this.appBar = (Toolbar) bindings[2];
        this.buttonConfirmPasswordReset = (Button) bindings[3];
        this.passwordResetUsername = (TextView) bindings[1];
        this.passwordResetUsername.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the full-refresh bit. Together with 0x1 for the username it gives the mask
            // 0x3 that executeBindings tests.
            mDirtyFlags = 0x2L;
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
        // Only id 2 is handled. Any other id returns false and changes nothing.
        if (2 == variableId) {
            setUsername((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setUsername(@Nullable String Username) {
        this.mUsername = Username;
        synchronized (this) {
            // OR-ing the bit in keeps a pending full refresh from being overwritten.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Nullable
    public String getUsername() {
        return mUsername;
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
            // Because the mask is cleared inside the lock, a setUsername that runs at the same
            // time sets its bit afterwards and schedules another pass.
            mDirtyFlags = 0;
        }
        String username = mUsername;

        // A null username is handed to TextViewBindingAdapter as it is, with no placeholder text.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.passwordResetUsername, username);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    @NonNull
    public static ActivityPasswordResetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityPasswordResetBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityPasswordResetBinding)DataBindingUtil.<ActivityPasswordResetBinding>inflate(inflater, com.galneto.avi.hce.cardemulator.R.layout.activity_password_reset, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityPasswordResetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityPasswordResetBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.galneto.avi.hce.cardemulator.R.layout.activity_password_reset, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityPasswordResetBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityPasswordResetBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Throws a RuntimeException when the view lacks this layout's tag, so a wrong layout fails
        // here rather than at a later cast.
        if (!"layout/activity_password_reset_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityPasswordResetBinding(bindingComponent, view);
    }
}
