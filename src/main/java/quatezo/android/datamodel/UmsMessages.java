/*
 * Keeps an in-memory collection of UmsMessage objects, both in order and indexed by message id,
 * and syncs it with a server response and a content-provider table. The constructor fills it from
 * a ResponseDataList, read() replaces it with the stored rows, and write() replaces the stored
 * rows with it. The add, remove and read calls report changes through Data.onUmsChanged. Both
 * collections must always be changed together so that lookups and iteration agree.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.service.ResponseDataList;

public class UmsMessages {
	private static final String LOG_TAG = "UmsMessages";
	/**
	 * Keeps insertion order, and write() stores the rows in this order.
	 */
	private ArrayList<UmsMessage> mMessageList = new ArrayList<UmsMessage>();
	/**
	 * Indexes the same objects by message id for exists, getByMessageId and duplicate checks.
	 */
	private ConcurrentHashMap<String, UmsMessage> mMessageMap = new ConcurrentHashMap<String, UmsMessage>();

	public UmsMessages() {
	}

	/**
	 * Builds one UmsMessage per response entry. Entries without a type or flag get "UNKNOWN".
	 * Unlike _add, this skips the duplicate check: a repeated id adds a second list entry but
	 * overwrites the map entry.
	 */
	public UmsMessages(ResponseDataList responseDataList) {
		for (int ix = 0; ix < responseDataList.length(); ix++) {
			String messageTypeAsString = responseDataList.getValueAtIndexOrDefault(ix, "messageType", "UNKNOWN");
			UmsMessage.MessageType messageType = UmsMessage.getTypeFromString(messageTypeAsString);
			UmsMessage umsMessage = new UmsMessage(messageType);

			umsMessage.setMessageId(responseDataList.getValueAtIndex(ix, "id"));
			umsMessage.setPeerName(responseDataList.getValueAtIndex(ix, "peerName"));
			umsMessage.setPeerUri(responseDataList.getValueAtIndex(ix, "peerUri"));
			umsMessage.setContentUri(responseDataList.getValueAtIndex(ix, "contentUri"));
			umsMessage.setIsIncoming(responseDataList.getBoolValueAtIndex(ix, "incoming"));
			umsMessage.setCreatedOn(responseDataList.getISO8601TimeAtIndex(ix, "createdOn"));
			umsMessage.setDuration(responseDataList.getIntValueAtIndex(ix, "duration"));
			umsMessage.setPages(responseDataList.getIntValueAtIndex(ix, "pages"));
			umsMessage.setFlag(responseDataList.getValueAtIndexOrDefault(ix, "messageFlag", "UNKNOWN"));
			umsMessage.setUserId(responseDataList.getValueAtIndex(ix, "userId"));

			mMessageList.add(umsMessage);
			mMessageMap.put(umsMessage.getMessageId(), umsMessage);
		}
		// Logs both sizes because a repeated id makes them differ, for example three entries with
		// two distinct ids give list=3 map=2.
		ClientLog.v(LOG_TAG, "Ums constructor: list=" + mMessageList.size() + " map=" + mMessageMap.size());
	}

	/**
	 * test if given messageId is in the list
	 */
	public boolean exists(String messageId) {
		return mMessageMap.containsKey(messageId);
	}

	public UmsMessage getByMessageId(String messageId) {
		UmsMessage umsMessage = mMessageMap.get(messageId);
		return umsMessage;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public UmsMessages clear() {
		mMessageList.clear();
		mMessageMap.clear();
		return this;
	}

	/**
	 * Shared by add and addWithoutListener. The flag only decides whether Data.onUmsChanged fires.
	 */
	private void _add(UmsMessage ums, boolean listener) {
		// A message whose id is already present is logged and dropped, so the list and map stay
		// the same size.
		if (mMessageMap.containsKey(ums.getMessageId())) {
			ClientLog.e(LOG_TAG, "add ums already in list: messsageId=" + ums.getMessageId());
			return;
		}
		mMessageList.add(ums);
		mMessageMap.put(ums.getMessageId(), ums);
		if (listener) {
			Data.onUmsChanged();
		}
	}

	public void add(UmsMessage ums) {
		_add(ums, true);
	}

	public void addWithoutListener(UmsMessage ums) {
		_add(ums, false);
	}

	/**
	 * Removes the message from both collections, deletes its downloaded file if it has one, and
	 * then notifies. An unknown id only logs an error and does not notify.
	 */
	public void remove(String messageId) {
		UmsMessage umsMessage = mMessageMap.get(messageId);
		if (umsMessage == null) {
			ClientLog.e(LOG_TAG, "remove: no umsMessage for messageId=" + messageId);
			return;
		}
		mMessageMap.remove(messageId);
		mMessageList.remove(umsMessage);

		// delete downloaded File
		if (umsMessage.isDownloaded()) {
			ClientLog.i(LOG_TAG, "remove: delete ums file " + umsMessage.getFile().getAbsolutePath());
			umsMessage.getFile().delete();
		}

		Data.onUmsChanged();
	}

	/**
	 * Returns a copy, so callers can change the set without touching the map.
	 */
	public HashSet<String> getIdSet() {
		return new HashSet<String>(mMessageMap.keySet());
	}

	// --------------------------------------------------------------------------
	// read / write
	// --------------------------------------------------------------------------
	public void read() {
		ClientLog.d(LOG_TAG, "read");

		// Clears first, so the result holds exactly the stored rows. If the query returns a null
		// cursor, the collection is left empty.
		clear();
		Cursor cursor = Data.getContentResolver().query(MainContentProvider.sUmsContentUri, null, null, null, null);
		if (cursor != null) {
			ClientLog.d(LOG_TAG, "read got " + cursor.getCount() + "entries");
			if (cursor.moveToFirst()) {
				do {
					String typeAsString = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					UmsMessage.MessageType type = UmsMessage.getTypeFromString(typeAsString);
					UmsMessage ums = new UmsMessage(type);
					ums.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					ums.setMessageId(cursor.getString(cursor.getColumnIndexOrThrow("messageid")));
					ums.setPeerName(cursor.getString(cursor.getColumnIndexOrThrow("peername")));
					ums.setPeerUri(cursor.getString(cursor.getColumnIndexOrThrow("peeruri")));
					ums.setContentUri(cursor.getString(cursor.getColumnIndexOrThrow("contenturi")));
					// The flag is stored as an integer, and any positive value counts as incoming.
					ums.setIsIncoming(cursor.getInt(cursor.getColumnIndexOrThrow("imcoming")) > 0);
					ums.setCreatedOn(cursor.getLong(cursor.getColumnIndexOrThrow("createdon")));
					ums.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
					ums.setPages(cursor.getInt(cursor.getColumnIndexOrThrow("pages")));
					ums.setFlag(cursor.getString(cursor.getColumnIndexOrThrow("flag")));
					ums.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("userid")));
					// Adds without the listener so one change notification fires after the whole
					// load instead of one per row. A repeated messageid row is dropped with an
					// error log.
					addWithoutListener(ums);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Fires even when the cursor was null or empty, because clear() has still changed the
		// contents.
		Data.onUmsChanged();
	}

	/**
	 * Replaces the whole stored table with the current list: every row is deleted, then every
	 * message is inserted again.
	 */
	public void write() {
		ClientLog.d(LOG_TAG, "write size=" + mMessageList.size());

		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		for (UmsMessage ums : mMessageList) {
			ContentValues values = new ContentValues();
			values.put("messageid", ums.getMessageId());
			values.put("createdon", ums.getCreatedOn());
			values.put("peername", ums.getPeerName());
			values.put("peeruri", ums.getPeerUri());
			values.put("type", ums.getTypeAsString());
			values.put("duration", ums.getDuration());
			// Stored as 1 or 0, matching read(), which treats values above 0 as incoming.
			values.put("imcoming", ums.isIncoming() ? 1 : 0);
			values.put("flag", ums.getFlagAsString());
			values.put("contenturi", ums.getContentUri());
			values.put("pages", ums.getPages());
			values.put("userid", ums.getUserId());
			list.add(values);
		}

		ContentValues[] valuesarray = new ContentValues[list.size()];
		int ix = 0;
		for (ContentValues values : list) {
			valuesarray[ix++] = values;
		}
		// Deleting before the bulk insert means rows for messages no longer in the list do not
		// survive.
		Data.getContentResolver().delete(MainContentProvider.sUmsContentUri, null, null);
		int inserted = Data.getContentResolver().bulkInsert(MainContentProvider.sUmsContentUri, valuesarray);
		ClientLog.d(LOG_TAG, "write inserted=" + inserted);
	}
}
