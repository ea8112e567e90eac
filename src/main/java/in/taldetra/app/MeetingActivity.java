package in.taldetra.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The meeting screen. The call runs in the service's meeting page, the same /meet/CODE page that
 * the invite link names, shown in one WebView that fills the screen.
 */
public class MeetingActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String token = intent.getStringExtra("token");

        WebView web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient() {
            // MainActivity asked for camera and microphone at start, so the page gets them.
            @Override public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
        setContentView(web);

        String url = Uri.parse("https://meet-app.example/meet/").buildUpon()
                .appendPath(intent.getStringExtra("meetingCode"))
                .appendQueryParameter("name", intent.getStringExtra("displayName"))
                .appendQueryParameter("userId", intent.getStringExtra("userId"))
                .build().toString();
        Map<String, String> headers = new HashMap<>();
        if (token != null && !token.isEmpty()) headers.put("Authorization", "Bearer " + token);
        web.loadUrl(url, headers);
    }
}
