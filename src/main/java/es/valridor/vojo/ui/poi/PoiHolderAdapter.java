/*
 * Lists holders that each wrap either a point of interest or a friend, and both kinds share one
 * cell_poi layout. getView dispatches on the kind of holder. For a poi it loads local data once
 * and starts one server request per holder; the reply marks promo pois, sorts the shared list
 * again and redraws. The holder flags loaded, querying and refreshed carry this state between
 * getView calls, and sort keeps promo pois first, then the nearest entries.
 */
package es.valridor.vojo.ui.poi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.PoiRequest;
import es.valridor.vojoapp.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiHolderAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * This is the list passed to the constructor, kept by reference, so sort reorders the caller's
	 * list as well.
	 */
	List<PoiHolder> holderList;
	
	
	public PoiHolderAdapter(Context context, List<PoiHolder> list)
	{		
		this.inflater = LayoutInflater.from(context);
		holderList = list;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) 
	{
		if(convertView==null)
			convertView = inflater.inflate(R.layout.cell_poi, parent, false);
		PoiHolder p = (PoiHolder)getItem(position);
		if(p.isPoi())
			processPoi(position, convertView, parent, p);
		else if (p.isPerson())
			processPerson(position, convertView, parent, p);
		
		return convertView;
		
		
	}

	private void processPoi(int position, View convertView, final ViewGroup parent, final PoiHolder holder) 
	{
		PointOfInterest poi = holder.getPoi();
		
		if(!holder.loaded)
		{//if its the 1st time we show a poi, load it to memory of object
			poi.loadServerInfo();
			holder.loaded = true;
		}
		
		// At most one request is in flight per holder: querying blocks repeats while a reply is
		// pending, and refreshed stops them after a success. A failure only clears querying, so
		// the request is tried again the next time the row is drawn.
		if(!holder.refreshed && !holder.querying)
		{
			PoiRequest req = new PoiRequest(convertView.getContext(), poi) 
			{
				@Override
				protected void onPoiRequest(PointOfInterest poi, List<Promo> promos)
				{
					holder.refreshed = true;
					holder.querying = false;
					// A poi with any promo gets the star, which both shows the offer badge and
					// moves the poi up in sort.
					if(promos.size()>0)
					{
						holder.star = true;
						PoiHolderAdapter.this.sort();
					}
					PoiHolderAdapter.this.notifyDataSetChanged();
				}

				@Override
				protected void onFailedPoiRequest(RequestResult result) 
				{
					holder.querying = false;
				}
			};
				
			holder.querying = true;
			req.execute(false);
		}
		
	
		TextView title = (TextView)convertView.findViewById(R.id.cell_title);
		TextView subtitle = (TextView)convertView.findViewById(R.id.cell_subtitle);
		ImageView iconImage = (ImageView)convertView.findViewById(R.id.cell_image);
		View statusBar = convertView.findViewById(R.id.status_bar);
		
		// The badge shows when the server reported promos or when the poi itself reports a promo.
		convertView.findViewById(R.id.cell_offer).setVisibility(holder.star || poi.isPromo() ? View.VISIBLE : View.GONE);
			
		title.setText(poi.name);
		// A negative distance means none is known, so only the category is shown; otherwise the
		// category and kilometres fill the poi_subtitle string.
		subtitle.setText(poi.getDistance()<0 ? poi.getCategoryName() : convertView.getContext().getString(R.string.poi_subtitle, poi.getCategoryName(), VojoUtil.toKilometers(poi.getDistance())));
		statusBar.setVisibility(View.VISIBLE);
		TextView rating = ((TextView)convertView.findViewById(R.id.cell_likes)); 
		TextView comments = ((TextView)convertView.findViewById(R.id.cell_comments));
		rating.setText(poi.getRatting());
		comments.setText(Long.toString(poi.ncomments));
		// The category icon stays in place until the thumbnail loads.
		Picasso.with(iconImage.getContext()).load(PointOfInterest.getThumbnail(poi.id)).placeholder(poi.getCategoryResource(true)).into(iconImage);
		
	}
	
	private void processPerson(int position, View convertView, final ViewGroup parent, PoiHolder holder) 
	{
		Friend f = holder.getPerson();
		
		TextView title = (TextView)convertView.findViewById(R.id.cell_title);
		TextView subtitle = (TextView)convertView.findViewById(R.id.cell_subtitle);
		ImageView iconImage = (ImageView)convertView.findViewById(R.id.cell_image);
		View statusBar = convertView.findViewById(R.id.status_bar);
		
		convertView.findViewById(R.id.cell_offer).setVisibility(View.GONE);
			
		title.setText(f.name==null ? convertView.getContext().getString(R.string.unknown) : f.name);
		// The category slot is left empty for people; the distance comes from the holder, which
		// stays 0 unless updateLocation set it.
		final String sub = convertView.getContext().getString(R.string.poi_subtitle, "", VojoUtil.toKilometers(holder.distance));
		subtitle.setText(sub);
		statusBar.setVisibility(View.GONE);
		Picasso.with(iconImage.getContext()).load(f.avatarURL()).placeholder(R.drawable.message_profile_pic).into(iconImage);
			
	}
	
	
	/**
	 * Sorts holderList in place; callers have to notify the adapter afterwards, as the request
	 * callback does.
	 */
	public void sort()
	{
		Collections.sort(holderList, new Comparator<PoiHolder>()
		{
			@Override
			public int compare(PoiHolder lhs, PoiHolder rhs) 
			{			
				// A promo poi comes before any entry that is not a promo poi. Otherwise
				// entries go by ascending distance, so 300 comes before 1200.
				boolean lp = lhs.isPoi() && lhs.isPromo();
				boolean rp = rhs.isPoi() && rhs.isPromo();
				return (lp!=rp)
						? (lp ? -1 : 1 )
						: (lhs.distance<rhs.distance ? -1 : (lhs.distance==rhs.distance ? 0 : 1));
			}
		});
	}
	
	
	@Override
	public int getCount() 
	{
		return holderList==null ? 0 : holderList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return holderList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
		

}
