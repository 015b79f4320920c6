/*
 * Exercises the message provider through its content URI. Three rows for two users are inserted,
 * with no status given. The test then checks newest-first order, the default unread status, one
 * grouped row per user, and lookup by appended row id. It also checks update and delete counts,
 * and that an observer on the grouped URI is told when rows are deleted.
 */
package com.fenretec.mobile.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import com.fenretec.mobile.AppTest;

import org.robolectric.RuntimeEnvironment;

/** The message store, reached through the manifest's authority. */
public class MessageProviderTest extends AppTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri messages = Uri.parse("content://com.fenretec.mobile.provider.messages/messages");

    private void insert(String userId, String name, String msg, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(MessageProvider.KEY_USER_OBJECT_ID, userId);
        values.put(MessageProvider.KEY_NAME, name);
        values.put(MessageProvider.KEY_MSG, msg);
        values.put(MessageProvider.KEY_TIMESTAMP, timestamp);
        resolver.insert(messages, values);
    }

    /**
     * A null projection returns every column; the cursor is closed once counted.
     */
    private int count(Uri uri, String selection) {
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void storesQueriesGroupsUpdatesAndDeletesMessages() {
        insert("anna", "Anna", "first", 1000);
        insert("anna", "Anna", "second", 2000);
        insert("ben", "Ben", "hello", 1500);

        Cursor all = resolver.query(messages, null, null, null, null);
        assertEquals(3, all.getCount());
        all.moveToFirst();
        // The first row is second, the one with timestamp 2000, so rows come newest first; firstId
        // is therefore the id of that row.
        assertEquals("second", all.getString(all.getColumnIndex(MessageProvider.KEY_MSG)));
        assertEquals(MessageProvider.UNREAD, all.getInt(all.getColumnIndex(MessageProvider.KEY_STATUS)));
        long firstId = all.getLong(all.getColumnIndex(MessageProvider.KEY_ID));
        all.close();

        // The grouped view gives one row per user: anna and ben make 2.
        assertEquals(2, count(Uri.parse("content://com.fenretec.mobile.provider.messages/main_messages"), null));
        assertEquals(1, count(Uri.withAppendedPath(messages, String.valueOf(firstId)), null));

        ContentValues read = new ContentValues();
        read.put(MessageProvider.KEY_STATUS, MessageProvider.READ);
        // Both anna rows change to READ; status=1 then matches only ben's row, which is still at
        // the default unread status.
        assertEquals(2, resolver.update(messages, read, "userid='anna'", null));
        assertEquals(1, count(messages, "status=1"));

        // An array holds the flag so the anonymous observer can set it.
        boolean[] mainToldOfChange = {false};
        // Registered only after the update, so the flag shows the delete's notification alone. The
        // check right after the delete depends on onChange having run during that call.
        resolver.registerContentObserver(MessageProvider.MAIN_CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mainToldOfChange[0] = true;
            }
        });
        assertEquals(2, resolver.delete(messages, "userid='anna'", null));
        assertEquals(1, count(messages, null));
        assertTrue("the grouped view's list is told", mainToldOfChange[0]);
    }
}
