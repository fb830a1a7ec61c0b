/*
 * Tests buying and access against the test server's store: the buy screen opened from the newest
 * cover, a single issue reported as paid with or without the store confirming its token, the trial
 * check, a print subscription tied to an account, coupon codes and restore. reportPaid builds the
 * purchase objects the billing callback would deliver and passes them to the buy screen, so no
 * store app is needed; in the two single-issue tests, access follows only for the token put into
 * the server's confirmed tokens. openNewestIssue and redeem are shared helpers that wait for their
 * screen or dialog before returning.
 */
package com.obnomex.munchenmerkur;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.SkuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: buying (Google Play without a Play store: nothing offered, nothing granted; a purchase
 * the test reports as paid), the trial check, print subscriptions, coupons and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyJobTest extends AccountHost {

	/** Opens the buy screen of the home's newest issue by clicking its cover. */
	static BuyFragment openNewestIssue(MainActivity main) throws InterruptedException {
		// Waits for the covers, clicks the first one, then waits until the fullscreen step is a
		// loaded BuyFragment.
		RecyclerView covers = main.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
		assertTrue(runUntil(() -> covers.getChildCount() > 0, 10000));
		covers.getChildAt(0).performClick();
		assertTrue(runUntil(() -> fullscreen(main) instanceof BuyFragment && ((BuyFragment) fullscreen(main)).isLoaded, 5000));
		return (BuyFragment) fullscreen(main);
	}

	@Test
	public void buyScreenOffersNothingWithoutPlayStore() throws Exception {
		MainActivity main = startHome();
		BuyFragment buy = openNewestIssue(main);
		run(3000); // longer than the billing library is waited for
		// Issue 1101 is the newest; with no offers the options stay empty, the read button hides
		// and the login button shows.
		assertEquals(1101, buy.mainIssue.getId());
		assertEquals(main.getString(R.string.buy_issue), buy.buyreadFragmentTitle.getText().toString());
		assertEquals(0, buy.mPurchaseOptionsContainer.getChildCount());
		assertEquals(View.GONE, buy.buyReadBtn.getVisibility());
		assertEquals(View.VISIBLE, buy.buyPopupLoginBtn.getVisibility());
		assertFalse(App.get().abo().hasDocAccess(buy.mainIssue));
		assertTrue(App.get().abo().getAllSingleDocs().isEmpty());
	}

	@Test
	public void paidSingleIssueOpens() throws Exception {
		MainActivity main = startHome();
		BuyFragment buy = openNewestIssue(main);
		PdfDocument doc = buy.mainIssue;
		// Only this token counts as confirmed; the refusal test below uses one that was never
		// added.
		server.store().mStoreConfirmedTokens.add("token-paid");
		reportPaid(buy, "GPA.paid", "token-paid");
		assertTrue(runUntil(() -> App.get().abo().hasDocAccess(doc), 5000));

		assertEquals(View.VISIBLE, buy.buyReadBtn.getVisibility());
		buy.buyReadBtn.performClick();
		assertTrue(runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000));
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
		// The reader gets the issue's name as its extra, so it opens the bought issue.
		assertEquals(doc.getName(), reader.getStringExtra("extra_pdf_document_name"));
	}

	@Test
	public void paymentTheStoreDoesNotConfirmGrantsNothing() throws Exception {
		MainActivity main = startHome();
		BuyFragment buy = openNewestIssue(main);
		PdfDocument doc = buy.mainIssue;
		reportPaid(buy, "GPA.fake", "token-fake");
		// The screen switches to read mode as soon as the report arrives; only the refusal that
		// follows leaves access, single docs and grants empty.
		assertEquals(BuyFragment.READ_MODE, buy.mode);
		run(3000); // the platform is told of the purchase and refuses it
		assertTrue(App.get().abo().getAllSingleDocs().isEmpty());
		assertFalse(App.get().abo().hasDocAccess(doc));
		assertTrue(server.store().mGrants.isEmpty());

		// back on home, the issue still leads to its buy screen
		main.onBackPressed();
		// After back and a reopen the cover leads to buy mode again, so nothing of the refused
		// purchase stayed.
		run(1000);
		assertEquals(BuyFragment.BUY_MODE, openNewestIssue(main).mode);
	}

	/**
	 * Google Play's part: the purchase of the shown issue's single product succeeded; hands it to
	 * the buy screen as the billing library does for a verified purchase.
	 */
	static void reportPaid(BuyFragment buy, String orderId, String token) throws Exception {
		// The JSON, the SkuItem and the payLibPurchaseResult call all use the issue's
		// single-purchase product id, with purchaseState 0 and acknowledged true.
		AboProduct product = buy.mainIssue.getSinglePurchaseProduct();
		Purchase purchase = new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + product.getProductId()
				+ "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":true}", "signature");
		SkuItem item = new SkuItem(product.getProductId(), SkuItem.SkuItemType.ENTITLED, true);
		PurchaseTag tag = new PurchaseTag(product, buy.mainIssue, item);
		tag.updateFromPurchase(purchase);
		item.setTransactionId(orderId);
		item.setGooglePlayToken(token);
		buy.payLibPurchaseResult(product.getProductId(), item, true, tag);
	}

	@Test
	public void trialCheckRefused() throws Exception {
		MainActivity main = startHome(); // the boarding's last page has the trial checked
		// Once the trial check is done no subscription exists and the cover still opens in buy
		// mode.
		assertTrue(runUntil(() -> MMApp.get().trialAboCheckDone(), 5000));
		assertTrue(App.get().abo().getAllAbos().isEmpty());
		assertEquals(BuyFragment.BUY_MODE, openNewestIssue(main).mode);
	}

	@Test
	public void printSubscriptionOfAccountChecked() throws Exception {
		MainActivity main = startHome();
		// After login the first valid subscription must be a print one with code "0815", and it
		// grants issue 1101.
		login(main, "druck@example.org", "Druck2024");
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(1101);
		assertTrue(runUntil(() -> App.get().abo().hasDocAccess(doc), 5000));
		AboModel.Item print = App.get().abo().getAllValidAbos(new Date()).get(0);
		assertTrue(print instanceof AboModel.PrintAboItem);
		assertEquals("0815", ((AboModel.PrintAboItem) print).getAboCode());

		// a day later the next init has the print subscription service check it again
		Date checked = print.getStartDate();
		run(100);
		C.get.PRINT_ABO_CHECK_INTERVAL_MS = 0;
		App.get().initApp(true);
		assertTrue(runUntil(() -> print.getStartDate().after(checked), 5000));
		assertTrue(App.get().abo().hasDocAccess(doc));
	}

	@Test
	public void couponRedeemedOnceAndRestored() throws Exception {
		MainActivity main = startHome();
		// The coupon entry warns before login; after login the first redeem succeeds and grants
		// the latest issue of group 2.
		drawerEntry(main, R.id.settMainCouponBtn).performClick();
		run(500);
		assertEquals(main.getString(R.string.codeRedeemWithoutLoginWarning), dialogMessage());
		login(main, "gast@example.org", "Gast2024");
		assertEquals(main.getString(R.string.gutschein_code_completed), redeem(main, "SUED30TAGE"));
		PdfDocument sued = App.get().getState().getPdfPlaces().findGroupById(2).getLatestDoc();
		assertTrue(App.get().abo().hasDocAccess(sued));
		// The same code fails a second time, and a shorter code gets the too-short message.
		assertEquals(main.getString(R.string.gutschein_code_failed), redeem(main, "SUED30TAGE"));
		assertEquals(main.getString(R.string.gutschein_code_failed_too_short), redeem(main, "SUED30"));

		// restore: the purchases the server keeps come back
		App.get().abo().clearAbos();
		closeDialog();
		main.getSettingsFragment().reset();
		drawerEntry(main, R.id.settMainRestoreBtn).performClick();
		assertTrue(runUntil(() -> main.getString(R.string.abo_restore_comlpeted).equals(dialogMessage()), 5000));
		assertTrue(App.get().abo().hasDocAccess(sued));
		closeDialog();
		drawerEntry(main, R.id.settMainActiveAbosBtn).performClick();
		run(500);
		// Exactly one active subscription is listed, its text starting with the group's name.
		ListView abos = main.findViewById(R.id.settActiveAbosListView);
		assertEquals(1, abos.getAdapter().getCount());
		assertTrue(((TextView) abos.getAdapter().getView(0, null, abos)).getText().toString().startsWith("Tagblatt Süd"));
	}

	/** Enters the code in the settings' coupon page and sends it; returns the dialog's message. */
	static String redeem(MainActivity main, String code) throws InterruptedException {
		// The dialog is closed and the settings reset so each call reaches the coupon page from
		// the settings' main page.
		closeDialog();
		main.getSettingsFragment().reset();
		drawerEntry(main, R.id.settMainCouponBtn).performClick();
		run(500);
		EditText edit = main.findViewById(R.id.couponRedeemAboCodeEdit);
		edit.setText(code);
		main.findViewById(R.id.couponRedeemSendButton).performClick();
		// Waits until any dialog message shows and returns it, success or failure alike.
		assertTrue(runUntil(() -> dialogMessage() != null, 5000));
		String msg = dialogMessage();
		assertNotNull(msg);
		return msg;
	}
}
