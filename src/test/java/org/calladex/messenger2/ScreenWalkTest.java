/*
 * Walks one fresh install by real touches, from the onboarding pages through e-mail sign-up, the
 * OTP, the name and the interests, into the home feed. From there it goes to the drawer, a town,
 * back, then chats and notifications. Each touch goes through tap, which checks the control's
 * place, sends a down and an up event through the window, and then calls settle. Each screen
 * reached goes through screen, which settles and then walks the whole view tree with check. All
 * the helpers read the field a, so it must be set by Ui.launch before any of them run.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.ChipGroup;

import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.newUI.town.TownFragment;
import org.calladex.messenger2.newUI.town_landing.TownLandingFragment;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.calladex.messenger2.ui.auth.SignUpNameFragment;
import org.calladex.messenger2.ui.auth.SignUpOTPFragment;
import org.calladex.messenger2.ui.auth.SignUpWithEmailFragment;
import org.calladex.messenger2.ui.auth.UserInterestFragment;
import org.calladex.messenger2.ui.chats.ChatsFragment;
import org.calladex.messenger2.ui.notifications.NotificationsFragment;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The first screens on a phone of 360 by 740 dp, reached by touch from the app's start: each control
 * touched must have a size, lie on the screen and take the touch, and no shown control or text of a
 * screen reached may be 0 px or off the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    private MainActivity a;

    @Test
    public void fromTheStartEachScreenWithinThreeTouchesIsUsable() throws Exception {
        // The stub server must be running before the Peer below talks to it.
        StubServer.start();
        Peer poster = new Peer("walk-poster@example.com", "Pat");
        JSONArray allTags = new JSONArray();
        // This builds ten ids that differ only in their last two hex digits, so i = 10 gives
        // "…0a". Every post is tagged with all ten.
        for (int i = 1; i <= 10; i++) allTags.put(String.format("65a100000000000000000a%02x", i));
        for (int i = 0; i < 4; i++) poster.call("posts", "create_post", "postText", "walk post " + i, "tagIds", allTags, "mediaObjectId", "");
        a = Ui.launch();
        Ui.waitFor(a, OnboardingFragment.class);
        // There are three onboarding pages, each left by its next button.
        for (int i = 0; i < 3; i++) tap(R.id.next_button);
        Ui.waitFor(a, SignUpHomeFragment.class);
        tap(R.id.chkAgree);
        tap(R.id.txtSignUpWithEmail);
        Ui.waitFor(a, SignUpWithEmailFragment.class);
        Ui.type(a, R.id.sign_up_email, "walker@example.com");
        // The e-mail screen has its own agree box, found by the same id, and it must be ticked
        // again.
        tap(R.id.chkAgree);
        tap(R.id.sign_up_email_next_btn);
        Ui.waitFor(a, SignUpOTPFragment.class);
        // The code sent is read back from the stub server and typed one digit per box, so it must
        // be six characters long.
        String otp = StubServer.lastOtp("walker@example.com");
        int[] boxes = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};
        for (int i = 0; i < 6; i++) Ui.type(a, boxes[i], otp.substring(i, i + 1));
        tap(R.id.sign_up_otp_next_btn);
        Ui.waitFor(a, SignUpNameFragment.class);
        Ui.type(a, R.id.sign_up_name_txt, "Walker");
        tap(R.id.sign_up_name_done_btn);
        Ui.waitFor(a, UserInterestFragment.class);
        ChipGroup chips = Ui.view(a, R.id.user_interest_chip_group);
        // The two taps below both go to whichever chip is first at the moment of the tap.
        Ui.waitUntil("interests", () -> chips.getChildCount() >= 2, 10000);
        tap(chips.getChildAt(0));
        tap(chips.getChildAt(0));
        tap(R.id.user_interest_next_btn);
        Ui.waitFor(a, HomeNewFragment.class);
        RecyclerView feed = Ui.view(a, R.id.home_new_feed_rv);
        Ui.waitUntil("feed with its town card", () -> feed.getAdapter().getItemCount() > 5, 10000);
        screen();
        // the town card comes before the fourth post
        for (int i = 0; i < 20 && !Ui.texts(feed).contains("See all"); i++) {
            // The feed scrolls 200 px at a time, at most 20 times, idling between steps so that
            // new rows bind before their texts are read.
            feed.scrollBy(0, 200);
            Ui.idle();
        }
        screen();
        feed.scrollToPosition(0);

        Toolbar toolbar = Ui.view(a, R.id.toolbar_home_new);
        // Every image button in the toolbar is tapped, one by one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) tap(toolbar.getChildAt(i));
        }
        screen();
        // The drawer button is looked up in the whole activity, not in the current fragment's
        // view.
        tap(a.findViewById(R.id.drawer_explore_btn));
        Ui.waitFor(a, TownFragment.class);
        screen();
        RecyclerView towns = Ui.view(a, R.id.town_rv);
        Ui.waitUntil("towns", () -> towns.getChildCount() > 0, 10000);
        tap(towns.getChildAt(0));
        Ui.waitFor(a, TownLandingFragment.class);
        screen();
        a.getOnBackPressedDispatcher().onBackPressed();
        // The back press gets the same second of frames as a tap before the bottom bar is touched.
        settle();
        tap(a.findViewById(R.id.navigation_chats));
        Ui.waitFor(a, ChatsFragment.class);
        screen();
        tap(a.findViewById(R.id.navigation_notification));
        Ui.waitFor(a, NotificationsFragment.class);
        screen();
    }

    /** A touch at the middle of v, as a finger gives it; v must be on the screen and take it. */
    private void tap(View v) {
        View window = a.getWindow().getDecorView();
        Rect r = place(v);
        String name = name(v);
        assertTrue(name + " is not shown", v.isShown());
        assertTrue(name + " is 0 px", r.width() > 0 && r.height() > 0);
        assertTrue(name + " is off the screen at " + r, onScreen(r));
        // a check box is touched on its box, not on the words beside it
        float x = v instanceof CompoundButton ? r.left + 16 : r.exactCenterX(), y = r.exactCenterY();
        // Both events share the down time t, so the window treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 150 ms pause is longer than the tap timeout Android waits inside scrolling parents
        // before it sets the pressed state, so isPressed is only checked after that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(name + " does not take a touch at its middle", v.isPressed());
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void tap(int id) {
        tap(Ui.view(a, id));
    }

    /** Runs the clock on for a second of drawn frames, so that slides, drawers and delayed posts finish. */
    private void settle() {
        View window = a.getWindow().getDecorView();
        // The bitmap is sized to the window, and createBitmap throws if the window has zero width
        // or height. 20 frames of 50 ms each make one second.
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(new Canvas(frame));
        }
    }

    /** Every shown control, and every shown text, has a size and lies on the screen (lists and pagers may scroll it). */
    private void screen() {
        settle();
        check(a.getWindow().getDecorView(), false);
    }

    private void check(View v, boolean scrolls) {
        // A hidden view is skipped together with all of its children.
        if (!v.isShown()) return;
        // Only clickable views and views with non-empty text are checked. Containers and empty
        // texts are only searched for children.
        boolean used = v.isClickable() || (v instanceof TextView && ((TextView) v).getText().length() > 0);
        // a toolbar's own title, which these screens replace with their own
        boolean ownTitle = v.getId() == View.NO_ID && v instanceof TextView && v.getParent() instanceof Toolbar;
        Rect r = place(v);
        if (used && !ownTitle) {
            assertTrue(name(v) + " is 0 px on " + Ui.screen(a), r.width() > 0 && r.height() > 0);
            // Inside a scrolling parent, only the on-screen check is dropped. A size of 0 px still
            // fails.
            assertTrue(name(v) + " is off the screen at " + r + " on " + Ui.screen(a),
                    scrolls || onScreen(r));
        }
        if (v instanceof ViewGroup) {
            // Once the walk is inside a list, scroll view or pager, every view below it is allowed
            // to lie off the screen.
            boolean inner = scrolls || v instanceof RecyclerView || v instanceof ScrollView || v instanceof NestedScrollView
                    || v instanceof ViewPager;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) check(((ViewGroup) v).getChildAt(i), inner);
        }
    }

    private static Rect place(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The rectangle uses window coordinates, so it can be compared directly with the decor
        // view's size.
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private boolean onScreen(Rect r) {
        View window = a.getWindow().getDecorView();
        // Edges equal to the window's width or height still count as on the screen.
        return r.left >= 0 && r.top >= 0 && r.right <= window.getWidth() && r.bottom <= window.getHeight();
    }

    private static String name(View v) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // views made in code (chips, rows) have ids that are not resources
        return (v.getId() == View.NO_ID || v.getId() >>> 24 == 0 ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId())) + text;
    }
}
