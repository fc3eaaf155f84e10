/*
 * Stores pending scores and achievements as JSON text in one table, with a kind column telling
 * them apart. The add methods write rows, the get methods read back one kind with each row's id,
 * and remove deletes rows by those ids after they are uploaded.
 */
package com.brareno.core.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.ScorePostParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Keeps the scores and achievements that could not be sent, until they go up. */
public class DbService extends SQLiteOpenHelper {
	private static final String SCORE = "score";
	private static final String ACHIEVEMENT = "achievement";

	public DbService(Context ctx) {
		super(ctx, "brareno.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, ids of deleted rows are not reused, so an id sent with an upload
		// matches only one row.
		db.execSQL("CREATE TABLE pending (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, value TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void add(String kind, Object value) {
		ContentValues row = new ContentValues();
		row.put("kind", kind);
		// Values are serialized with the shared Gson and read back with the class passed to get.
		row.put("value", Util.getGson().toJson(value));
		getWritableDatabase().insert("pending", null, row);
	}

	private <T> List<DbEntry<T>> get(String kind, Class<T> type) {
		List<DbEntry<T>> list = new ArrayList<DbEntry<T>>();
		// Sorting by id returns entries in the order they were added.
		Cursor c = getReadableDatabase().query("pending", new String[] { "id", "value" }, "kind = ?",
				new String[] { kind }, null, null, "id");
		try {
			while (c.moveToNext()) {
				// Column 0 is the id and column 1 the JSON value, as listed in the query.
				list.add(new DbEntry<T>(c.getLong(0), Util.getGson().fromJson(c.getString(1), type)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void addScore(ScorePostParam score) {
		add(SCORE, score);
	}

	public void addAchievement(Achievement achievement) {
		add(ACHIEVEMENT, achievement);
	}

	public List<DbEntry<ScorePostParam>> getScores() {
		return get(SCORE, ScorePostParam.class);
	}

	public List<DbEntry<Achievement>> getAchievements() {
		return get(ACHIEVEMENT, Achievement.class);
	}

	/** Removes the rows with these ids (as strings), once they went up. */
	public void remove(Collection<String> ids) {
		SQLiteDatabase db = getWritableDatabase();
		// An id with no matching row deletes nothing, and an empty collection leaves the table
		// unchanged.
		for (String id : ids) {
			db.delete("pending", "id = ?", new String[] { id });
		}
	}
}
