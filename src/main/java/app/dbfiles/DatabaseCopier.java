package app.dbfiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.decode.AoeUtils;

import java.io.File;

import downloader.DbDownloader;

/*
  Helper object for preparing a SQLite database:
    - Replaces an existing DB if the version changed and the new version is available
    - Copies the DB from the cache into the app's database directory
    - Opens the DB and deletes it if it cannot be opened
*/
public final class DatabaseCopier {

    public static final DatabaseCopier INSTANCE = new DatabaseCopier();

    private DatabaseCopier() {}

    /*
      Prepares the database:
        - Checks if it exists in the correct version
        - Prepares the new version if needed
        - Copies it into the database directory
        - Validates the database
     */
    public boolean prepareDatabase(
            Context context,
            String dbName,
            String currentVersion,
            String newVersion
    ) {
        File targetDb = context.getDatabasePath( dbName );

        // When versions differ but the new one can't be prepared, the old database stays and true
        // is returned.
        if( targetDb.exists() ) {
            // If same version, nothing to do
            if( currentVersion.equalsIgnoreCase( newVersion ) ) return true;

            // Try preparing the new version
            if( !DbDownloader.INSTANCE.isDbDownloaded( context, dbName, newVersion ) ) {
                // If that fails, keep existing database
                return true;
            }

            // Delete old DB if new one is available
            targetDb.delete();

        } else if( !DbDownloader.INSTANCE.isDbDownloaded( context, dbName, newVersion ) ) {
            // If no existing DB and the new version is unavailable, return false
            return false;
        }

        // Copy the database from the cache
        copyFromCache( context, dbName, newVersion );

        // Validate the database
        boolean dbValid = false;
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(
                    targetDb.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            );
            if( db != null ) dbValid = true;
        } catch( Exception e ) {
                e.printStackTrace();
            //if failed, will delete it just below
        }
        // Closing happens whether or not opening threw.
        if( db != null )
            db.close();

        // An unusable copy is removed so a later call copies it again.
        if( !dbValid )
            targetDb.delete();

        return dbValid;
    }

    /*
      Deletes the cached copy of a database version once it's no longer needed.
     */
    public void clearCache( Context context, String dbName, String version ) {
        // The cache layout is cacheDir/jdb/dbName/version.
        File cached = new File( new File( new File( context.getCacheDir(), "jdb" ), dbName ), version );
        if( cached.exists() )
            cached.delete();
    }

    /*
      Copies the cached database version into the database directory, unless the database already exists.
     */
    private void copyFromCache( Context context, String dbName, String version ) {
        try {
            File targetDb = context.getDatabasePath( dbName );

            // Ensure internal directory exists
            if( !targetDb.exists() ) {
                if( !targetDb.getParentFile().exists() ) targetDb.getParentFile().mkdirs();
                // Creates an empty target before AoeUtils.b writes into it.
                targetDb.createNewFile();
            } else {
                return;
            }

            // Locate the database version in the cache
            File cacheDir = new File( context.getCacheDir(), "jdb" );
            File downloadedDir = new File( cacheDir, dbName );

            AoeUtils.b( new File( downloadedDir, version ).getAbsolutePath(), targetDb.getAbsolutePath() );
        } catch( Throwable e ) {
            // Every failure leaves this method unchecked, even though there is no throws clause.
            throw sneakyThrow( e );
        }
    }

    // Rethrows any exception without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass
        // undeclared. The method never actually returns.
        throw (T) thrown;
    }
}
