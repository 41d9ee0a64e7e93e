/*
 * Drives a detail screen for one identity: a BLE toggle, an NFC toggle and a QR code image.
 * setActive binds the identity, registers this object for local broadcasts and sets both toggles
 * from the services' current state. Later changes arrive through onReceive, which passes each
 * event to a handler that updates a toggle only when the broadcast identity matches the bound one.
 * Button clicks start activation on background threads and block on the returned Future; the
 * toggles are then updated by the broadcasts that follow, not by the click code. sync builds the
 * QR bitmap off the UI thread and posts it back, so setActive with a non-null identity must come
 * before sync or any click.
 */
package com.galneto.avi.hce.cardemulator.cardview.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.QrCodeActivity;
import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.fragment.CardsFragment;
import com.galneto.avi.hce.cardemulator.fragment.SyncableComponent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.MaceBroadcasts;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.exception.IdentityRevokedException;
import alletor.nedapaccess.com.exception.IdentitySyncRequiredException;
import alletor.nedapaccess.com.exception.SecureStorageException;
import alletor.nedapaccess.com.identity.Identity;

import timber.log.Timber;

/**
 * Acts both as the receiver for the service broadcasts and as a component the surrounding screen
 * can ask to sync; the receiver is registered and unregistered only through setActive.
 */
public class CardDetailView extends BroadcastReceiver implements SyncableComponent
{
    private final CardView bleButtonContainer;
    private final CardView nfcButtonContainer;
    private final CheckBox bleButtonImage;
    private final CheckBox nfcButtonImage;
    private final TextView bleButtonText;
    private final TextView nfcButtonText;
    private final View qrCodeImage;
    private final Activity activity;
    /**
     * Holds the BLE label's color as first read in the constructor, so an enabled button can
     * return to it after it was greyed out.
     */
    private int defaultButtonTextColor;
    /**
     * Null means no identity is bound. The click paths and the NFC and BLE handlers read its uuid
     * without a null check, so they rely on setActive having bound an identity first.
     */
    private Identity currentIdentity;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so repeated setActive calls never
     * register the same receiver twice or unregister one that was never registered.
     */
    private boolean broadcastReceiverRegistered = false;

