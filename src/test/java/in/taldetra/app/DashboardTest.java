/*
 * Checks the signed-in dashboard against a StubServer. Some tests act through the UI and then
 * inspect what the server kept, through its users map and findMeeting. Others call the server
 * directly through ApiClient with the stored token, then check what a freshly launched activity
 * shows. started and newDialog wait for the app's background calls, so each assertion sees the
 * result of the step before.
 */
package in.taldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import in.taldetra.stub.StubServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 11 against the stand-in server: dashboard, new, join, schedule, plans, team chat. */
public class DashboardTest extends AppTest {
    @Test public void dashboardShowsPlanAndFiveNewestMeetings() throws Exception {
        // A paid plan is only ever set by a test: the stand-in sells nothing.
        server.users.get("user@demo.example").plan = new StubServer.Plan("Pro 500", 11999, 500, 1440);
        // The plan set on the server's user is what the account call reports, and the dashboard
        // line shows its name, people cap and minutes.
        MainActivity first = signIn();
        await(() -> shown(first, "Active Plan: Pro 500 (Up to 500 people • 1440 mins)") != null);

        String token = prefs().getString("token", "");
        String[] codes = new String[6];
        // Six meetings are made while only five may show. StubServer lists a host's meetings
        // newest first, so Sync 5 down to Sync 1 appear and Sync 0 is left out.
        for (int i = 0; i < 6; i++) {
            JSONObject body = new JSONObject().put("title", "Sync " + i).put("type", "SCHEDULED");
            // The token from the first sign-in is sent straight to the server, bypassing the UI.
            codes[i] = ApiClient.post("/meetings", body, token).getJSONObject("meeting").getString("meetingCode");
        }
        MainActivity activity = launch();
        await(() -> shown(activity, "Sync 5  •  " + codes[5]) != null);
        get(activity, "Sync 1  •  " + codes[1]);
        assertNull(shown(activity, "Sync 0  •  " + codes[0]));
        // Tapping a listed meeting must start the meeting screen with that meeting's code.
        click(activity, "Sync 3  •  " + codes[3]);
        assertEquals(codes[3], started(activity).getStringExtra("meetingCode"));
    }

    @Test public void newMeetingOpensServersCodeAndIsListed() throws Exception {
        MainActivity first = signIn();
        click(first, "New\nMeeting");
        String code = started(first).getStringExtra("meetingCode");
        JSONObject kept = server.findMeeting(code);
        // The new-meeting button must ask the server for an instant meeting with the waiting room
        // off.
        assertEquals("INSTANT", kept.getString("type"));
        assertFalse(kept.getBoolean("waitingRoomEnabled"));

        MainActivity activity = launch();
        await(() -> shown(activity, "SANGAM Instant Meeting  •  " + code) != null);
    }

