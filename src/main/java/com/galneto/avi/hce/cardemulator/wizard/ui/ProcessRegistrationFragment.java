package com.galneto.avi.hce.cardemulator.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.connection.ConnectionManagerImpl;
import com.galneto.avi.hce.cardemulator.wizard.model.AbstractWizardModel;
import com.galneto.avi.hce.cardemulator.wizard.model.Page;
import com.galneto.avi.hce.cardemulator.wizard.model.PageItem;
import com.galneto.avi.hce.cardemulator.wizard.pages.ProcessRegistrationPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.InvalidUserLoginException;
import alletor.nedapaccess.com.exception.LoginRequiredException;
import alletor.nedapaccess.com.exception.UserAlreadyExistsException;
import alletor.nedapaccess.com.user.Credentials;
import alletor.nedapaccess.com.user.RegistrationInformation;

import timber.log.Timber;

/**
 * A fragment representing a page in the wizard that handles the processing of the registration/login details entered by the user.
 */
public class ProcessRegistrationFragment extends Fragment {
    private static final String ARG_KEY = "key";

    /**
     * Set by create() and shared by every instance. CheckInternetTask reads it, so create() must
     * have run before a timed-out request is handled.
     */
    private static ConnectionManagerImpl connectionManager;
    private static boolean signup;

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private ProcessRegistrationPage mPage;

    private ProgressBar progressBar;
    private TextView successText;
    private TextView failedText;

    /**
     * Creates a new ProcessRegistrationFragment.
     *
     * @param key      The key of the page.
     * @param isSignup True, if user is registering (signing up). False, if user only wants to login.
     * @param context  The context used for the connection manager.
     * @return A new instance of ProcessRegistrationFragment.
     */
    public static ProcessRegistrationFragment create(String key, boolean isSignup, Context context) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        ProcessRegistrationFragment fragment = new ProcessRegistrationFragment();
        fragment.setArguments(args);

        // Static field: each call replaces the manager used by all existing instances.
        connectionManager = new ConnectionManagerImpl(context);
        signup = isSignup;

