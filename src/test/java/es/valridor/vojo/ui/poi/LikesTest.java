/*
 * Sends votes on a point, on one of its comments and on a stage, and checks each one on the server
 * rather than only on screen. For points and stages the test dislikes first, so the following like
 * is a change of vote: likes must rise by one and dislikes fall by one against the snapshot taken
 * in between. For the comment it reads the current state first, because earlier runs may have left
 * the like on, and expects the count to move one step the other way.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.ui.comments.CommentDialog;
import es.valridor.vojo.ui.way.stage.StageDetailActivity;
import es.valridor.vojoapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LikesTest extends AppTest {

	/**
	 * Text of a comment that the comments list of point 000000000000000000000005 is expected to
	 * hold.
	 */
	private static final String COMMENT = "Go early, it fills up at lunch.";

	@Test
	public void likesAndDislikesOfPoisStagesAndCommentsReachTheServer() throws Exception {
		login();
		String me = VojoPrefs.getUserId(app());
		MainActivity a = open(MainActivity.class);

		PoiDetailActivity.openActivity(a, "000000000000000000000005");
		Activity d = next(a);
		String poi = "/poi/000000000000000000000005?userId=" + me;
		d.findViewById(R.id.poi_dislike).performClick();
		// ulikes carries the user's own vote: -1 after a dislike, 1 after a like.
		waitFor("the dislike", () -> votes(poi, "serverData").optInt("ulikes") == -1);
		// A snapshot that already includes the user's dislike.
		JSONObject before = votes(poi, "serverData");
		d.findViewById(R.id.poi_like).performClick();
		waitFor("the like", () -> votes(poi, "serverData").optInt("ulikes") == 1);
		// A change from dislike to like moves one vote across. For example, 3 likes and 2 dislikes
		// in the snapshot must become 4 and 1.
		assertEquals(before.getInt("likes") + 1, votes(poi, "serverData").getInt("likes"));
		assertEquals(before.getInt("dislikes") - 1, votes(poi, "serverData").getInt("dislikes"));
		waitFor("the like icon", () -> shadowOf(((ImageView) d.findViewById(R.id.poi_like)).getDrawable()).getCreatedFromResId() == R.drawable.ic_menu_like_selected);

		// a tap on the comment opens it, a tap on its likes toggles the user's like
		ListView list = (ListView) d.findViewById(R.id.fragment);
		waitFor("the comments", () -> rows(list, R.id.comment).contains(COMMENT));
		JSONObject c = comment(me);
		// Every row whose comment text matches is clicked; the loop does not stop at the first
		// match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.comment);
			if (t != null && COMMENT.equals(t.getText().toString())) {
				list.performItemClick(null, i, 0);
			}
		}
		// The click is expected to have opened a CommentDialog as the latest dialog.
		Dialog cd = ShadowDialog.getLatestDialog();
		assertEquals(CommentDialog.class, cd.getClass());
		cd.findViewById(R.id.likes).performClick();
		// The expected count after the toggle. For example, nlikes 5 with ulikes true gives 4, and
		// with ulikes false gives 6.
		int n = c.getInt("nlikes") + (c.getBoolean("ulikes") ? -1 : 1);
		waitFor("the comment like", () -> comment(me).optInt("nlikes") == n);
		assertEquals(!c.getBoolean("ulikes"), comment(me).getBoolean("ulikes"));
		// The dialog's likes label must show the new count as plain digits.
		waitFor("the comment like count", () -> Integer.toString(n).equals(text(cd.getWindow().getDecorView(), R.id.likes)));

		StageDetailActivity.openStageActivity(a, Stage.find("2"), "1", "Camino Francés");
		Activity s = next(a);
		String stage = "/stage/000000000000000000000002?userId=" + me;
		s.findViewById(R.id.stage_dislike).performClick();
		waitFor("the stage dislike", () -> votes(stage, "stage").optInt("ulikes") == -1);
		before = votes(stage, "stage");
		s.findViewById(R.id.stage_like).performClick();
		waitFor("the stage like", () -> votes(stage, "stage").optInt("ulikes") == 1);
		assertEquals(before.getInt("likes") + 1, votes(stage, "stage").getInt("likes"));
		assertEquals(before.getInt("dislikes") - 1, votes(stage, "stage").getInt("dislikes"));
	}

	/**
	 * The vote fields sit under a nested object: serverData for points and stage for stages.
	 */
	private static JSONObject votes(String path, String key) {
		return serverCall("GET", path, null).optJSONObject(key);
	}

	private static JSONObject comment(String me) {
		// Passing userId makes the answer include this user's own ulikes on each comment.
		JSONArray a = serverCall("GET", "/poi/000000000000000000000005/comments?userId=" + me, null).optJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			if (COMMENT.equals(a.optJSONObject(i).optString("text"))) {
				return a.optJSONObject(i);
			}
		}
		// Failing here with the comment's text makes a missing seed easy to spot.
		throw new AssertionError("no comment " + COMMENT);
	}
}
