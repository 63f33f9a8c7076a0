/*
 * Helpers the tests and the example share: starting the app from its launcher intent, building
 * AudioDeviceInfo objects for ShadowAudioManager, filling a contacts provider, and recording what
 * the bridge sends to Unity. addContact writes through a ContentResolver, so a contacts provider
 * must be registered first. RecordingProxy keeps synchronized lists because the bridge can write
 * them while a test reads them.
 */
package xr.ai.libxrai;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioGain;
import android.net.Uri;
import android.provider.ContactsContract;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the tests and the example need of the phone and of Unity's side. */
public class Host
{
	public static Intent launcher()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the package's launcher activity from the manifest.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts the app as Android does, from the manifest's launcher entry. */
	public static XraiUnityActivity launch()
	{
		// setup() drives the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(XraiUnityActivity.class, launcher()).setup().get();
	}

	/**
	 * A real audio device as the platform describes one: 16 kHz, mono, 16-bit PCM, an input
	 * (source) or an output (sink) port.
	 */
	public static AudioDeviceInfo device(int id, int type, String name, String address, boolean input)
	{
		try
		{
			// Neither class is part of the public SDK, so both are looked up by name and built
			// reflectively.
			Class<?> handleClass = Class.forName("android.media.AudioHandle");
			Class<?> portClass = Class.forName("android.media.AudioDevicePort");
			Object handle = ReflectionHelpers.callConstructor(handleClass, ClassParameter.from(int.class, id));
			// Input and output devices use different internal type codes, so the conversion must
			// match the direction.
			int internal = input ? AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)
					: AudioDeviceInfo.convertDeviceTypeToInternalDevice(type);
			// The arrays are sample rates, channel masks, channel index masks and formats. 16 and
			// 4 are the mono input and output masks, and 2 is 16-bit PCM encoding.
			Object port = ReflectionHelpers.callConstructor(portClass,
					ClassParameter.from(handleClass, handle),
					ClassParameter.from(String.class, name),
					ClassParameter.from(int[].class, new int[] {16000}),
					ClassParameter.from(int[].class, new int[] {input ? 16 : 4}),
					ClassParameter.from(int[].class, new int[0]),
					ClassParameter.from(int[].class, new int[] {2}),
					ClassParameter.from(AudioGain[].class, new AudioGain[0]),
					ClassParameter.from(int.class, internal),
					ClassParameter.from(String.class, address),
					ClassParameter.from(int[].class, new int[0]),
					ClassParameter.from(int[].class, new int[0]));
			return AudioDeviceInfo.class.getConstructor(portClass).newInstance(port);
		}
		catch (ReflectiveOperationException e)
		{
			// Rethrows as unchecked, so callers need not declare the reflective exceptions.
			throw new IllegalStateException(e);
		}
	}

	/** Puts a contact into the phone's contacts store; a null phone or email is left out. */
	public static void addContact(ContentResolver resolver, String name, String phone, String email)
	{
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// Sets the flag from the argument alone; UnityContactAdapterTest also inserts a flagged
		// contact that has no phone row.
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, phone == null ? 0 : 1);
		// The new contact's id is taken from the returned Uri and links the data rows below to it.
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
		String[] data = {phone, email};
		Uri[] uris = {ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_URI};
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != null)
			{
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.CONTACT_ID, id);
				// DATA1 holds the number in a phone row and the address in an email row.
				values.put(ContactsContract.Data.DATA1, data[i]);
				resolver.insert(uris[i], values);
			}
		}
	}

	/** Records what reaches the proxy: calls by name, log lines, and a copy of each pushed block. */
	public static class RecordingProxy implements UnityAudioProxy
	{
		public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
		public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
		public final List<byte[]> pushes = Collections.synchronizedList(new ArrayList<>());

		public void ButtonDown() { calls.add("ButtonDown"); }
		public void ButtonUp() { calls.add("ButtonUp"); }
		public void SetSystemTheme(String json) { calls.add("SetSystemTheme " + json); }
		public void SetRootFontScale(float scale) { calls.add("SetRootFontScale " + scale); }
		public void SetOutputDevices(String json) { calls.add("SetOutputDevices " + json); }
		public void SetSourceDevices(String json) { calls.add("SetSourceDevices " + json); }
		public void SetAvcommDevices(String json) { calls.add("SetAvcommDevices " + json); }
		public void Log(int log_level, String message) { logs.add(log_level + " " + message); }

		public void Push(ByteBuffer buf)
		{
			// Copies only the bytes between position and limit, so a later change to the same
			// buffer cannot alter a recorded block.
			byte[] copy = new byte[buf.remaining()];
			// Reads through a duplicate, so the caller's buffer keeps its position.
			buf.duplicate().get(copy);
			pushes.add(copy);
		}

		/** The argument of the newest call to the named method, or null. */
		public String last(String method)
		{
			synchronized (calls)
			{
				// Scans newest first and requires a space after the name. last("SetRootFontScale")
				// returns "1.0" for "SetRootFontScale 1.0", and calls with no argument never
				// match.
				for (int i = calls.size() - 1; i >= 0; i--)
				{
					if (calls.get(i).startsWith(method + " "))
					{
						return calls.get(i).substring(method.length() + 1);
					}
				}
			}
			return null;
		}
	}
}
