/*
 * Checks how links reach their screens through PermalinkFragment: short codes created on the
 * server as the signed-in user, fixed URL slugs, object ids, and web addresses under
 * Constants.PAPERTOWN_WEB_URL. link fires a Navigation deep link to the permalink destination and
 * builds a new MainActivity from the intent that the sending activity started. open and web wait
 * for PermalinkFragment and then follow it with ProfileTest.follow to the activity of the screen
 * it routes to. Broken codes and ids are expected to show a toast and fall back to HomeFragment.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.navigation.NavDeepLinkBuilder;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.newUI.town_landing.TownLandingFragment;
import org.calladex.messenger2.ui.PermalinkFragment;
import org.calladex.messenger2.ui.ProgramFullNewFragment;
import org.calladex.messenger2.ui.account.AccountFragment;
import org.calladex.messenger2.ui.account.ProfileFragment;
import org.calladex.messenger2.ui.chats.ChatsFragment;
import org.calladex.messenger2.ui.home.HomeFragment;
import org.calladex.messenger2.ui.post.PostFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermalinkTest {

    /**
     * These ids are sent as a communityId and a programId, and the tests expect the server to know
     * both.
     */
    private static final String RUNNERS = "65a10000000000000000c001", COUCH_TO_5K = "65a10000000000000000e001";

    /**
     * Opens the permalink screen with one argument as the sign-up screens' deep link does, with referrer
     * standing for the install referrer's code (MainActivity.shortCode; null for none), and returns the
     * activity of the permalink screen.
     */
    private static MainActivity link(MainActivity from, String referrer, String key, String value) throws Exception {
        // The bundle carries exactly one argument, such as shortCode, urlSlug or programId, as the
        // permalink destination receives it.
        Bundle args = new Bundle();
        args.putString(key, value);
        // send fires the pending intent. The new activity is then built from the intent that
        // ProfileTest.started reads back from the sending activity.
        new NavDeepLinkBuilder(from).setGraph(R.navigation.mobile_navigation).setDestination(R.id.permalinkFragment)
                .setArguments(args).createPendingIntent().send();
        ActivityController<MainActivity> link = Robolectric.buildActivity(MainActivity.class, ProfileTest.started(from));
        // shortCode is assigned before setup, which runs the activity through create, start and
        // resume, so the referrer is in place before any of those steps.
        link.get().shortCode = referrer;
        link.setup();
        return link.get();
    }

    /** The activity of the screen that the link routes to. */
    private static MainActivity open(MainActivity from, String referrer, String key, String value) throws Exception {
        MainActivity link = link(from, referrer, key, value);
        Ui.waitFor(link, PermalinkFragment.class);
        return ProfileTest.follow(link);
    }

    /** A request as the signed-in user, over a plain socket. */
    private static JSONObject as(MainActivity me, String ns, String event, JSONObject data) throws Exception {
        // Each call opens a fresh Peer connection that carries the app user's id and session hash,
        // and any reply without success throws.
        return Peer.of(me).call(ns, event, data);
    }

    private static String code(MainActivity me, String ns, String event, JSONObject data) throws Exception {
        // Extracts permalink.shortCode from the reply to a share, invite or referral request.
        return as(me, ns, event, data).getJSONObject("permalink").getString("shortCode");
    }

    @Test
    public void aShortLinkToAPostLinksToThePost() throws Exception {
        ProfileTest.otherUser("lb1@example.com", "Gus", 1);
        MainActivity me = Ui.signedIn("la1@example.com", "Lu");
        String postId = as(me, "posts", "get_feed", new JSONObject().put("query", "Gus post 1")).getJSONArray("posts").getJSONObject(0).getString("_id");
        Intent post = ProfileTest.started(link(me, null, "shortCode", code(me, "posts", "share_post", new JSONObject().put("postId", postId))));
        // The routed intent is checked instead of followed. Navigation stores the destination path
        // in the deepLinkIds extra, whose last id is the target (here the post screen), and the
        // destination's arguments in deepLinkExtras.
        int[] path = post.getIntArrayExtra("android-support-nav:controller:deepLinkIds");
        assertEquals(R.id.navigation_post, path[path.length - 1]);
        assertEquals(postId, post.getBundleExtra("android-support-nav:controller:deepLinkExtras").getString("postId"));
    }

    /**
     * Short codes for a program, a town invite and a referral each open their own screen; the
     * referral opens HomeNewFragment.
     */
    @Test
    public void shortLinksToAProgramATownAndAReferralOpenTheirScreens() throws Exception {
        MainActivity me = Ui.signedIn("la2@example.com", "Mo");
        String program = code(me, "posts", "share_program", new JSONObject().put("programId", COUCH_TO_5K));
        Ui.waitFor(open(me, null, "shortCode", program), ProgramFullNewFragment.class);
        String town = code(me, "communities", "invite_to_community", new JSONObject().put("communityId", RUNNERS));
        Ui.waitFor(open(me, null, "shortCode", town), TownLandingFragment.class);
        Ui.waitFor(open(me, null, "shortCode", code(me, "users", "get_referral_link", new JSONObject())), HomeNewFragment.class);
    }

    @Test
    public void fixedSlugsAndUserLinksOpenTheirScreens() throws Exception {
        String ida = ProfileTest.otherUser("lb3@example.com", "Ida", 1);
        MainActivity me = Ui.signedIn("la3@example.com", "Ned");
        Ui.waitFor(open(me, null, "urlSlug", "account"), AccountFragment.class);
        // The "ref" referrer is passed for the profile and program slugs, which must still route
        // as they do without a referrer.
        MainActivity profile = open(me, "ref", "urlSlug", "users/" + ida);
        Ui.waitFor(profile, ProfileFragment.class);
        // The bio text shows that the profile loaded the other user's data and not just the empty
        // screen.
        Ui.waitUntil("Ida", () -> Ui.texts(Ui.screen(profile).requireView()).contains("Ida's bio"), 10000);
        Ui.waitFor(open(me, "ref", "urlSlug", "programs/" + COUCH_TO_5K), ProgramFullNewFragment.class);
    }

    @Test
    public void webLinksOpenTheAppOnTheirScreens() throws Exception {
        ProfileTest.otherUser("lb5@example.com", "Gus", 1);
        MainActivity me = Ui.signedIn("la5@example.com", "Vi");
        String postId = as(me, "posts", "get_feed", new JSONObject().put("query", "Gus post 1")).getJSONArray("posts").getJSONObject(0).getString("_id");
        // This uses the permalink's full link rather than its short code, so the web route is
        // exercised with a server-made URL.
        String town = as(me, "communities", "invite_to_community", new JSONObject().put("communityId", RUNNERS)).getJSONObject("permalink").getString("link");
        Ui.waitFor(web(me, town), TownLandingFragment.class);
        Ui.waitFor(web(me, Constants.PAPERTOWN_WEB_URL + "/posts/" + postId), PostFragment.class);
        Ui.waitFor(web(me, Constants.PAPERTOWN_WEB_URL + "/community/" + RUNNERS), TownLandingFragment.class);
        Ui.waitFor(web(me, Constants.PAPERTOWN_WEB_URL + "/chats"), ChatsFragment.class);
    }

    /** A link on the app's web address, opened as a browser hands it on; the activity of the screen it routes to. */
    private static MainActivity web(MainActivity from, String url) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager must resolve the browsable VIEW intent to MainActivity, so the
        // manifest's intent filters have to cover the URL.
        assertEquals(MainActivity.class.getName(), from.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The activity is built directly from the VIEW intent, as if a browser had handed the link
        // on.
        MainActivity link = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        Ui.waitFor(link, PermalinkFragment.class);
        return ProfileTest.follow(link);
    }

    /**
     * An unknown short code fails on the server lookup and shows "Failed to get permalink
     * details". An unknown program id shows "Link is not working". Both end on HomeFragment, and
     * each check reads the latest toast just after its own link.
     */
    @Test
    public void brokenLinksSayWhyAndFallBackToHome() throws Exception {
        MainActivity me = Ui.signedIn("la4@example.com", "Oz");
        Ui.waitFor(open(me, null, "shortCode", "nosuchcode"), HomeFragment.class);
        assertEquals("Failed to get permalink details", ShadowToast.getTextOfLatestToast());
        Ui.waitFor(open(me, "ref", "programId", "nosuchprogram"), HomeFragment.class);
        assertEquals("Link is not working", ShadowToast.getTextOfLatestToast());
    }
}