    public CardDetailView(final CardView bleButtonContainer, final CardView nfcButtonContainer, final View qrCodeImage, final TextView qrCodeExplanation, final Activity activity)
    {
        this.bleButtonContainer = bleButtonContainer;
        this.nfcButtonContainer = nfcButtonContainer;
        this.bleButtonImage = (CheckBox) this.bleButtonContainer.findViewById(R.id.ble_image);
        this.nfcButtonImage = (CheckBox) this.nfcButtonContainer.findViewById(R.id.nfc_image);
        this.bleButtonText = (TextView) this.bleButtonContainer.findViewById(R.id.ble_label);
        this.nfcButtonText = (TextView) this.nfcButtonContainer.findViewById(R.id.nfc_label);
        this.qrCodeImage = qrCodeImage;
        this.activity = activity;
        // Must run before setButtonEnabled below; otherwise a disabled BLE button would leave its
        // disabled color here as the default.
        this.defaultButtonTextColor = this.bleButtonText.getCurrentTextColor();

        /* Set the BLE button. */
        final boolean enableBleButton = AlleTor.getExistingInstance().getBLEService().bleSupported();
        // The button looks disabled when the device lacks BLE support, but the click listeners
        // below are still attached either way.
        setButtonEnabled(enableBleButton, this.bleButtonContainer, this.bleButtonImage, this.bleButtonText);
        final  View.OnClickListener bleButtonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setBleIdentityActive();
            }
        };
        // The listener goes on the checkbox as well because a clickable checkbox handles its own
        // taps, so a tap on the icon would not reach the container's listener.
        this.bleButtonContainer.setOnClickListener(bleButtonClickListener);
        this.bleButtonImage.setOnClickListener(bleButtonClickListener);

        /* Set the NFC button. */
        final boolean enableNfcButton = AlleTor.getExistingInstance().getNFCService().nfcSupported();
        setButtonEnabled(enableNfcButton, this.nfcButtonContainer, this.nfcButtonImage, this.nfcButtonText);
        final View.OnClickListener nfcButtonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setNfcIdentityActive();
            }
        };
        this.nfcButtonContainer.setOnClickListener(nfcButtonClickListener);
        this.nfcButtonImage.setOnClickListener(nfcButtonClickListener);
    }

    /**
     * Binds an identity, or unbinds with null. With a non-null identity it registers once and then
     * sets both toggles from the services' current state, which covers events sent before
     * registration. With null it only unregisters, and only if registered. currentIdentity is set
     * first because the handlers called below compare against it.
     */
    public void setActive(final Identity identity)
    {
        this.currentIdentity = identity;
        if (identity != null)
        {
            if (!this.broadcastReceiverRegistered)
            {
                // The flag is set before registering so that it stays true until a later
                // setActive(null) unregisters.
                this.broadcastReceiverRegistered = true;

                /* Register to receive the events. */
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MaceBroadcasts.NFC_IDENTITY_ACTIVATED);
                intentFilter.addAction(MaceBroadcasts.NFC_IDENTITY_DEACTIVATED);
                intentFilter.addAction(MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED);
                intentFilter.addAction(MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED);
                intentFilter.addAction(MaceBroadcasts.OFFLINE_IDENTITY_DISABLED);
                intentFilter.addAction(MaceBroadcasts.IDENTITY_REVOKED);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.activity);

                // LocalBroadcastManager delivers these broadcasts only within this process and on
                // the main thread, so onReceive can touch views directly.
                manager.registerReceiver(this, intentFilter);
            }

            /* Update the state of the card. */
            final String activeNFCIdentity = AlleTor.getExistingInstance().getNFCService().getActiveNFCIdentityUUID();
            // The null check comes first because no NFC identity may be active; in that case the
            // toggle is shown as deactivated.
            if (activeNFCIdentity != null && activeNFCIdentity.equals(identity.uuid))
            {
                identityNFCActivated(identity.uuid);
            }
            else
            {
                identityNFCDeactivated(identity.uuid);
            }

            boolean automaticBLEActive = false;
            final String activeBLEIdentity = AlleTor.getExistingInstance().getBLEService().getActiveBLEIdentityUUID();
            // The BLE toggle shows as on only when this identity holds BLE and automatic mode is
            // also running; if either condition fails, it shows as off.
            if (activeBLEIdentity != null
                     && activeBLEIdentity.equals(identity.uuid)
                     && AlleTor.getExistingInstance().getBLEService().isAutomaticBLEActive())
            {
                automaticBLEActive = true;
            }

            if (automaticBLEActive)
            {
                identityBLEAutomaticActivated(identity.uuid);
            }
            else
            {
                identityBLEAutomaticDeactivated(identity.uuid);
            }
        }
        else if (this.broadcastReceiverRegistered)
        {
            // Cleared before unregistering, which mirrors the order used at registration.
            this.broadcastReceiverRegistered = false;
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.activity);
            manager.unregisterReceiver(this);
        }
    }

    /**
     * Enable or disable a button.
     *
     * @param enabled The state of the button.
     * @param buttonContainer The container of the button.
     * @param checkImage The image in the container.
     * @param buttonLabel The label in the container.
     */
    private void setButtonEnabled(final boolean enabled, final CardView buttonContainer, final CheckBox checkImage, final TextView buttonLabel)
    {
        // Enabled restores white background, the saved default label color and full opacity;
        // disabled uses the disabled resource colors and drops the icon to 30 percent opacity, and
        // it also makes the checkbox neither enabled nor clickable.
        if (enabled)
        {
            checkImage.setEnabled(true);
            checkImage.setClickable(true);
            buttonContainer.setCardBackgroundColor(ContextCompat.getColor(this.activity, android.R.color.white));
            buttonLabel.setTextColor(this.defaultButtonTextColor);
            checkImage.setAlpha(1f);
        }
        else
        {
            checkImage.setEnabled(false);
            checkImage.setClickable(false);
            buttonContainer.setCardBackgroundColor(ContextCompat.getColor(this.activity, R.color.button_disabled));
            buttonLabel.setTextColor(ContextCompat.getColor(this.activity, R.color.text_button_disabled));
            checkImage.setAlpha(0.3f);
        }
    }

    @Override
    public void sync()
    {
        // Nothing is synced while no identity is bound, so a null identity never reaches the QR
        // request.
        if (this.currentIdentity != null)
        {
            syncQrCodeState();
        }
    }

    /**
     * Set the QR code of this identity.
     *
     */
    private void syncQrCodeState()
    {
        if (this.currentIdentity != null)
        {
            /* Determine the size of the displayable phone. */
            final WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            final Point point = new Point();
            display.getSize(point);
            // The size reported by getSize may exclude system decorations, so this is the usable
            // display area.
            final int width = point.x;
            final int height = point.y;

            /* Request a QR code. */
            final int size = Math.min(width, height) * 3 / 4;
            final String uuid = this.currentIdentity.uuid;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The uuid is taken when sync() is called, so a later setActive(null)
                        // does not reach this thread.
                        final Future<Bitmap> getQrCodeResponse = AlleTor.getExistingInstance().getQrService().getQRCode(uuid, size);
                        // get blocks until the bitmap is ready, which is why this runs on its own
                        // thread. If it is interrupted, only a warning is logged and the image
                        // keeps whatever bitmap it had before.
                        final Bitmap bitmap = getQrCodeResponse.get();
                        // setImageBitmap has to run on the UI thread, so the result is posted back
                        // through the activity.
                        CardDetailView.this.activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ImageView) CardDetailView.this.qrCodeImage).setImageBitmap(bitmap);
                            }
                        });
                    }
                    catch (final InterruptedException ex)
                    {
                        /* Log the failure. */
                        Timber.w(ex, "QR code creation interrupted.");
                    }
                    catch (final ExecutionException ex)
                    {
                        // The specific causes only choose the log message. Every failure path then
                        // blanks the image the same way.
                        if (ex.getCause() instanceof IdentityNotFoundException)
                        {
                            Timber.w(ex.getCause(), "Identity to request QR code for does not exist.");
                        }
                        else if (ex.getCause() instanceof IdentitySyncRequiredException)
                        {
                            Timber.w(ex.getCause(), "Identity to request QR code for needs synchronisation.");
                        }
                        else if (ex.getCause() instanceof IdentityRevokedException)
                        {
                            Timber.w(ex.getCause(), "Identity to request QR code for has been revoked.");
                        }
                        else
                        {
                            /* Log the failure. */
                            Timber.w(ex.getCause(), "QR code creation has failed.");
                        }

                        /* Clear the QR code image. */
                        CardDetailView.this.activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ImageView) CardDetailView.this.qrCodeImage).setImageBitmap(null);
                            }
                        });
                    }
                }
            }).start();

            /* Set the on click listener on the QR code image. */
            this.qrCodeImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The full-screen QR activity opens only on Lollipop or later; on older
                    // versions a tap on the image does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        final Intent intent = new Intent(CardDetailView.this.activity, QrCodeActivity.class);
                        // Reads currentIdentity when the image is tapped, not when sync ran, so
                        // the extras follow whatever identity is bound at that moment.
                        intent.putExtra("arg_uri", CardDetailView.this.currentIdentity.uuid);
                        intent.putExtra("arg_name", CardDetailView.this.currentIdentity.name);
                        CardDetailView.this.activity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Select or deselect the BLE identity based on the current selection status.
     */
    private void setBleIdentityActive()
    {
        /* Create the animation. */
        this.bleButtonContainer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.card_click));

        // The result decides between turning automatic BLE off and starting the activation path.
        boolean automaticModeActive = AlleTor.getExistingInstance().getBLEService().isAutomaticBLEActive();

        if (automaticModeActive)
        {
            /* Deactivate BLE. */
            AlleTor.getExistingInstance().getBLEService().deactivateAutomaticBLE();
        }
        else
        {
            /* Determine the active BLE identity. */
            final String activeUUID = AlleTor.getExistingInstance().getBLEService().getActiveBLEIdentityUUID();
            // Another identity already holds BLE, so the user is asked first. Confirming activates
            // this identity; the negative button has no listener and just dismisses the dialog.
            if (activeUUID != null && !activeUUID.isEmpty() && !this.currentIdentity.uuid.equals(activeUUID))
            {
                new AlertDialog.Builder(this.activity)
                    .setTitle(this.activity.getString(R.string.ble_switch_title))
                    .setMessage(this.activity.getString(R.string.ble_switch_msg))
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            activateBLE();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
            }
            else
            {
                // Runs when no identity holds BLE, or when this identity does but automatic mode
                // is off.
                activateBLE();
            }
        }
    }

    /**
     * Activate the BLE identity.
     */
    private void activateBLE()
    {
        // The uuid is copied on the UI thread before the thread starts, so a later change to
        // currentIdentity does not affect this request.
        final String uuid = this.currentIdentity.uuid;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Blocks only this background thread. On success nothing here touches the UI;
                    // the toggle is updated when the BLE_AUTOMATIC_ACTIVATED broadcast reaches
                    // onReceive.
                    AlleTor.getExistingInstance().getBLEService().activateAutomaticBLE(uuid).get();

                    /* Automatically notifies the status. */
                }
                catch (final InterruptedException ex)
                {
                    /* Log the failure. */
                    Timber.e(ex, "Activate BLE interrupted.");
                }
                catch (final ExecutionException ex)
                {
                    // Storage and unknown failures are logged as errors, while sync-required and
                    // revoked are logged as warnings. In every case the toggle is left unchanged.
                    if (ex.getCause() instanceof SecureStorageException)
                    {
                        Timber.e(ex.getCause(), "Activate BLE failed because the storage could not be accessed.");
                    }
                    else if (ex.getCause() instanceof IdentitySyncRequiredException)
                    {
                        Timber.w(ex.getCause(), "Identity to request BLE code for needs synchronisation.");
                    }
                    else if (ex.getCause() instanceof IdentityRevokedException)
                    {
                        Timber.w(ex.getCause(), "Identity to request BLE code for has been revoked.");
                    }
                    else
                    {
                        /* Log the failure. */
                        Timber.e(ex.getCause(), "Activate BLE failed because of an unknown error.");
                    }
                }
            }
        }).start();
    }

    /**
     * Select or deselect the NFC identity based on the current selection status.
     */
    private void setNfcIdentityActive()
    {
        /* Create the animation. */
        this.nfcButtonContainer.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.card_click));

        /* Determine the active NFC identity. */
        final String activeUUID = AlleTor.getExistingInstance().getNFCService().getActiveNFCIdentityUUID();

        // There are three outcomes. Another identity holds NFC, so a confirmation dialog appears.
        // This identity holds it, so it is deactivated. No identity holds it, so it is activated
        // directly.
        if (activeUUID != null && !activeUUID.isEmpty() && !this.currentIdentity.uuid.equals(activeUUID))
        {
            new AlertDialog.Builder(this.activity)
                    .setTitle(this.activity.getString(R.string.nfc_switch_title))
                    .setMessage(this.activity.getString(R.string.nfc_switch_msg))
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            activateNFC();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else if (activeUUID != null && this.currentIdentity.uuid.equals(activeUUID))
        {
            // Deactivation is requested without confirmation; the toggle turns off when
            // NFC_IDENTITY_DEACTIVATED arrives.
            AlleTor.getExistingInstance().getNFCService().deactivateNFC();
        }
        else
        {
            activateNFC();
        }
    }

    /**
     * Activates the NFC identity asynchronously.
     */
    private void activateNFC()
    {
        // Copied before the thread starts, as in activateBLE, so the request keeps the identity
        // that was clicked.
        final String uuid = this.currentIdentity.uuid;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // As with BLE, success leaves the UI to the NFC_IDENTITY_ACTIVATED broadcast,
                    // and each failure is only logged according to its cause.
                    AlleTor.getExistingInstance().getNFCService().activateNFC(uuid).get();

                    /* Automatically notifies the status. */
                }
                catch (final InterruptedException ex)
                {
                    /* Log the failure. */
                    Timber.e(ex, "Activate NFC interrupted.");
                }
                catch (final ExecutionException ex)
                {
                    if (ex.getCause() instanceof SecureStorageException)
                    {
                        Timber.e(ex.getCause(), "Activate NFC failed because the storage could not be accessed.");
                    }
                    else if (ex.getCause() instanceof IdentitySyncRequiredException)
                    {
                        Timber.w(ex.getCause(), "Identity to request NFC code for needs synchronisation.");
                    }
                    else if (ex.getCause() instanceof IdentityRevokedException)
                    {
                        Timber.w(ex.getCause(), "Identity to request NFC code for has been revoked.");
                    }
                    else
                    {
                        /* Log the failure. */
                        Timber.e(ex.getCause(), "Activate NFC failed because of an unknown error.");
                    }
                }
            }
        }).start();
    }

    /**
     * Called when a broadcast message is received.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Each toggle event passes the EXTRA_IDENTITY string to its handler, which ignores
        // identities other than the bound one. Actions not listed fall through to default and are
        // ignored.
        switch (intent.getAction())
        {
            case MaceBroadcasts.NFC_IDENTITY_ACTIVATED:
                identityNFCActivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;

            case MaceBroadcasts.NFC_IDENTITY_DEACTIVATED:
                identityNFCDeactivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;

            case MaceBroadcasts.BLE_AUTOMATIC_ACTIVATED:
                identityBLEAutomaticActivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;

            case MaceBroadcasts.BLE_AUTOMATIC_DEACTIVATED:
                identityBLEAutomaticDeactivated(intent.getStringExtra(MaceBroadcasts.EXTRA_IDENTITY));
                break;

            case MaceBroadcasts.OFFLINE_IDENTITY_DISABLED:
                // Shows a blocking notice whose OK button asks the card list to close this detail
                // screen.
                sendIdentityNotAvailable();
                break;

            case MaceBroadcasts.IDENTITY_REVOKED:
                // Handled like OFFLINE_IDENTITY_DISABLED, except that the message names
                // revocation.
                sendIdentityRevoked();
                break;

            default:
                break;
        }
    }

    /**
     * Called when an identity is selected for NFC.
     *
     * @param identityUuid The unique identifier of the identity.
     */
    public void identityNFCActivated(final String identityUuid)
    {
        // An activation for a different identity is ignored, so this card's toggle stays
        // unchanged.
        if (this.currentIdentity.uuid.equals(identityUuid))
        {
            this.nfcButtonImage.setChecked(true);

            /* Start the button animation. */
            this.nfcButtonImage.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.anim_bluetooth));

            /* Start the NFC animation and show value. */
            this.nfcButtonImage.setButtonDrawable(null);
            // The checkbox drawable is removed so the frame animation set as background is what
            // shows. The cast below works only while anim_nfc is a frame animation resource.
            this.nfcButtonImage.setBackgroundResource(R.drawable.anim_nfc);
            final AnimationDrawable frameAnimation = (AnimationDrawable) this.nfcButtonImage.getBackground();
            frameAnimation.start();
        }
    }

    /**
     * Called when an identity is unselected for NFC.
     *
     * @param identityUuid The unique identifier of the identity.
     */
    public void identityNFCDeactivated(final String identityUuid)
    {
        if  (this.currentIdentity.uuid.equals(identityUuid))
        {
            this.nfcButtonImage.setChecked(false);

            /* Stop the animation and show a disabled image. */
            this.nfcButtonImage.setBackgroundResource(R.drawable.nfc_disabled);
            // Stops the view animation that identityNFCActivated started on the checkbox.
            this.nfcButtonImage.clearAnimation();
        }
    }

    /**
     * Called when an identity is selected for BLE.
     *
     * @param identityUuid The unique identifier of the identity.
     */
    public void identityBLEAutomaticActivated(final String identityUuid)
    {
        if (this.currentIdentity.uuid.equals(identityUuid))
        {
            // Only checks the box and runs the view animation; unlike NFC, the drawable itself is
            // left as it is.
            this.bleButtonImage.setChecked(true);

            /* Start the BLE animation. */
            this.bleButtonImage.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.anim_bluetooth));
        }
    }

    /**
     * Called when an identity is unselected for BLE.
     *
     * @param identityUuid The unique identifier of the identity.
     */
    public void identityBLEAutomaticDeactivated(final String identityUuid)
    {
        if  (this.currentIdentity.uuid.equals(identityUuid))
        {
            // clearAnimation stops the animation started on activation; the checked state alone
            // marks the toggle as off.
            this.bleButtonImage.setChecked(false);

            /* Stop the BLE animation. */
            this.bleButtonImage.clearAnimation();
        }
    }

    /**
     * Builds the dialog on the UI thread through runOnUiThread. It has only a positive button, and
     * that button sends CLOSE_DETAILS as a local broadcast on the application context.
     */
    private void sendIdentityNotAvailable()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(CardDetailView.this.activity);
                builder.setTitle(CardDetailView.this.activity.getString(R.string.identity_not_available))
                        .setMessage(CardDetailView.this.activity.getString(R.string.identity_sync_required))
                        .setPositiveButton(CardDetailView.this.activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LocalBroadcastManager.getInstance(CardDetailView.this.activity.getApplicationContext()).sendBroadcast(new Intent(CardsFragment.CLOSE_DETAILS));
                            }
                        }).show();
            }
        });
    }

    /**
     * Same flow as sendIdentityNotAvailable, with the revoked message; OK sends the same
     * CLOSE_DETAILS broadcast.
     */
    private void sendIdentityRevoked()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(CardDetailView.this.activity);
                builder.setTitle(CardDetailView.this.activity.getString(R.string.identity_not_available))
                        .setMessage(CardDetailView.this.activity.getString(R.string.identity_revoked))
                        .setPositiveButton(CardDetailView.this.activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LocalBroadcastManager.getInstance(CardDetailView.this.activity.getApplicationContext()).sendBroadcast(new Intent(CardsFragment.CLOSE_DETAILS));
                            }
                        }).show();
            }
        });
    }
}
