/*
 * Builds a cursor of ringtone audio files from external media storage and turns rows back into
 * content URIs. getCursor first fills the shared filter column list, then getMediaRingtones builds
 * a where clause from that list and queries the media provider. The result is wrapped in a cursor
 * sorted by title key. getUriFromCursor and getUriByPath map a row or a file path to a content
 * URI.
 */
package com.sec.android.app.ringtoneBR.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.android.internal.database.SortCursor;

import java.util.ArrayList;
import java.util.List;

public class RingtoneBRCursorUtill {

	Context mContext = null;
	private final List<String> mFilterColumns = new ArrayList<String>();;
	/**
	 * The fifth entry is a quoted literal rather than a column name, so each row returns the
	 * external audio content URI as text at index 4. getUriFromCursor relies on that position and
	 * on _ID at index 0.
	 */
	private static final String[] MEDIA_COLUMNS = new String[] {
		/*1*/ 	BaseColumns._ID,
		/*2*/    MediaStore.Audio.Media.TITLE,
		/*3*/    MediaStore.Audio.Media.DATA,
		/*4*/    MediaStore.Audio.Media.SIZE,
		/*5*/    "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",
		/*6*/	MediaStore.Audio.Media.TITLE_KEY,
	};
	
	public RingtoneBRCursorUtill(Context context) {
		mContext = context;
	}
	
	public Cursor getCursor() {
		// The filter list must be filled before the query, because getMediaRingtones reads
		// mFilterColumns to build its selection.
		setFilterColumnsList(RingtoneManager.TYPE_RINGTONE);
		Cursor CategoryCursor = getMediaRingtones();
		
		return new SortCursor(new Cursor[] {CategoryCursor} , MediaStore.Audio.Media.TITLE_KEY);
	}
	
	private Cursor getMediaRingtones() {
		final String status = Environment.getExternalStorageState();
		// Returns null without querying when external storage is neither mounted nor mounted
		// read-only.
		return status.equals(Environment.MEDIA_MOUNTED) ||
				status.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ?
				query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MEDIA_COLUMNS,
					constructBooleanTrueWhereClause(mFilterColumns), null, MediaStore.Audio.Media.TITLE_KEY) : null;
	}
	
	private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
	
	private String constructBooleanTrueWhereClause(List<String> columns) {
		if (columns == null)
			return null;

		StringBuilder sb = new StringBuilder();
		sb.append("(");
		// With the single column is_ringtone this yields "(is_ringtone=1) and _size!=0"; the
		// trailing " or " is cut only when at least one column was added.
		for (int i = columns.size() - 1; i >= 0; i--) {
			sb.append(columns.get(i)).append("=1 or ");
		}

		if (columns.size() > 0) {
			sb.setLength(sb.length() - 4); // 4 = " or ".length()
		}
		sb.append(")");

		// do not select files with 0byte
		sb.append(" and ");
		sb.append(MediaStore.Audio.Media.SIZE);
		sb.append("!=0");

		return sb.toString();
	}
	
	private void setFilterColumnsList(int type) {
		List<String> columns = mFilterColumns;
		columns.clear();

		if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
			columns.add(MediaStore.Audio.Media.IS_RINGTONE);
		}		
	}

	public Uri getUriFromCursor(Cursor cursor) {
		Uri uri = null;
		try {
			uri =  ContentUris.withAppendedId(Uri.parse(cursor.getString(4)), cursor.getLong(0));
		}catch(Exception e) { }		

		return uri;
	}
	
	public Uri getUriByPath(String strPath, Uri uriSearch) {
		Uri uriReturn = null;

		Cursor mediaCursor = mContext.getContentResolver().query(uriSearch
			, new String[] {"_id"}
			, MediaStore.MediaColumns.DATA+"=?"
			, new String[] { strPath } , null);

		if(mediaCursor != null) {
			// A URI is returned only when exactly one row has this path; no match or several
			// matches leave null, and the cursor is closed either way.
			if(mediaCursor.getCount() == 1) {
				mediaCursor.moveToFirst();
				long id = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
	            uriReturn = ContentUris.withAppendedId(uriSearch, id);
			}
		}

		if(mediaCursor != null) {
			mediaCursor.close();
		}

		return uriReturn;
	}
}
