/*
 * Empty subtype of BaseEntity with no fields or behavior of its own.
 */
package app.storage;

public class RemoteEntity extends BaseEntity {
}
