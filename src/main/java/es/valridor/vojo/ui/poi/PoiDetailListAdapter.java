/*
 * Feeds an expandable list that shows one point of interest in five fixed groups: offers, contact
 * info, description, people checked in here, and comments. getChildrenCount decides how many rows
 * each group shows, and it loads and sorts the promos for the current poi the first time the
 * offers group is counted. getChildView hands each row to a builder for its group, and each
 * builder reads its data back through getChild. The promos list is shared state: setPoi drops it
 * so the next count reloads it. Comments come in from outside through addComment or insertComment,
 * which merge by id, and taps on the people avatars open the matching profile.
 */
package es.valridor.vojo.ui.poi;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.lib.lang.TString;
import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.VojoActivity;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Comment;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.ui.profile.ProfileActivity;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiDetailListAdapter extends BaseExpandableListAdapter implements View.OnClickListener 
{
	/**
	 * Group positions double as child view types (see getChildType), so they must stay 0..4 to
	 * match getGroupCount.
	 */
	public static final int GROUP_OFFER 	= 0;
	public static final int GROUP_INFO 		= 1;
	public static final int GROUP_DESCRIPTION = 2;
	public static final int GROUP_PEOPLE 	= 3;
	public static final int GROUP_COMMENTS	= 4;
	
	private VojoActivity	activity;
	private LayoutInflater 	inflater;
	private PointOfInterest poi;
	
	/**
	 * Stays null until getChildrenCount(GROUP_OFFER) loads it; setPoi sets it back to null.
	 */
	public List<Promo> promos;
	/**
	 * Null until the first comment arrives; the count and child lookups treat null as an empty
	 * group.
	 */
	public List<Comment> comments;
	
	public PoiDetailListAdapter(VojoActivity act, PointOfInterest poi)
	{
		this.activity = act;
		this.poi = poi;
		this.inflater = act.getLayoutInflater();
	}	
	
	/**
	 * Only the promos are dropped, so the offers of the new poi are fetched on the next count;
	 * comments are kept as they are.
	 */
	public void setPoi(PointOfInterest poi)
	{
		this.poi = poi;
		if(promos!=null)
		{
			promos.clear();
			promos = null;
		}
	}

    public Promo getPromo(int childPosition)
    {
        return promos==null ? null : promos.get(childPosition);
    }
	
	
	/**
	 * Merges by id: a comment with a matching id is updated in place and nothing is redrawn,
	 * otherwise the comment is appended at the end and the list refreshed. insertComment works the
	 * same way but puts new comments at the top.
	 */
	public void addComment(Comment c)
	{
		boolean found = false;
		if(comments==null)
			comments=new ArrayList<Comment>();
		for(Comment old: comments)
			if(old.id.equals(c.id))
			{
				found = true;
				old.update(c);
				break;
			}
		if(!found)
		{
			comments.add(c);
			notifyDataSetChanged();
		}
		
	}
	
	public void insertComment(Comment c)
	{
		boolean found = false;
		if(comments==null)
			comments=new ArrayList<Comment>();
		for(Comment old: comments)
			if(old.id.equals(c.id))
			{
				found = true;
				old.update(c);
				break;
			}
		if(!found)
		{
			comments.add(0,c);
			notifyDataSetChanged();
		}
		
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		Object res = null;
		switch(groupPosition)
		{
			case GROUP_OFFER:
				res = promos.get(childPosition); 
				break;
			case GROUP_PEOPLE: 
			{
				String p ="";
				// Any failure while reading poi.people, such as a position past its end, leaves p
				// as the empty string.
				try
				{
					p = poi.people.get(childPosition);
				}
				catch(Exception e)
				{
				
				}
				res = p;
				break;
			}
			case GROUP_INFO:
				// The info row gets the whole poi, because getPoiDataView reads several of its
				// fields.
				res = poi;
				break;
			case GROUP_DESCRIPTION:
				res = poi.description;
				break;
			case GROUP_COMMENTS:
				res = comments==null ? null : comments.get(childPosition);
				break;
		}
		return res;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// hasStableIds returns false, so every child reports 0.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View v = null;
		switch(groupPosition)
		{
			case GROUP_OFFER:
				v = getOffersView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
			case GROUP_PEOPLE:
				v = getHereAndNowView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
			case GROUP_INFO:
				v = getPoiDataView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
			case GROUP_DESCRIPTION:
				v = getDescriptionView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
			case GROUP_COMMENTS:
				v = getCommentsView(groupPosition, childPosition, isLastChild, convertView, parent);
				break;
		
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) 
	{
		int n = 0;
		switch(groupPosition)
		{
			case GROUP_OFFER:
				// Promos are loaded once per poi here, so this count must run before getChild or
				// getOffersView read the offers.
				if(promos==null)
				{
					promos = Promo.listByPoi(this.poi.id);
					// Sorts by descending type, then by earlier end time. Within one type, a promo
					// ending at 10:00 against one ending at 10:30 gives (time-from)/60000 = -30,
					// so the 10:00 one comes first; end times less than a minute apart divide to 0
					// and count as equal.
					Collections.sort(promos, new Comparator<Promo>() {

						@Override
						public int compare(Promo lhs, Promo rhs) 
						{
							int diff = rhs.type-lhs.type;
							if(diff==0) {
                                long time = lhs.to.getTime();
                                long from = rhs.to.getTime();
                                diff = Long.valueOf((time-from)/60000).intValue();
                            }
							return diff;
						}

					});
				}
				n=promos.size(); //the number of offers to show
				break;
			case GROUP_PEOPLE:
				n=1;//show one element with 4 friend on it
				break;
			// Info and description show a single row only when there is something to show, so an
			// empty group takes no space.
			case GROUP_INFO:
				n=poi.hasInfo() ? 1 : 0;
				break;
			case GROUP_DESCRIPTION:
				n = TextUtils.isEmpty(poi.description) ? 0 : 1;
				break;
			case GROUP_COMMENTS:
				n=comments==null ? 0 : comments.size();
				break;
		}
		return n;
	}

	@Override
	public int getGroupType (int groupPosition)
	{
		// Groups before GROUP_PEOPLE (offers, info, description) are type 0 and get a bare
		// placeholder View as header; people and comments are type 1 and use the group_header
		// layout. getGroupTypeCount must match these two values.
		return groupPosition < GROUP_PEOPLE ? 0 : 1;
	}
	
	@Override
	public int getGroupTypeCount ()
	{
		return 2;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) 
	{
		// Because headers are recycled by type, a reused convertView is already the right kind, so
		// the TextView casts below only ever meet the two type-1 groups.
		if(convertView==null)
			if(getGroupType(groupPosition)==0)
				convertView = new View(this.activity);
			else
				convertView = inflater.inflate(R.layout.group_header, parent, false);
		
		switch(groupPosition)
		{
			case GROUP_PEOPLE:
				((TextView) convertView).setText(R.string.header_poi_group_here);
				break;
			case GROUP_COMMENTS:
				((TextView) convertView).setText(R.string.header_poi_group_comments);
				break;
		}
		return convertView;
		
		
	}

	
	@Override
	public int getGroupCount() 
	{
		// Fixed at five, one per GROUP_ constant.
		return 5;
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		// Only comment and offer rows react to selection; the other groups only display data.
		return groupPosition==GROUP_COMMENTS || groupPosition ==GROUP_OFFER;
	}


	@Override
	public Object getGroup(int groupPosition) 
	{
		// Every group maps to the same poi.
		return poi;
	}
	
	@Override
	public int getChildType (int groupPosition, int childPosition)
	{
		// Each group recycles only its own row layout; getChildTypeCount returns getGroupCount, so
		// all five values are valid types.
		return groupPosition;
	}

	@Override
	public int getChildTypeCount ()
	{
		return getGroupCount();
	}
	
	
	private View getDescriptionView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		// The text is passed through TString.wikiformat and then parsed as HTML before it is
		// shown.
		String text = (String)this.getChild(groupPosition, childPosition);
		if(convertView==null)
			convertView = inflater.inflate(R.layout.cell_description, parent,false);
		((TextView)convertView.findViewById(R.id.text)).setText( Html.fromHtml(TString.wikiformat(text)));
		return convertView;
	}

	private View getCommentsView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		Comment comment = (Comment)this.getChild(groupPosition, childPosition);
		
		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.cell_comments, parent,false);
		}
		
		RemoteImageView image = (RemoteImageView)convertView.findViewById(R.id.profilePicture);
		image.setBackgroundUrl(comment.getUserPicture(), R.drawable.default_user_avatar);
		
		((TextView)convertView.findViewById(R.id.userName)).setText(comment.userName);
		((TextView)convertView.findViewById(R.id.comment)).setText(comment.text);
		((TextView)convertView.findViewById(R.id.date)).setText(VojoUtil.humanFullDate(activity, comment.time));
		((TextView)convertView.findViewById(R.id.likes)).setText(Integer.toString(comment.nlikes));
		
		
		return convertView;
	}
	

	private View getPoiDataView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		if(convertView==null)
			convertView = inflater.inflate(R.layout.cell_poi_info, parent,false);
	
		// Phone, address and schedule each hide their whole row when the value is empty, so a poi
		// with only an address shows a single line.
		int visibility = View.GONE;
		
		visibility = TextUtils.isEmpty(poi.firstPhone()) ? View.GONE : View.VISIBLE;
		convertView.findViewById(R.id.poi_info_layout_phone).setVisibility(visibility);
		((TextView)convertView.findViewById(R.id.phoneText)).setText(poi.firstPhone());
		
		visibility = TextUtils.isEmpty(poi.address) ? View.GONE : View.VISIBLE;
		convertView.findViewById(R.id.poi_info_layout_address).setVisibility(visibility);
		((TextView)convertView.findViewById(R.id.addressText)).setText(poi.address);
		
		String schedule = poi.getSchedule(convertView.getContext());
		visibility = TextUtils.isEmpty(schedule) ? View.GONE : View.VISIBLE;
		convertView.findViewById(R.id.poi_info_layout_schedule).setVisibility(visibility);
		((TextView)convertView.findViewById(R.id.timeText)).setText(schedule);
		
		return convertView;
	}

	private View getOffersView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		
		if(convertView==null)
			convertView = inflater.inflate(R.layout.cell_poi_offer, parent,false);
		
		Promo promo = (Promo)this.getChild(groupPosition, childPosition);
		convertView.findViewById(R.id.offer_bg).setBackgroundResource(promo.getBackgroundResource());
		((ImageView)convertView.findViewById(R.id.offer_icon)).setImageResource(promo.getIcon());
		((TextView)convertView.findViewById(R.id.offer_title)).setText(promo.title);
		((TextView)convertView.findViewById(R.id.offer_subtitle)).setText(promo.getSubtitle(convertView.getContext()));
		
		return convertView;
	}

	/**
	 * Binds slot n of the people list to one avatar. The person's entry goes into the view tag for
	 * onClick, and slots past the end of the list become INVISIBLE, so the four-slot row keeps its
	 * layout space.
	 */
	private void setImage(View root, int resource, List<String> people, int imageViewResource, int n)
	{
		boolean doit;
		RemoteImageView image = (RemoteImageView)root.findViewById(imageViewResource);
		doit = people!=null && people.size()>n;
		if(doit)
		{
			image.setTag(people.get(n));
			image.setBackgroundUrl(Friend.avatar(people.get(n)), R.drawable.default_user_avatar);
		}
		image.setVisibility(doit ? View.VISIBLE : View.INVISIBLE);	
	}
	
	private View getHereAndNowView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		// Click listeners are attached only when the layout is first inflated; recycled rows keep
		// them, and the tag set by setImage decides which profile opens.
		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.cell_poi_here_and_now_people, parent,false);
			convertView.findViewById(R.id.poi_here_people1).setOnClickListener(this);
			convertView.findViewById(R.id.poi_here_people2).setOnClickListener(this);
			convertView.findViewById(R.id.poi_here_people3).setOnClickListener(this);
			convertView.findViewById(R.id.poi_here_people4).setOnClickListener(this);
		}
		
		setImage(convertView, R.id.poi_here_people1, poi.people, R.id.poi_here_people1, 0);
		setImage(convertView, R.id.poi_here_people2, poi.people, R.id.poi_here_people2, 1);
		setImage(convertView, R.id.poi_here_people3, poi.people, R.id.poi_here_people3, 2);
		setImage(convertView, R.id.poi_here_people4, poi.people, R.id.poi_here_people4, 3);
		
		// Shows how many check-ins are not among the listed people: with ncheckins 7 and 3 people
		// listed the label reads "+4", while zero or less leaves it blank.
		String hereCount = "";
		int n = poi.ncheckins-poi.people.size();
		if(n>0) hereCount="+"+n;
		TextView tv = (TextView)convertView.findViewById(R.id.poi_here_count);
		tv.setText(hereCount);
		
		// The row's action view is always hidden in this group.
		View v = convertView.findViewById(R.id.cell_action);
		v.setVisibility(View.INVISIBLE);
		
		
		return convertView;
	}

	@Override
	public void onClick(View v) 
	{
		// The tag holds the person entry set by setImage; a view without a tag does nothing.
		Object o = v.getTag();
		
		if(o!=null)
			ProfileActivity.openActivity(v.getContext(), o.toString());
	}
	
}
