/*
 * Builds the whole interface of a video meeting app in code, switching between a guest area (join
 * by code, sign in, register with an email OTP, reset a password) and a signed-in area with
 * Meetings, Team Chat and Account tabs. The private preferences file holds the session: doAuth
 * writes token, userId, diyashaId and fullName, refreshUiState reads the token to pick which area
 * shows, and launchMeeting copies those values into the Intent that opens MeetingActivity. Each
 * server call runs on a new background Thread through ApiClient and hands its result back with
 * runOnUiThread, because Android views may only be changed on the main thread. onCreate must
 * assign every view field before refreshUiState or handleDeepLink runs, since both read those
 * fields.
 */
package in.taldetra.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds every screen; areas and tabs are shown or hidden with setVisibility rather
 * than rebuilt, so the view fields below keep pointing at the same views for the activity's
 * lifetime.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Name of the private preferences file that holds the session; the Sign Out handler clears the
     * whole file, so any key stored here is dropped on sign-out.
     */
    private static final String PREFS = "sangam_native_prefs";
    /**
     * Assigned first thing in onCreate, because refreshUiState, launchMeeting and every network
     * helper read the token and profile values from it.
     */
    private SharedPreferences prefs;

    // ─── Auth vs Dashboard View Switchers ───
    private LinearLayout guestAuthContainer;
    /**
     * This and guestAuthContainer are set to opposite visibility by refreshUiState, so exactly one
     * of the two areas shows at a time.
     */
    private LinearLayout loggedInContainer;

    // ─── VIEW TABS (Meetings vs Team Chat vs Settings) ───
    private LinearLayout meetingsTabView;
    /**
     * Starts hidden; each bottom tab handler sets all three tab views, so exactly one is visible
     * after any tap.
     */
    private LinearLayout chatTabView;
    /**
     * Starts hidden and is shown only by the Account tab, which holds the upgrade, privacy and
     * sign-out buttons.
     */
    private LinearLayout settingsTabView;
    /**
     * Emptied and refilled by loadContacts on each Team Chat tap, so repeated taps do not stack
     * duplicate buttons.
     */
    private LinearLayout chatContainer;
    /**
     * Kept as a field because loadActivePlan replaces its text after sign-in and the Sign Out
     * handler resets it to the free default.
     */
    private TextView planBadgeTv;

    // ─── GUEST / AUTH CONTROLS ───
    private TextView statusTv;
    /**
     * Its text is sent as "identifier" on sign-in and as "email" on registration, and the Send OTP
     * button reads it too.
     */
    private EditText emailEt;      // Email field
    private EditText passwordEt;   // Password field
    
    // Pre-verify OTP Controls
    private EditText otpEt;        // OTP input field
    /**
     * Shown only while registerMode is true; the toggle handler flips its visibility together with
     * the full-name field.
     */
    private LinearLayout otpRow;   // Row container for OTP
    /**
     * Held as a field so the toggle handler can hide it in register mode and show it again for
     * sign-in.
     */
    private Button forgotBtn;      // Forgot Password link
    /**
     * Flipped by each toggle tap; doAuth reads it to choose between the register and login
     * requests, and sendEmailOtp reads it to decide whether to autofill the code.
     */
    private boolean registerMode = false;

    /**
     * When left blank in register mode, doAuth sends "SANGAM Host" as the name.
     */
    private EditText fullNameEt;   // Field: Full Name (visible in register mode)
    /**
     * Also filled by handleDeepLink, so a code opened from a link stays visible after returning
     * from the meeting.
     */
    private EditText joinCodeEt;   // Field: Meeting code to Join directly
    /**
     * launchMeeting uses this only when no fullName is stored, so signed-in users join under their
     * profile name instead.
     */
    private EditText guestNameEt;  // Guest Name if joining without login

    /**
     * Refilled by loadMeetings with at most five meeting buttons, and emptied on sign-out.
     */
    private LinearLayout recentContainer;
    /**
     * Text is set by refreshUiState to the stored name and diyashaId, or to the guest prompt when
     * no token is stored.
     */
    private TextView userBadgeTv;

    /**
     * Builds the view tree from top to bottom (header, status line, a scrolling body holding both
     * areas, then the nav bar), and only after setContentView chooses which area shows and handles
     * a launch link.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Asks for camera and microphone at startup so a meeting opened later already has them;
        // the system dialog runs asynchronously while the layout below is built.
        requestMediaPermissions();

        // Root wrapper layout
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(Color.parseColor("#0B1528"));
        
        // Prevent keyboard overlaps
        ViewCompat.setOnApplyWindowInsetsListener(outer, (v, insets) -> {
            // Padding by the combined system bar and keyboard insets keeps inputs and the bottom
            // nav bar above the soft keyboard; while the keyboard is open the bottom inset grows
            // to its height.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED stops child views from applying the same insets again, which
            // would double the padding.
            return WindowInsetsCompat.CONSUMED;
        });

        // ─── HEADER ───
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Color.parseColor("#0F172A")); // Deep navy dark header
        // setPadding takes raw pixels, so these and the other sizes in this file are not scaled by
        // screen density.
        topBar.setPadding(32, 24, 32, 24);

        // Sangam Logo image
        ImageView logoIv = new ImageView(this);
        logoIv.setImageResource(R.drawable.sangam_logo);
        // Fixed 96 by 96 pixel logo with a 24 pixel gap before the title column.
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(96, 96);
        logoLp.rightMargin = 24;
        logoIv.setLayoutParams(logoLp);
        logoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout titleCol = new LinearLayout(this);
        titleCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the title column take all the width left beside the logo.
        titleCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        
        TextView title = new TextView(this);
        title.setText("SANGAM MEET");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        
        TextView sub = new TextView(this);
        sub.setText("Made in Bharat • Made for the World");
        sub.setTextColor(Color.parseColor("#38BDF8")); // sky blue
        sub.setTextSize(11f);
        
        // Left empty here; refreshUiState fills it once the session state is known.
        userBadgeTv = new TextView(this);
        userBadgeTv.setTextColor(Color.parseColor("#FBBF24")); // Saffron Gold
        userBadgeTv.setTextSize(11f);
        userBadgeTv.setPadding(0, 4, 0, 0);

        titleCol.addView(title);
        titleCol.addView(sub);
        titleCol.addView(userBadgeTv);
        
        topBar.addView(logoIv);
        topBar.addView(titleCol);
        outer.addView(topBar);

        // Status text
        statusTv = new TextView(this);
        statusTv.setTextColor(Color.parseColor("#FBBF24"));
        statusTv.setTextSize(12f);
        statusTv.setPadding(32, 12, 32, 4);
        // Hidden until setStatus is given non-empty text, so the line takes no space when there is
        // nothing to report.
        statusTv.setVisibility(View.GONE);
        outer.addView(statusTv);

        // Scrollable content
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the body to at least the scroll view's height even when the cards
        // are short.
        scroll.setFillViewport(true);
        // Zero height with weight 1 makes the scroll area take all height between the header and
        // the nav bar, which keeps the nav bar pinned to the bottom.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(28, 24, 28, 28);
        // A ScrollView may hold only one direct child, so every card goes into this one vertical
        // body.
        scroll.addView(body);
        outer.addView(scroll);

        // ─── VIEW CONTROLLER CONTAINERS ───
        guestAuthContainer = new LinearLayout(this);
        guestAuthContainer.setOrientation(LinearLayout.VERTICAL);

        // =======================================================
        // GUEST MODE CARDS: JOIN & AUTH (Email/OTP & Password)
        // =======================================================
        // Join session directly
        LinearLayout joinCard = makeCard("#0F172A", "#1E293B", 24);
        joinCard.setPadding(30, 30, 30, 30);
        TextView joinHdr = sectionTitle("Join a Meeting (No Registration Needed)");
        joinCodeEt = makeInput("Meeting ID (e.g. 842-910-3341)");
        guestNameEt = makeInput("Your Name");
        Button joinBtn = makeButton("Join Meeting", "#0284C7");
        joinBtn.setOnClickListener(v -> {
            String code = joinCodeEt.getText().toString().trim().replaceAll(".*\\/meet\\/","");
            // The emptiness check runs after stripping, so a link ending in "/meet/" with no code
            // is also refused.
            if (code.isEmpty()) { toast("Enter a Meeting ID"); return; }
            // No token is required here, so guests can join; launchMeeting sends empty session
            // values in that case.
            launchMeeting(code);
        });
        joinCard.addView(joinHdr);
        joinCard.addView(joinCodeEt);
        joinCard.addView(guestNameEt);
        joinCard.addView(joinBtn);
        guestAuthContainer.addView(joinCard);

        // Login / Verify OTP Account setup
        LinearLayout authCard = makeCard("#0F172A", "#1E293B", 24);
        authCard.setPadding(30, 30, 30, 30);
        LinearLayout.LayoutParams authGapLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        authGapLp.topMargin = 24;
        // The top margin separates the sign-in card from the join card above it in the same
        // vertical container.
        authCard.setLayoutParams(authGapLp);

        TextView authHdr = sectionTitle("Sign In / Host Registration");

        // Registration specific Full Name input (hidden in Login mode)
        fullNameEt = makeInput("Full Name");
        // Hidden in sign-in mode; the toggle handler shows it when switching to registration.
        fullNameEt.setVisibility(View.GONE); 

        emailEt = makeInput("Email Address");
        // The toggle handler writes these same values back when returning from register mode to
        // sign-in.
        emailEt.setText("user@demo.example"); // Demo account helper

        passwordEt = makeInput("Password");
        // The password variation masks the typed characters.
        passwordEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEt.setText("YOUR_DEMO_PASSWORD"); // Pre-fill for quick demo

        // Optional OTP setup for registration mode
        otpRow = new LinearLayout(this);
        otpRow.setOrientation(LinearLayout.HORIZONTAL);
        otpRow.setVisibility(View.GONE); // Hidden by default

        otpEt = makeInput("6-Digit Email OTP");
        // Number input brings up a numeric keyboard for the six-digit code.
        otpEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Zero width with weight 1 lets the code field fill the row while the Send OTP button
        // keeps its natural width.
        otpEt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        
        Button sendOtpBtn = makeButton("Send OTP", "#0284C7");
        LinearLayout.LayoutParams sendOtpLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sendOtpLp.leftMargin = 12;
        sendOtpBtn.setLayoutParams(sendOtpLp);
        // Reads the email field at click time and always asks for a REGISTER-purpose code;
        // validation happens inside sendEmailOtp.
        sendOtpBtn.setOnClickListener(v -> sendEmailOtp(emailEt.getText().toString().trim(), "REGISTER"));
        otpRow.addView(otpEt);
        otpRow.addView(sendOtpBtn);

        Button authBtn = makeButton("Sign In", "#F59E0B");
        Button toggleAuthBtn = makeButton("Sign Up with Email OTP", "#1E293B");
        forgotBtn = makeButton("Forgot Password (Email OTP)?", "#0F172A");


        // Each tap flips the mode and then sets every dependent view from the new value, so the
        // visible fields, the pre-filled values and both button labels always match the mode.
        toggleAuthBtn.setOnClickListener(v -> {
            registerMode = !registerMode;
            fullNameEt.setVisibility(registerMode ? View.VISIBLE : View.GONE);
            otpRow.setVisibility(registerMode ? View.VISIBLE : View.GONE);
            forgotBtn.setVisibility(registerMode ? View.GONE : View.VISIBLE);
            
            // Clear fields for registration, restore demo account for sign-in
            if (registerMode) {
                // Registration starts with blank credentials so the demo account values are not
                // submitted as a new account.
                emailEt.setText("");
                passwordEt.setText("");
            } else {
                emailEt.setText("user@demo.example");
                passwordEt.setText("YOUR_DEMO_PASSWORD");
            }

            // The label changes only for the user; doAuth itself checks registerMode to pick the
            // request.
            authBtn.setText(registerMode ? "Verify OTP & Create Account" : "Sign In");
            toggleAuthBtn.setText(registerMode ? "Back to Sign In" : "Sign Up with Email OTP");
        });

        authBtn.setOnClickListener(v -> doAuth());
        forgotBtn.setOnClickListener(v -> openForgotPasswordDialog());

        authCard.addView(authHdr);
        authCard.addView(fullNameEt);
        authCard.addView(emailEt);
        authCard.addView(passwordEt);
        authCard.addView(otpRow);
        authCard.addView(authBtn);
        authCard.addView(toggleAuthBtn);
        authCard.addView(forgotBtn);
        guestAuthContainer.addView(authCard);
        // Both areas are added to the same body; refreshUiState decides which one is visible.
        body.addView(guestAuthContainer);

        // =======================================================
        // AUTHENTICATED MODE CONTAINER (Meetings Tabs)
        // =======================================================
        loggedInContainer = new LinearLayout(this);
        loggedInContainer.setOrientation(LinearLayout.VERTICAL);

        // Meetings Tab View
        meetingsTabView = new LinearLayout(this);
        meetingsTabView.setOrientation(LinearLayout.VERTICAL);

        // Quick actions (New Meeting, Join, Schedule, Plans)
        LinearLayout quickRow = new LinearLayout(this);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setPadding(0, 8, 0, 24);

        // The line break splits the label over two lines inside the fixed-height quick action
        // tile.
        Button qNew = makeQuickAction("New\nMeeting", "#F97316");
        Button qJoin = makeQuickAction("Join\nMeeting", "#0284C7");
        Button qSched = makeQuickAction("Schedule", "#0D9488");
        Button qPlans = makeQuickAction("Plans", "#4F46E5");

        // startInstantMeeting checks the token itself, because these buttons live in the signed-in
        // area but share the session stored in preferences.
        qNew.setOnClickListener(v -> startInstantMeeting());
        qJoin.setOnClickListener(v -> openJoinDialog());
        qSched.setOnClickListener(v -> openScheduleDialog());
        qPlans.setOnClickListener(v -> openPlansDialog());

        quickRow.addView(qNew);
        quickRow.addView(qJoin);
        quickRow.addView(qSched);
        quickRow.addView(qPlans);
        meetingsTabView.addView(quickRow);

        // Active Subscription Plan Badge
        planBadgeTv = new TextView(this);
        // Same wording as the fallbacks in loadActivePlan and the text restored on sign-out, so
        // the badge shows this whenever no plan has been loaded.
        planBadgeTv.setText("Active Plan: Free Plan (Up to 50 people • 40 mins)");
        planBadgeTv.setTextColor(Color.parseColor("#38BDF8"));
        planBadgeTv.setTextSize(12f);
        planBadgeTv.setPadding(12, 0, 12, 18);
        meetingsTabView.addView(planBadgeTv);

        // Recent meetings list
        LinearLayout recentCard = makeCard("#0F172A", "#1E293B", 24);
        recentCard.setPadding(28, 28, 28, 28);
        recentCard.addView(sectionTitle("Upcoming & Recent Meetings"));
        recentContainer = new LinearLayout(this);
        recentContainer.setOrientation(LinearLayout.VERTICAL);
        recentCard.addView(recentContainer);
        meetingsTabView.addView(recentCard);

        // Chat Tab View (Team Chat)
        chatTabView = new LinearLayout(this);
        chatTabView.setOrientation(LinearLayout.VERTICAL);
        // Hidden at start because the Meetings tab is the one styled active.
        chatTabView.setVisibility(View.GONE);
        LinearLayout chatCard = makeCard("#0F172A", "#1E293B", 24);
        chatCard.setPadding(28, 28, 28, 28);
        chatCard.addView(sectionTitle("Contacts & Team Chat"));
        chatContainer = new LinearLayout(this);
        chatContainer.setOrientation(LinearLayout.VERTICAL);
        chatCard.addView(chatContainer);
        chatTabView.addView(chatCard);

        // Settings / Profile View
        settingsTabView = new LinearLayout(this);
        settingsTabView.setOrientation(LinearLayout.VERTICAL);
        settingsTabView.setVisibility(View.GONE);
        LinearLayout settingsCard = makeCard("#0F172A", "#1E293B", 24);
        settingsCard.setPadding(28, 28, 28, 28);
        settingsCard.addView(sectionTitle("Account & Privacy"));
        
        Button upgradePlanBtn = makeButton("Upgrade Plan (500 - 5000 People)", "#0284C7");
        upgradePlanBtn.setOnClickListener(v -> openPlansDialog());
        
        Button privacyBtn = makeButton("Privacy Policy (DPDP Act)", "#1E293B");
        // Hands the https address to whichever app handles ACTION_VIEW for it.
        privacyBtn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet-app.example/privacy"))));
        
        Button logoutBtn = makeButton("Sign Out", "#DC2626");
        logoutBtn.setOnClickListener(v -> {
            // clear() removes every key in this file (token, userId, diyashaId and fullName), so
            // later launches send empty strings and use the guest name. The plan badge and recent
            // meetings go back to their startup state, so the next account never sees these.
            prefs.edit().clear().apply();
            planBadgeTv.setText("Active Plan: Free Plan (Up to 50 people • 40 mins)");
            recentContainer.removeAllViews();
            // Only the two areas are swapped here; the tab views and nav tab colours keep whatever
            // state they had before sign-out.
            refreshUiState();
        });

        settingsCard.addView(upgradePlanBtn);
        settingsCard.addView(privacyBtn);
        settingsCard.addView(logoutBtn);
        settingsTabView.addView(settingsCard);

        // All three tabs sit in one container; only their visibility decides which one shows.
        loggedInContainer.addView(meetingsTabView);
        loggedInContainer.addView(chatTabView);
        loggedInContainer.addView(settingsTabView);

        body.addView(loggedInContainer);

        // ─── BOTTOM NAVIGATION TABS ───
        LinearLayout navBar = new LinearLayout(this);
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(Color.parseColor("#0F172A"));
        navBar.setPadding(16, 12, 16, 12);

        // Created active to match the meetings view being the only visible tab at start.
        Button tabMeet = makeNavTab("Meetings", true);
        Button tabChat = makeNavTab("Team Chat", false);
        Button tabAccount = makeNavTab("Account", false);

        // Every tab handler sets all three visibilities and all three tab styles, so the result
        // does not depend on which tab was open before.
        tabMeet.setOnClickListener(v -> {
            meetingsTabView.setVisibility(View.VISIBLE);
            chatTabView.setVisibility(View.GONE);
            settingsTabView.setVisibility(View.GONE);
            styleNavTab(tabMeet, true);
            styleNavTab(tabChat, false);
            styleNavTab(tabAccount, false);
        });
        tabChat.setOnClickListener(v -> {
            meetingsTabView.setVisibility(View.GONE);
            chatTabView.setVisibility(View.VISIBLE);
            settingsTabView.setVisibility(View.GONE);
            styleNavTab(tabMeet, false);
            styleNavTab(tabChat, true);
            styleNavTab(tabAccount, false);
            // Contacts are reloaded on every tap of this tab, so the list reflects the server each
            // time.
            loadContacts();
        });
        tabAccount.setOnClickListener(v -> {
            meetingsTabView.setVisibility(View.GONE);
            chatTabView.setVisibility(View.GONE);
            settingsTabView.setVisibility(View.VISIBLE);
            styleNavTab(tabMeet, false);
            styleNavTab(tabChat, false);
            styleNavTab(tabAccount, true);
        });

        navBar.addView(tabMeet);
        navBar.addView(tabChat);
        navBar.addView(tabAccount);
        outer.addView(navBar);

        setContentView(outer);
        // Runs after setContentView so the chosen area, the badge text and any plan or meeting
        // loads apply to views already on screen.
        refreshUiState();
        // This runs last because launchMeeting reads guestNameEt and the join field must already
        // exist. A launch from a link still goes through the normal setup first. A recreated
        // activity (rotation or restore) skips it, because that link's meeting was already opened.
        if (savedInstanceState == null) handleDeepLink(getIntent());
    }

    /**
     * Called when this existing activity instance receives a new Intent, so a second link still
     * joins its meeting; the Intent is passed straight on rather than read from getIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    /** Joins directly if the intent link path contains a meeting code like /meet/CODE */
    private void handleDeepLink(Intent intent) {
        // A null Intent or one without data does nothing.
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && data.getPath() != null) {
            // Removes the "/meet/" prefix and then any remaining slash, for example
            // "/meet/842-910-3341/" becomes "842-910-3341".
            String path = data.getPath().replace("/meet/", "").replace("/", "").trim();
            // A bare "/" path strips to empty, so the app simply opens without joining.
            if (!path.isEmpty()) {
                // Filling the join field keeps the code visible when the user comes back from the
                // meeting.
                joinCodeEt.setText(path);
                launchMeeting(path);
            }
        }
    }

    /** Switch between Login Sign-in box vs Meetings Dashboard box */
    private void refreshUiState() {
        String token = prefs.getString("token", "");
        String name = prefs.getString("fullName", "");
        String diyashaId = prefs.getString("diyashaId", "");
        // Only the token decides the signed-in state; a missing name or diyashaId just shows as
        // empty text in the badge.
        boolean isLoggedIn = !token.isEmpty();

        guestAuthContainer.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        loggedInContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        
        // For example a stored name "Asha" with diyashaId "A12" shows "Asha • A12".
        userBadgeTv.setText(isLoggedIn ? name + " • " + diyashaId : "Guest Mode • Register to Host Meetings");
        if (isLoggedIn) {
            // Both loads start their own background threads and finish independently, in either
            // order.
            loadActivePlan();
            loadMeetings();
        }
    }

    /** Dialog for joining existing meeting via Meeting ID */
    private void openJoinDialog() {
        // A plain EditText with default styling, created fresh for each dialog.
        EditText codeInput = new EditText(this);
        codeInput.setHint("Enter Meeting ID (e.g. 842-910-3341)");
        new AlertDialog.Builder(this)
            .setTitle("Join a Meeting")
            .setView(codeInput)
            .setPositiveButton("Join", (d, w) -> {
                // Same link stripping as the join card; an empty result just closes the dialog
                // without joining.
                String c = codeInput.getText().toString().trim().replaceAll(".*\\/meet\\/","");
                if (!c.isEmpty()) launchMeeting(c);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Dialog for scheduling a meeting & displaying share invite */
    private void openScheduleDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(36, 20, 36, 12);
        
        EditText titleEt = new EditText(this);
        titleEt.setHint("Meeting Title (e.g. Team Sync)");
        EditText passEt = new EditText(this);
        passEt.setHint("Optional Passcode");
        CheckBox waitCb = new CheckBox(this);
        waitCb.setText("Enable Waiting Room");
        // The waiting room defaults to on here, while startInstantMeeting always sends it off.
        waitCb.setChecked(true);

        box.addView(titleEt);
        box.addView(passEt);
        box.addView(waitCb);

        new AlertDialog.Builder(this)
            .setTitle("Schedule Meeting")
            .setView(box)
            .setPositiveButton("Schedule & Share", (d, w) -> {
                String token = prefs.getString("token", "");
                new Thread(() -> {
                    try {
                        JSONObject b = new JSONObject();
                        // A blank title falls back to "Scheduled SANGAM Meeting".
                        b.put("title", titleEt.getText().toString().trim().isEmpty() ? "Scheduled SANGAM Meeting" : titleEt.getText().toString().trim());
                        b.put("type", "SCHEDULED");
                        // The password key is added only when a passcode was typed, so the server
                        // gets no key at all rather than an empty string.
                        if (!passEt.getText().toString().trim().isEmpty()) b.put("password", passEt.getText().toString().trim());
                        b.put("waitingRoomEnabled", waitCb.isChecked());
                        
                        // The reply must contain meeting.meetingCode; if it does not,
                        // getJSONObject or getString throws and the catch below shows the failure
                        // toast.
                        JSONObject res = ApiClient.post("/meetings", b, token);
                        String code = res.getJSONObject("meeting").getString("meetingCode");
                        
                        runOnUiThread(() -> {
                            // Reloading the list first makes the new meeting appear under recent
                            // meetings behind the share sheet.
                            loadMeetings();
                            // Share dialog popup
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            String msg = "Join my SANGAM MEET video call!\nMeeting ID: " + code + "\nLink: https://meet-app.example/meet/" + code;
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                            // createChooser shows the app picker every time, even when the user
                            // has set a default sharing app.
                            startActivity(Intent.createChooser(share, "Share Meeting Invite"));
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> toast("Schedule failed: " + e.getMessage()));
                    }
                }).start();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Load contacts list for messaging */
    private void loadContacts() {
        String token = prefs.getString("token", "");
        new Thread(() -> {
            try {
                JSONObject res = ApiClient.get("/chat/contacts", token);
                // optJSONArray returns null for a missing or non-array field, which is shown like
                // an empty list.
                JSONArray arr = res.optJSONArray("contacts");
                runOnUiThread(() -> {
                    // Cleared inside the UI callback, right before refilling, so the old list
                    // stays visible until the reply arrives.
                    chatContainer.removeAllViews();
                    if (arr == null || arr.length() == 0) {
                        TextView empty = new TextView(this);
                        empty.setText("No contacts found yet.");
                        empty.setTextColor(Color.GRAY);
                        chatContainer.addView(empty);
                        return;
                    }
                    // Shows at most the first 15 contacts in server order; for example 40 contacts
                    // yield 15 buttons.
                    for (int i = 0; i < Math.min(arr.length(), 15); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        // optJSONObject returns null for entries that are not objects, so those
                        // are skipped instead of ending the loop.
                        if (c == null) continue;
                        JSONObject prof = c.optJSONObject("profile");
                        // Uses profile.fullName when a profile exists, falling back to diyashaId
                        // when the profile lacks that field or there is no profile at all.
                        String cname = prof != null ? prof.optString("fullName", c.optString("diyashaId")) : c.optString("diyashaId");
                        // peerId and cname are fresh locals on each loop pass, so every button
                        // opens the chat for its own contact.
                        String peerId = c.optString("id");
                        
                        Button b = makeButton(cname + " (" + c.optString("diyashaId") + ")", "#1E293B");
                        b.setOnClickListener(v -> openDirectChat(peerId, cname));
                        chatContainer.addView(b);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("Contacts failed: " + e.getMessage()));
            }
        }).start();
    }

    /** Open Direct Chat dialog */
    private void openDirectChat(String peerId, String peerName) {
        String token = prefs.getString("token", "");
        new Thread(() -> {
            try {
                // History is fetched once before the dialog opens, so the dialog shows a snapshot
                // and a sent message appears only when the chat is reopened.
                JSONObject res = ApiClient.get("/chat/messages?peerId=" + peerId, token);
                JSONArray msgs = res.optJSONArray("messages");
                StringBuilder sb = new StringBuilder();
                if (msgs != null) {
                    for (int i = 0; i < msgs.length(); i++) {
                        // getJSONObject throws on an entry that is not an object, which ends the
                        // load and shows the "Chat failed" toast.
                        JSONObject m = msgs.getJSONObject(i);
                        JSONObject s = m.optJSONObject("sender");
                        // Falls back to "User" when the message has no sender or the sender has no
                        // profile; a profile without fullName gives an empty name.
                        String senderName = (s != null && s.optJSONObject("profile") != null) ? s.optJSONObject("profile").optString("fullName") : "User";
                        sb.append(senderName).append(": ").append(m.optString("content")).append("\n");
                    }
                }
                runOnUiThread(() -> {
                    LinearLayout box = new LinearLayout(this);
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setPadding(32, 16, 32, 8);
                    TextView tv = new TextView(this);
                    // An empty history shows a greeting naming the contact instead of a blank
                    // area.
                    tv.setText(sb.length()==0 ? "Say Namaste to " + peerName + "!" : sb.toString());
                    EditText input = new EditText(this);
                    input.setHint("Type message...");
                    box.addView(tv);
                    box.addView(input);

                    new AlertDialog.Builder(this)
                        .setTitle("Chat: " + peerName)
                        .setView(box)
                        .setPositiveButton("Send", (d, w) -> {
                            String txt = input.getText().toString().trim();
                            // Blank input sends nothing.
                            if (txt.isEmpty()) return;
                            new Thread(() -> {
                                try {
                                    JSONObject b = new JSONObject();
                                    b.put("receiverId", peerId);
                                    b.put("content", txt);
                                    // The reply body is not used; success means only that no
                                    // exception was thrown.
                                    ApiClient.post("/chat/messages", b, token);
                                    runOnUiThread(() -> toast("Message sent"));
                                } catch (Exception e) {
                                    runOnUiThread(() -> toast("Send failed: " + e.getMessage()));
                                }
                            }).start();
                        })
                        .setNegativeButton("Close", null).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("Chat failed: " + e.getMessage()));
            }
        }).start();
    }


    /** Load active subscription plan from server */
    private void loadActivePlan() {
        String token = prefs.getString("token", "");
        new Thread(() -> {
            try {
                // Plan details come from the current-user endpoint rather than from the stored
                // preferences.
                JSONObject res = ApiClient.get("/auth/me", token);
                JSONObject user = res.optJSONObject("user");
                if (user != null) {
                    JSONArray subs = user.optJSONArray("subscriptions");
                    if (subs != null && subs.length() > 0) {
                        // Only the first subscription in the list is shown.
                        JSONObject plan = subs.getJSONObject(0).optJSONObject("plan");
                        if (plan != null) {
                            String pName = plan.optString("name", "Free Plan");
                            // Missing limits fall back to 50 people and 40 minutes, matching the
                            // free-plan text.
                            int maxP = plan.optInt("maxParticipants", 50);
                            int maxM = plan.optInt("maxDurationMinutes", 40);
                            runOnUiThread(() -> {
                                planBadgeTv.setText("Active Plan: " + pName + " (Up to " + maxP + " people • " + maxM + " mins)");
                            });
                        }
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /** Calls backend to send Email OTP to address entered */
    private void sendEmailOtp(String email, String purpose) {
        // Only checks that the text is non-empty and contains "@", so "a@" passes and the server
        // decides the rest.
        if (email.isEmpty() || !email.contains("@")) { toast("Enter a valid Email address"); return; }
        setStatus("Sending Email OTP to " + email + "...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("target", email);
                body.put("purpose", purpose);

                // No token is passed because the user has no session yet at this point.
                JSONObject res = ApiClient.post("/auth/otp/send", body, null);
                // If the server returns the OTP directly, show it and autofill it in register mode
                String devOtp = res.optString("devOtp", "");
                runOnUiThread(() -> {
                    setStatus(!devOtp.isEmpty() 
                        ? "OTP sent to " + email + " (Demo OTP: " + devOtp + ")"
                        : "OTP sent to " + email + ". Check your inbox.");
                    // registerMode is read when the reply arrives, so switching back to sign-in
                    // before then skips the autofill.
                    if (!devOtp.isEmpty() && registerMode) {
                        otpEt.setText(devOtp);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("OTP error: " + e.getMessage()));
            }
        }).start();
    }

    /** Password forgot reset dialog using email OTP */
    private void openForgotPasswordDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(36, 24, 36, 12);

        EditText fpEmail = new EditText(this);
        fpEmail.setHint("Registered Email");
        
        EditText fpOtp = new EditText(this);
        fpOtp.setHint("6-Digit Email OTP");
        // Numeric keyboard for the six-digit code, as in the registration row.
        fpOtp.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

        EditText fpNewPass = new EditText(this);
        fpNewPass.setHint("New Password (min 6 chars)");
        // Masks the new password while typing.
        fpNewPass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button sendBtn = makeButton("Send Reset OTP", "#0284C7");
        // A plain button inside the dialog view does not close the dialog, so the user can request
        // a code and then enter it.
        sendBtn.setOnClickListener(v -> {
            String em = fpEmail.getText().toString().trim();
            if (em.isEmpty()) { toast("Enter email first"); return; }
            new Thread(() -> {
                try {
                    JSONObject b = new JSONObject();
                    b.put("target", em);
                    b.put("purpose", "RESET_PASSWORD");
                    JSONObject res = ApiClient.post("/auth/otp/send", b, null);
                    String devOtp = res.optString("devOtp", "");
                    runOnUiThread(() -> {
                        toast(!devOtp.isEmpty() ? "Reset OTP: " + devOtp : "Reset OTP sent to email");
                        // Autofills the code only when the reply included devOtp; otherwise the
                        // user types the code from the email.
                        if (!devOtp.isEmpty()) fpOtp.setText(devOtp);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> toast("Error: " + e.getMessage()));
                }
            }).start();
        });

        box.addView(fpEmail);
        box.addView(sendBtn);
        box.addView(fpOtp);
        box.addView(fpNewPass);

        new AlertDialog.Builder(this)
            .setTitle("Reset Password via Email OTP")
            .setView(box)
            .setPositiveButton("Reset Password", (d, w) -> {
                String em = fpEmail.getText().toString().trim();
                String code = fpOtp.getText().toString().trim();
                // The new password is sent untrimmed, the same as the sign-in password field.
                String newPass = fpNewPass.getText().toString();
                new Thread(() -> {
                    try {
                        JSONObject b = new JSONObject();
                        b.put("target", em);
                        b.put("code", code);
                        b.put("newPassword", newPass);
                        // Sent without a token, since the emailed code identifies the user; the
                        // reply is not used.
                        ApiClient.post("/auth/password/reset", b, null);
                        runOnUiThread(() -> toast("Password updated! Sign in now."));
                    } catch (Exception e) {
                        runOnUiThread(() -> toast("Reset failed: " + e.getMessage()));
                    }
                }).start();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Annual pricing plans dialog with a link to upgrade on the web */
    private void openPlansDialog() {
        // The status line shows while loading and is cleared once the dialog is ready.
        setStatus("Loading subscription plans...");
        new Thread(() -> {
            try {
                // Plans are fetched without a token, so this works for guests and signed-in users
                // alike.
                JSONObject res = ApiClient.get("/billing/plans", null);
                JSONArray plans = res.optJSONArray("plans");
                StringBuilder sb = new StringBuilder();
                if (plans != null) {
                    for (int i = 0; i < plans.length(); i++) {
                        JSONObject p = plans.getJSONObject(i);
                        // Each plan adds one line; for example name "Pro", priceAnnualInr 4999 and
                        // maxParticipants 500 give "• Pro — ₹4999/yr (Up to 500 people)".
                        // getString and getInt throw on a missing field, which fails the whole
                        // dialog and shows the error in the status line.
                        sb.append("• ").append(p.getString("name"))
                          .append(" — ₹").append(p.getInt("priceAnnualInr")).append("/yr")
                          .append(" (Up to ").append(p.getInt("maxParticipants")).append(" people)\n\n");
                    }
                }
                runOnUiThread(() -> {
                    setStatus("");
                    new AlertDialog.Builder(this)
                        .setTitle("SANGAM MEET Annual Plans")
                        .setMessage(sb.toString())
                        .setPositiveButton("Upgrade on Web", (d, w) -> {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet-app.example/pricing")));
                        })
                        .setNegativeButton("Close", null)
                        .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("Failed to load plans: " + e.getMessage()));
            }
        }).start();
    }

    /** Executes API Call to either Login or Register-Verify New Account */
    private void doAuth() {
        // All field values are read on the main thread before the background thread starts, so the
        // request uses what was on screen at the tap.
        String id = emailEt.getText().toString().trim();
        String pass = passwordEt.getText().toString();
        String full = fullNameEt.getText().toString().trim();
        String otp = otpEt.getText().toString().trim();

        setStatus("Authenticating...");
        new Thread(() -> {
            try {
                JSONObject res;
                JSONObject body = new JSONObject();
                // registerMode is read inside the background thread, when the request is built.
                if (registerMode) {
                    // A blank full name becomes "SANGAM Host".
                    body.put("fullName", full.isEmpty() ? "SANGAM Host" : full);
                    body.put("email", id);
                    body.put("password", pass);
                    body.put("otpCode", otp);
                    // Both flags are always sent as true; the OTP typed by the user goes in
                    // otpCode.
                    body.put("requireEmailOtp", true);
                    body.put("dpdpConsent", true);
                    res = ApiClient.post("/auth/register", body, null);
                } else {
                    body.put("identifier", id);
                    body.put("password", pass);
                    res = ApiClient.post("/auth/login", body, null);
                }

                // Both endpoints must reply with a user object and accessToken; a missing key
                // throws before anything is saved, so a failed reply never leaves a partial
                // session.
                JSONObject user = res.getJSONObject("user");
                JSONObject prof = user.optJSONObject("profile");
                // apply updates the in-memory preferences at once and writes the file in the
                // background, so refreshUiState below already sees the new token.
                prefs.edit()
                    .putString("token", res.getString("accessToken"))
                    .putString("userId", user.getString("id"))
                    .putString("diyashaId", user.getString("diyashaId"))
                    .putString("fullName", prof != null ? prof.optString("fullName", "Host") : "Host")
                    .apply();

                runOnUiThread(() -> {
                    setStatus("");
                    // With the token saved, refreshUiState hides the guest area and starts the
                    // plan and meeting loads.
                    refreshUiState();
                });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("Error: " + e.getMessage()));
            }
        }).start();
    }

    private void startInstantMeeting() {
        String token = prefs.getString("token", "");
        // Guards against hosting without a session, since the meeting is created on the server
        // with the token.
        if (token.isEmpty()) { toast("Please register and sign in to host a meeting"); return; }
        setStatus("Starting HD meeting room...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("title", "SANGAM Instant Meeting");
                body.put("type", "INSTANT");
                // Instant meetings are created with the waiting room off, unlike the scheduled
                // default.
                body.put("waitingRoomEnabled", false);
                JSONObject res = ApiClient.post("/meetings", body, token);
                String code = res.getJSONObject("meeting").getString("meetingCode");
                // Clears the status line before leaving for the meeting screen.
                runOnUiThread(() -> { setStatus(""); launchMeeting(code); });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("Failed: " + e.getMessage()));
            }
        }).start();
    }

    private void loadMeetings() {
        String token = prefs.getString("token", "");
        new Thread(() -> {
            try {
                // The token goes with the request, so the list holds the signed-in user's
                // meetings.
                JSONObject res = ApiClient.get("/meetings", token);
                JSONArray arr = res.optJSONArray("meetings");
                runOnUiThread(() -> {
                    recentContainer.removeAllViews();
                    if (arr == null || arr.length() == 0) {
                        TextView empty = new TextView(this);
                        empty.setText("Tap 'New Meeting' above to start a call.");
                        empty.setTextColor(Color.GRAY);
                        recentContainer.addView(empty);
                        return;
                    }
                    // Shows at most the first five meetings in server order; for example 12
                    // meetings yield 5 buttons.
                    int limit = Math.min(arr.length(), 5);
                    for (int i = 0; i < limit; i++) {
                        JSONObject m = arr.optJSONObject(i);
                        if (m == null) continue;
                        String code = m.optString("meetingCode");
                        String title = m.optString("title");
                        Button b = makeButton(title + "  •  " + code, "#1E293B");
                        // code is a fresh local per loop pass, so each button rejoins its own
                        // meeting.
                        b.setOnClickListener(v -> launchMeeting(code));
                        recentContainer.addView(b);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> toast("Meetings failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Opens the meeting screen with the code plus whatever session is stored; for a guest, token
     * and userId are empty strings.
     */
    private void launchMeeting(String meetingCode) {
        Intent intent = new Intent(this, MeetingActivity.class);
        intent.putExtra("meetingCode", meetingCode);
        intent.putExtra("token", prefs.getString("token", ""));
        intent.putExtra("userId", prefs.getString("userId", ""));
        String gName = guestNameEt.getText().toString().trim();
        String pName = prefs.getString("fullName", "");
        // Name priority is the stored profile name, then the guest name field, then "Guest"; for
        // example a guest who typed "Ravi" joins as "Ravi".
        intent.putExtra("displayName", !pName.isEmpty() ? pName : (!gName.isEmpty() ? gName : "Guest"));
        startActivity(intent);
    }

    // ─── UI CONSTRUCTOR HELPERS (Dark Minimalist Style) ───
    private void setStatus(String msg) { statusTv.setText(msg); statusTv.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE); }
    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /**
     * Rounded card background with a 2 pixel outline; radius and stroke are in raw pixels.
     */
    private LinearLayout makeCard(String fillHex, String strokeHex, int radius) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(fillHex));
        gd.setStroke(2, Color.parseColor(strokeHex));
        gd.setCornerRadius(radius);
        l.setBackground(gd);
        return l;
    }

    /**
     * Bold white heading with bottom padding to separate it from the card content.
     */
    private TextView sectionTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(15f);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(0, 0, 0, 14);
        return tv;
    }

    /**
     * Full-width dark input with a 14 pixel bottom margin so stacked fields do not touch.
     */
    private EditText makeInput(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(Color.parseColor("#94A3B8"));
        et.setTextColor(Color.WHITE);
        et.setTextSize(14f);
        et.setPadding(28, 22, 28, 22);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#1E293B")); // Very dark finish
        gd.setCornerRadius(16);
        et.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 14;
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Full-width rounded button; setAllCaps(false) keeps the label's own letter case instead of
     * the default all-caps style.
     */
    private Button makeButton(String text, String hex) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(13f);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(hex));
        gd.setCornerRadius(18);
        b.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 10;
        lp.bottomMargin = 4;
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Zero width with weight 1 splits the row width equally among the four tiles, each 150 pixels
     * high.
     */
    private Button makeQuickAction(String text, String hex) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(11f);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(hex));
        gd.setCornerRadius(24);
        b.setBackground(gd);
        // Fixed 150 pixel height leaves room for the two-line labels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 150, 1f);
        lp.setMargins(8, 0, 8, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Equal weights give the three nav tabs the same width.
     */
    private Button makeNavTab(String text, boolean active) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12f);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        styleNavTab(b, active);
        return b;
    }

    /**
     * Only the text colour marks the active tab; the background is reset to transparent on every
     * call.
     */
    private void styleNavTab(Button b, boolean active) {
        b.setTextColor(Color.parseColor(active ? "#38BDF8" : "#94A3B8"));
        b.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Asks only for permissions not already granted, so no system dialog appears when both are
     * held.
     */
    private void requestMediaPermissions() {
        String[] req = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> missing = new ArrayList<>();
        for (String p : req) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1001);
    }
}
