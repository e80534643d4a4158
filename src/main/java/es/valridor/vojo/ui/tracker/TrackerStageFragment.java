/*
 * Shows the tracking screen for the current trip stage: a map that follows the user, a cycling
 * panel of stage data, a sliding list of point-of-interest filters, and buttons to pause, resume
 * or stop tracking or to open a check-in message. onCreateView builds the views through setup and
 * setupFilter. onResume registers a broadcast receiver, refreshes the stage and starts two Handler
 * loops, one for track data every second and one for nearby friends every minute; onPause undoes
 * all of these. The app-wide TrackingData decides which stage is drawn. The state field follows
 * the map panel as it animates between its default height and 80% of the screen: releasing a touch
 * on the closed map grows it, and the send or stop button first shrinks it again.
 */
package es.valridor.vojo.ui.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import es.valridor.lib.animation.TValueAnimator;
import es.valridor.lib.geolocalapi.GeoLocalAPI;
import es.valridor.lib.geolocalapi.GeoLocalClientCallback;
import es.valridor.lib.location.TLocationHelper;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.lib.view.TDisplay;
import es.valridor.vojo.VojoConfig;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.mapsforge.FriendsMapLayer;
import es.valridor.vojo.mapsforge.VojoMapView;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.People;
import es.valridor.vojo.model.PoiCategory;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.TrackingData;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojo.model.Way;
import es.valridor.vojo.requests.NewTrackSectionRequest;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojo.ui.FragmentWithFeedback;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.map.BBPolyline;
import es.valridor.vojo.ui.map.PoisMapLayer;
import es.valridor.vojo.ui.map.UpdatableStageLayer;
import es.valridor.vojo.ui.poi.CheckinMessageActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

/**
 * Extends FragmentWithFeedback; checkFeedbackVisibility and clickOnFeedback choose a warning text,
 * and where tapping it leads, when no trip id is stored or tracking has not started.
 */
public class TrackerStageFragment extends FragmentWithFeedback {
	
	//*********************************************************************************************
	// Common constant
	//*********************************************************************************************	
	private static final long BOUNCE_ANIMATION_DURATION = 200L;
	
	//*********************************************************************************************
	// Inner constant
	//*********************************************************************************************	
	private enum State { 
		/**
		 * CLOSED and OPENED are the resting heights of the map panel; OPENING and CLOSING mark a
		 * running animation, during which the layout listener does not record the default height.
		 */
		CLOSED, 
		OPENED,
		OPENING,
		CLOSING};
	
	//*********************************************************************************************
	// Static methods
	//*********************************************************************************************
	
	public static Fragment instance() {
		// Returns a new fragment on every call with no arguments set; its data comes from VojoApp
		// and VojoPrefs.
		return new TrackerStageFragment();
	}
		
	//*********************************************************************************************
	// Inner classes
	//*********************************************************************************************	
	
