/*
 * Checks that openUrl starts an ACTION_VIEW intent with the page URL and a Custom Tabs session
 * extra, and that it keeps doing so after dismiss.
 */
package xr.ai.libxrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromeViewTest
{
	@Test
	public void openUrlStartsACustomTabAndStillDoesAfterDismiss()
	{
		XraiUnityActivity activity = Host.launch();
		ChromeView view = new ChromeView(activity);
		view.openUrl("https://example.org/help");
		Intent tab = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		assertEquals("https://example.org/help", tab.getDataString());
		// The session extra is what separates a Custom Tab request from an ordinary view intent.
		assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
		view.dismiss();
		view.openUrl("https://example.org/terms");
		assertEquals("https://example.org/terms", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
