/*
 * Renders each check-in as a list row showing a place title, an address, an icon, a comment, a
 * date and an optional picture. getView looks the place up with PointOfInterest.find. When the
 * place is missing, requestPoi fetches it, and a successful reply calls notifyDataSetChanged so
 * the rows are drawn again and looked up anew. Three fixed place ids (the isWelcome, isFootprint
 * and isBarry flags) pick special rows with local drawables. The clickable area of each row
 * carries its place id as a tag, which onClick reads to choose the screen to open.
 */
package es.valridor.vojo.ui.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.CheckinItem;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.PoiRequest;
import es.valridor.vojo.ui.messages.SendMessageActivity;
import es.valridor.vojo.ui.poi.PoiDetailActivity;
import es.valridor.vojoapp.R;

import java.util.List;

public class CheckinItemsAdapter extends ArrayAdapter<CheckinItem> implements View.OnClickListener{

	private LayoutInflater inflater;
	/**
	 * When not null, this name fills the default comment of every check-in with empty text and
	 * takes precedence over the sender's friend name. When null, the name from Friend.getById is
	 * used, or an empty string if the sender is unknown.
	 */
	public String username;
	
	public CheckinItemsAdapter(Context context) {
		super(context, R.layout.cell_checkin_item);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckinItem ci = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_checkin_item, parent, false);
			// The listener is attached only when a row is inflated; recycled rows keep it, so only
			// the tag below is refreshed for each position.
			convertView.findViewById(R.id.action_onclick).setOnClickListener(this);
		}
		
		View l = convertView.findViewById(R.id.action_onclick);
		// A null tag marks the row as not clickable, because onClick ignores null ids.
		l.setTag(ci.clickable ? ci.poiId : null);
		
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		TextView comment = (TextView) convertView.findViewById(R.id.comment);
		TextView date = (TextView) convertView.findViewById(R.id.date);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		
		PointOfInterest poi = PointOfInterest.find(ci.poiId);
		if (poi == null) {
			// Each getView of a row whose place is still missing starts another request, and the
			// row shows the unknown fallback until one succeeds.
			requestPoi(ci.poiId);
		}
		
		String ttitle, tsubtitle, picture;
		int tresource, pictureHolder;
		boolean isPromo = !TextUtils.isEmpty(ci.promoId);
		boolean isWelcome = "000000000000000000000001".equals(ci.poiId);
		boolean isFootprint = "000000000000000000000003".equals(ci.poiId);
		boolean isBarry = "000000000000000000000002".equals(ci.poiId);
		
		// The footprint case is tested before the poi check, so it shows its fixed strings even
		// when the place is unknown. For a known place the icon priority is promo, then isBarry,
		// then isWelcome, then category. For example, a check-in with a promoId at the isBarry id
		// gets the offers drawable.
		if (isFootprint) {
			ttitle = getContext().getString(R.string.checkin_footprint_name);
			tsubtitle = getContext().getString(R.string.checkin_footprint_address);
			tresource = R.drawable.poi_footprint_sqr;
		}else if (poi == null) {
			ttitle = getContext().getString(R.string.unknown);
			tsubtitle = "";
			tresource = R.drawable.poi_poi_sqr;
		} else {
			ttitle = poi.name;
			tsubtitle = poi.address;
			tresource = poi.getCategoryResource(true);
			
			if (isPromo) {
				tresource = R.drawable.poi_ofertas_menu;
			}else if (isBarry) {
				tresource = R.drawable.avatar_barry;
			}else if (isWelcome) {
				tresource = R.drawable.first_step;
			}
		}
		
		title.setText(ttitle);
		subtitle.setText(tsubtitle);
		// Special rows set the drawable directly; the others download the thumbnail and show
		// tresource as the placeholder until the image arrives.
		if (isFootprint || isBarry || isWelcome) {
			icon.setImageResource(tresource);
		}else {
			Picasso.with(getContext()).load(PointOfInterest.getThumbnail(ci.poiId)).placeholder(tresource).into(icon);
		}
		
		//set text for the checkin
		if (TextUtils.isEmpty(ci.text)) {
			Friend f = Friend.getById(ci.from);
			
			String theName = "";
			if (username != null) {
				theName = username;
			}else if (f != null) {
				theName = f.name;
			}
			
			int theResource = R.string.share_fb_default_description;
			// This is the same non-empty promoId test as isPromo; either string gets the chosen
			// name as its format argument.
			if (!TextUtils.isEmpty(ci.promoId)) {
				theResource = R.string.share_fb_offer_description;
			}

			comment.setText(getContext().getString(theResource, theName));
		}else {
			comment.setVisibility(View.VISIBLE);
			comment.setText(ci.text);	
		}
		
		date.setText(VojoUtil.humanFullDate(getContext(), ci.date));
		
		//set picture, if exists
		picture = ci.getPictureURL();
		pictureHolder = R.drawable.message_profile_pic;
		boolean hasPicture = ci.getPictureURL() != null;
		// Visibility is reset on every call because rows are recycled; without GONE a reused row
		// would keep the previous check-in's picture.
		image.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
		if (hasPicture) {
			Picasso.with(getContext()).load(picture).placeholder(pictureHolder).into(image);
		}
		
		return convertView;
	}
	
	/**
	 * The fetched place is not kept by the adapter; success only triggers a redraw so getView
	 * repeats the lookup, and a failure is ignored, leaving the fallback row.
	 */
	private void requestPoi(String poiId){
		PoiRequest request = new PoiRequest(getContext(), poiId) {
			@Override
			protected void onFailedPoiRequest(RequestResult r) {
				//do nothing
			}
			
			@Override
			protected void onPoiRequest(PointOfInterest poi, List<Promo> promos) {
				if (poi != null) {
					notifyDataSetChanged();
				}
			}
		};
		
		request.execute(false);
	}

	@Override
	public void onClick(View v) {
		String poiId = (String) v.getTag();
		// The isBarry id opens a message screen for a fixed user id and name; the footprint id and
		// null tags do nothing; any other id opens the place detail screen.
		if ("000000000000000000000002".equals(poiId)) {
			SendMessageActivity.openActivity(getContext(), "549404d5b0dcfae0f5677236", "Vojo BarryDog", true);
		}else if(!"000000000000000000000003".equals(poiId) && poiId != null){
			PoiDetailActivity.openActivity(getContext(), poiId);
		}
	}

}
