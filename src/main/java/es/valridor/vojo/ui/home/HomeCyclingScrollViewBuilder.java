/*
 * Supplies the tutorial pages to a CyclingScrollView over ten positions: an opening page at 0,
 * eight image pages at 1 to 8 filled from parallel resource arrays, and a login page at 9. Each
 * page's buttons that exist in its layout are wired to the TutorialListener given at construction.
 * Each screen change is mirrored on the PageControl indicator. A zero cycle time turns off
 * auto-cycling, and wrapping past either end is disallowed.
 */
package es.valridor.vojo.ui.home;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojoapp.R;

public class HomeCyclingScrollViewBuilder implements CyclingScrollView.IViewBuilder {

    private LayoutInflater inflater;
    private PageControl pager;
    private TutorialListener listener;

    /**
     * Its length of 10 sets both the indicator's page count and getSize; slot 9 is never filled
     * and keeps 0, because position 9 shows the login layout, which reads no image.
     */
    int[] imagesResources = new int[10];
    /**
     * Indexed by position like the images array; only positions 1 to 8 read these arrays, so
     * entries 0 and 9 are not used by getViewForPosition.
     */
    int[] titleResources;
    int[] subtitleResources;


    public HomeCyclingScrollViewBuilder(Context context, PageControl pager, TutorialListener listener) {

        imagesResources[0] = 0; //Dont use this image
        imagesResources[1] = R.drawable.tutorial_2;
        imagesResources[2] = R.drawable.tutorial_3;
        imagesResources[3] = R.drawable.tutorial_4;
        imagesResources[4] = R.drawable.tutorial_5;
        imagesResources[5] = R.drawable.tutorial_6;
        imagesResources[6] = R.drawable.tutorial_7;
        imagesResources[7] = R.drawable.tutorial_8;
        imagesResources[8] = R.drawable.tutorial_9;

        titleResources = new int[] {
                R.string.tutorial_1_title,
                R.string.tutorial_2_title,
                R.string.tutorial_3_title,
                R.string.tutorial_4_title,
                R.string.tutorial_5_title,
                R.string.tutorial_6_title,
                R.string.tutorial_7_title,
                R.string.tutorial_8_title,
                R.string.tutorial_9_title,
                R.string.tutorial_10_title
        };

        subtitleResources = new int[] {
                R.string.tutorial_1_desc,
                R.string.tutorial_2_desc,
                R.string.tutorial_3_desc,
                R.string.tutorial_4_desc,
                R.string.tutorial_5_desc,
                R.string.tutorial_6_desc,
                R.string.tutorial_7_desc,
                R.string.tutorial_8_desc,
                R.string.tutorial_9_desc,
                R.string.tutorial_10_desc
        };

        this.pager = pager;
        // Sizes the indicator from the image array, so it shows ten pages, matching getSize.
        this.pager.setPageCount(imagesResources.length);

        this.listener = listener;

        // Kept for every later getViewForPosition call.
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getSize() {
        return imagesResources.length;
    }

    @Override
    public View getViewForPosition(Context context, int position) {
        View v = null;
        switch(position) {
            case 0:
                // Inflated without a parent, so the scroll view supplies the layout parameters
                // when it adds the page.
                v = inflater.inflate(R.layout.cycle_home_first, null);
                break;
            // Positions 1 to 8 index all three arrays directly with the position.
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                v = inflater.inflate(R.layout.cycle_home_image, null);
               ((ImageView)v.findViewById(R.id.cycle_image)).setImageResource(imagesResources[position]);
                ((TextView)v.findViewById(R.id.cycle_title)).setText(titleResources[position]);
                ((TextView)v.findViewById(R.id.cycle_subtitle)).setText(subtitleResources[position]);
                break;
            case 9:
                v = inflater.inflate(R.layout.cycle_login, null);
                break;
        }

        // Two continue ids are checked because layouts may use either one; both lead to
        // tutorialContinue.
        View button = v.findViewById(R.id.tutorial_continue_button2);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickOnContinue(v);
                }
            });
        }

        button = v.findViewById(R.id.tutorial_continue_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnContinue(v);
                }
            });
        }

        button = v.findViewById(R.id.tutorial_cancel_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnCancel(v);
                }
            });
        }

        button = v.findViewById(R.id.tutorial_login_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnLogin(v);
                }
            });
        }

        TextView link = (TextView) v.findViewById(R.id.tutorial_login_link);
        if (link!=null) {
            // The string is parsed as HTML and LinkMovementMethod makes its links tappable, so
            // link taps are handled by the text view itself rather than going through the
            // listener.
            link.setText(Html.fromHtml(context.getString(R.string.tutorial_10_link)));
            link.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return v;
    }

    /**
     * Each click helper does nothing when no listener was given.
     */
    private void clickOnContinue(View v) {
        if (listener != null) {
            listener.tutorialContinue();
        }
    }
    private void clickOnCancel(View v) {
        if (listener != null) {
            listener.tutorialCancel();
        }
    }

    private void clickOnLogin(View v) {
        if (listener != null) {
            listener.tutorialLogin();
        }
    }

    @Override
    public int getCycleTime() {
        // Zero cycle time keeps the pages from advancing on their own; only swipes and
        // tutorialContinue move them.
        return 0;
    }

    @Override
    public void onRefreshView(Context context, int currentScreen, int totalScreens) {
        // Keeps the page indicator in step with whichever screen the scroll view reports as
        // current.
        pager.setCurrentPage(currentScreen);
    }

    @Override
    public boolean allowWrap() {
        return false;
    }


    /**
     * Callbacks for page actions; HomeActivity implements them.
     */
    public interface TutorialListener {
        public void tutorialContinue();
        public void tutorialCancel();
        public void tutorialLogin();
        public void tutorialLink();
    }
}
