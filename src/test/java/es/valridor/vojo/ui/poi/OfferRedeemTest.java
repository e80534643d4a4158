/*
 * Checks offer redemption. likeIt() opens an offer's dialog from a point's detail list and taps
 * its action, which opens the check-in screen, and submitting that check-in takes one item from
 * the offer's stock on the server. stock() reads the amount left, so the first test compares
 * before and after. The second test first drains the stock as another user, then expects a refusal
 * dialog with the check-in screen left open and the stock at zero.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OfferRedeemTest extends AppTest {

	private static final String OCTOPUS = "560000000000000000000001";
	private static final String CHEESE = "560000000000000000000002";

	@Test
	public void checkingInOnAnOfferTakesOneItemAndShowsTheOfferCard() {
		login();
		// Sets the device position used by the check-in's distance check.
		locate(42.9137, -8.0148);
		MainActivity a = open(MainActivity.class);
		PoiDetailActivity.openActivity(a, "000000000000000000000005");
		Activity d = next(a);
		// Read before the check-in so the expected numbers do not depend on what earlier runs
		// took.
		int left = stock("005", OCTOPUS);
		Activity c = likeIt(d, "Octopus for two");
		// The offer dialog shows the count read from the server; for example, 7 left reads "Only 7
		// left".
		assertEquals("Only " + left + " left", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.offer_amount));
		// An empty text: the check-in is sent with no comment.
		CheckinTest.submit(c, "");
		waitFor("the check-in", c::isFinishing);
		result(d, c);

		assertEquals(left - 1, stock("005", OCTOPUS));
		FeedbackDialog card = (FeedbackDialog) ShadowDialog.getLatestDialog();
		assertTrue(card.isShowing());
		assertEquals("Melide octopus house", card.title);
		assertTrue(card.subtitle.contains("Octopus for two"));
	}

	@Test
	public void anOfferWithNoItemsLeftIsRefusedWithItsDialog() {
		// another pilgrim takes what is left of the offer
		while (serverCall("POST", "/poi/000000000000000000000009/checkin", "{\"userId\":\"550000000000000000000004\",\"promo\":\"" + CHEESE + "\"}").optInt("error") == 0) {
		}
		login();
		locate(42.9275, -8.1660);
		MainActivity a = open(MainActivity.class);
		PoiDetailActivity.openActivity(a, "000000000000000000000009");
		Activity d = next(a);
		Activity c = likeIt(d, "Last cheese of the day");
		CheckinTest.submit(c, "");
		waitFor("the refusal", () -> ShadowDialog.getLatestDialog() instanceof FeedbackDialog);
		assertEquals(app().getString(R.string.feedback_checking_no_offer_items), ((FeedbackDialog) ShadowDialog.getLatestDialog()).title);
		// After the refusal the check-in screen stays open.
		assertFalse(c.isFinishing());
		assertEquals(0, stock("009", CHEESE));
	}

	/** Opens the offer row titled {@code title} and taps its "like it": the check-in screen opens. */
	private static Activity likeIt(Activity d, String title) {
		ListView list = (ListView) d.findViewById(R.id.fragment);
		waitFor("the offer", () -> rows(list, R.id.offer_title).contains(title));
		// Every row with the given title is clicked; the loop does not stop at the first match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.offer_title);
			if (t != null && title.equals(t.getText().toString())) {
				list.performItemClick(null, i, 0);
			}
		}
		Dialog offer = ShadowDialog.getLatestDialog();
		// The exact class is compared, so a subclass of OfferDialog would fail here.
		assertEquals(OfferDialog.class, offer.getClass());
		offer.findViewById(R.id.offer_action).performClick();
		// Returns the check-in screen that the offer action started.
		return next(d);
	}

	private static int stock(String poi, String promo) {
		// poi is the last three digits of the id; it is appended to a 21-zero prefix to make 24
		// characters, so "005" gives 000000000000000000000005. optInt reads 0 when amount is
		// missing.
		return serverCall("GET", "/poi/000000000000000000000" + poi + "/promo/" + promo, null).optJSONObject("promo").optInt("amount");
	}
}
