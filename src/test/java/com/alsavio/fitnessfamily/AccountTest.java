/*
 * Drives the login screen end to end under Robolectric. A guest signs up at launch and is still
 * signed in after a simulated restart; the join form rejects bad input one field at a time; log-in
 * refuses a wrong password; a Facebook profile becomes the account; and the skip button is checked
 * for when it shows and how it is counted. The private helpers open the screen, fill and submit
 * the form, and read its labels. runClock moves the app's timed steps along before each check.
 */
package com.alsavio.fitnessfamily;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.LoginActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.Helpers.CompletionBlock;
import com.alsavio.fitnessfamily.Managers.usermanager.F22User;
import com.alsavio.fitnessfamily.Managers.usermanager.ParseManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.Parse.model.ParseAppData;
import com.alsavio.fitnessfamily.Parse.model.ParseDeviceData;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /** The login screen as the profile's log out opens it. */
    private static LoginActivity login() throws Exception {
        // The shouldShowSkip extra matches how the profile's log out opens this screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LoginActivity.class).putExtra("shouldShowSkip", true)).setup().get();
        runClock(1500);
        return login;
    }

    /** Fills the form's fields and taps its button; returns the error label's text. */
    private static String submit(LoginActivity login, String name, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_join_et_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_join_et_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_join_et_password)).setText(password);
        login.findViewById(R.id.login_btn_join).performClick();
        runClock(500);
        // Returns "" when the error label is hidden, so a successful submit can be checked with
        // assertEquals("", ...).
        return login.findViewById(R.id.tv_login_error_label).getVisibility() == View.VISIBLE ? text(login.getWindow().getDecorView(), R.id.tv_login_error_label) : "";
    }

    private static String welcome(LoginActivity login) {
        return text(login.getWindow().getDecorView(), R.id.login_tv_welcome);
    }

    /** The welcome shows for 3 s, then the main screen opens. */
    private static void assertMainAfterWelcome(LoginActivity login) throws Exception {
        // Nothing may be started yet: the welcome label must be on screen first.
        assertNull(shadowOf(login).peekNextStartedActivity());
        runClock(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGuestSignsUpAtLaunchIsWelcomedAndStaysSignedInAfterARestart() throws Exception {
        // For a guest at launch, the first screen started is the login screen.
        LoginActivity login = (LoginActivity) startNext(launch());
        login.findViewById(R.id.login_ll_mail_btn).performClick();
        assertEquals("", submit(login, "Ann", "Ann@Example.com", "secret1"));
        assertEquals("Welcome \nAnn!", welcome(login));
        assertMainAfterWelcome(login);

        // a new process: the app's singletons and the Parse replacement's memory are gone
        endProcess();
        // Clearing Parse's static sContext lets initParse set it up again, as it would in a new
        // process.
        Field context = Class.forName("com.parse.Parse").getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
        ParseManager.initParse(RuntimeEnvironment.getApplication());

        // A remembered sign-in means launch goes straight to the main screen.
        assertTrue(startNext(launch()) instanceof MainActivity);
        F22User user = UserManager.sharedInstance().getCurrentUser();
        assertEquals("Ann ann@example.com", user.name() + " " + user.email());
        // "u" is the gender given to an email sign-up, which has no gender field.
        assertEquals("u", user.healthData().getGender());
        assertEquals("UTC", user.localityData().getString("timeZone"));
        assertEquals("Phone", ((List<ParseDeviceData>) ParseUser.getCurrentUser().get("devicesArray")).get(0).getDeviceType());
        // The stored app record carries version 9.
        assertEquals(9, ((List<ParseAppData>) ParseUser.getCurrentUser().get("appsArray")).get(0).getVersion());
    }

    /** An account of Ann's, then logged out as the profile does. */
    private static void annHasAnAccount() throws Exception {
        loadData();
        // The account is created lower-cased, then logged out so no one is signed in when the test
        // starts.
        UserManager.sharedInstance().signUpUserWithEmail("ann@example.com", "secret1", "Ann", new CompletionBlock());
        runClock(500);
        UserManager.sharedInstance().logOut();
    }

    @Test
    public void theSignUpFormChecksEachFieldAndRefusesATakenEmail() throws Exception {
        annHasAnAccount();
        LoginActivity login = login();
        login.findViewById(R.id.login_ll_mail_btn).performClick();

        // Each case makes exactly one field bad, so each message shows which check fired.
        assertEquals("Name field can't be empty", submit(login, "", "bob@example.com", "secret2"));
        assertEquals("Invalid email address", submit(login, "Bob", "bob@example", "secret2"));
        assertEquals("Password field can't be empty", submit(login, "Bob", "bob@example.com", ""));
        assertEquals("Password is too short", submit(login, "Bob", "bob@example.com", "12345"));
        assertEquals("Email already in use", submit(login, "Bob", "ANN@example.com", "secret2"));
        // After every refusal, still no user is signed in.
        assertFalse(UserManager.sharedInstance().getCurrentUser().isAvailable());
    }

    @Test
    public void logInRefusesAWrongPasswordThenWelcomesTheUser() throws Exception {
        annHasAnAccount();
        LoginActivity login = login();
        // Switching to log-in hides the name field, so submit passes "" for the name.
        login.findViewById(R.id.login_tv_already_member).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.login_join_et_name).getVisibility());

        assertEquals("Invalid username or password", submit(login, "", "ann@example.com", "secret2"));
        // The email differs in case from the stored one and still logs in.
        assertEquals("", submit(login, "", "Ann@example.com", "secret1"));
        assertEquals("Welcome \nAnn!", welcome(login));
        assertMainAfterWelcome(login);
        assertEquals("Ann", UserManager.sharedInstance().getCurrentUser().name());
    }

    @Test
    public void facebookMakesItsProfileTheAccountAndAsksForARealEmailWhenConfigured() throws Exception {
        // Asks the Facebook path to request a real email before the account is made.
        cacheConfiguration("UserLogin", "SHOULD_ASK_FOR_EMAIL", true);
        // The preferences file stands in for the Facebook profile the login reads: its name, email
        // and gender.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.LocalProfile", Context.MODE_PRIVATE).edit()
                .putString("name", "Carl Doe").putString("email", "carl@facebook.com").putString("gender", "male").commit();
        // Android release 9.0 goes into the phone's device record; it is raised below.
        ShadowBuild.setVersionRelease("9.0");
        loadData();
        LoginActivity login = login();
        login.findViewById(R.id.login_ll_facebook_btn).performClick();
        runClock(1500);
        // The Facebook form asks only for an email, so the password field is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.login_join_et_password).getVisibility());
        assertEquals("Invalid email address", submit(login, "", "carl@", ""));
        // A bad email shows its error and no welcome.
        assertEquals("", welcome(login));

        submit(login, "", "Carl@Example.com", "");
        assertEquals("Welcome \nCarl Doe!", welcome(login));
        assertMainAfterWelcome(login);
        F22User user = UserManager.sharedInstance().getCurrentUser();
        // The typed email replaces the Facebook one, lower-cased, and "male" is stored as "m".
        assertEquals("carl@example.com m", user.email() + " " + user.healthData().getGender());

        // the same profile again, on the phone's new Android: the same account, welcomed at once,
        // its phone's record raised to the new version
        ShadowBuild.setVersionRelease("10");
        UserManager.sharedInstance().logOut();
        login = login();
        login.findViewById(R.id.login_ll_facebook_btn).performClick();
        runClock(1500);
        // The second time, the welcome appears without asking for an email.
        assertEquals("Welcome \nCarl Doe!", welcome(login));
        assertEquals("carl@example.com", UserManager.sharedInstance().getCurrentUser().email());
        List<ParseDeviceData> devices = (List<ParseDeviceData>) ParseUser.getCurrentUser().get("devicesArray");
        // Still one device record, now carrying the new OS version rather than a second record.
        assertEquals("1 10", devices.size() + " " + devices.get(0).getOsVersion());
    }

    @Test
    public void skipShowsWhenConfiguredOrAskedOpensTheMainScreenAndEachShowingIsCounted() throws Exception {
        // Turns the skip button off by configuration.
        cacheConfiguration("UserLogin", "SHOULD_SHOW_SKIP_BUTTON", false);
        loadData();
        // Opened without the extra, as from the splash, so the configuration alone decides and
        // skip stays hidden.
        LoginActivity fromSplash = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, fromSplash.findViewById(R.id.login_tv_skip).getVisibility());

        LoginActivity login = login();
        // login() passes shouldShowSkip, which shows the button despite the configuration.
        login.findViewById(R.id.login_tv_skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserManager.sharedInstance().getCurrentUser().isAvailable());
        // Both openings count, including the one where skip was hidden: 2.
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getInt("NumberOfTimesLoginScreenWasShown_RunC25K", 0));
    }
}
