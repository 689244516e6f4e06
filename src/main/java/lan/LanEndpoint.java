package lan;

/** A LAN server the app knows, under its root path ("smb://<id>@<host>:<port>"). */
public abstract class LanEndpoint {
    private final String rootPath;
    private final String name;

    protected LanEndpoint(String rootPath, String name) {
        this.rootPath = rootPath;
        this.name = name;
    }

    public String getRootPath() {
        return rootPath;
    }

    /** The name shown for it (an SMB server's share name). */
    public String getName() {
        return name;
    }
}
