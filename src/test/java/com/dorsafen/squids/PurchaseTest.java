/*
 * Drives billing the way the native game does, calling the activity's purchase observer through
 * Host.game. MarketBillingService's static switches decide the store's answers. The game is saved
 * as installed, so launch starts no download. Host.idle runs the callbacks ResponseHandler posts.
 */
package com.dorsafen.squids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.vending.billing.MarketBillingService;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private SquidsActivity activity;

	@Before
	public void installedGame() throws Exception {
		Host.newProcess();
		// These switches are static and outlive a test, so each test starts reachable, supported
		// and with nothing paid.
		MarketBillingService.reachable = true;
		MarketBillingService.billingSupported = true;
		MarketBillingService.paid.clear();
		Host.saved(4, Host.filesDir().getAbsolutePath());
		activity = Host.launch().get();
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void aPurchaseAsksTheStoreForItsSkuAndReportsTheUnpaidAnswerOnce() throws Exception {
		// The call returns true once the request is sent. An unpaid product comes back as code 1,
		// RESULT_USER_CANCELED, which getFinalState reports as 1.
		assertEquals(true, Host.game("startInAppBilling", "pearl", "Pack of pearl"));
		Host.idle();
		assertEquals("product: pack.of.pearl, activity: dismissed purchase dialog", Host.lastLog("Squids billing"));
		// The changed flag is true once per new answer and false when read again.
		assertEquals(true, Host.game("getFinalStateChanged"));
		assertEquals(false, Host.game("getFinalStateChanged"));
		assertEquals(1, Host.game("getFinalState"));
	}

	@Test
	public void aPaidAnswerReportsResultOk() throws Exception {
		// A paid product answers 0, RESULT_OK, which also brings a PURCHASED state change, so the
		// final state is 0.
		MarketBillingService.paid.add("kapono.pack");
		Host.game("startInAppBilling", "pack", "Kapono Pack");
		Host.idle();
		assertEquals("product: kapono.pack, activity: PURCHASED", Host.lastLog("Squids billing"));
		assertEquals(true, Host.game("getFinalStateChanged"));
		assertEquals(0, Host.game("getFinalState"));
	}

	@Test
	public void theCatalogueMapsItemAndTitleToTheSku() throws Exception {
		// Each row gives the item, the title, and the title and SKU the catalogue log must show.
		// Unknown titles map to the unavailable-item SKU.
		String[][] cases = {
			{"pearlfish", "", "Pearl fish, pearl.fish"},
			{"pearl", "Sea of pearls", "Sea of pearls, sea.of.pearls"},
			{"pearl", "Bag of pearls", "Unavailable item, android.test.item_unavailable"},
			{"pack", "Vesper Pack", "Vesper Pack, vesper.pack"},
			{"pack", "Unknown Pack", "Unavailable item, android.test.item_unavailable"},
		};
		for (String[] purchase : cases) {
			Host.game("startInAppBilling", purchase[0], purchase[1]);
			assertEquals("updateItemWithCatalog: " + purchase[2], Host.lastLog("Squids billing"));
			Host.idle();
		}
	}

	@Test
	public void storeUnreachableOrWithoutBillingShowsItsDialogWhoseLearnMoreOpensHelp() throws Exception {
		MarketBillingService.reachable = false;
		// With the store unreachable the request is not sent, so the call returns false and the
		// cannot-connect dialog shows.
		assertEquals(false, Host.game("startInAppBilling", "pearlfish", ""));
		assertEquals(activity.getString(R.string.cannot_connect_title), dialogTitle());

		Locale locale = Locale.getDefault();
		// The French-Canadian locale checks that the help link carries the language and the
		// lower-cased country.
		Locale.setDefault(new Locale("fr", "CA"));
		try {
			MarketBillingService.reachable = true;
			MarketBillingService.billingSupported = false;
			Host.game("startInAppBilling", "pearlfish", "");
			Host.idle();
			assertEquals(activity.getString(R.string.billing_not_supported_title), dialogTitle());
			// 3 is the ordinal of RESULT_BILLING_UNAVAILABLE.
			assertEquals(3, Host.game("getFinalState"));

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.idle();
			assertEquals("http://www.google.com/support/androidmarket/billing/?hl=fr&gl=ca",
					shadowOf(activity).getNextStartedActivity().getDataString());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
