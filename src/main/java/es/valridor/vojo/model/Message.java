/*
 * Models a chat message that arrives as server JSON, is stored in the MESSAGES table and travels
 * between components as a Parcelable. save inserts the row and then inserts or updates a
 * per-conversation summary in LAST_MESSAGE, keyed by the other user. broadcast saves a batch,
 * returns the unread count and announces the batch with an intent that receivers match with
 * getBroadcastFilter and unpack with toMyObjects. The static list methods read messages back,
 * either per conversation partner or for one user.
 */
package es.valridor.vojo.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import es.valridor.vojo.VServer;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.db.WritableDatabaseHelper;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message implements Parcelable, Comparator<Message> {

	public long id;
	public String messageId;
	public String from;
	public String to;
	public String text;
	public String image;
	public double lat;
	public double lng;
	public int status;
	public Date date;

	/**
	 * Stored in the status column; listAllByUniqueUser maps the isnew flag onto these same two
	 * values.
	 */
	public static final int NEW = 0;
	public static final int READ = 1;

	private static final String TAG = Message.class.toString();

	public static final String INTENT_BROADCAST_EXTRA_MESSAGES = "Message.bc.ex.msg";

	private static final String INTENT_BROADCAST_ACTION_MESSAGE_SENT = "Message.bc.action";

	/**
	 * Matches messages the user sent or received, newest first; the limit is bound as a string
	 * parameter.
	 */
	private static final String QUERY_BY_USER = "SELECT DISTINCT id, messageId, fromId, toId, facebookId, text, image, "
					+ "lat, lng, status, time "
					+ "FROM MESSAGES WHERE fromId=? OR toId=? ORDER BY time DESC LIMIT ?";
	
	/**
	 * Gives one summary row per conversation, oldest first; the userId column is selected but
	 * never read.
	 */
	private static final String QUERY_BY_UNIQUE_USER = "SELECT DISTINCT fromId, userId, text, time, isnew"
					+ " FROM LAST_MESSAGE ORDER BY time";

	private String imageUrl;

	public static final Message[] EMPTY_ARRAY = new Message[0];

	/**
	 * id -1 marks a message not yet stored; missing keys read as empty strings, and lat and lng
	 * stay 0 when no location object is present.
	 */
	public Message(JSONObject json) {
		this.id = -1;
		this.messageId = json.optString("_id");
		this.from = json.optString("from");
		this.to = json.optString("to");
		this.text = json.optString("text");
		this.image = json.optString("image");
		JSONObject location = json.optJSONObject("location");
		if (location != null) {
			this.lat = location.optDouble("lat");
			this.lng = location.optDouble("lng");
		}
		this.status = Message.NEW;
		this.date = VojoUtil.mongoDateFormater(json.optString("creation"));
	}

	public Message(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("id"));
		this.messageId = cursor.getString(cursor.getColumnIndex("messageId"));
		this.from = cursor.getString(cursor.getColumnIndex("fromId"));
		this.to = cursor.getString(cursor.getColumnIndex("toId"));
		this.text = cursor.getString(cursor.getColumnIndex("text"));
		this.image = cursor.getString(cursor.getColumnIndex("image"));
		this.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		this.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
		this.status = cursor.getInt(cursor.getColumnIndex("status"));
		// time holds epoch milliseconds, as written by save.
		this.date = new Date(cursor.getLong(cursor
				.getColumnIndex("time")));
	}

	public Message() {

	}
	
	/**
	 * Field order must match writeToParcel exactly; imageUrl is not parcelled and is rebuilt on
	 * demand.
	 */
	public Message(Parcel in) {

		this.id = in.readLong();
		this.messageId = in.readString();
		this.from = in.readString();
		this.to = in.readString();
		this.text = in.readString();
		this.image = in.readString();
		this.lat = in.readDouble();
		this.lng = in.readDouble();
		this.status = in.readInt();
		this.date = new Date(in.readLong());
	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getImageURL(){
		// Computed once from image; a later change to image does not refresh the cached URL.
		if (imageUrl==null)
			imageUrl = VServer.staticFile(image);
		return this.imageUrl;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(messageId);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(text);
		dest.writeString(image);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeInt(status);
		// date must be set before parcelling, because getTime is called on it directly.
		dest.writeLong(date.getTime());
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

	};
	
	/**
	 * Shallow copy: the Date object is shared with the source message.
	 */
	public Message(Message m){
		this.id=m.id;
		this.messageId=m.messageId;
		this.from=m.from;
		this.to=m.to;
		this.text=m.text;
		this.date=m.date;
		this.image=m.image;
		this.lat=m.lat;
		this.lng=m.lng;
		this.status=m.status;
		this.imageUrl=m.imageUrl;
	}

	public boolean save(Context c) {

		// Empty strings replace nulls on this object itself before the insert.
		text = text == null ? "" : text;
		image = image == null ? "" : image;

		ContentValues values = new ContentValues();
		values.put("messageId", messageId);
		values.put("fromId", from);
		values.put("toId", to);
		values.put("text", text);
		values.put("image", image);
		values.put("lat", lat);
		values.put("lng", lng);
		// Messages sent by the current user are always stored as READ.
		values.put("status", isOwner(c, this) ? READ : status);
		values.put("time", date.getTime());
		
		SQLiteDatabase db = WritableDatabaseHelper.getInstance()
				.getWritableDatabase();

		long id;
		String usr = from;
		boolean isNew = true;

		try {
			id = db.insertOrThrow("MESSAGES", null, values);
		} catch (Throwable e) {
			return false;
		}

		// Afegim el missatge enviat a la llista de missatges (LISTAR
		// CONVERSA).
		if (isOwner(c, this)) {
			usr = to;
			isNew = false; // La conversa directa te estat llegit.
		}

		updateConversation(c, usr, messageId, text, date.getTime(), isNew);

		this.id = id;
		// The return value depends only on the MESSAGES insert; the result of updateConversation
		// is ignored.
		return id >= 0;
	}

	/**
	 * Overwrites every field in place, so other holders of this reference see the new values.
	 */
	public void update(Message m) {

		this.id = m.id;
		this.messageId = m.messageId;
		this.from = m.from;
		this.to = m.to;
		this.text = m.text;
		this.date = m.date;
		this.image = m.image;
		this.lat = m.lat;
		this.lng = m.lng;
		this.status = m.status;
		this.imageUrl = m.imageUrl;
	}

	/**
	 * Returns the number of saved messages that were not sent by the current user: with three
	 * messages, two saved and one of those sent by the user, it returns 1. The intent is sent if
	 * at least one save succeeded, and it carries the whole array, including messages that failed
	 * to save.
	 */
	public static int broadcast(Context c, Message[] messages) {

		int saved = 0;
		int unread = 0;
		String user = VojoPrefs.getUserId(c);

		for (Message m : messages) {
			if (m.save(c)) {
				saved++;
				if (!m.from.equals(user))
					unread++;
			}
		}

		if (saved > 0) {
			Intent i = new Intent(INTENT_BROADCAST_ACTION_MESSAGE_SENT);
			i.putExtra(INTENT_BROADCAST_EXTRA_MESSAGES, messages);
			c.sendBroadcast(i);
		}

		return unread;
	}

	public static IntentFilter getBroadcastFilter() {
		return new IntentFilter(INTENT_BROADCAST_ACTION_MESSAGE_SENT);
	}

	/**
	 * Update first and insert only when no row matched: the first message from user X inserts X's
	 * row, and later ones overwrite it. Errors are logged and give false.
	 */
	private static boolean updateConversation(Context c, String from, String messageId, String text, long time,
			boolean isNew) {

		ContentValues values = new ContentValues();
		values.put("fromId", from);
		values.put("lastMessage", messageId);
		values.put("time", time);
		values.put("text", TextUtils.isEmpty(text) ? "" : text);
		values.put("isnew", isNew ? 1 : 0);

		SQLiteDatabase db = WritableDatabaseHelper.getInstance()
				.getWritableDatabase();

		long id = 0;

		try {
			id = db.update("LAST_MESSAGE", values, "fromId = ?",
					new String[] { from });
			if (id == 0) {
				id = db.insertOrThrow("LAST_MESSAGE", null, values);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error updaing conversation");
		}

		return id > 0;
	}

	/**
	 * A null response gives null. A "to" value that is not an array gives one message. An array
	 * gives one copy per recipient that differs only in to: ["a","b"] yields two messages. An
	 * empty array gives an empty result.
	 */
	public static Message[] parseSendMessageResponse(JSONObject json) {

		if (json == null) {
			return null;
		}

		JSONArray tos = json.optJSONArray("to");

		if (tos == null) {
			return new Message[] { new Message(json) };
		}

		Message[] messages = new Message[tos.length()];
		Message original = null;

		for (int i = 0; i < tos.length(); i++) {
			// The template is parsed once, at the first index, and then copied for each recipient.
			if (i == 0) {
				original = new Message(json);
				original.to = "";
			}

			messages[i] = new Message(original);
			messages[i].to = tos.optString(i);
		}

		return messages;
	}

	public static List<Message> listAllByUniqueUser() {

		Cursor cursor = null;
		List<Message> messages = new ArrayList<Message>();

		try {

			cursor = WritableDatabaseHelper.getInstance().getWritableDatabase().rawQuery(QUERY_BY_UNIQUE_USER,
					null);

			while (cursor.moveToNext()) {
				// Builds partial messages holding only sender, text, status and date; id stays 0
				// and messageId stays null.
				Message m = new Message();
				m.from = cursor.getString(cursor.getColumnIndex("fromId"));
				m.text = cursor.getString(cursor.getColumnIndex("text"));
				m.status = cursor.getInt(cursor.getColumnIndex("isnew")) == 1 ? Message.NEW
						: Message.READ;

				long time = cursor.getLong(cursor.getColumnIndex("time"));
				// A stored time of 0 becomes a null date, which compare sorts after every dated
				// message.
				m.date = time == 0 ? null : new Date(time);

				messages.add(m);
			}

		} catch (Throwable e) {
			Log.e(TAG, "Error while getAllByUniqueUser", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	public static List<Message> listAllByUser(String userId, int limit) {

		Cursor cursor = null;
		List<Message> messages = new ArrayList<Message>();
		SQLiteDatabase db = WritableDatabaseHelper.getInstance().getWritableDatabase();

		try {

			cursor = db.rawQuery(QUERY_BY_USER,
					new String[] { userId, userId, Integer.toString(limit) });

			while (cursor.moveToNext()) {
				Message m = new Message(cursor);
				messages.add(m);
			}

		} catch (Throwable e) {
			Log.e(TAG, "Error while getAllByUser", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return messages;
	}

	/**
	 * Clears the isnew flag in LAST_MESSAGE only, leaving the status column in MESSAGES untouched.
	 * Returns true when a row was updated; an exception gives false.
	 */
	public static boolean markUserMessagesAsRead(Context c, String from) {

		long id = -1;
		SQLiteDatabase db = WritableDatabaseHelper.getInstance()
				.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("isnew", 0);

		try {

			id = db.update("LAST_MESSAGE", values, "fromId = ?",
					new String[] { from });

		} catch (Exception e) {}

		return id > 0;
	}

	public static boolean isOwner(Context c, Message m) {
		return VojoApp.isOwner(m.from);
	}
	
	/**
	 * Copies a Parcelable array, such as the broadcast extra, into a Message array. arraycopy
	 * throws ArrayStoreException if any element is not a Message. Null or empty input returns the
	 * shared EMPTY_ARRAY.
	 */
	public static Message[] toMyObjects(Parcelable[] parcelables) {
		
		Message[] objects;
		
		if (parcelables==null || parcelables.length==0)
			objects = EMPTY_ARRAY;
		else{
			objects = new Message[parcelables.length];
			System.arraycopy(parcelables, 0, objects, 0, parcelables.length);
		}
		
		return objects;
		
	}

	/**
	 * The arguments are compared in reverse, giving newest first. A null date sorts after a
	 * non-null one, and two null dates are equal.
	 */
	@Override
	public int compare(Message lhs, Message rhs) {

		if (lhs.date==null)
			return rhs.date==null ? 0 : 1;
		
		if (rhs.date==null)
			return -1;
		
		return rhs.date.compareTo(lhs.date); 
	}

}
