package es.valridor.vojo.ui.way.stage;

import static org.junit.Assert.assertEquals;

import es.valridor.vojo.AppTest;
import es.valridor.vojo.model.Stage;

import org.junit.Test;

public class StageListAdapterTest extends AppTest {

	private static void tap(StageListAdapter a, int position, int first, int last) {
		a.clickOnItem(position);
		assertEquals("first after tapping " + position, first, a.firstSelected);
		assertEquals("last after tapping " + position, last, a.lastSelected);
	}

	@Test
	public void tapsGrowShrinkAndCutTheStageRange() {
		StageListAdapter a = new StageListAdapter(app());
		for (int i = 0; i < 5; i++) {
			a.add(Stage.find("1"));
		}
		tap(a, 1, 1, 1);
		tap(a, 3, 1, 3); // after the range: it grows forwards
		tap(a, 0, 0, 3); // before it: backwards
		tap(a, 3, 0, 2); // its last stage: one less at the end
		tap(a, 0, 1, 2); // its first stage: one less at the start
		tap(a, 4, 1, 4);
		tap(a, 3, 1, 3); // inside, nearer the end: cut there
		tap(a, 2, 2, 3); // inside, as near both ends: the start moves
		tap(a, 2, 3, 3);
		tap(a, 3, -1, -1); // the only stage: nothing selected
	}
}
