package com.meldelix.zjmontopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meldelix.zjmontopia.payments.BillingService;
import com.meldelix.zjmontopia.view.webkit.ZJCardWebView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.appAdForce.android.LtvManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Market;

/** Purchases, from the app's start, for a user who has just logged in. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	@Before
	public void unpaidUser() {
		// Static state from an earlier test would otherwise leak into this one's answers and
		// assertions.
		Market.reset();
		LtvManager.reset();
	}

	/** By default the Market answers a purchase as canceled by the user: nothing is shown. */
	@Test
	public void purchaseIsCanceledByDefault() {
		MontopiaActivity activity = start();
		requestPurchase(activity, "gem", "500");
		// A condition that is always true still gives the pending service and looper work a pass
		// before the absence checks.
		idleUntil(() -> true);
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(LtvManager.lastParams());
	}

	/** A purchase that goes through arrives as PURCHASED: thanks, and an LTV conversion of a non-empty payload. */
	@Test
	public void purchaseThanksAndSendsTheLtvConversion() {
		MontopiaActivity activity = start();
		Market.answerNextPurchase(Market.RESULT_OK);
		// An empty payload still brings the thanks toast but sends no LTV conversion.
		requestPurchase(activity, "gem", "");
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.purchase_success_message), ShadowToast.getTextOfLatestToast());
		assertNull(LtvManager.lastParams());

		Market.answerNextPurchase(Market.RESULT_OK);
		requestPurchase(activity, "gem", "500");
		idleUntil(() -> LtvManager.lastParams() != null);
		// The conversion point comes from the fox_cv_point integer resource.
		assertEquals(activity.getResources().getInteger(R.integer.fox_cv_point), LtvManager.lastPoint());
		// The payload string "500" arrives as the integer 500 under _price.
		assertEquals(Collections.singletonMap("_price", 500), LtvManager.lastParams());
	}

	/** A failed purchase shows the purchase error dialog, whose button opens the my page. */
	@Test
	public void failedPurchaseShowsTheErrorDialog() {
		MontopiaActivity activity = start();
		Market.answerNextPurchase(Market.RESULT_ERROR);
		requestPurchase(activity, "gem", "500");
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title tells this purchase error dialog apart from the other dialogs that use the
		// same layout ids.
		assertEquals(activity.getString(R.string.purchase_error_title), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());

		// Here btnReload leads to entry/mypage instead of reloading.
		dialog.findViewById(R.id.btnReload).performClick();
		idleUntil(() -> !dialog.isShowing());
		String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
		assertTrue(url, url.contains("entry/mypage"));
	}

	/** With billing supported, restoreTransaction delivers an owned item as a purchase. */
	@Test
	public void restoreDeliversTheOwnedItem() {
		MontopiaActivity activity = start();
		// Ownership is recorded before the restore so that the Market can report the item.
		Market.own("gem", "300");
		ZJCardActivity.JSPaymentInterface payment = payment(activity);
		assertTrue(payment.isEnabled());
		// true means the restore was accepted; the item itself arrives later through the service.
		assertTrue(payment.restoreTransaction());
		idleUntil(() -> LtvManager.lastParams() != null);
		assertEquals(activity.getString(R.string.purchase_success_message), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonMap("_price", 300), LtvManager.lastParams());
	}

	/** Without billing support the page sees it, and restoreTransaction is refused. */
	@Test
	public void restoreIsRefusedWithoutBillingSupport() {
		// Set before start so that billing is already unsupported when the app first checks it.
		Market.setBillingSupported(false);
		Market.own("gem", "300");
		MontopiaActivity activity = start();
		ZJCardActivity.JSPaymentInterface payment = payment(activity);
		assertFalse(payment.isEnabled());
		assertFalse(payment.restoreTransaction());
		// Gives any pending work a pass, so the null below shows nothing was delivered.
		idleUntil(() -> true);
		assertNull(LtvManager.lastParams());
	}

	private static MontopiaActivity start() {
		MontopiaActivity activity = AppHost.launch().get();
		AppHost.login(activity);
		return activity;
	}

	private static ZJCardActivity.JSPaymentInterface payment(ZJCardActivity activity) {
		// The page-side payment bridge is registered under android_payment; the cast assumes that
		// object is a JSPaymentInterface.
		return (ZJCardActivity.JSPaymentInterface) shadowOf(activity.getWebView()).getJavascriptInterface("android_payment");
	}

	/** The page asks for a purchase through the app's URL scheme. */
	private static void requestPurchase(ZJCardActivity activity, String itemId, String payload) {
		ZJCardWebView webView = activity.getWebView();
		// The URL is built without encoding, so itemId and payload must already be URL-safe.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "zjcard://requestPurchase?itemId=" + itemId + "&payload=" + payload);
	}

	/** Idles as AppHost does, running each started BillingService as Android would. */
	private static void idleUntil(BooleanSupplier condition) {
		AppHost.idleUntil(() -> {
			Intent intent;
			// Drains every pending started-service intent; getNextStartedService consumes each
			// one, so none is run twice.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (BillingService.class.getName().equals(intent.getComponent().getClassName())) {
					// Only BillingService is run; intents for other services are dropped.
					// startCommand passes flags 0 and start id 1.
					Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
				}
			}
			// Idles after starting the services so that work they posted runs before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}
}
