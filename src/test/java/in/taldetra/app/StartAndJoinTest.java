/*
 * Covers MainActivity's start-up and join paths and the meeting screen they open. Stored
 * preferences decide which view shows at launch. Joins are checked through the Intent the activity
 * starts, read with nextStarted, or with started, which waits for the next one to appear.
 */
package in.taldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 13 and 14: start, join as guest, deep link, meeting screen. */
public class StartAndJoinTest extends AppTest {
    @Test public void startShowsGuestViewAndAsksForCameraAndMicrophone() {
        MainActivity activity = launch();
        get(activity, "SANGAM MEET");
        get(activity, "Guest Mode • Register to Host Meetings");
        get(activity, "Join Meeting");
        assertNull(shown(activity, "New\nMeeting"));
        // The launch must request both camera and microphone, and other permissions may be in the
        // same request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
    }

    @Test public void startWithStoredSessionShowsSignedInView() {
        // The signed-in view is built from the stored values, so its header reads name, bullet,
        // id.
        prefs().edit().putString("token", "t1").putString("fullName", "Asha Rao").putString("diyashaId", "SM7").apply();
        MainActivity activity = launch();
        get(activity, "Asha Rao • SM7");
        get(activity, "New\nMeeting");
        assertNull(shown(activity, "Sign In"));
    }

    @Test public void joinAsGuestOpensMeetingWithCodeAndName() {
        MainActivity activity = launch();
        type(activity, "Meeting ID (e.g. 842-910-3341)", "842-910-3341");
        type(activity, "Your Name", "Ravi");
        click(activity, "Join Meeting");
        Intent intent = started(activity);
        assertEquals(MeetingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("842-910-3341", intent.getStringExtra("meetingCode"));
        assertEquals("Ravi", intent.getStringExtra("displayName"));

        // A full meeting link typed into the field is reduced to its code.
        type(activity, "Meeting ID (e.g. 842-910-3341)", "https://meet-app.example/meet/123-456-7890");
        click(activity, "Join Meeting");
        assertEquals("123-456-7890", started(activity).getStringExtra("meetingCode"));

        // A field holding only spaces counts as empty: nothing starts, and a toast asks for the
        // ID.
        type(activity, "Meeting ID (e.g. 842-910-3341)", " ");
        click(activity, "Join Meeting");
        assertEquals("Enter a Meeting ID", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
    }

    @Test public void deepLinkJoinsAtLaunchAndWhileRunning() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet-app.example/meet/842-910-3341"));
        // A view intent for a meeting link must start the meeting right at launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("842-910-3341", started(controller.get()).getStringExtra("meetingCode"));

        // A link delivered to the already running activity must join as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet-app.example/meet/555-000-1111")));
        assertEquals("555-000-1111", started(controller.get()).getStringExtra("meetingCode"));
        // Recreating the activity must not join again from the intent it already handled.
        controller.recreate();
        assertNull(nextStarted(controller.get()));
    }

    @Test public void meetingScreenLoadsMeetingPageForItsExtras() {
        // The userId contains a space to show that query values are percent-encoded, as %20 in the
        // expected URL.
        prefs().edit().putString("token", "tok").putString("userId", "u 1").putString("fullName", "Ravi Kumar").apply();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet-app.example/meet/842-910-3341"));
        Intent intent = started(Robolectric.buildActivity(MainActivity.class, link).setup().get());
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The meeting screen builds its URL from the extras: the code as a path segment, and name
        // and userId as query parameters.
        assertEquals("https://meet-app.example/meet/842-910-3341?name=Ravi%20Kumar&userId=u%201",
                shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        // The stored token reaches the page only as an Authorization header, never in the URL.
        assertEquals("Bearer tok", headers.get("Authorization"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
