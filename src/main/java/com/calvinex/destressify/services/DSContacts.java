/*
 * Answers a "contacts:list" request with every contact that has an email address. It reads the
 * email rows from the contacts provider and folds rows of the same contact into one JSON object
 * that holds all of that contact's addresses. It then posts the request message back with the
 * array under "contacts".
 */
package com.calvinex.destressify.services;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSContacts extends DSWebViewService {
	
	private final String TAG = DSContacts.class.getSimpleName();
	
	public DSContacts() {
		super("contacts", "1.0");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onMessage(DSWebViewMessage message) {
		super.onMessage(message);
		
		if (message.isType("contacts:list")) {
			fetchContactsList(message);
		}
	}
	
	private void fetchContactsList(DSWebViewMessage message) {
		// Querying email rows rather than contacts means a contact without an email never appears.
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Email.CONTACT_ID,
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
			ContactsContract.CommonDataKinds.Email.DATA,
		};
		
		Cursor emails = getActivity().getContentResolver().
			query(uri, projection, null, null, null);
		
		int idIndex = emails.getColumnIndex(
			ContactsContract.CommonDataKinds.Email.CONTACT_ID
		);
		
		int nameIndex = emails.getColumnIndex(
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
		);
		
		int thumbIndex = emails.getColumnIndex(
			ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
		);
		
		int emailIndex = emails.getColumnIndex(
			ContactsContract.CommonDataKinds.Email.DATA
		);
		
		// One entry per contact, collecting all of its email addresses
		Map<Integer, ContactInfo> contactsMap = new TreeMap<Integer, ContactInfo>();
		// The array holds the same ContactInfo objects as the map, so addresses added by later
		// rows still show up in it. Its order is the order in which each contact is first met in
		// the cursor.
		JSONArray contactsArray = new JSONArray();
	
		while (emails.moveToNext()) {
			int id = emails.getInt(idIndex);
			String name = emails.getString(nameIndex);
			String email = emails.getString(emailIndex);
			String thumb = emails.getString(thumbIndex);
			
			try {
				ContactInfo contactInfo = contactsMap.get(id);
				if (contactInfo == null) {
					contactInfo = new ContactInfo();
					contactsMap.put(id, contactInfo);
					contactsArray.put(contactInfo);
				}
				
				// Each row appends its address. Name and photo take the latest row's values, but
				// putOpt skips nulls, so a row with no photo keeps an earlier one. For example,
				// two rows for contact 7 give one entry whose email array has two items.
				contactInfo.update(name, email, thumb);
			} catch (JSONException e) {
				Log.w(TAG, "Unable to create contact info", e);
			}
		}
		
		emails.close();
		
		try {
			// The reply reuses the request, so its type and other data go back unchanged with
			// contacts added.
			message.data.put("contacts", contactsArray);
		} catch (JSONException e) {
			Log.wtf(TAG, e);
		}
		
		postMessage(message);
	}
	
	/**
	 * Being a JSONObject itself, an entry goes into the array as it is. The email array exists
	 * from construction, so update can append without checking.
	 */
	private class ContactInfo extends JSONObject {
		
		public ContactInfo() throws JSONException {
			put("email", new JSONArray());
		}
		
		public void update(String name, String email, String thumb) throws JSONException {
			this.putOpt("name", name);
			getJSONArray("email").put(email);
			this.putOpt("photo", thumb);
		}
		
	}

}
