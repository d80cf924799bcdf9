package com.obtato.pop.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the selection of one provider call step by step: a table (or join), where clauses joined
 * with AND, their arguments, and columns that must be named with their table in a join.
 */
public class QueryBuilder {
    private String table = null;
    private final Map<String, String> projectionMap = new HashMap<String, String>();
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    public QueryBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * Adds a clause, ANDed with the ones before it. An empty clause adds nothing.
     */
    public QueryBuilder where(String clause, String... args) {
        if (TextUtils.isEmpty(clause)) {
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append("(").append(clause).append(")");
        if (args != null) {
            for (String arg : args) {
                selectionArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * Reads the column from the given table, e.g. "_id" as "mockups._id AS _id".
     */
    public QueryBuilder column(String column, String fromTable) {
        projectionMap.put(column, fromTable + "." + column + " AS " + column);
        return this;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = projectionMap.get(columns[i]);
            mapped[i] = target != null ? target : columns[i];
        }
        return mapped;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, mapColumns(columns), getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
