/*
 * Caches Friend objects by id in memory. get reads through to Friend.getById, and load fetches a
 * user from the server in the background, optionally broadcasting the name it gets. A shared list
 * of pending ids keeps a second request for the same id from starting while one is still running.
 */
package es.valridor.vojo.model;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.requests.UserInfoRequest;

import java.util.ArrayList;
import java.util.List;

public class People {

	/**
	 * Holds at most 75 friends, counted as entries; the least recently used entry is evicted
	 * first.
	 */
	private static LruCache<String, Friend> people = new LruCache<String, Friend>(75);
	
	private static List<String> friendQuery = new ArrayList<String>();
	
	public static Friend get(String id){
		return get(id, false);
	}
	
	/**
	 * With reload true the cache is skipped. A null lookup is not cached, so the next call tries
	 * again.
	 */
	public static Friend get(String id, boolean reload){
		
		Friend f = reload ? null : people.get(id);
		
		if (f==null){
			
			f = Friend.getById(id);
			
			if (f!=null)
				people.put(id, f);
			
		}

		return f;
		
	}
	
	public static void load(final Context c, final String id, final boolean broadcast){
		
		// The id stays in friendQuery until onAfterRequest removes it.
		if (!friendQuery.contains(id)){
			friendQuery.add(id);
			new UserInfoRequest(c, id){

				@Override
				protected void onSuccess(Friend f) {
					// Friends with an empty name are broadcast but not cached.
					if (!TextUtils.isEmpty(f.name))
						people.put(f._id, f);
					if (broadcast)
						Friend.broadcast(c, f._id, f.name);
				}
				
				@Override
				protected void onFailed(RequestResult result){
					// Only a 404 broadcasts an empty name; other failures broadcast nothing.
					if (result!=null && result.errorCode==404)
						if (broadcast)
							Friend.broadcast(c, id, "");
				}
				
				@Override
				protected void onAfterRequest(){
					super.onAfterRequest();
					friendQuery.remove(id);
				}
				
			}.execute(false);
		}
		
	
	}
	
}
