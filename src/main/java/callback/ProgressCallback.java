package callback;

/**
 * Progress of a walk over files: counts and bytes so far, then the final totals once.
 */
public interface ProgressCallback<A, B, C> {
    void onProgress(A first, B second, C third);

    void onResult(A first, B second, C third);

    /** The final totals (the name the walkers call). */
    default void onComplete(A first, B second, C third) {
        onResult(first, second, third);
    }
}
