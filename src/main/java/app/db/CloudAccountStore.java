/*
 * Stores cloud accounts as rows of email, type and display name in cloud_account_table. Every
 * static method makes its own helper and database, so the methods share no state and need no call
 * order. Writes run inside a transaction that commits only when the statement completes. Rows are
 * matched on email plus type, and an Account's name is compared against the email column. Errors
 * are printed and become a false, empty or no-op result rather than being thrown.
 */
package app.db;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.storage.CloudAccount;
import app.util.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudAccountStore {

    /**
     * Returns true only when the insert commits. An empty or null email is refused before the
     * database is opened, while type and display name go into the row unchecked.
     */
    public static boolean addAccount(String email, String accountType, String displayName) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("email", email);
            values.put("type", accountType);
            values.put("name", displayName);

            // insertOrThrow turns a rejected row into an exception, which skips
            // setTransactionSuccessful and reaches the false return instead of reporting success.
            database.insertOrThrow("cloud_account_table", null, values);

            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                // The transaction is ended only if it was begun, because getWritableDatabase can
                // fail first. Ending it without setTransactionSuccessful rolls the write back.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                IoUtils.closeQuietly(database);
            }
        }
        return false;
    }

    /**
     * Deletes every row whose email equals account.name and whose type equals account.type. A null
     * account is ignored, and matching no row is not treated as an error.
     */
    public static void removeAccount(Account account) {
        if (account == null) {
            return;
        }
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            database.beginTransaction();

            database.delete("cloud_account_table",
                    "email = ? AND type = ?",
                    new String[] {account.name, account.type});

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                IoUtils.closeQuietly(database);
            }
        }
    }

    /**
     * Returns a new list that is empty when the table has no rows or the query fails, in the order
     * the unsorted query yields.
     */
    public static List<CloudAccount> getAccounts() {
        List<CloudAccount> accounts = new ArrayList<CloudAccount>();

        SQLiteOpenHelper helper = ManagerDbHelper.create();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = helper.getReadableDatabase();
            cursor = database.query(
                    "cloud_account_table",
                    new String[] {
                            "email",
                            "type",
                            "name"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            while (cursor != null && cursor.moveToNext()) {
                int i0 = cursor.getColumnIndex("email");
                int i1 = cursor.getColumnIndex("type");
                int i2 = cursor.getColumnIndex("name");
                if (i0 != -1 && i1 != -1 && i2 != -1) {
                    // Values are read by their position in the projection above.
                    accounts.add(new CloudAccount(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2)
                            ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(database);
            IoUtils.closeQuietly(cursor);
        }
        return accounts;
    }

    /**
     * True when at least one row has the given email (passed as name) and type, so duplicates
     * still give true. Empty arguments or a query error give false.
     */
    public static boolean hasAccount(String name, String type) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
            return false;
        }
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        try {
            try (SQLiteDatabase database = helper.getReadableDatabase()) {
                try (Cursor cursor = database.query(
                        "cloud_account_table",
                        new String[] {
                                "email",
                                "type",
                                "name"
                        },
                        "email = ? AND type = ?",
                        new String[]{name, type},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates only the name column of rows matching the account's name as email and its type. An
     * empty nickname returns early, and zero matched rows goes unreported.
     */
    public static void renameAccount(Account account, String nickName) {
        if (TextUtils.isEmpty(account.name)
                || TextUtils.isEmpty(account.type)
                || TextUtils.isEmpty(nickName)) {
            return;
        }
        SQLiteOpenHelper helper = ManagerDbHelper.create();
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("name", nickName);
            database.update("cloud_account_table", values,
                    "email = ? AND type = ?",
                    new String[] {account.name, account.type});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                IoUtils.closeQuietly(database);
            }
        }
    }

}
