/*
 * Checks model rules on a fixed issue list and on the app's loaded state. ISSUE_LIST is parsed by
 * PdfPlaces.fromJSON into two top-level groups, one of them with an eol subgroup whose document
 * points to a parent. The tests check the lookups, the latest-docs set and the release-date sort.
 * The purchase test starts the app and round-trips a PurchaseTag through its payload. It then
 * shows that AboModel grants access only after the item is confirmed.
 */
package com.obnomex.p4p.model;

import com.obnomex.munchenmerkur.AppHost;
import com.obnomex.p4p.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on in the models: the issue list, purchase tags and the date order. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest extends AppHost {

	/**
	 * Group 1 holds documents 11, 12 and 13 and subgroup 2 with document 21 (parent 12); group 3
	 * holds 31; 12, 13 and 21 share the newest release date.
	 */
	static final String ISSUE_LIST = "[{\"id\":1,\"name\":\"Tagblatt\","
			+ "\"products\":[{\"available\":1,\"subscriptionPeriod\":1,\"productId\":\"tagblatt.single\"}],"
			+ "\"documents\":[{\"id\":11,\"releaseDate\":\"2026-12-16 05:00:00\"},"
			+ "{\"id\":12,\"releaseDate\":\"2026-12-17 05:00:00\"},{\"id\":13,\"releaseDate\":\"2026-12-17 05:00:00\"}],"
			+ "\"subGroups\":[{\"id\":2,\"name\":\"Beilage\",\"eol\":true,"
			+ "\"documents\":[{\"id\":21,\"parentId\":12,\"releaseDate\":\"2026-12-17 05:00:00\"}]}]},"
			+ "{\"id\":3,\"name\":\"Sonntag\",\"documents\":[{\"id\":31,\"releaseDate\":\"2026-12-13 05:00:00\"}]}]";

	@Test
	public void issueListParsedIntoGroupsSubgroupsAndDocuments() throws Exception {
		PdfPlaces places = PdfPlaces.fromJSON(ISSUE_LIST, "de");
		assertEquals(2, places.getGroups().size());
		PdfGroup sub = places.findGroupById(2);
		assertSame(places.findGroupById(1), sub.getParentGroupOrSelf());
		// Id 2 names a subgroup, so the main-group lookup finds nothing while the eol lookup finds
		// it.
		assertNull(places.findMainGroupById(2));
		assertSame(sub, places.findEolGroupById(2));
		assertEquals(12, places.findDocumentById(21).getParentId());
		assertSame(sub, places.findDocumentById(21).getGroup());
		// getGroups counts only top-level groups, yet getAllDocs spans subgroups too: 11, 12, 13,
		// 21 and 31.
		assertEquals(5, places.getAllDocs().size());
		// the newest release date's documents, whatever the order they came in
		List<Integer> latest = new ArrayList<>();
		for (PdfDocument d : places.getLatestDocs())
			latest.add(d.getId());
		assertEquals(Arrays.asList(12, 13, 21), latest);
		// The product lookup matches "TAGBLATT.SINGLE" to "tagblatt.single", so case is ignored.
		assertSame(places.findGroupById(1).getSinglePurchaseProduct(), places.findAboProduct("TAGBLATT.SINGLE"));
	}

	@Test
	public void releaseDateOrderIsNewestFirstThenHigherId() throws Exception {
		PdfPlaces places = PdfPlaces.fromJSON(ISSUE_LIST, "de");
		List<PdfDocument> docs = new ArrayList<>(places.getAllDocs());
		Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
		List<Integer> ids = new ArrayList<>();
		for (PdfDocument d : docs)
			ids.add(d.getId());
		// 21, 13 and 12 share a date and fall to id descending; 11 and then 31 follow by older
		// date.
		assertEquals(Arrays.asList(21, 13, 12, 11, 31), ids);
	}

	@Test
	public void restoredPurchaseTagOpensItsIssueOnlyOnceConfirmed() throws Exception {
		startMain();
		PdfPlaces places = App.get().getState().getPdfPlaces();
		PdfDocument doc = places.findDocumentById(1101);
		PurchaseTag bought = new PurchaseTag(doc.getSinglePurchaseProduct(), doc, null);

		// the store hands back only its own data and the payload
		PurchaseTag tag = PurchaseTag.restore("GPA.1", "token-1", "sku", bought.getPayload());
		assertSame(doc, tag.getDoc());
		assertEquals(doc.getSinglePurchaseProduct().getProductId(), tag.getAboProduct().getProductId());
		// A payload carrying only a docId restores to null.
		assertNull(PurchaseTag.restore("GPA.1", "token-1", "sku", "{\"docId\":1101}"));

		AboModel abo = App.get().abo();
		AboModel.DocItem item = abo.addSinglePurchase(tag.getDoc(), tag.getAboProduct(), tag.getTransactionId(),
				tag.getGooglePlayToken(), tag.getOriginalStoreProductId(), null, null);
		assertFalse(abo.hasDocAccess(doc)); // not confirmed by the platform yet
		item.confirmSync();
		assertTrue(abo.hasDocAccess(doc));
		// Access is per document: confirming the 1101 purchase opens nothing for 1102.
		assertFalse(abo.hasDocAccess(places.findDocumentById(1102)));
	}
}
