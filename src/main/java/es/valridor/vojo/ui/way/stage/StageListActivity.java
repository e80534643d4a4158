/*
 * Lists the stages of the Way passed in the launching intent, lets the user mark a run of
 * consecutive stages, and hands that run on to the route list. onCreate reads the Way, wires the
 * list/map toggles, fills a StageListAdapter and adds a StageListFragment. The fragment then calls
 * back onCreateView, where the ListView is bound to the same adapter. Row clicks change the
 * adapter's firstSelected/lastSelected pair, and the toolbar title and ready button are recomputed
 * from it. A background request merges server data into stages already in the adapter, and the
 * ready action may detour through login and resume in onActivityResult.
 */
package es.valridor.vojo.ui.way.stage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.requests.WayStagesServerInfoRequest;
import es.valridor.vojo.ui.login.VojoLoginActivity;
import es.valridor.vojo.ui.map.StageLayer;
import es.valridor.vojo.ui.map.VojoMapFragment2;
import es.valridor.vojo.ui.way.SimpleFragmentListener;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageListActivity extends VojoActivity implements SimpleFragmentListener {
	private static final String EXTRA_WAY = "extra.way";
	private StageListAdapter adapter = null;
    /**
     * Tracks which fragment is on screen, so pressing the toggle of the one already shown does
     * nothing.
     */
    private boolean listVisible = true;
	private View viewAsList, viewAsMap;
	private TextView toolbarTitle;
	private ListView listView;
    private StageListFragment listFragment;
    private VojoMapFragment2 mapFragment;
	private Way way;
    /**
     * Request code for the login screen; onActivityResult matches it to resume the ready action.
     */
    private int REQUEST_LOGIN_FACEBOOK = 10002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_stages);
        if (getIntent() != null) {
            way = (Way)getIntent().getParcelableExtra(EXTRA_WAY);
        }

		viewAsList = findViewById(R.id.ab_list);
		viewAsList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnList(v);
			}
		});

		viewAsMap = findViewById(R.id.ab_map);
		viewAsMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickOnMap(v);
			}
		});
		setupListView();
        // Runs after setupListView because the response is matched against stages already held by
        // the adapter.
        requestWayStagesServerInfo();
	}
	
	@Override
	protected void setupActionBar(ActionBar ab) {
		ab.setTitle(R.string.title_activity_stages_select);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Removes the fragment registered under the same TAG that setupListView and the toggles
        // use.
        removeFragment(getSupportFragmentManager(), TAG);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
    	// Always true here, so every result, not only the login one, is also forwarded to the
    	// active Facebook session.
    	boolean feedbackFacebookSession = true;
        if (requestCode == REQUEST_LOGIN_FACEBOOK) {
            if (resultCode == RESULT_OK) {
            	// Login succeeded, so the ready action is retried; it now finds the user
            	// registered and opens the route list.
            	clickOnReady(getCurrentFocus());
            } else {
                // A result code of 1 from the login screen goes straight to the route list without
                // clickOnReady's registration check.
                if (resultCode == 1) {
                    openRouteListActivity(false);
                }
            }
        }
        
        if (feedbackFacebookSession && Session.getActiveSession() != null) {
        	// Any exception thrown by the session is printed and swallowed, so result handling
        	// goes on.
        	try {
        		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }
		
	private void setupListView() {
    	adapter = new StageListAdapter(this);
        // Stages are numbered 1..n in the order listStagesByWay returns them; the row shows this
        // number with two digits.
        int order = 1;
        for (Stage stage : Stage.listStagesByWay(way._id)) {
        	stage.nstage = order++;
            adapter.add(stage);
        }

        listFragment = StageListFragment.instance();
        listFragment.setFragmentListener(this);
        addFragment(getSupportFragmentManager(), R.id.container, listFragment, TAG);
        updateToolbarTitle();
	}

    private void updateToolbarTitle() {
        if (toolbarTitle == null) {
            toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        }

        int stages = 0;
        int distance  = 0;

        // Sums the selected range; for example, firstSelected 2 and lastSelected 4 give 3 stages
        // and the sum of their three distances. With no selection (-1), the totals stay 0.
        if (adapter.firstSelected > -1) {
            int last = Math.max(adapter.firstSelected, adapter.lastSelected);
            for (int i = adapter.firstSelected; i <= last; i++) {
                Stage s = adapter.getItem(i);
                stages += 1;
                distance += s.distance;
            }
        }

        // Black title marks an empty selection; otherwise the toolbar colour is used.
        if (stages == 0) {
            toolbarTitle.setTextColor(Color.BLACK);
        } else {
            toolbarTitle.setTextColor(getResources().getColor(R.color.fgcolor_toolbar));
        }

        toolbarTitle.setText(getString(R.string.stage_toolbar_stages_and_distance_params, stages, VojoUtil.toKilometers(distance)));

        // The fragment ignores this call until its view exists, and onCreateView calls this method
        // again once it does.
        if (listFragment != null) {
            listFragment.updateReadyButtonStatus(stages > 0);
        }
    }

    /**
     * Returns the selected range, or every stage when nothing is selected; for example, 5 stages
     * with no selection give indexes 0..4. An empty adapter gives last -1, so the list stays
     * empty.
     */
    private List<Stage> getSelectedStages() {
        int first = adapter.firstSelected;
        int last = Math.max(adapter.firstSelected, adapter.lastSelected);

        List<Stage> selectedStages = new ArrayList<Stage>();

        if (last == -1 || first == -1) {
            first = 0;
            last = adapter.getCount() - 1;
        }

        for (int i = first; i <= last; i++) {
            selectedStages.add(adapter.getItem(i));
        }

        return selectedStages;
    }

    private void requestWayStagesServerInfo() {
        // Each JSON entry is matched to an adapter stage by _id and merged into it; the list is
        // redrawn only if at least one entry matched.
        WayStagesServerInfoRequest request = new WayStagesServerInfoRequest(this, way._id) {
            @Override
            protected void onSuccess(JSONArray info) {
                if (info != null) {
                    int n = 0;
                    for (int i = 0; i < info.length(); i++) {
                        JSONObject o = info.optJSONObject(i);
                        Stage s = findStage(o.optString("_id"));
                        if (s != null) {
                            n++;
                            s.updateServerInfo(o);
                        }
                    }
                    if (n > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onFail(RequestResult requestResult) {
                // Do nothing
            }

            private Stage findStage(String stageId) {
                Stage stage = null;
                // Ids are normalised by parsing to int and back, so "007" is compared as "7"; a
                // non-numeric id keeps the initial value.
                String trimStageId = "";
                try {
                    trimStageId = Integer.toString(Integer.parseInt(stageId));
                } catch (NumberFormatException e) {}

                for (int i = 0; i < adapter.getCount(); i++) {
                    Stage s = adapter.getItem(i);
                    if (s._id.equals(trimStageId)) {
                        stage = s;
                        break;
                    }
                }

                return stage;
            }
        };
        request.execute(false);
    }

    private void openRouteListActivity(boolean viewMode) {
        // Nothing opens when the resulting list is empty, which only happens with an empty
        // adapter.
        List<Stage> selectedStages = getSelectedStages();
        if (selectedStages.size() > 0) {
            RouteListActivity.openActivity(this, way._id, way.title, selectedStages, false, false);
        }
    }

	// Public methods

	public void clickOnReady(View v) {
		// No selection gives a toast; an unregistered user goes to login with
		// REQUEST_LOGIN_FACEBOOK; otherwise the route list opens.
		if (adapter.firstSelected < 0) {
           VojoUIUtils.toast(v.getContext(), R.string.alert_no_stages_selected);
		} else {
			if (!VojoApp.isRegistered()) {
                VojoLoginActivity.openActivity(this, REQUEST_LOGIN_FACEBOOK, false);
			} else {
				openRouteListActivity(false);
			}
		}
	}

	public void clickOnStageDetail(View v) {
        // The adapter tags each row's action image with its Stage, so only those views open the
        // detail screen.
        if (v.getTag() instanceof Stage) {
            Stage s = (Stage)v.getTag();
            StageDetailActivity.openStageActivity(this, s, way._id, way.name, true);
        }
	}

	public void clickOnList(View v) {
		if (!listVisible) {
			listVisible = true;
            viewAsList.setBackgroundResource(R.color.bgcolor_toolbar_selected);
            viewAsMap.setBackgroundResource(R.color.bgcolor_toolbar);
            replaceFragment(getSupportFragmentManager(), listFragment, TAG);
		}
	}

	public void clickOnMap(View v) {
		if (listVisible) {
			listVisible = false;
            viewAsMap.setBackgroundResource(R.color.bgcolor_toolbar_selected);
            viewAsList.setBackgroundResource(R.color.bgcolor_toolbar);

            // The map fragment is built once and reused; its layers are cleared and rebuilt from
            // the current selection (or all stages) on every switch, then fitted to their bounds.
            if (mapFragment == null) {
                mapFragment = VojoMapFragment2.instance();
                mapFragment.mapWay = way._id;
            }

            List<Stage> selectedStages = getSelectedStages();

            mapFragment.clearLayers();
            for (Stage s : selectedStages) {
                mapFragment.addLayer(new StageLayer(this, s.bbpolyline, s.drawableColor, s.drawableStartMarker), s.bbpolyline.getBoundingBox());
            }
            mapFragment.fitBounds();
            replaceFragment(getSupportFragmentManager(), mapFragment, TAG);
        }
	}
	
	/**
	 * Open activity
	 * @param activity Caller activity
	 * @param way Way whose stages are shown
	 */
	public static void openActivity(Activity activity, Way way) {
        // A null Way starts nothing.
        if (way != null) {
            Intent intent = new Intent(activity, StageListActivity.class);
            intent.putExtra(EXTRA_WAY, way);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_rigth, R.anim.slide_none);
        }
	}

    // Fragment listener

    @Override
    public void onCreateView(View v) {
        listView = (ListView)v.findViewById(R.id.list);

        // The empty header shifts adapter positions by one, which is why the click handler
        // subtracts the header count.
        listView.addHeaderView(new View(this), null, true);
        listView.addFooterView(new View(this), null, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, the first stage sits at list position 1 and becomes adapter
                // position 0.
                position = position - listView.getHeaderViewsCount();
                adapter.clickOnItem(position);
                adapter.notifyDataSetChanged();
                updateToolbarTitle();
            }
        });

        listView.setAdapter(adapter);
        updateToolbarTitle();
    }
}
