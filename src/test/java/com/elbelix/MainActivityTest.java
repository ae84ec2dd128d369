/*
 * Robolectric tests of the first-launch privacy flow: the consent dialog, agreeing, declining to a
 * second dialog, viewing the policy page and exiting, plus the web view that shows the policy.
 * Each test launches MainActivity, finds the shown dialog through ShadowDialog, clicks its buttons
 * by id and checks the next started activity. Whether agreement was stored is checked by launching
 * again within the same test after resetting ShadowDialog.
 */
package com.elbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.elbelix.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Consumes the next started intent, so repeated calls check the started activities in order.
     */
    private static void assertStarted(Activity activity, Class<?> target) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstLaunchShowsPolicyAndAgreeingOpensTheApp() {
        Activity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", text(dialog, R.id.title));
        assertTrue(text(dialog, R.id.message).contains("《非羁码平台隐私政策》"));
        assertEquals("同意", text(dialog, R.id.yes));
        assertEquals("不同意", text(dialog, R.id.no));

        click(dialog, R.id.yes);
        assertFalse(dialog.isShowing());
        // Agreeing moves on to TempActivity and finishes the launcher.
        assertStarted(activity, TempActivity.class);
        assertTrue(activity.isFinishing());

        // A later launch goes straight on, with no dialog.
        ShadowDialog.reset();
        Activity later = launch();
        // Null only because ShadowDialog was reset above; otherwise the first launch's dialog
        // would still be the latest.
        assertNull(ShadowDialog.getLatestDialog());
        assertStarted(later, TempActivity.class);
        assertTrue(later.isFinishing());
    }

    @Test
    public void decliningOffersThePolicyOrExitWithoutStoringTheFlag() {
        Activity activity = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        click(privacy, R.id.no);
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(privacy.isShowing());
        assertTrue(second.isShowing());
        assertEquals("您需要同意本隐私政策才能继续使用APP", text(second, R.id.title));
        assertEquals("查看协议", text(second, R.id.yes));
        assertEquals("退出应用", text(second, R.id.no));

        // Viewing the policy hides the second dialog and shows the first one again, so the user
        // can still agree on return.
        click(second, R.id.yes);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Constants.privacyPolicyUrl, web.getStringExtra("url"));
        assertFalse(second.isShowing());
        assertTrue(privacy.isShowing());

        click(privacy, R.id.no);
        click(second, R.id.no);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh launch shows the consent dialog again, showing that declining stored no flag.
        ShadowDialog.reset();
        launch();
        assertEquals("温馨提示", text(ShadowDialog.getLatestDialog(), R.id.title));
    }

    @Test
    public void tappingThePolicyLinkOpensIt() {
        Activity activity = launch();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        // The link is expected to cover the title exactly, both brackets included, hence the +1
        // past the closing one.
        int start = text.toString().indexOf('《');
        int end = text.toString().indexOf('》') + 1;
        ClickableSpan[] links = text.getSpans(start, end, ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(start, text.getSpanStart(links[0]));
        assertEquals(end, text.getSpanEnd(links[0]));

        links[0].onClick(message);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Constants.privacyPolicyUrl, web.getStringExtra("url"));
    }

    @Test
    public void webViewLoadsTheGivenAddress() {
        Intent intent = new Intent().putExtra("url", Constants.privacyPolicyUrl);
        Activity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // WebViewActivity sets the WebView itself as its content, so the WebView is the first
        // child of the content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Constants.privacyPolicyUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
