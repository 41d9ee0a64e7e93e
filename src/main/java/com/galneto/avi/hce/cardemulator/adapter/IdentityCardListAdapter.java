/*
 * Supplies one card view per Identity to a list, keeping a ViewHolder as each view's tag and
 * passing the accumulated list of inflated views to ListAdapterHolder on every getView call.
 * Binding a position sets the name, readable id and colours, and covers the card with an overlay
 * when the identity is outside its offline-usage window. It also starts a background thread that
 * fetches a logo sized to a quarter of the screen's shorter side and posts it to the main looper,
 * and shows NFC and BLE indicators for the identity the services report as active. Clicking a
 * usable card reports it to the holder; an unusable one shows a sync-required dialog.
 */
package com.galneto.avi.hce.cardemulator.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.cardview.list.ListAdapterHolder;
import com.galneto.avi.hce.cardemulator.util.FontUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.CannotLoadImageException;
import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.InvalidSDKVersionException;
import alletor.nedapaccess.com.exception.LoginRequiredException;
import alletor.nedapaccess.com.exception.ServerCommunicationErrorException;
import alletor.nedapaccess.com.identity.Identity;

import timber.log.Timber;

public class IdentityCardListAdapter extends ArrayAdapter<Identity> {

	private Context mContext;
	private final ListAdapterHolder adapterHolder;

	/**
	 * Only added to, once per newly inflated card, so it holds every card view this adapter has
	 * created.
	 */
	private List<View> viewReferences;

	public IdentityCardListAdapter(Context ctx, ListAdapterHolder holder) {
		super(ctx, R.layout.item_card);
		mContext = ctx;
		adapterHolder = holder;
		// ArrayAdapter mutations such as add or clear then call notifyDataSetChanged themselves,
		// so callers need not do so after changing the list.
		setNotifyOnChange(true);
		viewReferences = new ArrayList<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled card is bound again; only newly inflated cards are recorded, and the whole
		// list is passed to the holder.
		View newView = bindView(position, convertView != null ? convertView : createView(parent));
		if (convertView == null) {
			viewReferences.add(newView);
		}
		adapterHolder.updateViewReferences(viewReferences);
		return newView;
	}

	private View bindView(int position, View convertView) {
		// createView always sets a ViewHolder tag, so this cast holds for views made there and for
		// the recycled ones the list hands back.
		ViewHolder vh = ViewHolder.class.cast(convertView.getTag());
		vh.setPosition(position);

		return convertView;
	}

	public View createView(ViewGroup parent) {
		// attachToRoot is false because the list view attaches returned item views itself; the
		// parent is passed only so the layout parameters resolve.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false);
		ViewHolder vh = new ViewHolder(v);
		v.setTag(vh);
		return v;
	}

	public class ViewHolder implements View.OnClickListener {
		private View leftBar;
		private TextView textViewName;
		private TextView textViewId;
		private ImageView bleView;
		private ImageView nfcView;
		private ImageView qrView;
		/**
		 * Null until setPosition has run for this holder. setPosition runs on every getView,
		 * before the card is returned, so clicks see a bound identity.
		 */
		private Identity identity;
		private View overlay;
		private ImageView logoView;