        return fragment;
    }

    public ProcessRegistrationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mCallbacks is set here. The page stored under this key
        // must be a ProcessRegistrationPage or the cast throws.
        mKey = getArguments().getString(ARG_KEY);
        mPage = (ProcessRegistrationPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_process_registration, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        // Kept as fields because the worker threads and CheckInternetTask update these views later
        // on the UI thread.
        progressBar = ProgressBar.class.cast(rootView.findViewById(R.id.progressBar));
        successText = TextView.class.cast(rootView.findViewById(R.id.registrationSuccess));
        failedText = TextView.class.cast(rootView.findViewById(R.id.registrationFailed));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both result texts start hidden each time the fragment starts; the handlers below show
        // one of them.
        successText.setVisibility(View.INVISIBLE);
        failedText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time instead of at the first callback.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    /**
     * Helper method that searches a list of pageItems for items with a certain title and returns their entered value, or null if not found.
     *
     * @param title     The name of the item.
     * @param pageItems The list of items.
     * @return The entered value for that item, or null if not found.
     */
    private String find(String title, List<PageItem> pageItems) {
        // The first item with a matching title wins. Items with a null title never match, and a
        // title that is absent yields null.
        for (PageItem pi : pageItems) {
            if (title.equals( pi.getTitle() ) ) {
                return pi.getDisplayValue();
            }
        }
        return null;
    }

    /**
     * Retrieves the entered registration details from the wizard.
     *
     * @param pageItems The list of items.
     * @return The RegistrationInformation object filled with the entered data.
     */
    private RegistrationInformation createRegistration(List<PageItem> pageItems) {
        RegistrationInformation registration = new RegistrationInformation();

        // These titles must match the wizard's item titles exactly. A missing item leaves its
        // field null, and registerOrLogin treats a null firstName as a login.
        registration.firstName = find("First Name", pageItems);
        registration.lastName = find("Last Name", pageItems);
        registration.emailAddress = find("Email Address", pageItems);
        registration.password = find("Password", pageItems);

        return registration;
    }

    /**
     * Stops the progress bar and marks the step (registration) as completed.
     * @param delay    Delay in ms; currently not applied.
     */
    private void registrationComplete(long delay) {
        // Called from worker threads, so UI changes are posted to the main thread, where they are
        // skipped once the fragment is no longer attached.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the user has left the wizard.
                if (!isAdded()) {
                    return;
                }
                progressBar.setProgress(100);
                progressBar.setIndeterminate(false);

                failedText.setVisibility(View.INVISIBLE);
                successText.setVisibility(View.VISIBLE);

                // onDetach clears mCallbacks, so the page is marked completed only while the
                // fragment is attached.
                if (mCallbacks != null) {
                    mPage.setCompleted(true);
                    mPage.notifyDataChanged();
                }
            }
        });
    }

    /**
     * Checks if we must register a new user account or if we must login with an existing account.
     */
    private void registerOrLogin() {
        // A stored username means the account is already set up, so the step completes without any
        // network call.
        if (AlleTor.getExistingInstance().getUserService().getUsername() != null) {
            registrationComplete(0);
            return;
        }

        AbstractWizardModel mWizardModel = mCallbacks.onGetModel();
        List<PageItem> pageItems = new ArrayList<>();

        // Only pages in the current sequence are collected. Items on pages outside it are never
        // searched.
        for (Page pi : mWizardModel.getCurrentPageSequence()) {
            pi.getPageItems(pageItems);
        }

        final RegistrationInformation registrationInformation = createRegistration(pageItems);

        // Decision order: if already logged in, only sync. If there is no first name, log in and
        // then sync. Otherwise register, then log in, then sync.
        if (AlleTor.getExistingInstance().getUserService().isLoggedIn()) {
            synchroniseIdentities();
        } else if (registrationInformation.firstName == null) {
            login(registrationInformation);
        } else {
            register(registrationInformation);
        }
    }

    /**
     * Registers a new user's account.
     * @param registrationInformation The registration information as entered by the user in the wizard.
     */
    private void register(final RegistrationInformation registrationInformation) {
        // register, login and sync each block on their Future in a thread of their own, then start
        // the next step or hand the failure to the matching handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Future<Void> registerResult = AlleTor.getExistingInstance().getUserService().register(registrationInformation);

                try {
                    // get() blocks until the SDK finishes. SDK failures arrive wrapped in
                    // ExecutionException and are unwrapped before they are handled.
                    registerResult.get();
                    // login() starts its own thread; this thread ends after the call returns.
                    login(registrationInformation);
                } catch (InterruptedException e) {
                    //Registration failed
                    handleRegistrationError(e);
                } catch (ExecutionException e) {
                    //Registration failed
                    handleRegistrationError(e.getCause());
                }
            }
        }).start();
    }

    /**
     * Handles errors on registration by structuring an appropriate error message for the user to see.
     *
     * @param error The registration error.
     */
    private void handleRegistrationError(final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                progressBar.setProgress(100);
                progressBar.setIndeterminate(false);

                successText.setVisibility(View.INVISIBLE);

                if (error instanceof UserAlreadyExistsException) {
                    failedText.setText(getString(R.string.label_process_registration_failed)
                            + "\n\n" + getString(R.string.error_username_already_exists));
                } else if (error instanceof ConnectionTimedOutException) {
                    // A timeout sets no text here. CheckInternetTask sets it once the connectivity
                    // check finishes, while the view is already made visible below.
                    new CheckInternetTask((ConnectionTimedOutException) error).execute();
                } else {
                    // Other error:
                    Timber.w(error, "Exception on registration.");
                    failedText.setText(getString(R.string.label_process_registration_failed));
                }

                failedText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tries to login with the user's credentials (either registration or login details as entered in the wizard).
     *
     * @param credentials The credentials to use for logging in.
     */
    private void login(final Credentials credentials) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Receives the RegistrationInformation when called from register(), or the login
                // details entered in the wizard.
                Future<Void> loginResult = AlleTor.getExistingInstance().getUserService().login(credentials);

                try {
                    loginResult.get();
                    synchroniseIdentities();
                } catch (InterruptedException e) {
                    //Login failed
                    handleLoginError(e);
                } catch (ExecutionException e) {
                    //Login failed
                    handleLoginError(e.getCause());
                }
            }
        }).start();
    }

    /**
     * Handles errors on (MACE) login by structuring an appropriate error message for the user to see.
     *
     * @param error The login error.
     */
    private void handleLoginError(final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                progressBar.setProgress(100);
                progressBar.setIndeterminate(false);

                successText.setVisibility(View.INVISIBLE);

                if (error instanceof InvalidUserLoginException) {
                    failedText.setText(getString(R.string.label_process_login_failed) + "\n\n"
                            + getString(R.string.error_username_password));
                } else if (error instanceof ConnectionTimedOutException) {
                    new CheckInternetTask((ConnectionTimedOutException) error).execute();
                } else {
                    // Other error:
                    Timber.w(error, "Exception on login.");
                    failedText.setText(getString(R.string.label_process_registration_failed));
                }

                failedText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Synchronises the user's identities. This requires the user to be logged in.
     */
    private void synchroniseIdentities() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A LoginRequiredException from this call is handled like any other sync
                    // failure.
                    Future<Void> identitySyncResponse = AlleTor.getExistingInstance().getIdentityService().synchronizeIdentities();
                    identitySyncResponse.get();
                    registrationComplete(0);
                } catch (LoginRequiredException e) {
                    handleSynchronizationError(e);
                } catch (InterruptedException e) {
                    //Thread execution interrupted
                    handleSynchronizationError(e);
                } catch (ExecutionException e) {
                    //Synchronization failed on SDK level.
                    handleSynchronizationError(e.getCause());
                }
            }
        }).start();
    }

    /**
     * Handles errors on the synchronization of the user's identities by structuring an appropriate error message for the user to see.
     *
     * @param error The synchronization error.
     */
    private void handleSynchronizationError(final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                progressBar.setProgress(100);
                progressBar.setIndeterminate(false);

                successText.setVisibility(View.INVISIBLE);

                if (error instanceof ConnectionTimedOutException) {
                    new CheckInternetTask((ConnectionTimedOutException) error).execute();
                } else {
                    // Other error:
                    Timber.w(error, "Exception on synchronise Identities.");
                    failedText.setText(getString(R.string.label_process_registration_failed));
                }

                failedText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The flow runs every time the page becomes visible, so returning to it starts it again.
        // After a username is stored, it completes at once.
        if (isVisibleToUser) {
            registerOrLogin();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late completion no longer marks the page.
        mCallbacks = null;
    }

    /**
     * An AsyncTask that checks in the background whether an internet connection is available.
     */
    private class CheckInternetTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Used only for logging when the internet is reachable but the server timed out.
         */
        private final ConnectionTimedOutException connectionTimedOutException;

        public CheckInternetTask(ConnectionTimedOutException connectionTimedOutException) {
            this.connectionTimedOutException = connectionTimedOutException;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, so the check may block.
            return connectionManager.hasActiveInternetConnection();
        }

        @Override
        protected void onPostExecute(Boolean hasInternetConnection) {
            if (!isAdded()) {
                return;
            }
            // Both branches only set the text. The calling handler has already made failedText
            // visible.
            if (!hasInternetConnection) {
                failedText.setText(getString(R.string.label_process_registration_failed) + "\n\n"
                        + getString(R.string.label_process_no_internet));
            } else {
                Timber.w(connectionTimedOutException, "Internet is available, but connection to the MACE server times out.");

                failedText.setText(getString(R.string.label_process_registration_failed));
            }
        }
    };
}
