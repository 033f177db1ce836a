package database;

import android.content.ContentValues;

/**
 * Column values for an insert or update, by column name.
 */
public class ContentValues2 {

    private final ContentValues values = new ContentValues();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public void put(String key, Float value) {
        values.put(key, value);
    }

    public void put(String key, Short value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, Integer value) {
        values.put(key, value);
    }

    public void putLong(String key, Long value) {
        values.put(key, value);
    }

    public void putNull(String key) {
        values.putNull(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public int size() {
        return values.size();
    }

    /** The Android values handed to SQLiteDatabase. */
    public ContentValues getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
