package app.res;

import adevents.AdEventListener;

/**
 * No-op ad event listener.
 */
public final class NoOpCallback implements AdEventListener {
}
