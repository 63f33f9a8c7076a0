/*
 * Opens URLs in a Chrome Custom Tab over the given activity. The CustomTabsIntent is built on the
 * first openUrl call and reused after that. dismiss only drops the cached intent, so the next
 * openUrl builds a new one; it does not close a tab that is already showing.
 */
package xr.ai.libxrai;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class ChromeView
{
	private Activity _activity;
	private CustomTabsIntent _intent;

	public ChromeView(Activity activity)
	{
		_activity = activity;
	}

	public void openUrl(String url)
	{
		if (null == _intent)
		{
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			_intent = builder.build();
		}

		_intent.launchUrl(_activity, Uri.parse(url));
	}

	public void dismiss()
	{
		if (null == _intent)
		{
			return;
		}

		_intent = null;
	}
}
