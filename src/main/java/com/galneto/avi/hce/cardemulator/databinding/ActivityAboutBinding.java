/*
 * Binds the about screen to two nullable strings, a version and a user, and shows them in two text
 * views as "Version: ..." and "User: ...". The constructor finds every view once through
 * mapBindings. Each setter records in a bit mask which value changed and asks for a rebind, and
 * executeBindings later reads and clears that mask so it updates only the affected text views.
 * Setters and the rebind pass share the mask, so every read or write of it holds a lock on this
 * object.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.R;

public class ActivityAboutBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // These views receive no values, so they are found by id and placed in slots 3 to 5 of the
        // bindings array. Slots 0 to 2 hold the root and the two text views that are written to.
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.imageView, 4);
        sViewsWithIds.put(R.id.textView2, 5);
    }

    @NonNull
    public final Toolbar appBar;
    @NonNull
    public final ImageView imageView;
    @Nullable
    private String mUser;
    @Nullable
    private String mVersion;
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    public final TextView textUsername;
    @NonNull
    public final TextView textVersion;
    @NonNull
    public final TextView textView2;

    public ActivityAboutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array has six slots, one for each view above, and each cast below relies on its slot
        // holding that view type.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.appBar = (Toolbar) bindings[3];
        this.imageView = (ImageView) bindings[4];
        this.mboundView0 = (RelativeLayout) bindings[0];
        // The tags on the root and on the text views that are written to are cleared once those
        // views are found, and setRootTag then links the root back to this binding.
        this.mboundView0.setTag(null);
        this.textUsername = (TextView) bindings[2];
        this.textUsername.setTag(null);
        this.textVersion = (TextView) bindings[1];
        this.textVersion.setTag(null);
        this.textView2 = (TextView) bindings[5];
        setRootTag(root);
        // Starts with a full refresh pending, so the first pass fills both text views even if no
        // setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 means a full refresh. Both masks in executeBindings include it, so both text
            // views are rewritten.
            mDirtyFlags = 0x4L;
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
        // Any other id leaves the state as it is and returns false, so the caller can tell that
        // this binding did not take the variable.
        if (3 == variableId) {
            setVersion((String) variable);
        } else if (1 == variableId) {
            setUser((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setVersion(@Nullable String Version) {
        this.mVersion = Version;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Nullable
    public String getVersion() {
        return mVersion;
    }
    public void setUser(@Nullable String User) {
        this.mUser = User;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Nullable
    public String getUser() {
        return mUser;
    }

    /**
     * The superclass was given zero observed fields, so there is never a field change to act on.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The mask is copied and cleared while the lock is held. A setter that runs during
            // this pass therefore sets a fresh bit and causes another rebind instead of being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String version = mVersion;
        String user = mUser;
        String javaLangStringUserUser = null;
        String javaLangStringVersionVersion = null;

        // 0x5 is the version bit or the full-refresh bit. For example, after setUser("ann") alone
        // the mask is 0x2. Since 0x2 & 0x5 is 0, the version text stays as it was, and since 0x2 &
        // 0x6 is 2, textUsername becomes "User: ann". A null user becomes "User: null" through
        // string concatenation.
        if ((dirtyFlags & 0x5L) != 0) {
            javaLangStringVersionVersion = "Version: " + version;
        }
        if ((dirtyFlags & 0x6L) != 0) {
            javaLangStringUserUser = "User: " + user;
        }
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.textUsername, javaLangStringUserUser);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.textVersion, javaLangStringVersionVersion);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityAboutBinding)DataBindingUtil.<ActivityAboutBinding>inflate(inflater, com.galneto.avi.hce.cardemulator.R.layout.activity_about, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.galneto.avi.hce.cardemulator.R.layout.activity_about, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityAboutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAboutBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The view must carry this layout's tag. A view from any other layout is rejected with a
        // RuntimeException before the constructor casts anything.
        if (!"layout/activity_about_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityAboutBinding(bindingComponent, view);
    }
}
