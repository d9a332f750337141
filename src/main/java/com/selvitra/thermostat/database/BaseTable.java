/*
 * Builds SQLite statements from a table name, column lists and a column-to-value map, and runs
 * them through a DatabaseHelper made for each instance. Each where-building method joins the map's
 * entries as "key = ?" clauses with AND, in the map's iteration order, and fills a matching
 * positional argument array. Keys, table names and ordering are put into the SQL text, and only
 * the map values are bound as arguments. The select methods return open cursors that the caller
 * reads and closes, and insert and insertTransaction close the database after writing.
 */
package com.selvitra.thermostat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BaseTable {

    protected DatabaseHelper mDbHelper;
    protected Context mContext;

    private static final String TAG = "BaseTable";

    public BaseTable(Context context) {
        mContext = context;
        // One DatabaseHelper per table object, used by every method below; closeDatabase hands off
        // to its closeDB.
        mDbHelper = new DatabaseHelper(context);

    }

    public void closeDatabase (){
        mDbHelper.closeDB();
    }

    public long insert(String table, ContentValues values){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and that value
        // is passed back unchanged.
        long inserted = db.insert(table, null, values);
        db.close();
        return inserted;
    }

    public int update(String table, ContentValues values, Map<String, String> whereValueMap){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String[] whereArgs = new String[whereValueMap.size()];

        String where = "";


        // Builds a clause such as map {id:"5", name:"x"} → "id = ? AND name = ?" with whereArgs
        // ["5","x"]. Position x keeps each value in line with its placeholder.
        Set<Map.Entry<String, String>> set = whereValueMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        int x = 0;

        while(iterator.hasNext()) {
            Map.Entry<String, String> mentry = iterator.next();
            String k = mentry.getKey();
            String v= mentry.getValue();

            if(x != 0) {
                where += " AND ";
            }
            where += k + " = ?";
            whereArgs[x] = v;
            x ++;

        }

        // Returns the number of rows changed.
        int updated = db.update(table, values, where, whereArgs);
        return updated;

    }

    public int delete(String table, Map<String, String> whereValueMap){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String[] whereArgs = new String[whereValueMap.size()];

        String where = "";


        // Same clause building as update. The result is the number of rows deleted.
        Set<Map.Entry<String, String>> set = whereValueMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        int x = 0;

        while(iterator.hasNext()) {
            Map.Entry<String, String> mentry = iterator.next();
            String k = mentry.getKey();
            String v= mentry.getValue();

            if(x != 0) {
                where += " AND ";
            }
            where += k + " = ?";
            whereArgs[x] = v;
            x ++;

        }

        int deleted = db.delete(table, where, whereArgs);
        return deleted;

    }

    public Cursor select(String table, String[] columns, Map<String, String> whereValueMap, String[] orderByCouple, int limit){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String columnsToSelect = "";
        //build columns
        for(int i = 0; i < columns.length ; i ++){
            if (i != 0) columnsToSelect += ", ";
            columnsToSelect += columns[i];
        }

        String[] whereArgs = new String[whereValueMap.size()];
        String query = "SELECT " + columnsToSelect +" FROM " + table;
        String whereClauses = "";
        // With an empty map no WHERE is added, and the zero-length whereArgs array matches the
        // zero placeholders.
        if(whereValueMap.isEmpty() == false) {
            Set<Map.Entry<String, String>> set = whereValueMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            int x = 0;

            while (iterator.hasNext()) {
                Map.Entry<String, String> mentry = iterator.next();
                String k = mentry.getKey();
                String v = mentry.getValue();

                if (x != 0) {
                    whereClauses += " AND ";
                }
                whereClauses += k + " = ?";
                whereArgs[x] = v;
                x++;

            }
            query += " WHERE " + whereClauses;
        }

        // orderByCouple is read as {column, direction}, and both elements are needed when it is
        // not null. As a trace, table t, columns {"a","b"}, map {id:"3"}, order {"time","DESC"}
        // and limit 10 give "SELECT a, b FROM t WHERE id = ? ORDER BY time DESC LIMIT 10".
        if(orderByCouple != null){
            query += " ORDER BY " + orderByCouple[0] + " " + orderByCouple[1];
        }

        query += " LIMIT " + limit;

        // The database is left open because the cursor still reads from it. Closing the cursor is
        // the caller's job.
        Cursor cursor = db.rawQuery(query, whereArgs);
        return cursor;
    }

    /**
     * Same as the limited select, but with no LIMIT clause, so every matching row is returned.
     */
    public Cursor select(String table, String[] columns, Map<String, String> whereValueMap, String[] orderByCouple){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String columnsToSelect = "";
        //build columns
        for(int i = 0; i < columns.length ; i ++){
            if (i != 0) columnsToSelect += ", ";
            columnsToSelect += columns[i];
        }

        String[] whereArgs = new String[whereValueMap.size()];
        String query = "SELECT " + columnsToSelect +" FROM " + table;
        String whereClauses = "";
        if(whereValueMap.isEmpty() == false) {
            Set<Map.Entry<String, String>> set = whereValueMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            int x = 0;

            while (iterator.hasNext()) {
                Map.Entry<String, String> mentry = iterator.next();
                String k = mentry.getKey();
                String v = mentry.getValue();

                if (x != 0) {
                    whereClauses += " AND ";
                }
                whereClauses += k + " = ?";
                whereArgs[x] = v;
                x++;

            }
            query += " WHERE " + whereClauses;
        }

        if(orderByCouple != null){
            query += " ORDER BY " + orderByCouple[0] + " " + orderByCouple[1];
        }

        Cursor cursor = db.rawQuery(query, whereArgs);
        return cursor;
    }
    /**
     * Same as above, with no ordering or limit.
     */
    public Cursor select(String table, String[] columns, Map<String, String> whereValueMap){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String columnsToSelect = "";
        //build columns
        for(int i = 0; i < columns.length ; i ++){
            if (i != 0) columnsToSelect += ", ";
            columnsToSelect += columns[i];
        }

        String[] whereArgs = new String[whereValueMap.size()];
        String query = "SELECT " + columnsToSelect +" FROM " + table;
        String whereClauses = "";
        if(whereValueMap.isEmpty() == false) {
            Set<Map.Entry<String, String>> set = whereValueMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            int x = 0;

            while (iterator.hasNext()) {
                Map.Entry<String, String> mentry = iterator.next();
                String k = mentry.getKey();
                String v = mentry.getValue();

                if (x != 0) {
                    whereClauses += " AND ";
                }
                whereClauses += k + " = ?";
                whereArgs[x] = v;
                x++;

            }
            query += " WHERE " + whereClauses;
        }

        Cursor cursor = db.rawQuery(query, whereArgs);
        return cursor;
    }
    public Cursor select(String table, String[] columns){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String columnsToSelect = "";
        //build columns
        for(int i = 0; i < columns.length ; i ++){
            if (i != 0) columnsToSelect += ", ";
            columnsToSelect += columns[i];
        }

        String query = "SELECT " + columnsToSelect +" FROM " + table;

        // No WHERE clause, so a null argument array is passed and every row of the table is
        // returned.
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }


    public void insertTransaction(String table, ArrayList<ContentValues> values){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // All rows go in as one transaction. setTransactionSuccessful is reached only if the loop
        // ends without an exception, and endTransaction in the finally block commits if it was
        // reached and rolls back otherwise.
        db.beginTransactionNonExclusive();
        try {

            for(ContentValues value : values){
                // insert reports a failed row as -1 without throwing. Such a row is skipped
                // silently and does not roll back the others.
                db.insert(table, null, value);
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();

        }
        db.close();

    }

    public Cursor selectCount(String table, Map<String, String> whereValueMap){
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The cursor holds a single row with a single column, the count of rows matching the map.
        // An empty map counts the whole table.
        String query = "SELECT count(*) FROM " + table;

        String[] whereArgs = new String[whereValueMap.size()];
        String whereClauses = "";

        if(whereValueMap.isEmpty() == false) {
            Set<Map.Entry<String, String>> set = whereValueMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            int x = 0;

            while (iterator.hasNext()) {
                Map.Entry<String, String> mentry = iterator.next();
                String k = mentry.getKey();
                String v = mentry.getValue();

                if (x != 0) {
                    whereClauses += " AND ";
                }
                whereClauses += k + " = ?";
                whereArgs[x] = v;
                x++;

            }
            query += " WHERE " + whereClauses;
        }


        Cursor cursor = db.rawQuery(query, whereArgs);
        return cursor;
    }


}
