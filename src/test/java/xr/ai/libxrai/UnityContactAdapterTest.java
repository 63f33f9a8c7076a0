/*
 * Checks the JSON that LoadAllContacts builds from a registered contacts provider, and that it
 * gives "[]" when no provider exists.
 */
package xr.ai.libxrai;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityContactAdapterTest
{
	@Test
	public void loadAllContactsReturnsEachContactWithItsOwnPhoneAndEmail()
	{
		XraiUnityActivity activity = Host.launch();
		// Registered before the inserts, so they reach a real store.
		ContactsProvider store = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Host.addContact(activity.getContentResolver(), "Ann", "+1 555 0100", "ann@example.org");
		Host.addContact(activity.getContentResolver(), "Bob", "+1 555 0101", null);
		Host.addContact(activity.getContentResolver(), "Cy", null, "cy@example.org");
		// Dee is flagged as having a phone but has no phone row, and comes back with an empty
		// phone.
		ContentValues flaggedWithoutPhone = new ContentValues();
		flaggedWithoutPhone.put(ContactsContract.Contacts.DISPLAY_NAME, "Dee");
		flaggedWithoutPhone.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, flaggedWithoutPhone);
		// Fields appear in the order name, email, phone, with "" for anything missing.
		assertEquals("[{\"name\":\"Ann\",\"email\":\"ann@example.org\",\"phone\":\"+1 555 0100\"},"
				+ "{\"name\":\"Bob\",\"email\":\"\",\"phone\":\"+1 555 0101\"},"
				+ "{\"name\":\"Cy\",\"email\":\"cy@example.org\",\"phone\":\"\"},"
				+ "{\"name\":\"Dee\",\"email\":\"\",\"phone\":\"\"}]",
				new UnityContactAdapter(activity).LoadAllContacts());
		store.shutdown();
	}

	@Test
	public void noContactsStoreGivesAnEmptyArray()
	{
		// No provider is registered here, so the query finds nothing.
		assertEquals("[]", new UnityContactAdapter(Host.launch()).LoadAllContacts());
	}
}
