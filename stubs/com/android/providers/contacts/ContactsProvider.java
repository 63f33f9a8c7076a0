/*
 * Stand-in for the phone's contacts store, which is part of the device and not here. A
 * ContentProvider for ContactsContract.AUTHORITY that keeps contacts, phone numbers and email
 * addresses in an in-memory SQLite database: insert puts rows in, and query answers with the
 * projection, selection and selection arguments it is given, so a selection by contact id really
 * selects. A host registers it (under Robolectric, Robolectric.setupContentProvider).
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider
{
	private static final String[] TABLES = {"contacts", "phones", "emails"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		MATCHER.addURI(ContactsContract.AUTHORITY, Contacts.CONTENT_URI.getPath().substring(1), 0);
		MATCHER.addURI(ContactsContract.AUTHORITY, Phone.CONTENT_URI.getPath().substring(1), 1);
		MATCHER.addURI(ContactsContract.AUTHORITY, Email.CONTENT_URI.getPath().substring(1), 2);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
				+ Contacts.DISPLAY_NAME + " TEXT, " + Contacts.HAS_PHONE_NUMBER + " INTEGER DEFAULT 0)");
		for (String table : new String[] {"phones", "emails"})
		{
			db.execSQL("CREATE TABLE " + table + " (" + Phone._ID + " INTEGER PRIMARY KEY, "
					+ Phone.CONTACT_ID + " INTEGER, " + Phone.DATA + " TEXT)");
		}
		return true;
	}

	private String table(Uri uri)
	{
		int match = MATCHER.match(uri);
		if (match < 0)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public void shutdown()
	{
		db.close();
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
