/*
 * Endless stream: read never returns -1, only zero bytes.
 */
package archive;

import java.io.InputStream;

class ZeroInputStream extends InputStream {
    @Override // java.io.InputStream
    public int read() {
        return 0;
    }
}
