package app.dbfiles;

/*
  Custom exception for unzip errors.
 */
public final class UnzipException extends Exception {
    /**
     * Callers of unzip must handle this checked exception. The underlying failure is kept as its
     * cause.
     */
    public UnzipException( String message, Throwable cause ) {
        super( message, cause );
    }
}
