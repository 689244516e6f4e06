/*
 * Contract for objects that report a single yes-or-no flagged state.
 */
package archive.model;

public interface ArchiveFlagged {
    boolean isFlagged();
}
