/*
 * Opens one SQLite database per process through ORMLite and hands out the DAO for the cached
 * NDNewTopic table. getHelper builds the single instance lazily, onCreate creates the table, and
 * onUpgrade drops and recreates it. Any version change therefore discards every cached row.
 * getNewslistDataDao looks the DAO up once and reuses it afterwards.
 */
package com.hd.kangaroo.thememarket.nao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 主题缓存数据库, 每个应用一个
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "thememarket.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which empties the topic cache.
	 */
	private static final int DATABASE_VERSION = 2;

	private static DatabaseHelper helper;

	private Dao<NDNewTopic, Integer> newslistDataDao;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			// The application context is stored instead of the caller's, so the static instance
			// never holds on to a short-lived activity.
			helper = new DatabaseHelper(context.getApplicationContext());
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, NDNewTopic.class);
		} catch (SQLException e) {
			// onCreate cannot declare SQLException, so a failure to create the table is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, NDNewTopic.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 主题列表(themelist)的Dao
	 */
	public synchronized Dao<NDNewTopic, Integer> getNewslistDataDao() {
		if (newslistDataDao == null) {
			try {
				newslistDataDao = getDao(NDNewTopic.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return newslistDataDao;
	}
}