    @Test public void joinDialogOpensMeetingUnderProfileName() {
        MainActivity activity = signIn();
        click(activity, "Join\nMeeting");
        // Confirming the join dialog with an empty ID must start nothing.
        confirm(dialog());
        assertNull(nextStarted(activity));

        click(activity, "Join\nMeeting");
        type(dialog(), "Enter Meeting ID (e.g. 842-910-3341)", "777-888-9999");
        confirm(dialog());
        Intent intent = started(activity);
        assertEquals(MeetingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("777-888-9999", intent.getStringExtra("meetingCode"));
        assertEquals("Demo Host", intent.getStringExtra("displayName"));
        // The signed-in token travels with the code, and MeetingActivity sends it to the page as a
        // bearer header.
        assertEquals(prefs().getString("token", ""), intent.getStringExtra("token"));
    }

    @Test public void scheduleKeepsMeetingAndSharesInvite() throws Exception {
        MainActivity activity = signIn();
        click(activity, "Schedule");
        AlertDialog dialog = dialog();
        type(dialog, "Meeting Title (e.g. Team Sync)", "Board Review");
        type(dialog, "Optional Passcode", "4321");
        confirm(dialog);

        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The invite text must carry a code in the 3-3-4 digit form that StubServer generates, for
        // example 842-910-3341.
        Matcher id = Pattern.compile("Meeting ID: (\\d{3}-\\d{3}-\\d{4})").matcher(text);
        assertTrue(text, id.find());
        String code = id.group(1);
        assertTrue(text.contains("https://meet-app.example/meet/" + code));
        JSONObject kept = server.findMeeting(code);
        assertEquals("Board Review", kept.getString("title"));
        assertEquals("SCHEDULED", kept.getString("type"));
        // StubServer keeps the passcode but leaves it out of its answers, so the passcode can only
        // be checked through findMeeting.
        assertEquals("4321", kept.getString("password"));
        // A scheduled meeting is kept with the waiting room on, unlike the instant one.
        assertTrue(kept.getBoolean("waitingRoomEnabled"));
        await(() -> shown(activity, "Board Review  •  " + code) != null);
    }

    @Test public void plansDialogListsPlansAndLinksToPricing() {
        MainActivity activity = signIn();
        click(activity, "Plans");
        AlertDialog dialog = newDialog(null);
        String message = shadowOf(dialog).getMessage().toString();
        // Each line of the message comes from the server's price list: plan name, yearly rupee
        // price and participant cap.
        assertTrue(message, message.contains("• Free Plan — ₹0/yr (Up to 50 people)"));
        assertTrue(message, message.contains("• Enterprise 5000 — ₹59999/yr (Up to 5000 people)"));
        confirm(dialog);
        // The dialog's positive button opens the pricing page with a view intent.
        assertEquals("https://meet-app.example/pricing", started(activity).getDataString());
    }

    @Test public void teamChatSendsAndShowsMessages() throws Exception {
        // A second account is registered straight through the API by passing the OTP from the send
        // call into register. Kiran therefore becomes SM100002 and the demo user's only contact.
        JSONObject otp = new JSONObject().put("target", "kiran@example.in").put("purpose", "REGISTER");
        JSONObject kiran = ApiClient.post("/auth/register", new JSONObject().put("fullName", "Kiran Das")
                .put("email", "kiran@example.in").put("password", "kiran-pass")
                .put("otpCode", ApiClient.post("/auth/otp/send", otp, null).getString("devOtp")), null);
        MainActivity activity = signIn();
        click(activity, "Team Chat");
        await(() -> shown(activity, "Kiran Das (SM100002)") != null);
        // The contact list leaves out the caller.
        assertNull(shown(activity, "Demo Host (SM100001)"));

        click(activity, "Kiran Das (SM100002)");
        AlertDialog chat = newDialog(null);
        get(chat, "Say Namaste to Kiran Das!");
        type(chat, "Type message...", "Namaste Kiran");
        confirm(chat);
        await(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject reply = new JSONObject().put("receiverId", prefs().getString("userId", "")).put("content", "Namaste!");
        // The reply is posted with Kiran's own token, so it is stored as sent from Kiran to the
        // demo user.
        ApiClient.post("/chat/messages", reply, kiran.getString("accessToken"));

        click(activity, "Kiran Das (SM100002)");
        // Each tap opens a new dialog, and newDialog waits for one other than the previous. The
        // history then reads in send order, one line per message as sender name and content.
        chat = newDialog(chat);
        get(chat, "Demo Host: Namaste Kiran\nKiran Das: Namaste!\n");
        type(chat, "Type message...", "   ");
        confirm(chat);
        settle();
        // A blank message must not be sent: the only toast so far is the earlier "Message sent".
        assertEquals(1, ShadowToast.shownToastCount());
        click(activity, "Kiran Das (SM100002)");
        chat = newDialog(chat);
        type(chat, "Type message...", "Are you there?");
        // With the server stopped, the send must fail and the app must report it in a toast.
        server.stop();
        confirm(chat);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Send failed: "));
    }
}
