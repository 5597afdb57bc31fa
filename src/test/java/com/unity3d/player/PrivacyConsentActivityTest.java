/*
 * Drives PrivacyConsentActivity under Robolectric by launching whatever the manifest names as the
 * package's launcher, so every test also checks that the consent screen is the entry point. The
 * PrivacyConsent preferences file, key hasConsented, is the state shared with the activity: an
 * absent key shows the dialog, and true skips straight to UnityPlayerActivity. The find helper
 * locates visible views by fragments of their Chinese text, and assertUnityStarted checks the
 * hand-off intent, its flags and that the activity finishes. Link tests click each ClickableSpan
 * directly and read the started intent back from the shadow activity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentActivityTest {

    /**
     * Expected flags on the Unity hand-off: a new task that clears the old one, so Back from Unity
     * cannot return to the consent screen.
     */
    private static final int UNITY_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // The activity's two pages: each link must open its own.
    private static final String EULA_URL = "https://legal.example/eula.html";
    private static final String PRIVACY_URL = "https://legal.example/privacy.html";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does: the manifest's launch intent for this package. */
    private Activity launch() throws Exception {
        // Resolves the activity from the manifest's MAIN/LAUNCHER entry rather than naming the
        // class, so the tests fail if the launcher points elsewhere.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, so views exist and
        // isShown() can be true when find runs.
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    private SharedPreferences prefs() {
        // Must be the same file name and key the activity uses; Robolectric gives each test fresh
        // preferences, so nothing carries over between tests.
        return app.getSharedPreferences("PrivacyConsent", Context.MODE_PRIVATE);
    }

    private static <T extends View> T find(Activity activity, String text, Class<T> type) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case, so a short fragment of the
        // long notice finds its TextView.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Returns the first visible match of the requested type; Button extends TextView, so a
            // TextView search can also return a button.
            if (type.isInstance(view) && view.isShown()) {
                return type.cast(view);
            }
        }
        throw new AssertionError("not on screen: " + text);
    }

    private void assertUnityStarted(Activity activity) {
        // Pops the oldest recorded start, so the first activity started after launch must be
        // Unity; a null here fails on getComponent().
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UNITY_FLAGS, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithNothingStoredShowsTheDialog() throws Exception {
        Activity activity = launch();

        assertEquals("com.unity3d.player", app.getPackageName());
        assertTrue(activity instanceof PrivacyConsentActivity);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        find(activity, "用户协议与隐私协议", TextView.class);
        TextView notice = find(activity, "请你务必审慎阅读", TextView.class);
        ScrollView box = (ScrollView) notice.getParent();
        // The scroll box height is the screen height times 0.55, truncated: an 800 px screen gives
        // 440.
        assertEquals((int) (app.getResources().getDisplayMetrics().heightPixels * 0.55),
                box.getLayoutParams().height);
        find(activity, "同意并接受", Button.class);
        find(activity, "暂不同意", Button.class);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchWithConsentStoredGoesStraightToUnity() throws Exception {
        prefs().edit().putBoolean("hasConsented", true).commit();

        Activity activity = launch();

        assertUnityStarted(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // An empty content view shows the hand-off happens before the dialog is built or added.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void acceptStoresConsentAndOpensUnity() throws Exception {
        Activity activity = launch();

        find(activity, "同意并接受", Button.class).performClick();

        assertTrue(prefs().getBoolean("hasConsented", false));
        assertUnityStarted(activity);
    }

    @Test
    public void declineMovesToBackStoresNothingAndAsksAgain() throws Exception {
        Activity activity = launch();

        find(activity, "暂不同意", Button.class).performClick();

        // Decline must both send the task back and finish, and leave the key absent rather than
        // false, so the second launch shows the dialog again.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.isFinishing());
        assertFalse(prefs().contains("hasConsented"));
        find(launch(), "同意并接受", Button.class);
    }

    @Test
    public void everyAgreementLinkOpensItsPageUncached() throws Exception {
        Activity activity = launch();
        TextView notice = find(activity, "请你务必审慎阅读", TextView.class);
        assertTrue(notice.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) notice.getText();
        String plain = text.toString();
        String[][] links = {{"《用户协议》", EULA_URL}, {"《隐私协议》", PRIVACY_URL}};

        for (String[] link : links) {
            int count = 0;
            // Visits every occurrence by restarting the search one past the last hit; each title
            // must appear exactly twice in the notice.
            for (int at = plain.indexOf(link[0]); at >= 0; at = plain.indexOf(link[0], at + 1)) {
                int end = at + link[0].length();
                ClickableSpan[] spans = text.getSpans(at, end, ClickableSpan.class);
                assertEquals(1, spans.length);
                // The clickable span must cover exactly the title, brackets included.
                assertEquals(at, text.getSpanStart(spans[0]));
                assertEquals(end, text.getSpanEnd(spans[0]));
                ForegroundColorSpan[] colours = text.getSpans(at, end, ForegroundColorSpan.class);
                assertEquals(Color.parseColor("#1a5276"), colours[0].getForegroundColor());

                // The t parameter must be the click time in milliseconds, bounded by readings
                // taken before and after onClick, so each click gives a new URL that a cache
                // cannot serve.
                long before = System.currentTimeMillis();
                spans[0].onClick(notice);
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                Uri uri = opened.getData();
                String stamp = uri.getQueryParameter("t");
                assertEquals(link[1] + "?t=" + stamp, uri.toString());
                long t = Long.parseLong(stamp);
                assertTrue(t >= before && t <= System.currentTimeMillis());
                count++;
            }
            assertEquals(2, count);
        }
    }
}
