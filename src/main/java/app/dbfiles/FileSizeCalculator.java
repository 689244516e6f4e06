package app.dbfiles;

import java.io.File;

/*
  Utility for calculating file and directory sizes.
 */
public final class FileSizeCalculator {

    public static final FileSizeCalculator INSTANCE = new FileSizeCalculator();

    private FileSizeCalculator() {}

    /*
      Returns the total size of a file or directory recursively.
     */
    public long fileSize( File file ) {
        return !file.exists()
                ? 0L
                : file.isDirectory()
                        ? directorySize( file )
                        : file.length();
    }

    /*
      Recursively calculates the size of a directory.
     */
    private long directorySize( File dir ) {
        if( !dir.exists() || !dir.isDirectory() ) return 0L;

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and then only the directory's own length counts.
        if( files == null ) return dir.length();

        long size = dir.length();

        for( File file : files ) {
            try {
                // A failing entry is printed and skipped, and the rest are still summed.
                if( !FileUtils.isIgnored( file ) ) {
                    size += fileSize( file );
                    // Stop once the sum has overflowed
                    if( size < 0 ) break;
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }

        return size;
    }
}
