/*
 * Shows a QR code for the identity URI passed in the fragment arguments. onCreateView hides the
 * image, measures the display and starts a worker thread that asks the AlleTor QR service for a
 * bitmap three quarters as wide as the shorter screen side, then blocks on the returned Future.
 * The bitmap is posted back to the main thread through the fragment's handler. Separately, onStart
 * schedules the reveal animation 500 ms later, whether or not the bitmap has arrived. Failures are
 * only logged and leave the image empty.
 */
package com.galneto.avi.hce.cardemulator.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galneto.avi.hce.cardemulator.R;
import com.galneto.avi.hce.cardemulator.util.AnimUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import alletor.nedapaccess.com.AlleTor;
import alletor.nedapaccess.com.exception.IdentityNotFoundException;

import timber.log.Timber;

public class QrCodeFragment extends Fragment {

    public static final String ARG_NAME = "arg_name";
    public static final String ARG_URI = "arg_uri";
    /**
     * Bound to the looper of the thread that creates the fragment, normally the main thread, so
     * posted work runs there.
     */
    private final Handler handler = new Handler();
    private ImageView target;
    private String uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set; getArguments returns null otherwise and this line throws.
        uri = getArguments().getString(ARG_URI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_qr_code, null);
        target = ImageView.class.cast(root.findViewById(R.id.qr_code));
        // Kept invisible until the reveal animation in onStart shows it.
        target.setVisibility(View.INVISIBLE);
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int minSize = width < height ? width : height;
        // Integer arithmetic: on a 1080 by 1920 display minSize is 1080 and size25 is 3240 / 4 =
        // 810 pixels.
        final int size25 = 3 * minSize / 4;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    Future<Bitmap> getQrCodeResponse = AlleTor.getExistingInstance().getQrService().getQRCode(uri, size25);

                    // Blocks only this worker thread until the service finishes or fails.
                    Bitmap bitmap = getQrCodeResponse.get();
                    // Posted through the fragment's own handler, which is there after the
                    // fragment has left its activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            target.setImageBitmap(bitmap);
                        }
                    });

                } catch (InterruptedException e) {
                    Timber.w(e, "QR code creation interrupted.");
                } catch (ExecutionException e) {
                    // The service's failure arrives wrapped in ExecutionException, and its cause
                    // picks which message is logged.
                    if (e.getCause() instanceof IdentityNotFoundException) {
                        Timber.w((Throwable) e.getCause(), "Identity to request QR code for does not exist.");
                    } else {
                        Timber.w((Throwable) e.getCause(), "QR code creation has failed.");
                    }
                }
            }
        })).start();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on the main thread after 500 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtils.reveal(target);
            }
        }, 500);
    }

}
