/*
 * Tests DatabaseHelper against a real SQLite file under Robolectric. The OnDatabaseListener logs
 * each lifecycle callback and creates the score table on first open. One test inserts rows,
 * queries with bound arguments and deletes a row. It then closes the file and reopens it at
 * version 2, checking both the upgrade callback and that the rows persist. The other test checks
 * that failing operations return -1, 0 or an empty list instead of throwing.
 */
package com.meltara.basis.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.meltara.scsp.utils.database.OnDatabaseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** DatabaseHelper: the callback makes the schema, and what callers store is read back. */
@RunWith(AppRunner.class)
public class DatabaseHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the callbacks in the order the helper invoked them.
     */
    private final List<String> calls = new ArrayList<>();

    /** A row as queryList maps it, column by field name. */
    public static class Score {
        public String name;
        public int points;
    }

    private final OnDatabaseListener callback = new OnDatabaseListener() {
        @Override
        public void onCreate(SQLiteDatabase db) {
            calls.add("create");
            // The only schema the tests have; without it every insert into score would fail.
            db.execSQL("create table score (name TEXT, points INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Changes nothing in the schema, so rows written under version 1 stay readable after
            // the upgrade.
            calls.add("upgrade " + oldVersion + "-" + newVersion);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            calls.add("configure");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("downgrade");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            calls.add("open");
        }
    };

    private static ContentValues score(String name, int points) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("points", points);
        return values;
    }

    @Test
    public void storedRowsAreReadBackAndSurviveAnUpgrade() {
        // Version 1 on a file with no schema makes the helper call onCreate when the database is
        // first opened.
        DatabaseHelper db = new DatabaseHelper(app, "scores.db", null, 1, callback);
        assertTrue(db.insertRow("score", score("ann", 7)) > 0);
        assertTrue(db.insertRow("score", score("bob", 9)) > 0);
        assertTrue(db.insertRow("score", score("cid", 2)) > 0);
        // configure comes before create, and create before open, as SQLiteOpenHelper orders them.
        // Only the first three entries are checked, since later opens may add more.
        assertEquals(List.of("configure", "create", "open"), calls.subList(0, 3));

        // Only ann (7) and bob (9) exceed 5, so the size is 2. Ordering by name puts ann at index
        // 0 and bob at index 1.
        List<Score> high = db.queryListWithArgs("select * from score where points > ? order by name", new String[]{"5"}, Score.class);
        assertEquals(2, high.size());
        assertEquals("ann", high.get(0).name);
        assertEquals(9, high.get(1).points);

        // Returns the number of deleted rows: the single ann row.
        assertEquals(1, db.deleteRows("score", "name = ?", new String[]{"ann"}));
        db.close();
        // Reopening the same file at version 2 makes the first query run onUpgrade with 1 and 2.
        DatabaseHelper upgraded = new DatabaseHelper(app, "scores.db", null, 2, callback);
        List<Score> left = upgraded.queryList("select * from score order by name", Score.class);
        assertTrue(calls.contains("upgrade 1-2"));
        assertEquals(2, left.size());
        assertEquals("bob", left.get(0).name);
    }

    @Test
    public void failuresGiveEmptyResultsNotExceptions() {
        DatabaseHelper db = new DatabaseHelper(app, "scores.db", null, 1, callback);
        // An insert into an unknown table yields -1, SQLiteDatabase's failure row id, rather than
        // an exception.
        assertEquals(-1, db.insertRow("missing", score("ann", 7)));
        assertTrue(db.queryList("select * from missing", Score.class).isEmpty());
        assertEquals(0, db.deleteRows("missing", null, null));
        // Malformed SQL must be swallowed rather than thrown.
        db.execSql("not sql");
        assertTrue(db.queryList("select * from score", Score.class).isEmpty());
    }
}
