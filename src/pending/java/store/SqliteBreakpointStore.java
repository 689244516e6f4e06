/*
 * Pairs the in-memory store with a SQLite helper. At construction, the memory store is filled with
 * the records, running ids and filenames loaded from the database. Reads are then answered from
 * memory alone, and each write goes to memory first and is then mirrored to the database. For
 * running-id changes, the memory store's result decides whether the database is written; record
 * inserts, updates and removals are written every time.
 */
package store;

import android.content.Context;

import download.status.DownloadResult;

import task.DownloadTask;

import com.liulishuo.okdownload.core.Util;

import exception.StoreException;

import java.io.IOException;

/**
 * 基于 sqlite 持久化存储器实现
 */
public class SqliteBreakpointStore implements BreakpointStore {

    /**
     * 内存
     */
    protected final MemoryBreakpointStore memoryStore;

    /**
     * 持久化存储
     */
    protected final BreakpointSqliteHelper sqliteStore;

    public SqliteBreakpointStore(Context context) {
        // Using the application context keeps the helper from holding a shorter-lived Context such
        // as an Activity.
        sqliteStore = new BreakpointSqliteHelper(context.getApplicationContext());
        // The database is read here, on the constructing thread, before any other method can run.
        memoryStore = new MemoryBreakpointStore(
                sqliteStore.loadInfos(),
                sqliteStore.loadRunningIds(),
                sqliteStore.loadFilenames()
        );
    }

    @Override
    public BreakpointInfo createInfo(DownloadTask task) throws StoreException {
        final BreakpointInfo info = memoryStore.createInfo(task);
        sqliteStore.insertInfo(info);
        return info;
    }

    @Override
    public boolean updateInfo(BreakpointInfo info) throws StoreException {
        final boolean succeed = memoryStore.updateInfo(info);
        // The database update runs even when the memory store returned false for an unknown id.
        sqliteStore.updateInfo(info);
        final String filename = info.getFilename();
        Util.d("BreakpointStoreOnSQLite", "update " + info);
        if (info.isFilenameFromResponse() && filename != null) {
            sqliteStore.updateFilename(info.getUrl(), filename);
        }
        return succeed;
    }

    @Override
    public boolean isRunning(int id) {
        return memoryStore.isRunning(id);
    }

    @Override
    public int findId(DownloadTask task) {
        return memoryStore.findId(task);
    }

    @Override
    public void onTaskStart(int taskId) {
        memoryStore.onTaskStart(taskId);
    }

    @Override
    public String getFilename(String url) {
        return memoryStore.getFilename(url);
    }

    @Override
    public void updateOffset(BreakpointInfo info, int blockIndex,
                             long increaseBytes) throws IOException {
        // If the memory store rejects the info with an IOException, the database write below is
        // skipped.
        memoryStore.updateOffset(info, blockIndex, increaseBytes);

        // The memory update has already checked that info is the stored instance, so this reads
        // the block's offset after the increase, and that total is what gets persisted.
        final long currentBlockOffset = info.getBlock(blockIndex).getCurrentOffset();

        sqliteStore.updateBlockOffset(info, blockIndex, currentBlockOffset);
    }

    @Override
    public BreakpointInfo get(int id) {
        return memoryStore.get(id);
    }

    @Override
    public void onStatusChanged(int id, DownloadResult status,
                                Exception exception) {
        memoryStore.onStatusChanged(id, status, exception);

        // Mirrors the memory store, which drops the record only on COMPLETED.
        if (status == DownloadResult.COMPLETED) {
            sqliteStore.removeInfo(id);
        }
    }

    @Override
    public boolean addRunning(int id) {
        // The database is written only when memory actually added the id, so repeated calls insert
        // the row once.
        if (memoryStore.addRunning(id)) {
            sqliteStore.insertRunning(id);
            return true;
        }

        return false;
    }

    @Override
    public boolean removeRunning(int id) {
        // A database delete happens only when the id was found and removed in memory.
        if (memoryStore.removeRunning(id)) {
            sqliteStore.deleteRunning(id);
            return true;
        }

        return false;
    }

    @Override
    public void remove(int id) {
        memoryStore.remove(id);
        sqliteStore.removeInfo(id);
    }

    @Override
    public BreakpointInfo findInfo(int id) {
        return null;
    }

    @Override
    public boolean supportsResume() {
        return false;
    }

    @Override
    public BreakpointInfo findOtherInfo(DownloadTask task, BreakpointInfo excludeInfo) {
        return memoryStore.findOtherInfo(task, excludeInfo);
    }
}
