/*
 * Robolectric tests drive MainActivity through the sign-up screens and check views, toasts,
 * navigation and the stub server's state. Every test starts from login(). The other static helpers
 * build on it in a chain: emailScreen on login, codeScreen on emailScreen, and viaGoogle on login
 * plus googleAnswers. Facts from the server side, such as the code last sent or how many codes
 * went out, come from StubServer and its log. Google sign-in is simulated by answering the
 * activity's pending startActivityForResult with an Intent from account(). The non-private static
 * helpers can be reused by other tests in the package.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.navigation.fragment.NavHostFragment;

import org.calladex.messenger2.models.PhoneNumber;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.WebFragment;
import org.calladex.messenger2.ui.auth.EnterOTPFragment;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.calladex.messenger2.ui.auth.SignUpNameFragment;
import org.calladex.messenger2.ui.auth.SignUpOTPFragment;
import org.calladex.messenger2.ui.auth.SignUpWithEmailFragment;
import org.calladex.messenger2.ui.auth.UserInterestFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Sign-in by e-mail code (checks), by Google, with a referral code, the terms page and the phone code screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Both sign-in buttons start disabled on the home screen and change only with chkAgree; the
     * email screen is then checked the same way with its own box.
     */
    @Test
    public void termsBoxGatesTheSignInButtons() throws Exception {
        MainActivity activity = login();
        assertFalse(Ui.view(activity, R.id.txtSignUpWithEmail).isEnabled());
        assertFalse(Ui.view(activity, R.id.sign_in_button).isEnabled());
        // The first Ui.click on chkAgree must enable both buttons that the two asserts above found
        // disabled.
        Ui.click(activity, R.id.chkAgree);
        assertTrue(Ui.view(activity, R.id.txtSignUpWithEmail).isEnabled());
        assertTrue(Ui.view(activity, R.id.sign_in_button).isEnabled());
        Ui.click(activity, R.id.txtSignUpWithEmail);
        Ui.waitFor(activity, SignUpWithEmailFragment.class);
        // The next button is disabled again on arrival even though the home screen's box was
        // ticked, so the email screen's state starts fresh.
        assertFalse(Ui.view(activity, R.id.sign_up_email_next_btn).isEnabled());
        Ui.click(activity, R.id.chkAgree);
        assertTrue(Ui.view(activity, R.id.sign_up_email_next_btn).isEnabled());
        // A second click must disable it again, which shows the button follows the box both ways
        // and not just the first tick.
        Ui.click(activity, R.id.chkAgree);
        assertFalse(Ui.view(activity, R.id.sign_up_email_next_btn).isEnabled());
    }

    /** The intro video's address names raw/signup_intro_video. */
    @Test
    public void loginPlaysTheIntroVideo() throws Exception {
        MainActivity activity = login();
        VideoView video = Ui.view(activity, R.id.signup_intro_video_player);
        // Robolectric's shadow exposes the URI given to the VideoView, since VideoView itself has
        // no public getter for it.
        Uri uri = Uri.parse(shadowOf(video).getVideoURIString());
        assertEquals("android.resource://org.calladex.messenger2", uri.getScheme() + "://" + uri.getAuthority());
        // The last path segment is a numeric resource id; getResourceName returns
        // package:type/name, for example org.calladex.messenger2:raw/signup_intro_video, and only
        // the part after the colon is compared.
        assertEquals("raw/signup_intro_video", activity.getResources().getResourceName(Integer.parseInt(uri.getLastPathSegment())).split(":")[1]);
    }

    @Test
    public void emptyEmailIsRefusedAndTheServersErrorIsTold() throws Exception {
        MainActivity activity = emailScreen();
        // With the field still empty, the result is an error set on the EditText rather than a
        // toast.
        Ui.click(activity, R.id.sign_up_email_next_btn);
        assertEquals("Incorrect Email", ((EditText) Ui.view(activity, R.id.sign_up_email)).getError().toString());
        // A non-empty but malformed address gets past the empty check and draws the toast asserted
        // below.
        Ui.type(activity, R.id.sign_up_email, "not-an-address");
        Ui.click(activity, R.id.sign_up_email_next_btn);
        TextView next = Ui.view(activity, R.id.sign_up_email_next_btn);
        // The wait condition is the button label reading Continue, with a 10000 ms limit; only
        // after it holds are the toast and the unchanged screen checked.
        Ui.waitUntil("error", () -> "Continue".contentEquals(next.getText()), 10000);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.screen(activity) instanceof SignUpWithEmailFragment);
    }

    @Test
    public void codeMustHaveSixDigitsAndBeTheOneSent() throws Exception {
        MainActivity activity = codeScreen("otp.checks@example.com");
        // Five digits fill otp_1 to otp_5 and leave otp_6 empty. The Incorrect OTP toast is
        // asserted with no wait, unlike the reply checked below.
        typeCode(activity, "12345");
        Ui.click(activity, R.id.sign_up_otp_next_btn);
        assertEquals("Incorrect OTP", ShadowToast.getTextOfLatestToast());
        String sent = StubServer.lastOtp("otp.checks@example.com");
        // The wrong code must be six digits but differ from the one sent: if lastOtp reports
        // 000000, then 111111 is typed, otherwise 000000, so the check cannot pass by chance.
        typeCode(activity, sent.equals("000000") ? "111111" : "000000");
        Ui.click(activity, R.id.sign_up_otp_next_btn);
        Ui.waitUntil("reply", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After the rejection the button is enabled again and the screen stays SignUpOTPFragment,
        // so the user can retry.
        assertTrue(Ui.view(activity, R.id.sign_up_otp_next_btn).isEnabled());
        assertTrue(Ui.screen(activity) instanceof SignUpOTPFragment);
    }

    @Test
    public void resendIsOfferedAfterThirtySecondsAndItsCodeSignsIn() throws Exception {
        String email = "resend@example.com";
        MainActivity activity = codeScreen(email);
        TextView resend = Ui.view(activity, R.id.sign_up_otp_resend_btn);
        // The paused main looper lets time be advanced by hand: 29 s in, resend is still disabled,
        // and 2 s later (31 s in total) it must be enabled, so the threshold lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        assertEquals("Resend OTP", resend.getText().toString());
        resend.performClick();
        // The resend view must be GONE at once after the click, before any server round trip is
        // awaited.
        assertEquals(View.GONE, resend.getVisibility());
        // A count of 2 means the first code plus the resent one, so lastOtp below returns the
        // newer code.
        Ui.waitUntil("second code", () -> codesSent(email) == 2, 10000);
        typeCode(activity, StubServer.lastOtp(email));
        Ui.click(activity, R.id.sign_up_otp_next_btn);
        Ui.waitFor(activity, SignUpNameFragment.class);
    }

    @Test
    public void googleAccountSignsInAndGoesToInterests() throws Exception {
        MainActivity activity = login();
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.sign_in_button);
        // The progress view must be visible while the account chooser's answer is still pending.
        assertEquals(View.VISIBLE, Ui.view(activity, R.id.signup_progress).getVisibility());
        // account() always sets givenName to Gina, which is why the first name checked below is
        // Gina.
        googleAnswers(activity, account("gina@example.com", "g-1001"));
        Ui.waitFor(activity, UserInterestFragment.class);
        MyApplication app = (MyApplication) activity.getApplication();
        assertEquals("gina@example.com", app.getUser_2().getEmail());
        assertEquals("Gina", app.getUser_2().getFirstName());
    }

    @Test
    public void noGoogleAccountTellsTheFailure() throws Exception {
        MainActivity activity = login();
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.sign_in_button);
        // With null, googleAnswers returns RESULT_CANCELED and no data, which stands for no
        // account chosen.
        googleAnswers(activity, null);
        assertEquals("Google Sign In Failed", ShadowToast.getTextOfLatestToast());
        // After the failure the screen must be usable again: the button enabled, the progress
        // GONE, and MyApplication not logged in.
        assertTrue(Ui.view(activity, R.id.sign_in_button).isEnabled());
        assertEquals(View.GONE, Ui.view(activity, R.id.signup_progress).getVisibility());
        assertFalse(((MyApplication) activity.getApplication()).isUserLoggedIn());
    }

    /** The install referrer's service is absent here, so its failure path leaves no code; set as utm_content would set it, sign-in sends it. */
    @Test
    public void referralCodeIsSentAtSignInAndItsPermalinkOpens() throws Exception {
        Peer referrer = new Peer("referrer@example.com", "Rae");
        // The shortCode comes from the referrer's own permalink, so the referral count read at the
        // end belongs to this code.
        String code = referrer.call("users", "get_referral_link", new JSONObject()).getJSONObject("permalink").getString("shortCode");
        MainActivity activity = login();
        assertNull(activity.shortCode);
        // shortCode is null after launch, as the note above explains, and is set on the field
        // directly before the sign-in click.
        activity.shortCode = code;
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.sign_in_button);
        googleAnswers(activity, account("referred@example.com", "g-1002"));
        // The activity finishing is the condition waited on before the started permalink activity
        // is inspected.
        Ui.waitUntil("permalink", activity::isFinishing, 10000);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The deep-link Intent carries its arguments in a bundle under the androidx navigation
        // extras key, and shortCode there must match.
        assertEquals(code, link.getBundleExtra("android-support-nav:controller:deepLinkExtras").getString("shortCode"));
        assertEquals("done", activity.getSharedPreferences("referrer_pref", Context.MODE_PRIVATE).getString("isDone", ""));
        // The referrer's count of 1 shows the server recorded the referral against this code.
        assertEquals(1, referrer.call("users", "get_referral_link", new JSONObject()).getInt("referrals"));
    }

    @Test
    public void termsLinkOpensTheTermsPage() throws Exception {
        MainActivity activity = login();
        TextView terms = Ui.view(activity, R.id.chkAgree);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        Ui.waitFor(activity, WebFragment.class);
        WebView page = Ui.view(activity, R.id.web_view);
        // The WebView shadow records the last URL loaded, which must be the terms address.
        assertEquals("https://app-legal.example/terms", shadowOf(page).getLastLoadedUrl());
        Ui.click(activity, R.id.toolbar_back_btn);
        Ui.waitFor(activity, SignUpHomeFragment.class);
    }

    /**
     * No screen leads to the phone code screen: the graph has it, and the app's unused requestOTP sends the
     * code. A new phone user has no name, so the feed it opens sends them on to the name step.
     */
    @Test
    public void phoneCodeScreenSignsInThroughTheFeed() throws Exception {
        MainActivity activity = login();
        // The AtomicReference carries the response from the handler's callback to the condition
        // lambda that waits on it.
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        SocketConnection.getInstance().requestOTP("+15550104", new SocketResponseHandler(activity) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                sent.set(getResponse());
            }
        });
        Ui.waitUntil("code sent", () -> sent.get() != null, 10000);
        PhoneNumber phone = new PhoneNumber();
        // Only the id from the reply is set on the PhoneNumber, which is passed under the key
        // phoneNumber.
        phone.setId(sent.get().getString("phoneNumberId"));
        Bundle args = new Bundle();
        args.putSerializable("phoneNumber", phone);
        // The navigation is started from the current screen's NavController, straight to
        // navigation_otp by id.
        NavHostFragment.findNavController(Ui.screen(activity)).navigate(R.id.navigation_otp, args);
        Ui.waitFor(activity, EnterOTPFragment.class);
        // The five-digit 99999 must be answered with the Invalid OTP toast, which is waited on for
        // up to 10000 ms.
        Ui.type(activity, R.id.txtOTP, "99999");
        Ui.click(activity, R.id.btnVerify);
        Ui.waitUntil("wrong code", () -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()), 10000);
        Ui.type(activity, R.id.txtOTP, StubServer.lastOtp("+15550104"));
        Ui.click(activity, R.id.btnVerify);
        Ui.waitFor(activity, SignUpNameFragment.class);
        // The back stack entry below the name screen must be navigation_feed, showing the feed
        // opened first and forwarded to the name step.
        assertEquals(R.id.navigation_feed, NavHostFragment.findNavController(Ui.screen(activity)).getPreviousBackStackEntry().getDestination().getId());
        assertTrue(((MyApplication) activity.getApplication()).isUserLoggedIn());
    }

    /**
     * Writes onboarding_pref isDone = 1 with commit, which is synchronous, so the value is stored
     * before Ui.launch starts the activity.
     */
    static MainActivity login() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE)
                .edit().putInt("isDone", 1).commit();
        MainActivity activity = Ui.launch();
        Ui.waitFor(activity, SignUpHomeFragment.class);
        return activity;
    }

    /**
     * Clicks chkAgree on both screens, because the email screen's box starts unticked, as
     * termsBoxGatesTheSignInButtons checks.
     */
    private static MainActivity emailScreen() throws Exception {
        MainActivity activity = login();
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.txtSignUpWithEmail);
        Ui.waitFor(activity, SignUpWithEmailFragment.class);
        Ui.click(activity, R.id.chkAgree);
        return activity;
    }

    /**
     * Leaves the activity on SignUpOTPFragment after the given address has been sent, ready for
     * lastOtp and typeCode.
     */
    static MainActivity codeScreen(String email) throws Exception {
        MainActivity activity = emailScreen();
        Ui.type(activity, R.id.sign_up_email, email);
        Ui.click(activity, R.id.sign_up_email_next_btn);
        Ui.waitFor(activity, SignUpOTPFragment.class);
        return activity;
    }

    static void typeCode(MainActivity activity, String code) {
        int[] boxes = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};
        // Each box gets one character in order; positions past the code's length get empty text,
        // so 12345 leaves otp_6 blank and any characters after the sixth are dropped.
        for (int i = 0; i < 6; i++) Ui.type(activity, boxes[i], i < code.length() ? code.substring(i, i + 1) : "");
    }

    private static int codesSent(String email) {
        try {
            return new String(Files.readAllBytes(StubServer.log().toPath())).split("OTP for " + email + ":", -1).length - 1;
        } catch (Exception e) {
            // Read failures are rethrown unchecked, so the method can be called from inside the
            // waitUntil lambda.
            throw new IllegalStateException(e);
        }
    }

    /** A new user with a Google account, who has a name and is asked for interests next. */
    static MainActivity viaGoogle(String email, String id) throws Exception {
        MainActivity activity = login();
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.sign_in_button);
        googleAnswers(activity, account(email, id));
        Ui.waitFor(activity, UserInterestFragment.class);
        return activity;
    }

    /**
     * Every account built here has the names Gina Green, and its idToken is token-<id>, for
     * example token-g-1001.
     */
    static Intent account(String email, String id) {
        return new Intent().putExtra("id", id).putExtra("email", email).putExtra("idToken", "token-" + id)
                .putExtra("displayName", "Gina Green").putExtra("givenName", "Gina").putExtra("familyName", "Green");
    }

    /** The host hands the account chooser's answer back to the activity that asked; null is no account. */
    static void googleAnswers(MainActivity activity, Intent account) {
        // getNextStartedActivityForResult takes the pending request, so this must run after the
        // sign-in click and once per request.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult hands the result to the activity together with the original request,
        // RESULT_OK with the account or RESULT_CANCELED without one.
        shadowOf(activity).receiveResult(asked, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, account);
        Ui.idle();
    }
}
