/*
 * Opens the SQLite database alvorio.db at version 4 through ORMLite, reading table configuration
 * from a raw resource. onCreate creates the CoverTemplate, Tag and HistorySnapshot tables and
 * seeds four templates. onUpgrade drops only the CoverTemplate and Tag tables and reruns onCreate,
 * so HistorySnapshot, created only if missing, keeps its rows across upgrades. The DAO getters
 * give callers typed access to these tables.
 */
package com.alvorio.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.domain.HistorySnapshot;
import com.alvorio.app.domain.Tag;
import com.example.covercameramodel.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import roboguice.util.Ln;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/** Database info **/
	private static final String DATABASE_NAME = "alvorio.db";
	/**
	 * Raising this number sends existing installs through onUpgrade, which discards and reseeds
	 * every template.
	 */
	private static final int DATABASE_VERSION = 4;

	public DatabaseHelper(Context context) {

		// R.raw.ormlite_config holds precomputed table configuration, so ORMLite does not have to
		// read annotations by reflection when it builds DAOs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, CoverTemplate.class);
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTableIfNotExists(connectionSource, HistorySnapshot.class);
		}
		catch (SQLException e) {
			Ln.e(e, "Can't create database for %s", DatabaseHelper.class.getName());
			// The exception is rethrown unchecked, so a failed table creation stops the database
			// from opening instead of going on to seeding.
			throw new RuntimeException(e);
		}
		
		// Seeding also runs on the onCreate call made from onUpgrade, which refills the tables
		// dropped there.
		populateData();
	}
	
	private void populateData(){
		
		try {
			Dao<CoverTemplate, Integer> daoCoverTemplates = getCoverTemplateDao();
			
			// Each template names its overlay, demo, cover and profile images as drawable resource
			// URIs, with null where an image is absent; the Darth Vader entry uses the constructor
			// without the trailing boolean.
			daoCoverTemplates.create(new CoverTemplate("Empty Facebook Frame", CoverTemplate.SOCIAL_NTWRK.FB,
					"android.resource://com.alvorio.app/drawable/cc_empty_frame_overlay",
					"android.resource://com.alvorio.app/drawable/cc_empty_frame_demo",
					null, // facebook cover
					null, // facebook profile image
					5, true));

			daoCoverTemplates.create(new CoverTemplate("Balloon Girl", CoverTemplate.SOCIAL_NTWRK.FB,
					"android.resource://com.alvorio.app/drawable/cc_fb_ballon_girl_overlay",
					"android.resource://com.alvorio.app/drawable/cc_fb_ballon_girl_demo",
					"android.resource://com.alvorio.app/drawable/cc_fb_ballon_girl_cover", // facebook cover
					null, // facebook profile image
					3.5f, true));

			daoCoverTemplates.create(new CoverTemplate("Darth Vader", CoverTemplate.SOCIAL_NTWRK.FB,
					"android.resource://com.alvorio.app/drawable/cc_darth_vader_cam_overlay",
					"android.resource://com.alvorio.app/drawable/cc_darth_vader_demo",
					"android.resource://com.alvorio.app/drawable/cc_darth_vader_cover", // facebook cover
					"android.resource://com.alvorio.app/drawable/cc_darth_vader_profile", // facebook profile image
					4.5f));

			daoCoverTemplates.create(new CoverTemplate("Ignite the flame", CoverTemplate.SOCIAL_NTWRK.FB,
					"android.resource://com.alvorio.app/drawable/cc_fb_ignite_overlay",
					"android.resource://com.alvorio.app/drawable/cc_fb_ignite_demo",
					"android.resource://com.alvorio.app/drawable/cc_fb_ignite_cover", // facebook cover
					null, // facebook profile image
					4.5f, true));
			
		}
		catch (SQLException e) {
			// A failure is only logged, so the table keeps whatever templates were created before
			// it.
			Ln.e(e);
		}
		
	}
	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// The true flag ignores errors, such as a table that does not exist.
			TableUtils.dropTable(connectionSource, CoverTemplate.class, true);
			TableUtils.dropTable(connectionSource, Tag.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		}
		catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	public Dao<CoverTemplate, Integer> getCoverTemplateDao() throws SQLException {

		return getDao(CoverTemplate.class);
	}

	public Dao<HistorySnapshot, Integer> getHistorySnapshotDao() throws SQLException {

		return getDao(HistorySnapshot.class);
	}

	/**
	 * Gives the same table as getCoverTemplateDao, but wraps each SQLException in an unchecked
	 * exception.
	 */
	public RuntimeExceptionDao<CoverTemplate, Integer> getCoverTemplateRuntimeDao() {

		return getRuntimeExceptionDao(CoverTemplate.class);
	}

	/**
	 * 
	 * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper#close()
	 */
	@Override
	public void close() {

		super.close();

	}
}
