package es.valridor.vojo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Media;
import es.valridor.vojoapp.R;

/**
 * Builds one page per local Media, each with its image, author and its own page indicator.
 */
public class MediaCyclingScrollViewBuilder implements CyclingScrollView.IViewBuilder {

	private Media[] mediaList;
	private LayoutInflater inflater;

	/**
	 * This variable may be set to change the time in milliseconds that the cycling view will wait until it will cycle to the
	 * next view.
	 */
	public int cycleTime = VojoPrefs.DEFAULT_MEDIA_CYCLE_TIME;

	/**
	 * Public fields, so cycleTime and allowWrap can be changed after construction; the getters
	 * read them on each call.
	 */
	public boolean allowWrap = true;

	/**
	 * Create a new MediaCyclingScrollViewBuilder containing the given array of {@link Media}
	 * 
	 * @param mediaList
	 */
	public MediaCyclingScrollViewBuilder(Context c, Media[] mediaList) {
		this.mediaList = mediaList;
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getSize() {
		// A null list reports zero pages rather than failing.
		return (mediaList == null) ? 0 : mediaList.length;
	}

	public View getViewForPosition(Context c, int position) {

		// Get the drawable.
		Drawable d = mediaList[position].getDrawable(c);
		TextView tv;
		PageControl pc;
		ImageView iv;

		// Inflate the view then set the image and page control values.
		View view = inflater.inflate(R.layout.cycle_scroll_image, null);
		iv = (ImageView) view.findViewById(R.id.cycle_image);
		iv.setImageDrawable(d);
		tv = (TextView) view.findViewById(R.id.cycle_author);
		tv.setText(mediaList[position].getFullAuthor());
		pc = (PageControl) view.findViewById(R.id.cycle_pagecontrol);
		// Each page shows the total and its own index, e.g. the third of five media shows page 2
		// of 5.
		pc.setPageCount(mediaList.length);
		pc.setCurrentPage(position);

		return view;
	}

	public int getCycleTime() {
		return cycleTime;
	}

	public void onRefreshView(Context c, int currentMedia, int totalMedia) {

	}

	public boolean allowWrap() {
		return allowWrap;
	}

}
