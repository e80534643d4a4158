/*
 * Builds the pages of a CyclingScrollView from an array of Media whose images come from remote
 * paths through Picasso. Each page shows the image, the author and a page indicator. It always
 * allows wrapping and uses the default cycle time.
 */
package es.valridor.vojo.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.valridor.lib.util.ui.CyclingScrollView;
import es.valridor.lib.util.ui.PageControl;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Media;
import es.valridor.vojoapp.R;

public class RemoteMediaCyclingScrollViewBuilder implements CyclingScrollView.IViewBuilder {

	private Media[] mediaList;

	LayoutInflater inflater;

	public RemoteMediaCyclingScrollViewBuilder(Context c, Media[] mediaList) {
		this.mediaList = mediaList;
	}

	public int getSize() {
		return (mediaList == null) ? 0 : mediaList.length;
	}

	public View getViewForPosition(Context c, int position) {
		
		Media Media = mediaList[position];

		TextView tv;
		PageControl pc;
		ImageView iv;

		// The inflater is created from the first Context passed in and kept for later pages.
		if (inflater == null) {
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
		// Inflate the view then set the image and page control values.
		View view = inflater.inflate(R.layout.cycle_scroll_remote_image, null);
		iv = (ImageView) view.findViewById(R.id.cycle_image);
		// A null entry gets the placeholder as background instead of a load; otherwise Picasso
		// shows the same drawable until path finishes loading.
		if (Media == null) {
			iv.setBackgroundResource(R.drawable.poi_photo_chekin);
		} else {
			Picasso.with(c).load(Media.path).placeholder(R.drawable.poi_photo_chekin).into(iv);
		}

		tv = (TextView) view.findViewById(R.id.cycle_author);
		// A null entry or an empty author both leave the author text empty.
		String author = (Media == null) ? "" : Media.getFullAuthor();
		tv.setText(TextUtils.isEmpty(author) ? "" : author);
		pc = (PageControl) view.findViewById(R.id.cycle_pagecontrol);
		// Null entries still count as pages, so a three-entry array with one null shows three
		// dots.
		pc.setPageCount(mediaList.length);
		pc.setCurrentPage(position);

		return view;
	}

	public int getCycleTime() {
		return VojoPrefs.DEFAULT_MEDIA_CYCLE_TIME;
	}

	public void onRefreshView(Context c, int currentMedia, int totalMedia) {
	}

	public boolean allowWrap() {
		return true;
	}

}
