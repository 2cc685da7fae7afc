// Stand-in for Razorpay's PaymentResultWithDataListener (billing is not rebuilt): the activity that receives checkout results.
package com.razorpay;

public interface PaymentResultWithDataListener {

    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String description, PaymentData paymentData);
}
