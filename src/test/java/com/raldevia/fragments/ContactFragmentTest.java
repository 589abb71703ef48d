/*
 * Opens the drawer section at position 2 and checks the company details it shows and the intents
 * its rows start. It also checks the map marker, the contact it saves through a
 * ContentProviderOperation batch, and the tablet-only address tap. The tap helper clicks a view
 * and returns the next started intent, so each assertion reads whatever that click launched. Other
 * tests reuse text and visibility from GalleryFragmentTest.
 */
package com.raldevia.fragments;

import static com.raldevia.MainScreen.tapDrawer;
import static com.raldevia.TestSupport.*;
import static com.raldevia.fragments.GalleryFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.jaldatro.NewsApp.R;
import com.raldevia.codebase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

	/**
	 * Returns the next started intent, so the view's click handler has to start an activity;
	 * otherwise the intent checked is stale or missing.
	 */
	static Intent tap(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		return nextStarted();
	}

	@Test
	public void showsTheDetailsAndActsOnThem() throws Exception {
		MainActivity main = openApp(0);
		Fragment contact = tapDrawer(main, 2);
		assertEquals("Demo Ltd", text(contact, R.id.companyName));
		assertEquals("1 High Street", text(contact, R.id.street));
		assertEquals("SW1A 1AA", text(contact, R.id.postcode));
		// The demo data has no mobile number, so the mobile row is hidden.
		assertEquals(View.GONE, visibility(contact, R.id.mobLinear));

		Intent call = tap(contact, R.id.telString);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Everything except '+' and digits is stripped from the tel URI, so spacing or dashes in
		// the stored number do not matter; for example "+44 20 7946 0000" becomes "+442079460000".
		assertEquals("+442079460000", call.getData().getSchemeSpecificPart().replaceAll("[^+0-9]", ""));
		// The email tap starts a chooser, and the real send intent sits in its EXTRA_INTENT.
		Intent mail = tap(contact, R.id.emailString).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "info@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.parse("http://www.example.com"), tap(contact, R.id.webString).getData());

		GoogleMap map = ((SupportMapFragment) contact.getChildFragmentManager().findFragmentById(R.id.mapHolderContact)).getMap();
		assertEquals("Demo Ltd", map.getMarkers().get(0).getTitle());
		// The latitude is compared within 1e-4; the zoom is compared exactly.
		assertEquals(51.5007, map.getMarkers().get(0).getPosition().latitude, 1e-4);
		assertEquals(5, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void addToContactsSavesTheAddressAsAPostalAddress() throws Exception {
		MainActivity main = openApp(0);
		tapDrawer(main, 2).getView().findViewById(R.id.addToContactsImage).performClick();
		assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
		// This gives a made-up result for the batch's first operation, so back references to the
		// raw contact resolve to raw contact 1 without a real contacts provider.
		ContentProviderResult[] rawContact = { new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1")) };
		int emails = 0;
		String postal = null;
		// The shadow resolver keeps every operation applied to the contacts authority, and the
		// loop counts email rows and keeps the postal address it finds.
		for (ContentProviderOperation op : shadowOf(main.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)) {
			ContentValues values = op.resolveValueBackReferences(rawContact, 1);
			if (Email.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE)))
				emails++;
			if (StructuredPostal.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE)))
				postal = values.getAsString(StructuredPostal.FORMATTED_ADDRESS);
		}
		assertEquals(1, emails);
		// The saved postal address puts ", " between the parts, while the tablet geo query below
		// uses bare commas.
		assertEquals("1, High Street, London, UK, SW1A 1AA", postal);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletAddressOpensItInMaps() throws Exception {
		MainActivity main = openApp(0);
		Intent geo = tap(tapDrawer(main, 2), R.id.linearAddress);
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:0,0?q=1,High Street,London,UK,SW1A 1AA", geo.getData().toString());
	}
}
