/*
 * Covers paid membership of towns and the enrolment and sharing of programs, each test starting
 * from a town opened through TownTest helpers. Tests annotated with @Config install PaidCheckout
 * in place of Checkout and instrument the com.razorpay package so that Robolectric can apply that
 * shadow. Tests without the annotation use the library's own Checkout and assert the failure path
 * instead. plan, joinedByPayment and program are static helpers that chain screens in a fixed
 * order: town landing, plan list, plan detail, then checkout.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.calladex.messenger2.newUI.town_landing.TownLandingFragment;
import org.calladex.messenger2.ui.ProgramFullNewFragment;
import org.calladex.messenger2.ui.explore.Subscription.SubscriptionDetailFragment;
import org.calladex.messenger2.ui.explore.Subscription.SubscriptionFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Pricing plans, paying for a town, an expired plan, and programs' enrolment and sharing, from the app's start against the stub. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** The checkout of a buyer who pays: reports success for the order that the app opened it with. */
    @Implements(Checkout.class)
    public static class PaidCheckout {
        /**
         * Replaces Checkout.open. The success callback is posted to the main looper instead of
         * being called directly, so it runs after open has returned, once the looper idles. The
         * activity must implement PaymentResultWithDataListener, or the cast fails when the
         * callback runs.
         */
        @Implementation
        public void open(Activity activity, JSONObject options) {
            // optString with a null fallback gives null when the options carry no order_id, and
            // that null is then passed on in the PaymentData.
            String order = options.optString("order_id", null);
            new Handler(Looper.getMainLooper()).post(() -> ((PaymentResultWithDataListener) activity)
                    .onPaymentSuccess("pay_test", new PaymentData("pay_test", order, "signature_test")));
        }
    }

    /** Join, pick the plan and take its call to action. */
    static void plan(MainActivity a, String plan) throws Exception {
        // Join opens the plan list. The named plan's row is found by its text and its container is
        // clicked, which opens the detail screen, whose call to action starts the checkout.
        Ui.click(a, R.id.town_landing_join_btn);
        Ui.waitFor(a, SubscriptionFragment.class);
        TownTest.row(a, R.id.subscription_recycler_view, plan).findViewById(R.id.subscription_container).performClick();
        Ui.waitFor(a, SubscriptionDetailFragment.class);
        Ui.click(a, R.id.subscription_detail_cta_btn);
    }

    static void joinedByPayment(MainActivity a) throws Exception {
        // Membership is confirmed three ways: the joined toast, a return to the town landing
        // screen, and the join button becoming GONE within 10 seconds.
        TownTest.toast("You have joined the community");
        Ui.waitFor(a, TownLandingFragment.class);
        Ui.waitUntil("member", () -> Ui.view(a, R.id.town_landing_join_btn).getVisibility() == View.GONE, 10000);
    }

    /**
     * Looking up the monthly row checks that it is listed. The season pass is then bought without
     * the paid shadow, so the failure toast appears and the detail screen stays current.
     */
    @Test
    public void pricingPlansListedAndAnUnpaidCheckoutFails() throws Exception {
        MainActivity a = TownTest.openTown("unpaid@example.com", "Studio Sessions");
        Ui.click(a, R.id.town_landing_join_btn);
        Ui.waitFor(a, SubscriptionFragment.class);
        TownTest.row(a, R.id.subscription_recycler_view, "Monthly membership");
        TownTest.row(a, R.id.subscription_recycler_view, "Season pass").findViewById(R.id.subscription_container).performClick();
        Ui.waitFor(a, SubscriptionDetailFragment.class);
        Ui.click(a, R.id.subscription_detail_cta_btn);
        TownTest.toast("Your payment has been failed");
        assertTrue(Ui.screen(a) instanceof SubscriptionDetailFragment);
    }

    /**
     * Uses the one-time plan; the next test uses the subscription plan, and both go through the
     * same shadowed checkout.
     */
    @Test
    @Config(shadows = PaidCheckout.class, instrumentedPackages = "com.razorpay")
    public void aOneTimePlanPaidMakesAMember() throws Exception {
        MainActivity a = TownTest.openTown("season@example.com", "Studio Sessions");
        plan(a, "Season pass");
        joinedByPayment(a);
    }

    @Test
    @Config(shadows = PaidCheckout.class, instrumentedPackages = "com.razorpay")
    public void aSubscriptionPaidMakesAMember() throws Exception {
        MainActivity a = TownTest.openTown("monthly@example.com", "Studio Sessions");
        plan(a, "Monthly membership");
        joinedByPayment(a);
    }

    /**
     * The lapsed member opens the town from the list of their own towns. The join button's text
     * turning to "Action Required" marks the expired plan, and the latest dialog must carry the
     * renewal message.
     */
    @Test
    public void aMemberWhosePlanExpiredIsToldActionRequired() throws Exception {
        MainActivity a = TownTest.towns("lapsed@example.com");
        TownTest.row(a, R.id.town_rv_my, "Studio Sessions").findViewById(R.id.my_town_container).performClick();
        Ui.waitFor(a, TownLandingFragment.class);
        Ui.waitUntil("expired", () -> "Action Required".contentEquals(((TextView) Ui.view(a, R.id.town_landing_join_btn)).getText()), 10000);
        assertTrue(Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Your community plan has been expired. Subscribe again to continue"));
    }

    /**
     * Makes the user a member of the town, switches to the tab at index 2 and opens the program by
     * its title. It returns only once the call-to-action button is enabled, so callers never click
     * it while it is still disabled.
     */
    static MainActivity program(String email, String town, String title) throws Exception {
        MainActivity a = TownTest.member(email, town);
        TownTest.tab(a, 2);
        TownTest.row(a, R.id.town_live_rv, title).findViewById(R.id.programContainer).performClick();
        Ui.waitFor(a, ProgramFullNewFragment.class);
        Ui.waitUntil("cta", () -> Ui.view(a, R.id.program_full_cta_btn).isEnabled(), 10000);
        return a;
    }

    /**
     * With no paid shadow, the failed checkout restores the button's "Book a place" text and its
     * enabled state. The toolbar's share action then starts an activity whose EXTRA_INTENT holds
     * the send intent; its text starts with the title, " - ", the description and a newline.
     */
    @Test
    public void anUnpaidProgramCheckoutGivesTheButtonBackAndSharingOffersTheLink() throws Exception {
        MainActivity a = program("enrol@example.com", "Shutter Club", "Street Photography Walk");
        Ui.click(a, R.id.program_full_cta_btn);
        Ui.waitUntil("failed", () -> "Book a place".contentEquals(((TextView) Ui.view(a, R.id.program_full_cta_btn)).getText()), 10000);
        assertTrue(Ui.view(a, R.id.program_full_cta_btn).isEnabled());
        ((Toolbar) Ui.view(a, R.id.program_full_toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Ui.waitUntil("share", () -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Street Photography Walk - A guided two-hour walk\n"));
    }

    @Test
    @Config(shadows = PaidCheckout.class, instrumentedPackages = "com.razorpay")
    public void aPaidProgramFromTheHomeListEnrolsAndOpensItsOwnTown() throws Exception {
        // openTown is called only for its sign-in and membership side effects. The program list is
        // on tab 1 of the old home screen. After payment the app lands on the landing screen of
        // the program's own town, "Green Thumbs", not the town opened first.
        TownTest.openTown("paid@example.com", "Shutter Club");
        MainActivity a = TownTest.oldHome();
        ((TabLayout) Ui.view(a, R.id.home_tabs)).getTabAt(1).select();
        TownTest.row(a, R.id.home_program_recycler_view, "Balcony Gardening Basics").findViewById(R.id.programContainer).performClick();
        Ui.waitFor(a, ProgramFullNewFragment.class);
        Ui.waitUntil("cta", () -> Ui.view(a, R.id.program_full_cta_btn).isEnabled(), 10000);
        Ui.click(a, R.id.program_full_cta_btn);
        Ui.waitFor(a, TownLandingFragment.class);
        Ui.waitUntil("town", () -> Ui.texts(Ui.screen(a).getView()).contains("Green Thumbs"), 10000);
    }
}
