package app.util;

/**
 * Holds no fields or methods; final prevents subclassing.
 */
public final class UnusedHolder {}
