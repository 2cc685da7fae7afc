/*
 * Robolectric tests of the account screen. Each test signs in its own user, opens the account tab
 * from the main menu and waits for AccountFragment. The tests cover saving the edit dialog and
 * reading back the name, bio and points, the dialog's required fields, uploading a picked photo as
 * the profile picture, and logging out, including when the server session has already ended.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.calladex.messenger2.ui.account.AccountFragment;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Base64 image data that the photo test decodes into the file it hands back from the picker.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Signs in the given user, taps the menu item that opens the account screen, and blocks until
     * AccountFragment is shown; the activity is returned for later view lookups.
     */
    private static MainActivity account(String email, String name) throws Exception {
        MainActivity activity = Ui.signedIn(email, name);
        shadowOf(activity).clickMenuItem(R.id.home_new_profile_item);
        Ui.waitFor(activity, AccountFragment.class);
        return activity;
    }

    @Test
    public void accountScreenShowsTheSavedNameBioAndPoints() throws Exception {
        MainActivity activity = account("acc1@example.com", "Ann");
        Ui.click(activity, R.id.account_edit_btn);
        // The edit button opens a dialog, and the latest dialog shown is taken as the editor.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_dialog_first_name)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.account_dialog_last_name)).setText("Lee");
        ((EditText) dialog.findViewById(R.id.account_dialog_bio_txt)).setText("Painter");
        dialog.findViewById(R.id.account_dialog_done_btn).performClick();
        // The test treats the dialog closing as the end of the save, so it waits up to 10 s before
        // reading the screen.
        Ui.waitUntil("saved", () -> !dialog.isShowing(), 10000);
        TextView name = Ui.view(activity, R.id.account_name_txt);
        // The first and last name are shown joined by a space.
        assertEquals("Anna Lee", name.getText().toString());
        assertEquals("Painter", ((TextView) Ui.view(activity, R.id.account_bio_txt)).getText().toString());
        // A fresh user shows 0 points.
        assertEquals("0", ((TextView) Ui.view(activity, R.id.account_points_txt)).getText().toString());
    }

    @Test
    public void editNeedsAFirstNameAndABio() throws Exception {
        MainActivity activity = account("acc4@example.com", "Dot");
        Ui.click(activity, R.id.account_edit_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText first = dialog.findViewById(R.id.account_dialog_first_name), bio = dialog.findViewById(R.id.account_dialog_bio_txt);
        first.setText("");
        dialog.findViewById(R.id.account_dialog_done_btn).performClick();
        // The first name is checked before the bio. With the first name empty, only the first name
        // gets the error and the bio has none yet.
        assertEquals("Required", first.getError());
        assertNull(bio.getError());
        first.setText("Dot");
        dialog.findViewById(R.id.account_dialog_done_btn).performClick();
        // Once a first name is set, the empty bio fails next, and a failed check leaves the dialog
        // open.
        assertEquals("Required", bio.getError());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pickedPhotoIsUploadedAndBecomesTheProfilePicture() throws Exception {
        MainActivity activity = account("acc2@example.com", "Bob");
        // Permission is granted first so that the tap leads straight to an ACTION_PICK activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Ui.click(activity, R.id.account_profile_image_container);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File png = new File(activity.getCacheDir(), "me.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        // Returns the written file's URI as the picker's OK result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        MyApplication app = (MyApplication) activity.getApplication();
        // Success is read from the application's user object: its profile picture id becomes
        // non-empty once the upload is done.
        Ui.waitUntil("picture", () -> app.getUser_2().getProfilePicId().length() > 0, 10000);
    }

    @Test
    public void logoutClearsTheSignInAndShowsTheLoginScreen() throws Exception {
        MainActivity activity = account("acc3@example.com", "Cy");
        // Signing in stored user_data in the default shared preferences, and logging out must
        // remove it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("user_data"));
        // The log is cleared so that the later tag check sees only lines written during logout.
        ShadowLog.clear();
        Ui.click(activity, R.id.btnLogout);
        Ui.waitFor(activity, SignUpHomeFragment.class);
        assertFalse(((MyApplication) activity.getApplication()).isUserLoggedIn());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("user_data"));
        // Logging out leaves at least one log line under the GoogleSignInClient tag.
        assertFalse(ShadowLog.getLogsForTag("GoogleSignInClient").isEmpty());
    }

    @Test
    public void logoutOfAnEndedSessionSaysSoAndStillSignsOut() throws Exception {
        MainActivity activity = account("acc5@example.com", "Eli");
        // Ends the session through a server call made outside the UI, so the app's own logout
        // request then fails.
        Peer.of(activity).call("auth", "user_logout");
        Ui.click(activity, R.id.btnLogout);
        Ui.waitFor(activity, SignUpHomeFragment.class);
        // The failure is shown in a toast, yet the local sign-in is cleared all the same and the
        // login screen follows.
        assertEquals("Logout failed", ShadowToast.getTextOfLatestToast());
        assertFalse(((MyApplication) activity.getApplication()).isUserLoggedIn());
    }
}
