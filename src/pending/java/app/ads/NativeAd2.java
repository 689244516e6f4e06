/*
 * Abstract AdProvider subtype that adds no members of its own.
 */
package app.ads;

public abstract class NativeAd2 extends AdProvider {

}
