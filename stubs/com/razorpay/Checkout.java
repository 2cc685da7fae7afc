// Stand-in for Razorpay's Checkout (billing is not rebuilt): no payment can be made, so open() always reports back to the activity that the payment was cancelled.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class Checkout {

    private static final int PAYMENT_CANCELED = 0;
    private String keyId;
    private int image;
    private boolean fullScreenDisable;

    /** Nothing to preload: there is no checkout page in this build. */
    public static void preload(Context context) {
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setFullScreenDisable(boolean fullScreenDisable) {
        this.fullScreenDisable = fullScreenDisable;
    }

    /** Answers UNPAID: posts onPaymentError to the activity (a PaymentResultWithDataListener) on the main thread. */
    public void open(Activity activity, JSONObject options) {
        Log.d("Checkout", "open key=" + keyId + " image=" + image + " fullScreenDisable=" + fullScreenDisable
                + " options=" + options);
        String orderId = options != null ? options.optString("order_id", null) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity instanceof PaymentResultWithDataListener) {
                ((PaymentResultWithDataListener) activity).onPaymentError(PAYMENT_CANCELED,
                        "Payment cancelled: Razorpay checkout is not available in this build",
                        new PaymentData(null, orderId, null));
            } else {
                Log.e("Checkout", "open: activity is not a PaymentResultWithDataListener, result dropped");
            }
        });
    }
}
