/*
 * Drives MainActivity's account flows against a StubServer through AppTest's helpers. Each step
 * types into views found by hint, clicks views found by text, then awaits the text the app shows
 * once its background server call returns. Each test checks both the screen and the
 * SharedPreferences where the app keeps its session: a failed call must leave the token empty, and
 * a successful one must fill it.
 */
package in.taldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5 and 12 against the stand-in server: sign in, register, reset password, account. */
public class AccountTest extends AppTest {
    @Test public void signInWithDemoAccountAndWrongPassword() {
        MainActivity activity = launch();
        // The identifier is left as the sign-in card fills it, so only the typed password decides
        // the outcome.
        type(activity, "Password", "wrong-pass");
        click(activity, "Sign In");
        await(() -> shown(activity, "Error: Invalid credentials") != null);
        get(activity, "Guest Mode • Register to Host Meetings");
        assertEquals("", prefs().getString("token", ""));

        type(activity, "Password", "YOUR_DEMO_PASSWORD");
        click(activity, "Sign In");
        await(() -> shown(activity, "Demo Host • SM100001") != null);
        get(activity, "New\nMeeting");
        assertTrue(prefs().getString("token", "").length() > 0);
        assertTrue(prefs().getString("userId", "").length() > 0);
        // StubServer numbers accounts as SM plus 100001 plus the count already added, and the demo
        // account is added first, so it is SM100001.
        assertEquals("SM100001", prefs().getString("diyashaId", ""));
        assertEquals("Demo Host", prefs().getString("fullName", ""));
    }

    @Test public void registerWithEmailOtp() {
        MainActivity activity = launch();
        click(activity, "Sign Up with Email OTP");
        type(activity, "Full Name", "Meera Iyer");
        type(activity, "Email Address", "meera");
        click(activity, "Send OTP");
        // A malformed address is rejected in the app itself: the toast shows and the sending text
        // never appears.
        assertEquals("Enter a valid Email address", ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity, "Sending Email OTP to meera..."));

        type(activity, "Email Address", "meera@example.in");
        type(activity, "Password", "secret1");
        click(activity, "Send OTP");
        TextView otp = get(activity, "6-Digit Email OTP");
        await(() -> otp.getText().length() == 6);
        String code = otp.getText().toString();
        get(activity, "OTP sent to meera@example.in (Demo OTP: " + code + ")");

        // Choosing between two fixed values guarantees the typed code differs from the one sent,
        // so the server must refuse it.
        otp.setText(code.equals("000000") ? "111111" : "000000");
        click(activity, "Verify OTP & Create Account");
        await(() -> shown(activity, "Error: Invalid or expired OTP") != null);
        assertEquals("", prefs().getString("token", ""));

        otp.setText(code);
        click(activity, "Verify OTP & Create Account");
        // This account is the second one added to the server, so it gets SM100002.
        await(() -> shown(activity, "Meera Iyer • SM100002") != null);
        assertEquals("Meera Iyer", prefs().getString("fullName", ""));
    }

    @Test public void resetPasswordWithEmailOtp() {
        MainActivity activity = launch();
        click(activity, "Forgot Password (Email OTP)?");
        AlertDialog dialog = dialog();
        click(dialog, "Send Reset OTP");
        // An empty email is caught in the dialog before any request goes out.
        assertEquals("Enter email first", ShadowToast.getTextOfLatestToast());

        type(dialog, "Registered Email", "user@demo.example");
        click(dialog, "Send Reset OTP");
        TextView otp = get(dialog, "6-Digit Email OTP");
        await(() -> otp.getText().length() == 6);
        type(dialog, "New Password (min 6 chars)", "fresh-pass");
        // The reset code is already filled into the OTP field, so confirming sends it together
        // with the new password.
        confirm(dialog);
        await(() -> "Password updated! Sign in now.".equals(ShadowToast.getTextOfLatestToast()));

        // Signing in with what the card filled in must now fail, and only the new password
        // succeeds.
        click(activity, "Sign In");
        await(() -> shown(activity, "Error: Invalid credentials") != null);
        type(activity, "Password", "fresh-pass");
        click(activity, "Sign In");
        await(() -> shown(activity, "Demo Host • SM100001") != null);
    }

    @Test public void accountTabOpensPrivacyPageAndSignsOut() {
        MainActivity activity = signIn();
        click(activity, "Account");
        click(activity, "Privacy Policy (DPDP Act)");
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://meet-app.example/privacy", view.getDataString());

        click(activity, "Sign Out");
        get(activity, "Guest Mode • Register to Host Meetings");
        get(activity, "Sign In");
        // Signing out must clear every stored preference, not just the token.
        assertTrue(prefs().getAll().isEmpty());
    }
}
