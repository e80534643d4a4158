/*
 * Announces that a like was set or removed, for either a point of interest or a stage, to
 * receivers registered with getBroadcastFilter. Both kinds share one action, so a receiver tells
 * them apart by which id extra is present, and reads the like state from
 * INTENT_BROADCAST_EXTRA_LIKE.
 */
package es.valridor.vojo.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class Like {
	
	// ---------- Broadcast ----------
	private static final String INTENT_BROADCAST_ACTION_LIKE_SENT = "Like.bc.action";
	public static final String INTENT_BROADCAST_EXTRA_LIKE_POI_ID = "Like.bc.ex.poiid";
	public static final String INTENT_BROADCAST_EXTRA_LIKE_STAGE_ID = "Like.bc.ex.stageid";
	public static final String INTENT_BROADCAST_EXTRA_LIKE = "Like.bc.ex.like";
	
	/**
	 * Only the POI id extra is set, so a receiver reading the stage id gets null.
	 */
	public static void broadcastPoi(Context c, String poiId, boolean like) {
		Intent i = new Intent(INTENT_BROADCAST_ACTION_LIKE_SENT);
		i.putExtra(INTENT_BROADCAST_EXTRA_LIKE_POI_ID, poiId);
		i.putExtra(INTENT_BROADCAST_EXTRA_LIKE, like);
		c.sendBroadcast(i);
	}
	
	/**
	 * Only the stage id extra is set, so a receiver reading the POI id gets null.
	 */
	public static void broadcastStage(Context c, String stageId, boolean like) {
		Intent i = new Intent(INTENT_BROADCAST_ACTION_LIKE_SENT);
		i.putExtra(INTENT_BROADCAST_EXTRA_LIKE_STAGE_ID, stageId);
		i.putExtra(INTENT_BROADCAST_EXTRA_LIKE, like);
		c.sendBroadcast(i);
	}
	
	public static IntentFilter getBroadcastFilter() {
		return new IntentFilter(INTENT_BROADCAST_ACTION_LIKE_SENT);
	}
	
}
