package app.storage;

/**
 * The footer row placed after the last group of the home and recent lists.
 */
public class HomeFooterData extends BaseEntity {
}
