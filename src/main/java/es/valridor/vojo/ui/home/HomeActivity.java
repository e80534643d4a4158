/*
 * Shows a full-screen tutorial as a swipeable series of pages and turns the page buttons into
 * navigation. onCreate builds the page source and hands in this activity both as context and as
 * the listener that the page buttons report to. The lifecycle callbacks pass resume and pause on
 * to the scrolling view. Cancelling or choosing login records in preferences that the tutorial was
 * dismissed, opens the next screen and finishes this one.
 */
package es.valridor.vojo.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojo.MainActivity;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.ui.login.VojoLoginActivity;
import es.valridor.vojoapp.R;

public class HomeActivity extends VojoActivity implements HomeCyclingScrollViewBuilder.TutorialListener {

    /**
     * Assigned in onCreate; onResume, onPause and tutorialContinue rely on that having run first.
     */
    private CyclingScrollView cycleScroll;

    public static HomeActivity instance() {
        return new HomeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);


        PageControl pager =  (PageControl) findViewById(R.id.cycle_pagecontrol);
        cycleScroll = (CyclingScrollView) findViewById(R.id.cyclingScrollView);
        // The same activity serves as context and as TutorialListener, so button taps on any page
        // come back to the tutorial methods below.
        HomeCyclingScrollViewBuilder viewBuilder = new HomeCyclingScrollViewBuilder(this,pager,this);
        cycleScroll.setViewBuilder(viewBuilder);

        // The close control takes the same path as a cancel button inside a page.
        findViewById(R.id.cycle_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialCancel();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        cycleScroll.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        cycleScroll.onPause();

    }
    public static void openActivity(Activity activity ) {
        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
        // Slides the new screen in from the side while the calling screen stays still.
        activity.overridePendingTransition(R.anim.slide_in_rigth,R.anim.slide_none);
    }

    @Override
    public void tutorialContinue() {
        // Jumps, with animation, to position 1, which is the first image page after the opening
        // page at position 0.
        cycleScroll.setCurrentScreen(1, true);
    }

    @Override
    public void tutorialCancel() {
        VojoPrefs.cancelTutorial(this);
        MainActivity.openActivity(this,MainActivity.FRAGMENT_CLASS_WAYS,true);
        // Finishing keeps the tutorial off the back stack once the user has left it.
        finish();
    }

    @Override
    public void tutorialLogin() {
        VojoPrefs.cancelTutorial(this);
        VojoLoginActivity.openActivity(this, 0, true);
        finish();
    }

    @Override
    public void tutorialLink() {
        VojoUIUtils.showWebView(getContext(),"","","",getString(R.string.urlPrivacity),"");
    }

    @Override
    protected void setupActionBar(ActionBar ab) {
        //not display actionbar
        ab.hide();
    }
}
