/*
 * Posts a comment from a point's detail screen and checks it in two places. The detail list must
 * show it as its first comment, and the server's comment list for that point must have it first,
 * with the logged-in user as author.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojoapp.R;

import org.json.JSONObject;
import org.junit.Test;

public class CommentTest extends AppTest {

	@Test
	public void aCommentWrittenOnAPoiIsPostedAndListedFirst() {
		login();
		MainActivity a = open(MainActivity.class);
		PoiDetailActivity.openActivity(a, "000000000000000000000012");
		PoiDetailActivity d = (PoiDetailActivity) next(a);
		settle();
		// Calls the click handler directly with a null view, as a layout onClick binding would
		// call it.
		d.clickOnCommentPoi(null);
		Activity s = next(d);
		// The done button stays disabled until some text is typed.
		assertFalse(s.findViewById(R.id.done_button).isEnabled());
		((EditText) s.findViewById(R.id.send_message_text_edit_text)).setText("Open on Sundays too.");
		s.findViewById(R.id.done_button).performClick();
		// The result makes the detail screen reload its comments.
		result(d, s);

		ListView list = (ListView) d.findViewById(R.id.fragment);
		// The rows can be empty while the list loads, so emptiness is checked before get(0).
		waitFor("the new comment", () -> !rows(list, R.id.comment).isEmpty() && rows(list, R.id.comment).get(0).equals("Open on Sundays too."));
		JSONObject c = serverCall("GET", "/poi/000000000000000000000012/comments", null).optJSONArray("comments").optJSONObject(0);
		assertEquals("Open on Sundays too.", c.optString("text"));
		assertEquals(VojoPrefs.getUserId(app()), c.optString("from"));
	}
}
