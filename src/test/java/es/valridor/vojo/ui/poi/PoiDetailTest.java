/*
 * Opens point detail screens and checks what the detail list shows from the server: phone,
 * address, comments with their authors, and the people present. It then opens a second point and
 * checks the author captions under its photo carousel. Fixed fields are asserted at once, while
 * comments, people and photos are awaited with waitFor because they arrive later.
 */
package es.valridor.vojo.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PoiDetailTest extends AppTest {

	@Test
	public void showsInfoPeopleCommentsAndPhotosFromTheServer() {
		MainActivity a = open(MainActivity.class);
		PoiDetailActivity.openActivity(a, "000000000000000000000005");
		Activity d = next(a);
		ListView list = (ListView) d.findViewById(R.id.fragment);
		assertEquals("Melide octopus house", text(d.getWindow().getDecorView(), R.id.title));
		// rows returns a list, so its string form checks the whole list at once: exactly one phone
		// row with this number.
		assertEquals("[+34981000005]", rows(list, R.id.phoneText).toString());
		assertEquals("[Avenida de Lugo, Melide]", rows(list, R.id.addressText).toString());
		waitFor("the comments", () -> rows(list, R.id.comment).contains("Go early, it fills up at lunch."));
		assertTrue(rows(list, R.id.userName).contains("Martín Souto"));
		// people() reads the user ids stored in the tags of the visible presence slots.
		waitFor("the people here", () -> people(list).contains("550000000000000000000002"));

		PoiDetailActivity.openActivity(a, "000000000000000000000007");
		Activity b = next(a);
		waitFor("the photos", () -> authors(b).contains("Carmen Vidal - Furelos bridge"));
	}

	private static List<String> people(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row has up to four presence slots; only visible ones count, and each holds a
			// user id as its tag.
			for (int id : new int[] { R.id.poi_here_people1, R.id.poi_here_people2, R.id.poi_here_people3, R.id.poi_here_people4 }) {
				if (row.findViewById(id) != null && row.findViewById(id).getVisibility() == View.VISIBLE) {
					ids.add((String) row.findViewById(id).getTag());
				}
			}
		}
		return ids;
	}

	/** The authors under the photos of the carousel. */
	private static List<String> authors(Activity d) {
		// Each child of the carousel is one photo, and its author caption is read from
		// cycle_author.
		ViewGroup photos = (ViewGroup) d.findViewById(R.id.cyclingScrollView);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < photos.getChildCount(); i++) {
			l.add(text(photos.getChildAt(i), R.id.cycle_author));
		}
		return l;
	}
}
