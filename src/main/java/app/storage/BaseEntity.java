/*
 * Empty common supertype that StatusResult, UsbStorageInfo and the local and remote entities
 * extend.
 */
package app.storage;

public class BaseEntity {
}
