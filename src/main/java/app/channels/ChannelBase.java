/*
 * Abstract FileChannel base for the wrapper in ChannelWrappers; it adds only an unused empty
 * element array.
 */
package app.channels;

import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;

public abstract class ChannelBase extends FileChannel implements ByteChannel {

    protected ChannelBase(){}

    /**
     * An empty array.
     */
    private static final app.support.Element<?>[] EMPTY_ARRAY = new app.support.Element[0];
}
