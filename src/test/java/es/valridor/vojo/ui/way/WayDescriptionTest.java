/*
 * Checks choosing stages of the first listed way. Its description screen opens a StageListActivity
 * that starts with nothing chosen and Ready disabled. Picking the first two stages updates the
 * title, and Ready starts RouteListActivity with stages 1 and 2. The second test checks that the
 * stage list keeps its rows when it is recreated after its map is shown.
 */
package es.valridor.vojo.ui.way;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.ui.way.stage.RouteListActivity;
import es.valridor.vojo.ui.way.stage.StageListActivity;
import es.valridor.vojoapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WayDescriptionTest extends AppTest {

	@Test
	public void selectStagesPicksARangeAndReadyOpensTheRouteWithIt() {
		login();
		MainActivity a = open(MainActivity.class);
		WayDescriptionActivity.openActivity(a, Way.listAll().get(0));
		Activity d = next(a);
		assertEquals("3 stages, 68 km", text(d.getWindow().getDecorView(), R.id.toolbar_title));

		d.findViewById(R.id.select_stages).performClick();
		Activity s = next(d);
		assertTrue(s instanceof StageListActivity);
		ListView list = (ListView) s.findViewById(R.id.list);
		assertEquals(5, list.getCount());
		assertEquals("0 stages, 0 km", text(s.getWindow().getDecorView(), R.id.toolbar_title));
		assertTrue(!s.findViewById(R.id.button_ready).isEnabled());

		// rows 1 and 2 under the header: the first two stages
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 2, 0);
		step();
		assertEquals("2 stages, 48 km", text(s.getWindow().getDecorView(), R.id.toolbar_title));
		s.findViewById(R.id.button_ready).performClick();
		Intent route = shadowOf(s).getNextStartedActivity();
		assertEquals(RouteListActivity.class.getName(), route.getComponent().getClassName());
		Parcelable[] stages = route.getParcelableArrayExtra("extra.stagelist");
		// The ids are compared in order, so the extra must list stage 1 before stage 2.
		assertArrayEquals(new String[] { "1", "2" }, new String[] { ((Stage) stages[0])._id, ((Stage) stages[1])._id });
	}

	@Test
	public void theStageListWithItsMapComesBackWhenTheScreenTurns() {
		login();
		Intent i = new Intent(app(), StageListActivity.class).putExtra("extra.way", Way.listAll().get(0));
		ActivityController<StageListActivity> c = Robolectric.buildActivity(StageListActivity.class, i).setup();
		step();
		// Opens the map, passing null for the view, before the activity is rebuilt.
		c.get().clickOnMap(null);
		step();
		// recreate destroys and rebuilds the activity, as a configuration change such as a
		// rotation does.
		c.recreate();
		step();
		// The same five rows the first test sees before any stage is chosen.
		assertEquals(5, ((ListView) c.get().findViewById(R.id.list)).getCount());
	}
}
