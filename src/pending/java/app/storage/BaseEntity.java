package app.storage;

/**
 * Base type of the entries of the home and recent lists (storages, file groups, footer); the
 * adapters tell them apart by their class.
 */
public class BaseEntity {
}
