package event;

/**
 * Posted when an app was uninstalled, with its name, package and size in bytes.
 */
public class AppUninstalledEvent {
    public String name;
    public String packageName;
    public long size;
}
