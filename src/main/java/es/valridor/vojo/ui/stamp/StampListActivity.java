/*
 * Shows a grid of stamps: onCreate sets the list_stamps layout, then builds a StampArrayAdapter,
 * attaches it to the GridView and fills it with nine fixed stamps. The action bar title is
 * cleared, and item clicks are registered but do nothing. openActivity starts this screen from
 * another activity with a slide-in transition.
 */
package es.valridor.vojo.ui.stamp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.model.Stamp;
import es.valridor.vojoapp.R;

public class StampListActivity extends VojoActivity {

	ArrayAdapter<Stamp> adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_stamps);

		setupGridView();
	}

	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle("");
	}

	private void setupGridView() {
		// This runs after setContentView in onCreate; before that, findViewById would find no
		// view.
		GridView listview = (GridView) findViewById(R.id.list);

		adapter = new StampArrayAdapter(this);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		
		// Items are added after setAdapter, and each ArrayAdapter.add notifies the grid of the
		// change. The first two entries share the same drawable.
		adapter.add(new Stamp("A", R.drawable.stamp_1));
		adapter.add(new Stamp("Manolo's Bar", R.drawable.stamp_1));
		adapter.add(new Stamp("Casa Juan", R.drawable.stamp_2));
		adapter.add(new Stamp("Café Waki", R.drawable.stamp_3));
		adapter.add(new Stamp("Farmacia Rodríguez", R.drawable.stamp_4));
		adapter.add(new Stamp("Happy moustache", R.drawable.stamp_5));
		adapter.add(new Stamp("Early Walker", R.drawable.stamp_6));
		adapter.add(new Stamp("Hombre invisible", R.drawable.stamp_7));
		adapter.add(new Stamp("La macarena", R.drawable.stamp_8));
	}
	
	
	public static void openActivity(Activity c){
		Intent i = new Intent(c, StampListActivity.class);
		c.startActivity(i);
		
		// Called right after startActivity so these animations replace the default transition for
		// this launch.
		c.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
	}
}