		public ViewHolder(View v) {
			this.leftBar = v.findViewById(R.id.left_bar);
			this.textViewName = TextView.class.cast(v.findViewById(android.R.id.text1));
			this.textViewId = TextView.class.cast(v.findViewById(android.R.id.text2));
			this.bleView = ImageView.class.cast(v.findViewById(R.id.ble));
			this.nfcView = ImageView.class.cast(v.findViewById(R.id.nfc));
			this.qrView = ImageView.class.cast(v.findViewById(R.id.qr));
			this.overlay = v.findViewById(R.id.overlay);
			this.logoView = (ImageView) v.findViewById(R.id.custom_logo);

			FontUtils.updateTypeFace("Rg", this.textViewName);
			View container = v.findViewById(R.id.card_container);
			container.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Usability is recomputed at click time, so a card that has run out of offline time
			// since it was bound now shows the overlay and the dialog.
			if (this.isIdentityUseable(this.identity)) {
				this.overlay.setVisibility(View.GONE);
				// ArrayAdapter.getPosition looks the identity up in the current list by equality.
				// The reported position therefore reflects the list as it is now, not the position
				// the card was bound at.
				int position = getPosition(this.identity);
				adapterHolder.onIdentitySelected(v, position, this.identity);
			} else {
				this.overlay.setVisibility(View.VISIBLE);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.identity_not_available))
						.setMessage(mContext.getString(R.string.identity_sync_required))
						.setPositiveButton(mContext.getString(R.string.button_ok), null)
						.show();
			}
		}

		void setIdentity(Identity identity) {
			this.identity = identity;

			if (this.isIdentityUseable(this.identity)) {
				this.overlay.setVisibility(View.GONE);
			} else {
				this.overlay.setVisibility(View.VISIBLE);
			}

		}

		public void setPosition(int position) {
			// A recycled card bound to another identity drops the previous identity's logo.
			if (this.identity != null && !this.identity.uuid.equals(getItem(position).uuid)) {
				this.logoView.setImageBitmap(null);
			}
			this.setIdentity(getItem(position));

			this.textViewName.setText(this.identity.name);
			this.textViewId.setText(this.identity.humanReadable);

			// setIcons casts this background to AnimationDrawable, so it is reset on every bind
			// and this resource has to stay a frame animation.
			this.nfcView.setBackgroundResource(R.drawable.anim_nfc);

			if (identity.companyColor != null) {
				// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" (for example
				// "#FF8800") and throws IllegalArgumentException for text it cannot parse.
				int color = Color.parseColor(this.identity.companyColor);
				leftBar.setBackgroundColor(color);
				this.textViewName.setTextColor(color);
				this.textViewId.setTextColor(color);
				this.bleView.setColorFilter(Color.parseColor(this.identity.companyColor), PorterDuff.Mode.SRC_ATOP);
				this.qrView.setColorFilter(Color.parseColor(this.identity.companyColor), PorterDuff.Mode.SRC_ATOP);
			} else {
				// Without a company colour, the bar and both texts fall back to the app's default
				// orange.
				leftBar.setBackgroundColor(getContext().getResources().getColor(R.color.galneto_orange));
				this.textViewName.setTextColor(getContext().getResources().getColor(R.color.galneto_orange));
				this.textViewId.setTextColor(getContext().getResources().getColor(R.color.galneto_orange));
			}

			// Each bind starts a separate thread; nothing here cancels an earlier fetch for the
			// same holder.
			this.loadCustomLogo(this.identity.uuid);

			this.setIcons();
		}

		private void loadCustomLogo(final String identityUUID) {
			Thread customLogoWorkerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					// For example, a 1080×1920 display gives a shorter side of 1080 and a
					// requested logo size of 270 pixels. A size of 0 is logged as
					// InvalidArgumentException below.
					int imageViewSize = size.x<size.y?size.x:size.y;
					imageViewSize = imageViewSize/4;
					try {
						Future<Bitmap> identityLogoResponse = AlleTor.getExistingInstance().getIdentityService().getIdentityLogo(identityUUID, imageViewSize);
						// Blocks this worker thread, not the UI thread, until the bitmap arrives
						// or the service fails.
						final Bitmap bitmap = identityLogoResponse.get();
						// The ImageView may only be changed on the main thread, so the bitmap is
						// handed over through a Handler on the main looper.
						new Handler(mContext.getMainLooper())
								.post(new Runnable() {
									@Override
									public void run() {
										logoView.setImageBitmap(bitmap);
									}
								});
					} catch (LoginRequiredException e) {
						Timber.w(e.getCause(),"Failed to load custom logo, User is not logged in.");
					} catch (InvalidArgumentException e) {
						Timber.w(e.getCause(),"Failed to load custom logo, imageView size is 0.");
					} catch (InterruptedException e) {
						Timber.d("Custom logo load interrupted.");
					} catch (ExecutionException e) {
						// Causes not in this chain are dropped without any log entry.
						if (e.getCause() instanceof IdentityNotFoundException) {
							Timber.w(e.getCause(),"Failed to load custom logo, identity is not found.");
						} else if (e.getCause() instanceof LoginRequiredException) {
							Timber.w(e.getCause(),"Failed to load custom logo, login has become invalid.");
						} else if (e.getCause() instanceof ConnectionTimedOutException) {
							Timber.w(e.getCause(),"Failed to load custom logo, connection timed out.");
						} else if (e.getCause() instanceof CannotLoadImageException) {
							Timber.w(e.getCause(),"Failed to load custom logo, cannot load image.");
						} else if (e.getCause() instanceof InvalidSDKVersionException) {
							Timber.w(e.getCause(),"Failed to load custom logo, invalid SDK version.");
						} else if (e.getCause() instanceof ServerCommunicationErrorException) {
							Timber.w(e.getCause(),"Failed to load custom logo, unknown error with the server.");
						}
					}
				}
			});

			customLogoWorkerThread.start();

		}

		public void setIcons() {
			String activeNfcIdentityUUID = AlleTor.getExistingInstance().getNFCService().getActiveNFCIdentityUUID();
			// Only the card whose uuid equals the service's active NFC identity shows the animated
			// NFC icon, tinted with the company colour when one is set.
			if (activeNfcIdentityUUID != null && activeNfcIdentityUUID.equals(identity.uuid)) {
				nfcView.setVisibility(View.VISIBLE);
				AnimationDrawable frameAnimation = (AnimationDrawable) nfcView.getBackground();
				if (identity.companyColor != null) {
					frameAnimation.setColorFilter(Color.parseColor(this.identity.companyColor), PorterDuff.Mode.SRC_ATOP);
				}
				frameAnimation.start();
			} else {
				nfcView.setVisibility(View.GONE);
			}

			String activeBLEIdentityUUID = AlleTor.getExistingInstance().getBLEService().getActiveBLEIdentityUUID();
			// The BLE icon needs three things: a non-null active uuid, a match with this card, and
			// automatic BLE switched on. It animates only when bluetooth is also enabled.
			if (activeBLEIdentityUUID != null && activeBLEIdentityUUID.equals(identity.uuid) && AlleTor.getExistingInstance().getBLEService().isAutomaticBLEActive()) {
				bleView.setVisibility(View.VISIBLE);
				if (AlleTor.getExistingInstance().getBLEService().bleEnabled()) {
					bleView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_bluetooth));
				}
			} else {
				// Recycled cards may still carry a running animation from the identity they showed
				// before, so it is cleared before hiding.
				bleView.clearAnimation();
				bleView.setVisibility(View.GONE);
			}
		}

		/**
		 * lastSynchronised is compared in milliseconds and maxOfflineUsage in seconds, with -1
		 * meaning unlimited. A null or future sync time makes the identity unusable.
		 */
		private boolean isIdentityUseable(Identity identity) {
			if (identity.lastSynchronised != null && identity.lastSynchronised <= System.currentTimeMillis()) {
				if (identity.maxOfflineUsage == -1) {
					return true;
				} else {
					// Integer division truncates: 119,999 ms since sync gives 119 s. With
					// maxOfflineUsage 120 the identity is usable; with 119 it is not.
					long seconds = ((System.currentTimeMillis() - identity.lastSynchronised) / 1000);
					return seconds < identity.maxOfflineUsage;
				}
			}
			return false;
		}
	}

}
