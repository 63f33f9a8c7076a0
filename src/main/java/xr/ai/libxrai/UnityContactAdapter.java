/*
 * Reads every contact from the device contacts provider and returns them as a JSON array of
 * objects with name, email and phone fields. LoadAllContacts walks the main contact cursor. For
 * each contact it runs one phone query, only when the contact is flagged as having a number, and
 * one email query, and keeps the first row of each. A missing phone or email stays an empty
 * string.
 */
package xr.ai.libxrai;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UnityContactAdapter 
{
	private Activity activity;

	public UnityContactAdapter(Activity a)
	{
		activity = a;
	}

	/**
	 * Gson serializes these package-private fields by name, so each JSON object has the keys name,
	 * email and phone.
	 */
	public static class ContactInfo {
        String name;
		String email;
		String phone;

        public ContactInfo(String name, String email, String phone) {
            this.name = name;
            this.email = email;
            this.phone = phone;
        }
    }

	/**
	 * If the top-level query returns a null cursor, the result is the empty JSON array "[]". Each
	 * contact can cost up to two more provider queries.
	 */
	public String LoadAllContacts()
	{
		final String[] projection = new String[]{
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER
		};

		final ContentResolver cr = activity.getContentResolver();
		final Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

		List<ContactInfo> contacts = new ArrayList<>();

		if (cursor != null)
		{
			try
			{
			if (cursor.moveToFirst())
			{
			do
			{

				// Get contact data
				long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				String phone = "";
				// Only the first phone row is read, so a contact with several numbers reports just
				// one.
				if (hasPhoneNumber > 0)
				{
					final Cursor cp = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ?",
							new String[]{Long.toString(id)}, null);

					if (cp != null)
					{
						if (cp.moveToFirst())
							phone = cp.getString(cp.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						cp.close();
					}
				}

				String email = "";
				Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{Long.toString(id)}, null);
				if (emailCursor != null)
				{
					// moveToFirst is checked here, so a contact with no email row keeps "".
					if (emailCursor.moveToFirst())
					{
						email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
					emailCursor.close();
				}

				// Add contact data to list
				contacts.add(new ContactInfo(name, email, phone));

			} while (cursor.moveToNext());
			}
			}
			finally
			{
			// Closed only after the loop, because every row read above goes through this cursor.
			cursor.close();
			}
		}

		return new Gson().toJson(contacts);
	}
	
}
