/*
 * Declares a subclass of BaseEntity that adds no fields or methods.
 */
package app.storage;

public class FolderRecord extends BaseEntity {
}
