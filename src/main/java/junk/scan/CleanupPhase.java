/*
 * Names the stages a junk scan and its cleanup can be in.
 */
package junk.scan;

public enum CleanupPhase {
    SCANNING,
    SCAN_SUCCESS,
    SCAN_EXCEPTION,
    CLEANING,
    CLEAN_SUCCESS
}
