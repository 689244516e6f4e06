package lan;

import filesystem.FileSystem;
import kotlin.Pair;

/** A LAN server with the file system that reaches it; paths under it start with its root path. */
public class LanConnection extends LanEndpoint {
    public static final Companion companion = new Companion();

    private final FileSystem fileSystem;

    public LanConnection(String rootPath, String name, FileSystem fileSystem) {
        super(rootPath, name);
        this.fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return fileSystem;
    }

    public FileSystem getServer() {
        return fileSystem;
    }

    /** Host and port of the server. */
    public FileSystem getConfig() {
        return fileSystem;
    }

    /**
     * Splits "smb://1@192.168.1.2:445/docs/a.txt" into the root path "smb://1@192.168.1.2:445" and
     * the path on the server "/docs/a.txt" ("/" for the root); null for a path without a scheme.
     */
    public static Pair<String, String> parsePath(String path) {
        if (path == null) {
            return null;
        }
        int scheme = path.indexOf("://");
        if (scheme < 0) {
            return null;
        }
        int slash = path.indexOf('/', scheme + 3);
        if (slash < 0) {
            return new Pair<>(path, "/");
        }
        return new Pair<>(path.substring(0, slash), path.substring(slash));
    }

    public static final class Companion {
        private Companion() {
        }

        public Pair<String, String> parseUrl(String path) {
            return parsePath(path);
        }
    }
}
