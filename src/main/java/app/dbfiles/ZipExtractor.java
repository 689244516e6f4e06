package app.dbfiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import analytics2.Analytics;
import analytics.AnalyticsEventSink;

/*
  Utility class for securely extracting ZIP archives.
 */
public final class ZipExtractor {

    /*
      Verifies that the output file is within the intended destination directory
      to prevent path traversal attacks (e.g., ../../etc/passwd).
     */
    private static void validateEntryPath( File outputFile, String destDir ) throws Exception {
        // Canonical paths resolve ".." and links. The added separator stops "/data/out2" from
        // matching "/data/out".
        String destPath = new File( destDir ).getCanonicalPath();
        String outputFilePath = outputFile.getCanonicalPath();
        String destPrefix = destPath.endsWith( File.separator ) ? destPath : destPath + File.separator;

        // A path equal to the destination passes, as for an entry naming the root itself.
        if( !outputFilePath.equals( destPath ) && !outputFilePath.startsWith( destPrefix ) ) {
            throw new Exception(
                    String.format(
                            "Found Zip Path Traversal Vulnerability with %s", destPath
                    )
            );
        }
    }

    /*
      Extracts the ZIP file to the specified directory.
     */
    public static void unzip( File sourceFile, String destDir, String type ) throws UnzipException {
        try {
            // Ensure destination directory exists
            File dir = new File( destDir );
            if( !dir.exists() ) dir.mkdirs();

            try( ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream( new FileInputStream( sourceFile ) )
            ) ) {
                ZipEntry entry;
                byte[] buffer = new byte[8192]; // 8KB buffer for efficient streaming

                // Any exception, including a failed path check, stops the remaining entries and is
                // logged and wrapped. Files already written are left in place.
                while( ( entry = zis.getNextEntry() ) != null ) {
                    String extractedFileName = entry.getName();
                    File outFile = new File( destDir, extractedFileName );

                    // Validate the entry path before creating folders or writing
                    validateEntryPath( outFile, destDir );

                    // Ensure the directory structure exists
                    File parentDir = entry.isDirectory() ? outFile : outFile.getParentFile();

                    ensureDirectoryExists( parentDir );

                    // Skip writing if the entry is a directory
                    if( entry.isDirectory() ) continue;

                    // Extract the file
                    try( FileOutputStream fos = new FileOutputStream( outFile ) ) {
                        int bytesRead;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while( ( bytesRead = zis.read( buffer ) ) != -1 ) {
                            fos.write( buffer, 0, bytesRead );
                            fos.flush(); // Ensure data is written immediately
                        }
                    }
                }
            }

            // Log successful extraction
            AnalyticsEventSink sink = Analytics.INSTANCE.getEventSink();
            if( sink != null ) sink.logEvent( "unzip_succeed", type );

        } catch( Exception e ) {
            // Log extraction failure
            AnalyticsEventSink sink = Analytics.INSTANCE.getEventSink();
            if( sink != null ) sink.logEvent( "unzip_failed", type );

            throw new UnzipException( "zip error, file = " + sourceFile, e );
        }
    }

    /*
      Ensures a directory exists, creating it if necessary.
     */
    private static void ensureDirectoryExists( File dir ) throws FileNotFoundException {
        // Checking isDirectory first lets an existing directory pass, since mkdirs returns false
        // for it.
        if( !dir.isDirectory() && !dir.mkdirs() ) {
            throw new FileNotFoundException( "Failed to ensure directory: " + dir.getAbsolutePath() );
        }
    }
}
