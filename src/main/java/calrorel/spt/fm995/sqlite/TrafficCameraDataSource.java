/*
 * Stores traffic camera records in the SQLite table defined by TrafficCameraHelper and reads them
 * back as TrafficCamera objects. A caller constructs it, calls open() to obtain the writable
 * database kept in the database field, then inserts, clears or queries, and finally calls close().
 * insert flattens a camera and its location into one row, and parserObject rebuilds the objects
 * from a cursor row. getActiveTrafficCameras loads every row first and then filters by reference
 * id in memory.
 */
package calrorel.spt.fm995.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import calrorel.spt.fm995.model.LocationImpl;
import calrorel.spt.fm995.model.TrafficCamera;
import calrorel.spt.fm995.utils.LogUtils;

public class TrafficCameraDataSource {

	// Database fields
	private SQLiteDatabase database;
	private TrafficCameraHelper dbHelper;
	/**
	 * Projection used by the queries here. parserObject looks each column up by name, so any
	 * column it reads must be listed here or getColumnIndex returns -1; status is selected but
	 * never read back.
	 */
	private String[] allColumns = { TrafficCameraHelper.COLUMN_ID,
			TrafficCameraHelper.COLUMN_NAME,
			TrafficCameraHelper.COLUMN_REFID, TrafficCameraHelper.COLUMN_LOCNAME,
			TrafficCameraHelper.COLUMN_LOCLATITUDE, TrafficCameraHelper.COLUMN_LOCLONGITUDE, 
			TrafficCameraHelper.COLUMN_THUMBNAIL,
			TrafficCameraHelper.COLUMN_IMAGE, TrafficCameraHelper.COLUMN_TYPE, 
			TrafficCameraHelper.COLUMN_SOURCE, TrafficCameraHelper.COLUMN_STATUS, 
			TrafficCameraHelper.COLUMN_REFRESHJPG};

	public TrafficCameraDataSource(Context context) {
		dbHelper = new TrafficCameraHelper(context);
	}

	/**
	 * Must run before insert, clean or any query, because they all use the database field, which
	 * stays null until this assigns it.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the helper's database; call open() again before reusing this object.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts each element in list order as its own statement with no enclosing transaction, so a
	 * failure partway leaves the earlier rows stored.
	 */
	public void insert(List<TrafficCamera> trafficcameras) {
		for (TrafficCamera trafficcamera : trafficcameras) {
			this.insert(trafficcamera);
		}
	}

