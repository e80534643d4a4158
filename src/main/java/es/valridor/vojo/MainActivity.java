/*
 * Entry activity that hosts the navigation drawer and a content container, and routes each start
 * to a screen. A launching or re-delivered intent carries a FRAGMENT_CLASS_* code in
 * EXTRA_FRAGMENT_CLASS. onCreate or onNewIntent stores that code in replaceFragmentOnResume, and
 * onResume dispatches it to a drawer item, the profile screen, the database download screen or a
 * web popup, then clears it. onResume also asks the server for a new database version, at most
 * once per VERSION_CHECK_TIMEOUT, and the answer either opens the download screen or posts a
 * notification whose intent routes back here.
 */
package es.valridor.vojo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.model.Version;
import es.valridor.vojo.notification.ServerUtilities;
import es.valridor.vojo.requests.CheckVersionRequest;
import es.valridor.vojo.ui.db.DatabaseNotification;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.drawer.NavigationDrawerFragment;
import es.valridor.vojo.ui.home.HomeActivity;
import es.valridor.vojo.ui.login.LoginFragment;
import es.valridor.vojo.ui.profile.ProfileActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

/**
 * Main activity, also opened from notifications.
 * Redirects the call to the corresponding activity/fragment.
 */
public class MainActivity extends VojoActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Screen codes carried in EXTRA_FRAGMENT_CLASS. onResume maps each code to what it opens, and
     * NONE opens nothing there.
     */
    public static final int FRAGMENT_CLASS_NONE = 0;
    public static final int FRAGMENT_CLASS_ROUTE = 1;
    public static final int FRAGMENT_CLASS_TRACKER = 2;
    public static final int FRAGMENT_CLASS_WAYS = 3;
    public static final int FRAGMENT_CLASS_CONVERSATION = 4;
    public static final int FRAGMENT_CLASS_PROMO = 5;
    public static final int FRAGMENT_CLASS_PROFILE = 6;
    public static final int FRAGMENT_CLASS_DATABASE = 7;
    public static final int FRAGMENT_CLASS_PUSH = 8;

    public static final String EXTRA_FRAGMENT_CLASS = "ex.fragment_class";
    public static final String EXTRA_PARAM = "ex.fragment_param";

	public static final int RESULT_SHARE_STAGE = 99901;
	public static final int RESULT_SHARE_ROUTE = 99902;
	
	/**
	 * Minimum gap between two version checks in checkNewVersion: 5*60*1000 = 300000, compared
	 * against System.currentTimeMillis values.
	 */
	private static final long VERSION_CHECK_TIMEOUT = 5*60*1000;		//check every five minutes
	
	
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;


    /**
     * Offset the content frame was last animated to. Only the pre-Honeycomb slide path uses it, as
     * the start of the next zero-length animation.
     */
    private float lastTranslate = 0.0f;
    
    /**
     * Screen code waiting for the next onResume. It is set from intent extras and reset to NONE
     * once dispatched.
     */
    private int replaceFragmentOnResume = FRAGMENT_CLASS_NONE;
    
    /**
     * Time of the last version check. Starting at 0 makes the first resume of each instance run a
     * check.
     */
    private long lastVersionCheckedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        setupDrawer();
        // A code in the launching intent defers the screen choice to onResume, which runs after
        // onCreate.
        if(getIntent().getExtras() != null) {
            replaceFragmentOnResume = getIntent().getIntExtra(EXTRA_FRAGMENT_CLASS, FRAGMENT_CLASS_NONE);
        }

        if(VojoPrefs.isFirstTutorial(this)) {
            HomeActivity.openActivity(this);
        }
        
        // Without a pending code, the profile item fills the container now so it is not left
        // empty.
        if(replaceFragmentOnResume == FRAGMENT_CLASS_NONE) {
            Draweritem.PROFILE.execute(this, getSupportFragmentManager(), R.id.container);
        }

        registerGCM();
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        // Clears the action bar title for this activity; VojoActivity calls this from onStart.
        ab.setTitle("");
    }

    @Override
    protected void onNewIntent(Intent i) {
        // Only intents with extras replace the current one. setIntent makes onResume read
        // EXTRA_PARAM and the notification fields from the new intent. A missing code reads as 0,
        // which is FRAGMENT_CLASS_NONE.
        if(i.getExtras() != null) {
            setIntent(i);
            replaceFragmentOnResume = i.getExtras().getInt(EXTRA_FRAGMENT_CLASS);
            TLog.w(TAG, "replaceFragmentOnResume: " + replaceFragmentOnResume );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sign-in from the login prompt or the tutorial ends here: the drawer is told before it
        // is laid out again, and the prompt gives way to the profile.
        mNavigationDrawerFragment.loadItems();
        if (VojoApp.isRegistered() && getSupportFragmentManager().findFragmentByTag(Draweritem.PROFILE.tag) instanceof LoginFragment) {
            Draweritem.PROFILE.execute(this, getSupportFragmentManager(), R.id.container, true);
        }
        
        // The version check is skipped when the pending screen is the database download, because
        // that intent already carries a version. With no stored version, a first-time check runs
        // and the method returns early, so the pending code is neither dispatched nor reset and
        // waits for a later resume.
        if(FRAGMENT_CLASS_DATABASE != replaceFragmentOnResume) {
            if(hasDB()) {
                long now = System.currentTimeMillis();
                checkNewVersion(now);
            } else {
                downloadVersionFile(true);
                return;
            }
        } 
        
        FragmentManager fm = getSupportFragmentManager();
        switch(replaceFragmentOnResume) {
            case FRAGMENT_CLASS_TRACKER:
                Draweritem.TRACKER.execute(this, fm, R.id.container);
                break;
            case FRAGMENT_CLASS_ROUTE:
                Draweritem.ROUTE.execute(this, fm, R.id.container);
                break;
            case FRAGMENT_CLASS_WAYS:
                Draweritem.WAYS.execute(this, fm, R.id.container);
                break;
            case FRAGMENT_CLASS_CONVERSATION:
                Draweritem.CONVERSATION.execute(this, fm, R.id.container);
                break;
            case FRAGMENT_CLASS_PROMO:
                Draweritem.PROMOS.execute(this, fm, R.id.container);
                break;
            
            case FRAGMENT_CLASS_PROFILE:
                // The profile screen needs a user id in EXTRA_PARAM; without one, nothing opens
                // beyond the current content.
                String id = getIntent().getStringExtra(EXTRA_PARAM);
                if(!TextUtils.isEmpty(id)){
                    ProfileActivity.openActivity(this, id);
                }
                break;
                
                
            case FRAGMENT_CLASS_DATABASE: 
                // The profile goes into the container first, so there is content under the
                // download screen. The Version is rebuilt from the extras that downloadVersionFile
                // writes into the notification intent, so these keys must match the ones used
                // there.
                Draweritem.PROFILE.execute(this, getSupportFragmentManager(), R.id.container);
                Version v = new Version(getContext());
                v.size = getIntent().getLongExtra("extra.mb", 0);
                v.db = getIntent().getStringExtra("webUrl");
                v.version = getIntent().getLongExtra("extra.user_l", 0);
                v.md5 = getIntent().getStringExtra("extra.user_s");
                // Without a download URL the screen is not opened. Passing false matches the
                // non-first-time path, the one that posted the notification.
                if(!TextUtils.isEmpty(v.db)) {
                    DatabaseNotification.openActivity(this, v, false);
                }
                
                break;
                
            case FRAGMENT_CLASS_PUSH:
                // Push messages show the profile underneath, then a web popup built from the
                // intent's extras; any missing extra is passed as null.
                Draweritem.PROFILE.execute(this, getSupportFragmentManager(), R.id.container);

                String title = getIntent().getStringExtra("title");
                String msg = getIntent().getStringExtra("msg");
                String messageId = getIntent().getStringExtra("messageId");
                String webUrl = getIntent().getStringExtra("webUrl");
                String contUrl = getIntent().getStringExtra("contUrl");
                VojoUIUtils.showWebPopup(this, title, msg, messageId, webUrl, contUrl);
                break;


                
        }
        //reset to default
        replaceFragmentOnResume = FRAGMENT_CLASS_NONE;
    }
    
    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   
    	
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasDB() {
        // A stored version above 0 counts as having a database.
        return VojoPrefs.readVersion(this) > 0;
    }
    
    private void checkNewVersion(long now) {
        // For example, after a check at t=1000000, a resume at t=1200000 is skipped and the next
        // check runs at t=1300000 or later.
        if(now - lastVersionCheckedTime >= VERSION_CHECK_TIMEOUT) {
            lastVersionCheckedTime = now;
            downloadVersionFile(false);
        }
    } 

    /**
     * firstTime is true only from onResume when no database is stored. In that case a new version
     * opens DatabaseNotification directly; otherwise a notification is posted that reopens this
     * activity with FRAGMENT_CLASS_DATABASE and the version fields as extras.
     */
    private void downloadVersionFile(final boolean firstTime) {
        CheckVersionRequest request = new CheckVersionRequest(this) {
            @Override
            protected void onSuccessfulCheckVersionRequest(Version v) {
                if(v.isNewVersion()) {
                    if(firstTime) {
                        DatabaseNotification.openActivity(MainActivity.this, v, true);
                    } else {
                        //Not first time, so generate the notification
                        Intent intent = new Intent(c, MainActivity.class);
                        intent.putExtra(EXTRA_FRAGMENT_CLASS, FRAGMENT_CLASS_DATABASE);
                        intent.putExtra("extra.mb", v.size);
                        intent.putExtra("webUrl", v.db);
                        intent.putExtra("extra.user_l", v.version);
                        intent.putExtra("extra.user_s", v.md5);
                        
                        // v.size is divided by 1024*1024 for the title, so 5767168 becomes 5.5.
                        String title = MainActivity.this.getString(R.string.notification_db_title, VojoUtil.toOneDecimal(v.size/(1024.0*1024.0)));
                        String subtitle = MainActivity.this.getString(R.string.notification_db_subtitle);
                        VojoUIUtils.generateNotification(c, title, subtitle, R.drawable.notification_logo_db, 0, VojoUIUtils.NOTIFICATION_NEW_DB, intent);
                    }
                }
            }

            @Override
            protected void onFailedCheckVersionRequest(RequestResult result) {
                
            }
        };
        request.execute(firstTime);
    }
    
    @Override
    public void onBackPressed() {
    	// Back first restores a fragment stacked by replaceCurrentFragment, then pops the fragment
    	// back stack. When neither applies, it toggles the drawer instead of leaving the activity.
    	boolean done = back(getSupportFragmentManager());
    	if(!done) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
                if(drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
    	}
    }

    private void setupDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
        final ActionBarDrawerToggle drawerToggle;

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, R.drawable.ic_drawer) {
	            @Override
	            @SuppressLint("NewApi")
	            public void onDrawerSlide(View drawerView, float slideOffset) {
						// The frame shifts by the opened part of the drawer: a 300 px drawer at
						// slideOffset 0.5 moves it 150 px.
						float moveFactor = drawerView.getWidth() * slideOffset;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							//API 11 onwards
							frameLayout.setTranslationX(moveFactor);
						} else {
							//Old absolute slide mechanism
				            TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
				            // Older APIs lack setTranslationX, so a zero-duration animation with
				            // fillAfter holds the frame at the new offset. lastTranslate supplies
				            // the start point for the next call.
				            anim.setDuration(0);
				            anim.setFillAfter(true);
				            frameLayout.startAnimation(anim);
				            
				            lastTranslate = moveFactor;
						}
	            }
        };
        
        drawerLayout.setDrawerListener(drawerToggle);
        
        // syncState is posted to the drawer's queue, so the toggle icon is synced after this
        // creation pass finishes.
        drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                drawerToggle.syncState();
                }
            }
        );
    }
	/**
	 * An empty GCM registration id starts registration with VojoConfig.PUSH_ID; an existing id
	 * goes to ServerUtilities.asyncRegister instead.
	 */
	private void registerGCM() {



		String myRegId = GCMRegistrar.getRegistrationId(this);
		if(TextUtils.isEmpty(myRegId)) {
			GCMRegistrar.register(this, VojoConfig.PUSH_ID);
		} else {
			boolean register = true;
			if(register) {
				ServerUtilities.asyncRegister(this);
			}
		}
	}
	
    /**
     * clearTop clears activities above an existing instance; otherwise an existing instance is
     * reordered to the front. setFlags replaces all flags, so NEW_TASK has to be added afterwards.
     * onCreate or onNewIntent reads the screen code.
     */
    public static void openActivity(Activity c, int fragmentClass, boolean clearTop, boolean newTask) {
        Intent i = new Intent(c, MainActivity.class);
        if(clearTop) {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        
        if(newTask) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        c.startActivity(i);
    }
    /**
     * Same as the four-argument form, without FLAG_ACTIVITY_NEW_TASK.
     */
    public static void openActivity(Activity c, int fragmentClass, boolean clearTop) {
        Intent i = new Intent(c, MainActivity.class);
        if(clearTop) {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        i.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        c.startActivity(i);
    }

    /**
     * Drawer selections run the chosen item against the same container that onResume uses.
     */
    @Override
    public void onNavigationDrawerItemSelected(Draweritem item) {
        item.execute(this, getSupportFragmentManager(), R.id.container);
    }

}
