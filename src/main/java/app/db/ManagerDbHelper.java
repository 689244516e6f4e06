/*
 * Defines the SQLite schema of manager_db.db, which the store classes in this package reach by
 * calling create and then opening the database for reading or writing. onCreate builds ten tables
 * for a fresh install at schema version 8. onUpgrade brings an older database forward by creating
 * the tables it lists when they are missing and adding order_index to my_favorite_table. Each
 * CREATE uses if not exists, so running it over an existing table keeps that table and its rows.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import filemanger.manager.iostudio.manager.MyApplication;

/**
 * Most tables carry spare extra_N text columns; LanServerStore, for one, keeps an upload directory
 * in extra_1 of lan_server_table.
 */
public class ManagerDbHelper extends SQLiteOpenHelper {
    public ManagerDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Builds a new helper on each call from the application context; SQLiteOpenHelper compares
     * version 8 with the stored version on open to choose between onCreate, onUpgrade or neither.
     */
    public static ManagerDbHelper create() {
        return new ManagerDbHelper(MyApplication.requireApp(), "manager_db.db", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet; my_favorite_table is created here already
        // with order_index, so new installs never need the ALTER in onUpgrade.
        db.execSQL("create table if not exists pin_to_top_table (" +
                "_id integer primary key autoincrement," +
                "path text," +
                "pin_time integer," +
                "extra_1 text," +
                "extra_2 text)");

        db.execSQL("create table if not exists my_favorite_table (" +
                "_id integer primary key autoincrement," +
                "path text," +
                "favor_time integer," +
                "is_dir integer," +
                "media_type integer," +
                "order_index integer," +
                "extra_1 text)");

        db.execSQL("create table if not exists hide_file_table (" +
                "_id integer primary key autoincrement," +
                "path text," +
                "hide_time integer," +
                "is_dir integer," +
                "extra_1 text," +
                "extra_2 text)");

        db.execSQL("create table if not exists def_open_pkg(" +
                "_id integer primary key autoincrement, " +
                "mime text, " +
                "pkg_name text, " +
                "extra_1 text, " +
                "extra_2 text," +
                "extra_3 text)");

        // The three media path tables share one layout: a path plus ten spare text columns.
        db.execSQL("create table if not exists video_path_table (_id integer primary key autoincrement,path text,extra_1 text,extra_2 text,extra_3 text,extra_4 text,extra_5 text,extra_6 text,extra_7 text,extra_8 text,extra_9 text,extra_10 text)");

        db.execSQL("create table if not exists audio_path_table (_id integer primary key autoincrement,path text,extra_1 text,extra_2 text,extra_3 text,extra_4 text,extra_5 text,extra_6 text,extra_7 text,extra_8 text,extra_9 text,extra_10 text)");

        db.execSQL("create table if not exists image_path_table (_id integer primary key autoincrement,path text,extra_1 text,extra_2 text,extra_3 text,extra_4 text,extra_5 text,extra_6 text,extra_7 text,extra_8 text,extra_9 text,extra_10 text)");

        db.execSQL("create table if not exists cloud_account_table (" +
                "_id integer primary key autoincrement," +
                "email text," +
                "type text," +
                "name text," +
                "extra_1 text)");

        // Columns match lanServerColumns in LanServerStore, whose getAll skips rows lacking _id,
        // host, port or type.
        db.execSQL("create table if not exists lan_server_table (" +
                "_id integer primary key autoincrement," +
                "host text," +
                "port integer," +
                "type text," +
                "user_name text," +
                "password text," +
                "show_name text," +
                "is_anonymous integer," +
                "extra_1 text," +
                "extra_2 text," +
                "extra_3 text)");

        db.execSQL("create table if not exists sort_rule_table (" +
                "_id integer primary key autoincrement," +
                "path text," +
                "media_type integer," +
                "sort_index integer," +
                "sort_sub_index integer," +
                "extra_1 text)");
    }

    /**
     * Called with the stored and new versions, for example (5, 8) for a database last opened at
     * version 5; every statement here has to cope with tables that may already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("create table if not exists pin_to_top_table (_id integer primary key autoincrement,path text,pin_time integer,extra_1 text,extra_2 text)");
        // Only databases from version 7 or earlier lack order_index: oldVersion 7 gets the column,
        // while a database already at 8 never reaches onUpgrade. Existing rows hold null in the
        // new column.
        if(oldVersion <= 7){
            db.execSQL("ALTER TABLE my_favorite_table ADD COLUMN order_index integer");
        }

        db.execSQL("create table if not exists hide_file_table (_id integer primary key autoincrement,path text,hide_time integer,is_dir integer,extra_1 text,extra_2 text)");

        db.execSQL("create table if not exists cloud_account_table (" +
                "_id integer primary key autoincrement," +
                "email text," +
                "type text," +
                "name text," +
                "extra_1 text)");

        // Created here as well, with the same columns as in onCreate, so that databases made
        // before this table existed gain it on upgrade.
        db.execSQL("create table if not exists lan_server_table (" +
                "_id integer primary key autoincrement," +
                "host text," +
                "port integer," +
                "type text," +
                "user_name text," +
                "password text," +
                "show_name text," +
                "is_anonymous integer," +
                "extra_1 text," +
                "extra_2 text," +
                "extra_3 text)");

        db.execSQL("create table if not exists sort_rule_table (" +
                "_id integer primary key autoincrement," +
                "path text," +
                "media_type integer," +
                "sort_index integer," +
                "sort_sub_index integer," +
                "extra_1 text)");
    }
}
