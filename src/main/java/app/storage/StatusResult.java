/*
 * Base result with one public success flag, false by default; ListResult adds a track list.
 */
package app.storage;

public class StatusResult extends BaseEntity {
    public boolean success;
}
