/*
 * Archive file describing a service by name, port and running state.
 */
package archive.model;

public interface ArchiveService extends ArchiveFile {
    boolean isRunning();

    boolean isStarted();

    int getPort();

    String getService();
}