	private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * Runs after the first layout pass, the first point at which the container has a real
		 * height; that height is stored as defaultMapSize, the closed height, and the padding is
		 * reset to zero.
		 */
		@Override
        public void onGlobalLayout() {
			if ( mapContainerLayout != null && mapContainerLayout.getHeight() > 0) {
				if ( state != State.OPENING && state != State.CLOSING) {
					defaultMapSize = mapContainerLayout.getHeight();
					setMapPadding( 0 );
				}
			}
			if ( filterList != null) {
				// Recomputes the slide distance of the filter list from the filter cell width
				// dimension.
				filterWidth = TDisplay.dpToPx( getActivity(), getActivity().getResources().getDimension( R.dimen.width_tracker_filter_cell ) );
			}
			// Starts with the filter label hidden and the list slid out; the label becomes visible
			// only once the map is fully opened.
			myFilters.setVisibility( View.INVISIBLE );
			showFilter( false );
			
			// Removing itself stops later layouts, such as those caused by setMapPadding changing
			// the height, from overwriting defaultMapSize.
			mapContainerLayout.getViewTreeObserver().removeGlobalOnLayoutListener( this );
		}
	}
	
	/**
	 * Self-rescheduling loop on its Handler: each run refreshes TrackingData and the data pages,
	 * then posts itself again one second later until stop removes it.
	 */
	private class TrackUpdater implements Runnable {
		private static final long PERIOD_UPDATER = 1000L;
		private Handler h;
		
		public TrackUpdater( Handler h ) {
			super();
			this.h = h;
		}
		public void start() {
			// Removing pending posts first means a second start leaves a single loop instead of
			// two parallel ones.
			h.removeCallbacks(this);
			h.post(this);
		}
		public void stop() {
			h.removeCallbacks(this);
		}
		@Override
		public void run() {
        	td.refresh();
	        trackerStageViewBuilder.updateData( getActivity() );
	        h.postDelayed( this, PERIOD_UPDATER  );
		}
	}
	
	/**
	 * Same loop pattern as TrackUpdater, but once a minute. It queries nearby users only while the
	 * user is visible and the friend filter is selected, and it keeps rescheduling even when it
	 * skips the query.
	 */
	private class FriendsUpdater implements Runnable {
		private static final long PERIOD_UPDATER = 60 * 1000L;
		private Handler h;
		
		public FriendsUpdater( Handler h ) {
			super();
			this.h = h;
		}
		/**
		 * Drops the Handler; start, stop and run all use it, so none of them may be called after
		 * this.
		 */
		public void onDestroy() {
			h = null;
		}
		public void start() {
			h.removeCallbacks(this);
			h.post(this);
		}
		public void stop() {
			h.removeCallbacks(this);
		}
		@Override
		public void run() {
			if( VojoPrefs.isUserVisible( getActivity() ) && VojoPrefs.isFilterSelected( getActivity(), PoiCategory.FRIEND.id ) )
				updateFriendsLayer();
	        h.postDelayed( this, PERIOD_UPDATER  );
		}
	}
	
	/**
	 * Handles both the track-updated broadcast and Friend broadcasts. An intent with a friend id
	 * updates that friend's marker; anything else, or a missing friends layer, refreshes the stage
	 * and the data pages.
	 */
	private class MessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra( "Friend.bc.ex.id" );
			if( TextUtils.isEmpty( id ) || fml == null ){
				TrackerStageFragment.this.updateTrackingData();
			}else{
				// An id that People does not know yields null, and the broadcast is then ignored.
				Friend f = People.get( id );
				if ( f != null ) 
					fml.update( getActivity(), f );
			}
        }
    }
	
	/**
	 * Overrides isVisible so that category visibility is read from the filter choices stored in
	 * VojoPrefs; it answers false once the fragment has no activity.
	 */
	private class MyPoisMapLayer extends PoisMapLayer {
	
		public MyPoisMapLayer( Activity c ) {
			super( c );
		}
	
		@Override
		protected boolean isVisible( int poiId ) {
			return getActivity() == null ? false : VojoPrefs.isFilterSelected( getActivity(), poiId );
		}
	}
		
	//*********************************************************************************************
	// Instance Attributes
	//*********************************************************************************************	
	private View myLocation;	
	/**
	 * Label that toggles the filter list; it is visible only while the map is open.
	 */
	private TextView myFilters;
		
	/**
	 * Page scroll view that consumes every touch, so it moves only through fullScroll in
	 * setMapPadding.
	 */
	private ScrollView contentView;
	private LinearLayout mapContainerLayout;
	private View mapLayout;
	/**
	 * Closed height of the map container in pixels, taken from the first layout.
	 */
	private int defaultMapSize;
	/**
	 * Height the map grows to when opened; set once in setup.
	 */
	private int maxMapSize;	
	private VojoMapView vmap;
	
	private FriendsMapLayer fml;
	
	/**
	 * Stage currently drawn. It stays null until tracking starts and is replaced whenever the
	 * stageId in TrackingData changes.
	 */
	private TripStage tstage;
	private TrackingData td;
	
	private TrackerStageViewBuilder trackerStageViewBuilder; 
	private MessageBroadcastReceiver messageReceiver;
	private TrackUpdater trackUpdater;
	private FriendsUpdater friendsUpdater;
	
	private State state;
	
	private ListView filterList;
	/**
	 * What the user chose for the list. It is kept while the map closes, so the list slides back
	 * in when the map reopens.
	 */
	private boolean filterOpen = false;
	/**
	 * Distance in pixels the list moves; a left margin of -filterWidth means hidden and 0 means
	 * shown.
	 */
	private int filterWidth;		
	private FilterAdapter adapter;
			
	//*********************************************************************************************
	// Main methods
	//*********************************************************************************************	
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Order matters: init runs before super.contentView is read, and setup creates vmap and
    	// fml, which the filter handler and the lifecycle methods use.
    	super.onCreateView(inflater, container, savedInstanceState);
    	
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tracker_map, container, false);
        
        // Ini View
        init( rootView );
        
        // disable touch to avoid move map behind
        contentView = (ScrollView) super.contentView;
        // Returning true swallows every touch, so dragging over the page can neither scroll it nor
        // move the map.
        contentView.setOnTouchListener( new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				return true;
			}
        });
        
        // Setup views
        setup( contentView );
        setupFilter( inflater, rootView );
        
        // Created here but registered only between onResume and onPause.
        messageReceiver = new MessageBroadcastReceiver();
        
        // Required for onCreateOptionsMenu to run, which sets the screen title.
        setHasOptionsMenu( true );
        
        return rootView;
    }    
    
    @Override
    protected boolean reuse() {
    	return false;
    }    
     
    public void onResume() {
    	super.onResume();

        // One receiver is registered for two filters, the track-updated action and the Friend
        // broadcast filter; the single unregister in onPause removes both registrations.
        IntentFilter filter = new IntentFilter( "TrackingData.bc.a.track.updated" );
        getActivity().registerReceiver( messageReceiver, filter );
        getActivity().registerReceiver( messageReceiver, Friend.getBroadcastFilter() );
    	// Refreshing before the loops restart rebuilds the stage layers if the stage changed while
    	// the fragment was paused.
    	updateTrackingData();
    	vmap.onResume();
    	trackUpdater.start();
    	friendsUpdater.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu( menu, inflater );
    	setTitle( R.string.menu_tracker );
    }
    
    public void onPause() {
    	super.onPause();
        // Pairs with the registration in onResume. The loops are stopped so that no Handler posts
        // run while paused.
        getActivity().unregisterReceiver( messageReceiver );
    	vmap.onPause();
    	trackUpdater.stop();
    	friendsUpdater.stop();
    }
    
    /**
     * Releases the map and the friends layer and clears the fields. friendsUpdater.onDestroy drops
     * its Handler, which relies on onPause having already stopped that loop.
     */
    public void onDestroy() {
    	super.onDestroy();
    	vmap.onDestroy();
    	friendsUpdater.onDestroy();
    	fml.onDestroy();
    	messageReceiver = null;
    	trackUpdater = null;
    	vmap = null;
    	fml = null;
    	friendsUpdater = null;
    	
    	trackerStageViewBuilder.destroy();
    }
	    
    //*********************************************************************************************
    // Subclass methods
    //*********************************************************************************************	

    private void setup( View rootView ) {
		Point screenDim = new Point();
		screenDim = TDisplay.getScreenDimensions( getActivity() );
		// Open height is 80% of the screen height, truncated: a 1920 px tall screen gives 1536.
		maxMapSize = Double.valueOf( screenDim.y * 0.8 ).intValue();
    	
		// The map starts closed, so touches other than down and up are swallowed until it opens.
		state = State.CLOSED;
		
		CyclingScrollView cycleScroll = (CyclingScrollView) rootView.findViewById( R.id.cyclingScrollView );
        PageControl pageControl = (PageControl) rootView.findViewById( R.id.page_control );
        // The builder supplies the cycling pages of stage data and is refreshed by TrackUpdater
        // and updateTrackingData.
        trackerStageViewBuilder = new TrackerStageViewBuilder( getActivity(), pageControl );
        cycleScroll.setViewBuilder( trackerStageViewBuilder );
			    
        myLocation = rootView.findViewById( R.id.mylocation );
	    // The recenter button stays hidden until a touch on the map turns follow mode off.
	    myLocation.setVisibility( View.GONE );
	    myLocation.setOnClickListener( new Button.OnClickListener() {
			public void onClick( View v ) {
				clickOnMyLocation( v );
			}
		});
	    
	    myFilters = (TextView) rootView.findViewById( R.id.filter );
	    myFilters.setOnClickListener( new Button.OnClickListener() {
			public void onClick( View v ) {
				clickOnFilters( v );	    				
			}
		});
	    	    
	    vmap = new VojoMapView( getActivity(), false );
	    vmap.setFollowUser( true );
	    // While CLOSED, every event except down and up is consumed, so the map cannot be panned;
	    // down and up go to touchOnMap.
	    vmap.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				boolean consume = false;
				if ( (state == State.CLOSED) && (event.getAction() != MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_UP) )
					consume = true;
				else
					consume = touchOnMap( v, event );
				return consume;
			}
		});
	    
    	// Read before any layout, so this height is usually zero; the global layout listener
    	// replaces it with the measured container height.
    	defaultMapSize = vmap.getHeight();
	    
	    // Created once, then added to or removed from the map as the friend filter is toggled.
	    fml = new FriendsMapLayer( getActivity() );
	    
   	    mapLayout = rootView.findViewById( R.id.map_layout );
		mapContainerLayout = (LinearLayout) rootView.findViewById( R.id.container );
		mapContainerLayout.setBackgroundResource( R.drawable.bg_button_blue );
		mapContainerLayout.addView( vmap, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );

        ViewTreeObserver vto = mapContainerLayout.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener( new PTROnGlobalLayoutListener() );   
        
   		// The app-wide TrackingData, also read by the broadcasts, the updaters and the feedback
   		// checks.
   		td = VojoApp.trackData;
	    // Each Handler is created on the thread running onCreateView, so both loops run on the UI
	    // thread.
	    trackUpdater = new TrackUpdater( new Handler() );
	    friendsUpdater = new FriendsUpdater( new Handler() );
	    
	    ImageButton btnStartStop = (ImageButton) rootView.findViewById( R.id.btn_tracker_stop_start );
	    // Shows pause while tracking is started and running, play otherwise; the click handlers
	    // swap the image as that state changes.
	    btnStartStop.setBackgroundResource( td.isStarted() && td.isRunning() ? R.drawable.button_tracker_pause : R.drawable.button_tracker_play );
	    btnStartStop.setOnClickListener( new Button.OnClickListener() {
			public void onClick( View v ) {
				clickOnStopPause( v );
			}
		});
		// Tapping this area goes through clickOnSend, which shrinks an open map before anything
		// else.
		rootView.findViewById( R.id.vojowing_layout ).setOnClickListener( new Button.OnClickListener() {
			public void onClick( View v ) {
				clickOnSend( v );	    				
			}
		});
	}
	
	private void setupFilter( LayoutInflater inflater, View rootView ) {
		// Built only while filterList is unset, so the listener and adapter are created once per
		// fragment instance.
		if( filterList == null ){
			filterList = (ListView) rootView.findViewById( R.id.listview );
			filterList.setOnItemClickListener( new AdapterView.OnItemClickListener() {			
		        @Override
		        public void onItemClick( AdapterView<?> parent, final View view, int position, long id ) {
		        	// Positions include header views, so these are subtracted: with one header,
		        	// position 3 is adapter item 2.
		        	int index = position - filterList.getHeaderViewsCount(); 
		        	PoiCategory item = adapter.getItem( index );
		        	// Flips the stored choice for the category; MyPoisMapLayer.isVisible and
		        	// FriendsUpdater read it back.
		        	boolean selected = VojoPrefs.isFilterSelected( getActivity(), item.id );
		        	selected = ! selected;
		        	VojoPrefs.setFilterSelected( getActivity(), item.id, selected );
		        	
		        	// Friends live in their own layer, so that filter adds or removes fml rather
		        	// than hiding markers.
		        	if( item == PoiCategory.FRIEND ){
		        		if( selected )
		        			vmap.addLayer( fml );
		        		else
		        			vmap.removeLayer( fml );
		        	}
		        	
		        	// Refreshes the checkmarks, then redraws the map so the POI layer is drawn
		        	// with the new choice.
		        	adapter.notifyDataSetChanged();
		        	vmap.getLayerManager().redrawLayers();
		        }
		    } );
	
			adapter = new FilterAdapter( getActivity() );
			filterList.setAdapter( adapter );
			
			filterWidth = TDisplay.dpToPx( getActivity(), getActivity().getResources().getDimension( R.dimen.width_tracker_filter_cell ) );
		}
	}
	
	/**
	 * Rebuilds the layers only when tracking has started and either no stage is drawn yet or the
	 * tracked stageId differs from the drawn stage.
	 */
	private void reloadStageIfNecessary() {
    	boolean reloadstage = false;
    	if( getActivity() != null ) {
    		if ( (tstage == null) && td.isStarted() ) {
    			// start from not started state
    			tstage = td.getCurrentTripStage( getActivity() );
    			reloadstage = true;
    		} else if ( td.isStarted() && (tstage != null) && !tstage.stageId.equals( td.stageId )) {
    			// start new stage
    			tstage = td.getCurrentTripStage( getActivity() );
    			reloadstage = true;
    		} else if ( (tstage != null) && td.isStarted() && false ) {
    			reloadstage = true;
    		}
   
    		// Layers are cleared first, then added in this order: stage line, POIs, and friends
    		// last.
    		if ( reloadstage ) {
    			try {
	    			vmap.clearLayers();
		    		if (tstage != null) {
		    			vmap.addLayer( new UpdatableStageLayer( getActivity(), tstage.getStage() ) );
		    			// The view fits the bounding box of the stage polyline.
		    			vmap.setBoundingBox( tstage.getStage().bbpolyline.getBoundingBox() );
		    		}	    		
		 	        PoisMapLayer poilayer = new MyPoisMapLayer( getActivity() );
		 	        List<PointOfInterest> pois = PointOfInterest.listAllPoisInStage( tstage.getStage() );
		 	        for ( PointOfInterest p : pois ) 
		 	        	poilayer.add( p );	 	        
		 	        vmap.addLayer( poilayer );		 	        
		 	        vmap.setUpdateProgress(true);
			 	    // Here the friends layer depends on the friend alert preference, while the
			 	    // filter list toggles it by the friend filter preference.
			 	    if( VojoPrefs.isAlertActive( getActivity(), PoiCategory.FRIEND.id ) )
			 	    	vmap.addLayer( fml );
    			} catch ( Exception e ) {
    				// possible exception when stage points error
    			}
    		}
    	}
	}
	
	/**
	 * Searches for users near the map centre, not the user's own position, within
	 * VojoConfig.DISTANCE_SEARCH_USERS_ON_MAP, and places a marker for each result other than the
	 * current user. Nothing happens unless VojoApp reports the user as registered.
	 */
	private void updateFriendsLayer() {
		if( VojoApp.isRegistered() ){
			LatLong latlng = vmap.getModel().mapViewPosition.getCenter();
			// A Location with an empty provider name serves only to carry the query coordinates.
			Location location = new Location( "" );
			location.setLatitude( latlng.latitude );
			location.setLongitude( latlng.longitude );
			GeoLocalAPI geoApi = VojoApp.getGeoApi();
			geoApi.nearbyObjects( getActivity(), VojoPrefs.getUserId( getActivity() ), location, VojoConfig.DISTANCE_SEARCH_USERS_ON_MAP, new GeoLocalClientCallback.GeoLocalJSONArrayCallback(){

				@Override
				protected void handleError( Integer errorCode, String cause ) {
					// Nothing do
				}
				
				@Override
				protected void handleResponse( JSONArray response ) {
					// The reply can arrive after the fragment has left its activity; nothing is
					// drawn then.
					if( getActivity() == null || isDetached() ) // Fragment disconnect
						return;
					// One Location is reused for every result, with its coordinates overwritten
					// for each item.
					Location location = new Location( "" );
					Location userloc = VojoApp.getFixedLocation();
					for( int i = 0; i< response.length(); i++ ){
						// Each array element wraps the user under obj, with the user's id in
						// customID.
						JSONObject o = response.optJSONObject( i ).optJSONObject( "obj" );
						String id = o.optString( "customID", null );
						if( !id.equals( VojoPrefs.getUserId( getActivity() ) ) ){
							try {
								// Coordinates come as longitude then latitude, so [-3.7, 40.4]
								// gives latitude 40.4 and longitude -3.7.
								JSONArray jcoor = o.optJSONObject( "position" ).optJSONObject( "location" ).optJSONArray( "coordinates" );
								location.setLatitude( jcoor.getDouble( 1 ) );
								location.setLongitude( jcoor.getDouble( 0 ) );
								// Distance stays 0 without a fixed user location; otherwise it is
								// the distance in metres, rounded.
								long distance = 0;
								if( userloc != null )
									distance = Math.round( location.distanceTo( userloc ) );
								
								Friend f = People.get( id );
								// An unknown id gets a bare Friend so its marker can be placed at
								// once.
								if( f == null ){
									f = new Friend( id );
									People.load( getActivity(), id, true );// update Friend in background
								}
								
								fml.update( getActivity(), f, location.getLatitude(), location.getLongitude(), distance );
								vmap.getLayerManager().redrawLayers();
							} catch ( Exception e ) {
								Log.e( TAG, "Error parsing nearbyObjects response. " + e.getMessage() );
							}
						}
					}
				}
			} );
		}
	}	
    
    /**
     * Sets the container height to defaultMapSize plus padding, so padding 0 is the closed size.
     */
    private void setMapPadding( int padding ) {
		ViewGroup.LayoutParams lp = mapContainerLayout.getLayoutParams();
		lp.height = defaultMapSize + padding;
		mapContainerLayout.setLayoutParams( lp );
		// Posted, so the scroll and the position reads take place after the height change is
		// queued for layout.
		mapContainerLayout.post( new Runnable() {			
			@Override
			public void run() {
		        contentView.fullScroll( ScrollView.FOCUS_DOWN );
		        
		        FrameLayout tb = (FrameLayout) getView().findViewById( R.id.filter_layout );
		        
		        RelativeLayout.LayoutParams newMargins;
		        newMargins = (RelativeLayout.LayoutParams) filterList.getLayoutParams();
		        // The list's top margin is the filter bar's position in the page minus the scroll:
		        // map top 300 plus bar top 20 with scroll 100 gives 220.
		        int mt = mapLayout.getTop() + tb.getTop();
		        newMargins.topMargin = mt - contentView.getScrollY();
		        filterList.setLayoutParams( newMargins );
			}
		});
    }
    
    /**
     * Slides the list by animating its left margin, from -filterWidth to 0 to show it, or the
     * reverse to hide it.
     */
    private void showFilter( boolean b ) {
    	int from = -filterWidth;
    	int to = 0;
    	
    	if ( ! b ) {
    		from = 0;
    		to = -filterWidth;
    	}
    	
    	// If filterWidth is 0, from equals to and no animation runs.
    	if (from != to) {
    		TValueAnimator filterAnimator = new TValueAnimator( from, to ) {
    			@Override
    			public void onTAnimationStart( TValueAnimator animation ) {
    			}	
    			@Override
    			public void onTAnimationUpdate( TValueAnimator animation ) {
    				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) filterList.getLayoutParams();
    				int n = (Integer) animation.getAnimatedValue();
    				lp.leftMargin = n;
    				filterList.setLayoutParams( lp );
    			}
    			@Override
    			public void onTAnimationRepeat( TValueAnimator animation ) {
    			}
    			@Override
    			public void onTAnimationEnd( TValueAnimator animation ) {
    			}
    			@Override
    			public void onTAnimationCancel( TValueAnimator animation ) {
    			}
    		};
    		
    		filterAnimator.setDuration( BOUNCE_ANIMATION_DURATION );
    		filterAnimator.start();
    	}
    }

    /**
     * Animates the extra height from 0 up to maxMapSize - defaultMapSize and passes each value to
     * setMapPadding; with 400 and 1280 the map grows by 880.
     */
    private void openMap() {
    	TValueAnimator mapAnimator = new TValueAnimator( 0, (maxMapSize-defaultMapSize) ){
    		@Override
    		public void onTAnimationUpdate(TValueAnimator animation) {
	    		int n = (Integer) animation.getAnimatedValue();
	    		setMapPadding( n );
    		}
			@Override
			public void onTAnimationStart( TValueAnimator animation ) {
				// Slides the list back in if the user had it open before the map closed.
				if ( filterOpen )
					showFilter( true );
				state = State.CLOSING;
			}
			@Override
			public void onTAnimationRepeat( TValueAnimator animation ) {
				// No op
			}
			@Override
			public void onTAnimationEnd( TValueAnimator animation ) {
				// The filter label appears only when the map is fully open.
				myFilters.setVisibility( View.VISIBLE );
				state = State.OPENED;
			}
			@Override
			public void onTAnimationCancel( TValueAnimator animation ) {
				state = State.CLOSED;
			}
    	};
    	mapAnimator.setDuration( BOUNCE_ANIMATION_DURATION );
    	mapAnimator.start();
    }

    /**
     * Reverse of openMap: the padding shrinks from the full extra height back to 0.
     */
    private void closeMap() {
   		TValueAnimator mapAnimator = new TValueAnimator( maxMapSize - defaultMapSize, 0 ){
   			@Override
   			public void onTAnimationUpdate( TValueAnimator animation ) {
   				int n = (Integer) animation.getAnimatedValue();
   	    		setMapPadding( n );
   			}	
			@Override
			public void onTAnimationStart( TValueAnimator animation ) {
				// Hides the list but leaves filterOpen as it is, so openMap can restore the list.
				if ( filterOpen )
					showFilter( false );
				
				state = State.CLOSING;
			}
			@Override
			public void onTAnimationRepeat( TValueAnimator animation ) {
				// No op
			}
			@Override
			public void onTAnimationEnd( TValueAnimator animation ) {
				myFilters.setVisibility( View.INVISIBLE );
				state = State.CLOSED;
			}
			@Override
			public void onTAnimationCancel( TValueAnimator animation ) {
				// A cancelled close leaves the map treated as open.
				state = State.OPENED;
			}   			
		};
		mapAnimator.setDuration( BOUNCE_ANIMATION_DURATION );
		mapAnimator.start();
    }
    
    //*********************************************************************************************
    // Local methods
    //*********************************************************************************************	
    private void updateTrackingData() {
    	// Skipped while detached, because both steps need the activity.
    	if( getActivity() != null ){
    		this.reloadStageIfNecessary();
			trackerStageViewBuilder.updateData( getActivity() );
    	}
    }

    /**
     * Ends tracking and shows the end-of-stage dialog. The trip id, the way id and a TrackSection
     * built from allTrack are taken before td.finish and used later in the callback.
     */
    private void actionStopTracker( View v ) {
		v.setBackgroundResource( R.drawable.button_tracker_play );
		
		final String tripId = td.tripId;
		final String wayId = VojoPrefs.getTripWayId( getActivity() );
		final TrackSection trackSection = new TrackSection( td.allTrack );
		td.finish( getActivity() );
		
		FeedbackDialog.endStage( getActivity(), trackSection.distance, trackSection.time , trackSection.maxspeed, new FeedbackDialog.FeedbackListenerAdapter(){
			@Override
			public void onClick( FeedbackDialog d, boolean back, boolean ok ) {
				// Delay before routeStopped: 1 ms normally, or 1000 ms when the share screen was
				// opened, so the end-of-route dialog follows it a second later.
				int postTime = 1;
				if( ok ){
					ShareTrackerActivity.openActivity( getActivity(), tstage.getStage(), trackSection, 0 );
					postTime = 1000;
				}
				// When the whole trip is done, the stored trip id is cleared and the end-of-route
				// dialog follows; otherwise the route screen opens.
				if( TripStage.isTripFinished( tripId ) ){
					VojoPrefs.clearTripId( getActivity() );
					new Handler().postDelayed( new Runnable() {
						@Override
						public void run() {
							routeStopped( tripId, wayId );
						}
					}, postTime );
				}else{
					Draweritem.ROUTE.execute( getActivity(), getFragmentManager(), R.id.container );
				}
			}
		});
	}
    
    /**
     * Looks up the way to pass its polyline to the share screen; if no way is found, sharing has
     * no path.
     */
    private void routeStopped( String trip, String wayId ) {
    	Way w = Way.find( wayId );
    	final BBPolyline poly =  w == null ? null : w.bbpolyline;
    	
		FeedbackDialog.endRoute( getActivity(), trip, new FeedbackDialog.FeedbackListenerAdapter(){
			@Override
			public void onClick( FeedbackDialog d, boolean back, boolean ok ) {
				if( ok )
					clickOnShare( d.title, d.subtitle, d.footer, poly );
				// The profile screen opens whether or not the user shared.
				Draweritem.PROFILE.execute( getActivity(), getFragmentManager(), R.id.container );
			}
		});
    }
    
    /**
     * Builds the share subject from the username and fromto, and the message from kmandh and time,
     * all taken from the dialog texts.
     */
    private void clickOnShare( String kmandh, String fromto, String time, BBPolyline poly ) {
   		String subject = getActivity().getString( R.string.share_fb_route_title, VojoApp.getUsername(), fromto );
   		String message = getActivity().getString( R.string.share_fb_route_default_description, kmandh, time );
		ShareTrackerActivity.openActivity( getActivity(), subject, message, (poly == null)?null:poly.path, 0 );
	}    
		
    //*********************************************************************************************
    // Interface methods
    //*********************************************************************************************	

	private void clickOnMyLocation( View v ) {
		// Recentres only when a last location is known, but in every case hides the button and
		// turns follow mode back on.
		if ( VojoApp.lastLocation != null ) {
			LatLong ll = new LatLong( VojoApp.lastLocation.getLatitude(), VojoApp.lastLocation.getLongitude() );
			vmap.getModel().mapViewPosition.setCenter( ll );
		}
		myLocation.setVisibility( View.GONE );
		vmap.setFollowUser( true );
	}
	
	private void clickOnFilters( View v ) {
		filterOpen = ! filterOpen;
		showFilter( filterOpen );
		// The label shows text only while the list is open, and its arrow icon becomes a cancel
		// icon.
		myFilters.setText( filterOpen ? R.string.filters : R.string.empty_string );
		myFilters.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 
				filterOpen ? R.drawable.cancel_white : R.drawable.ico_select_arrow_right, 0);
	}
	
	private void clickOnSend( View v ) {
		// When the map is open, a tap only shrinks it; otherwise it opens the check-in screen.
		if( state == State.OPENED )
			closeMap();
		else
			CheckinMessageActivity.openActivity( getActivity(), 0, null );
	}	
	
	/**
	 * Same open-map rule as clickOnSend, and nothing happens if tracking never started. While
	 * running, a dialog asks: OK stops, the other choice pauses, back does nothing. While paused,
	 * tracking resumes at once.
	 */
	public void clickOnStopPause( View v ) {
		if( state == State.OPENED )
			closeMap();
		else if( td.isStarted() ){
			if( td.isRunning() ) {
				FeedbackDialog.pauseTracker( getActivity(), new FeedbackDialog.FeedbackListenerAdapter(){
					@Override
					public void onClick( FeedbackDialog d, boolean back, boolean ok ) {
						if( !back ){
							if( ok )
								clickOnStop( v );
							else
								clickOnPause( v );
						}
					}
				});
			}else{
				clickOnStart( v );
			}
		}
	}
	
	/**
	 * Pauses and saves the whole track, then uploads it. onSuccess and onFail are empty and
	 * actionStopTracker runs in onAfterRequest, so the outcome of the upload does not change what
	 * follows.
	 */
	public void clickOnStop( final View v ) {
		td.pause( getActivity() );
		td.allTrack.save();

		try {
			NewTrackSectionRequest request = new NewTrackSectionRequest( getActivity(), td.allTrack ){
				@Override
				protected void onSuccess( TrackSection ts ) {
				}

				@Override
				protected void onFail( RequestResult result ) {
				}

				@Override
				protected void onAfterRequest() {
					super.onAfterRequest();
					actionStopTracker( v );
				}
			};
			request.execute();
		} catch ( NoUserIdException e ) {
			if ( VojoApp.isFakeRegistered() ) {
				actionStopTracker( v );
			} else {
				VojoUIUtils.userNotFound( getActivity() );
				Log.e( TAG, "No user register while sending comment", e );
			}
		}		
	}

	/**
	 * Resumes at once when GPS is on. Otherwise a dialog offers the location settings (yes,
	 * without resuming) or resuming anyway (no).
	 */
	public void clickOnStart( final View v ) {
		boolean gpsOn = TLocationHelper.checkGPSEnable( getActivity(), true, true );
		if( !gpsOn ){
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	        builder.setMessage( R.string.gps_is_disable )
	               .setCancelable( false )
	               .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
	                   public void onClick( final DialogInterface dialog, final int id ) {
	                       TLocationHelper.openLocationSetting( getActivity() );
	                   }
	               })
	               .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick( final DialogInterface dialog, final int id ) {
	                       dialog.cancel();
	                       td.resume( getActivity() );
	       				   v.setBackgroundResource( R.drawable.button_tracker_pause );
	                   }
	               });
			final AlertDialog alert = builder.create();
			alert.show();
		}else{
			td.resume( getActivity() );
			v.setBackgroundResource( R.drawable.button_tracker_pause );
		}
	}
	
	public void clickOnPause( View v ) {
		td.pause( getActivity() );
		v.setBackgroundResource( R.drawable.button_tracker_play );
	}
	
	/**
	 * A touch down stops following the user and shows the recenter button. A release while CLOSED
	 * starts opening the map and consumes the event.
	 */
	private boolean touchOnMap( View v, MotionEvent event ) {
		boolean ret = false;
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			vmap.setFollowUser( false );
			myLocation.setVisibility( View.VISIBLE );
		} else if ( (event.getAction() == MotionEvent.ACTION_UP) && (state == State.CLOSED) ) {
			openMap();
			ret = true;
		}
		return ret;
	}
		
    //*********************************************************************************************
    // FeedbackFragment methods
    //*********************************************************************************************	
    
	protected boolean checkFeedbackVisibility( TextView title ) {
		// A warning is needed when no trip id is stored, or when a trip exists but tracking has
		// not started; the title text says which.
		boolean visible = false;
		String tripId = VojoPrefs.getTripId( getActivity() );
		if( TextUtils.isEmpty( tripId ) ){
			title.setText( R.string.alert_warning_no_route_found );
			visible = true;
		}else{
			if( !VojoApp.trackData.isStarted() ){
				title.setText( R.string.alert_warning_no_tracking );
				visible = true;
			}
		}
		return visible;
	}
	
	@Override
	protected void clickOnFeedback() {
		// Goes to the ways list when there is no trip, or to the route screen when tracking has
		// not started; otherwise it does nothing.
		String tripId = VojoPrefs.getTripId( getActivity() );
		if( TextUtils.isEmpty( tripId ) )
			Draweritem.WAYS.execute( getActivity(), getFragmentManager(), R.id.container );
		else if( !VojoApp.trackData.isStarted() )
			Draweritem.ROUTE.execute( getActivity(), getFragmentManager(), R.id.container );
	}
    
}