	/**
	 * Writes all 12 columns. getCameraLocation() and getCameraType() must be non-null because they
	 * are dereferenced, and status is always stored as 1 whatever the camera holds.
	 */
	public void insert(TrafficCamera trafficcamera) {

		// values
		ContentValues values = new ContentValues();
		// value id (1)
		values.put(TrafficCameraHelper.COLUMN_ID, trafficcamera.getCameraId());
		// value name (2)
		values.put(TrafficCameraHelper.COLUMN_NAME,
				trafficcamera.getCameraName());

		// value refid (3)
		values.put(TrafficCameraHelper.COLUMN_REFID, trafficcamera.getCameraReferenceId());
		
		// value loc name (4)
		values.put(TrafficCameraHelper.COLUMN_LOCNAME,
				trafficcamera.getCameraLocation().getLocationName());
		
		// value lat (5)
		values.put(TrafficCameraHelper.COLUMN_LOCLATITUDE,
				trafficcamera.getCameraLocation().getLatitude());
		
		// value long (6)
		values.put(TrafficCameraHelper.COLUMN_LOCLONGITUDE,
				trafficcamera.getCameraLocation().getLongitude());
		
		// value url thumbnail (7)
		values.put(TrafficCameraHelper.COLUMN_THUMBNAIL,
				trafficcamera.getCameraThumbnail());
		
		// value url image (8)
		values.put(TrafficCameraHelper.COLUMN_IMAGE,
				trafficcamera.getCameraImage());

		// value url type (9)
		values.put(TrafficCameraHelper.COLUMN_TYPE,
				trafficcamera.getCameraType().getTypeInteger());
		
		// vlaue url source (10)
		values.put(TrafficCameraHelper.COLUMN_SOURCE,
				trafficcamera.getCameraSource());
		
		// 11 status
		values.put(TrafficCameraHelper.COLUMN_STATUS, 1);
		
		// 12 refreshjpg
		values.put(TrafficCameraHelper.COLUMN_REFRESHJPG, trafficcamera.getRefreshjpg());

		// insert
		long insertId = database.insert(TrafficCameraHelper.TABLE_NAME, null,
				values);

		// database.insert returns -1 on failure instead of throwing, so a row that failed to
		// insert is not reported to the caller.
		Cursor cursor = database.query(TrafficCameraHelper.TABLE_NAME,
				allColumns, TrafficCameraHelper.COLUMN_ID + " = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		cursor.close();
	}

	/**
	 * Deletes every row; the table and its schema remain.
	 */
	public void clean() {
		database.delete(TrafficCameraHelper.TABLE_NAME, null, null);
	}

	/**
	 * Returns all rows in ascending cam_id order. On an empty table moveToFirst fails and
	 * isAfterLast is already true, so the loop is skipped and an empty list is returned.
	 */
	public List<TrafficCamera> getTrafficCameras() {
		List<TrafficCamera> trafficcameras = new ArrayList<TrafficCamera>();
		// ORDER BY cam_id asc
		Cursor cursor = database.query(TrafficCameraHelper.TABLE_NAME,
				allColumns, null, null, null, null, TrafficCameraHelper.COLUMN_ID +" asc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TrafficCamera camera = parserObject(cursor);
			trafficcameras.add(camera);
			cursor.moveToNext();
		}
		cursor.close();
		return trafficcameras;
	}
	
	/**
	 * A null id list returns an empty list without touching the database. Otherwise each camera is
	 * kept when any id matches its reference id ignoring case, so the result keeps cam_id order.
	 * The break stops a camera being added twice: with ids "ab" and "AB", a camera whose reference
	 * id is "Ab" is added once. A null element in the list throws NullPointerException, while a
	 * camera with a null reference id simply never matches.
	 */
	public List<TrafficCamera> getActiveTrafficCameras(List<String> cameraReferenceIds) {
		
		List<TrafficCamera> trafficcameras;
		if(cameraReferenceIds == null) {
			trafficcameras = new ArrayList<TrafficCamera>();
		} else {
			
			trafficcameras = new ArrayList<TrafficCamera>();
			List<TrafficCamera> cameras = getTrafficCameras();
			LogUtils.i(TrafficCameraDataSource.class.getName(), "Found Reference Id: "
					+ cameraReferenceIds.size());
			
			LogUtils.i(TrafficCameraDataSource.class.getName(), "Found Camera Data: "
					+ cameras.size());
			for (TrafficCamera trafficCamera : cameras) {
				for (String refId : cameraReferenceIds) {
					if(refId.equalsIgnoreCase(trafficCamera.getCameraReferenceId())) {
						trafficcameras.add(trafficCamera);
						break;
					}
				}
			}
		}
		
		return trafficcameras;
	}

	/**
	 * An aggregate max() query always yields exactly one row, so the count check passes even on an
	 * empty table, where the max is NULL.
	 */
	public int getLastId(Context context) {

		int lastid = 0;
		Cursor mCursor = database.rawQuery("select max(" + TrafficCameraHelper.COLUMN_ID + ")"
				+ " from " + TrafficCameraHelper.TABLE_NAME, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			lastid = mCursor.getInt(0);
		}
		mCursor.close();
		return lastid;
	}

	/**
	 * Builds a camera from the cursor's current row; the caller positions the cursor and owns
	 * closing it.
	 */
	private TrafficCamera parserObject(Cursor cursor) {
		TrafficCamera trafficcamera = new TrafficCamera();
		trafficcamera.setCameraId(cursor.getInt(cursor
				.getColumnIndex(TrafficCameraHelper.COLUMN_ID)));
		
		trafficcamera.setCameraName(cursor.getString(cursor
				.getColumnIndex(TrafficCameraHelper.COLUMN_NAME)));

		trafficcamera
				.setCameraReferenceId(cursor.getString(cursor
						.getColumnIndex(TrafficCameraHelper.COLUMN_REFID)));
		
		LocationImpl location = new LocationImpl();
		location.setLocationName(cursor.getString(cursor.getColumnIndex(TrafficCameraHelper.COLUMN_LOCNAME)));
		location.setLatitude(cursor.getDouble(cursor.getColumnIndex(TrafficCameraHelper.COLUMN_LOCLATITUDE)));
		location.setLongitude(cursor.getDouble(cursor.getColumnIndex(TrafficCameraHelper.COLUMN_LOCLONGITUDE)));
		trafficcamera.setCameraLocation(location);
		
		
		
		// Stored type 1 becomes Gif and any other value becomes Streaming, so a camera round-trips
		// only if insert's getTypeInteger() follows the same rule.
		trafficcamera.setCameraType(cursor.getInt(cursor
				.getColumnIndex(TrafficCameraHelper.COLUMN_TYPE)) == 1 ? 
						TrafficCamera.TrafficCameraType.kTrafficCameraTypeGif :
							TrafficCamera.TrafficCameraType.kTrafficCameraTypeStreaming);
		
		
		
		trafficcamera
				.setCameraThumbnail(cursor.getString(cursor
						.getColumnIndex(TrafficCameraHelper.COLUMN_THUMBNAIL)));

		trafficcamera
				.setCameraImage(cursor.getString(cursor
						.getColumnIndex(TrafficCameraHelper.COLUMN_IMAGE)));

		trafficcamera
				.setCameraSource(cursor.getString(cursor
						.getColumnIndex(TrafficCameraHelper.COLUMN_SOURCE)));
		
		trafficcamera.setRefreshjpg(cursor.getString(cursor
				.getColumnIndex(TrafficCameraHelper.COLUMN_REFRESHJPG)));
		
		return trafficcamera;
	}
	

}
