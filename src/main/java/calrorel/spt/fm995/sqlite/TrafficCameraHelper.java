/*
 * Defines the schema of the trafficcams table in trafficcams.db and creates it through
 * SQLiteOpenHelper on first open. The column constants are shared with TrafficCameraDataSource,
 * which builds all of its queries from them. When DATABASE_VERSION is higher than the stored
 * version, onUpgrade drops and recreates the table, which discards every stored camera.
 */
package calrorel.spt.fm995.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrafficCameraHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "trafficcams.db";
	public static final String TABLE_NAME = "trafficcams";
	/**
	 * Raising this number makes onUpgrade run on the next open for existing installs, wiping the
	 * table.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String COLUMN_ID = "cam_id";
	public static final String COLUMN_NAME = "cam_name";
	public static final String COLUMN_REFID = "cam_ref_id";
	public static final String COLUMN_LOCNAME = "cam_loc_name";
	public static final String COLUMN_LOCLATITUDE = "cam_loc_latitude";
	public static final String COLUMN_LOCLONGITUDE = "cam_loc_longitude";
	public static final String COLUMN_THUMBNAIL = "cam_url_thumbnail";
	public static final String COLUMN_IMAGE = "cam_url_image";
	public static final String COLUMN_TYPE = "cam_type";
	public static final String COLUMN_SOURCE = "cam_source";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REFRESHJPG = "refreshjpg";

	/**
	 * SQLite maps these MySQL-style types such as int(11) and decimal(9,6) to its own type
	 * affinities. The table declares no primary key or unique constraint, so repeated cam_id
	 * values produce separate rows.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "("
			+ COLUMN_ID + " int(11), "
			+ COLUMN_NAME + " text, "
			+ COLUMN_REFID + " text, "
			+ COLUMN_LOCNAME + " text, " 
			+ COLUMN_LOCLATITUDE + " decimal(9,6), "
			+ COLUMN_LOCLONGITUDE + " decimal(9,6), "
			+ COLUMN_THUMBNAIL + " text, "
			+ COLUMN_IMAGE + " text, " 
			+ COLUMN_TYPE + " int(1), "
			+ COLUMN_SOURCE + " varchar(40), "
			+ COLUMN_STATUS + " int(1), "
			+ COLUMN_REFRESHJPG + " text"
			+ ");";

	public TrafficCameraHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Every older version is handled the same way, by dropping the table and recreating it empty,
	 * with no data migration.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TrafficCameraHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Removes the whole database file and returns false when it could not be deleted, for example
	 * when it did not exist.
	 */
	public static boolean dropDatabase(Context context) {
		return context.deleteDatabase(DATABASE_NAME);
	}
}
