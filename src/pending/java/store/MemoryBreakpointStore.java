/*
 * Keeps breakpoint records in memory by download id, together with the running ids, the filenames
 * learned from responses for each URL, and the tasks that have an id but no record yet. findId
 * resolves a task by checking the key map, then the stored records, then the pending tasks, and
 * only then makes a new id and registers it as pending. createInfo later replaces that pending
 * entry with a record. Several mutations lock the store object, while the running-id list has its
 * own lock.
 */
package store;

import android.util.SparseArray;

import download.status.DownloadResult;

import task.DownloadTask;

import core.RunningTask;
import com.liulishuo.okdownload.core.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 在内存中保持所有的断点的 {@link BreakpointStore}。
 */
public class MemoryBreakpointStore implements BreakpointStore {

    /**
     * 保存 id 与 {@link BreakpointInfo} 之间的映射关系。
     */
    private final SparseArray<BreakpointInfo> infos;

    /**
     * 保存正在运行中的任务 id。
     */
    private final List<Integer> runningIds;

    /**
     * 已分配 id 但尚未创建断点信息的任务。
     */
    private final SparseArray<RunningTask> pendingTasks = new SparseArray<>();

    // 已排序的 ids。
    private final List<Integer> sortedIds;

    /**
     * url 与文件名之间的映射。
     */
    private final HashMap<String, String> filenames;
    /**
     * Starts empty even when records are loaded, so restored tasks are found through the scan of
     * infos in findId.
     */
    private final KeyIdMap keyIdMap;

    public MemoryBreakpointStore() {
        this(new SparseArray<>(), new ArrayList<>(), new HashMap<>());
    }

    public MemoryBreakpointStore(SparseArray<BreakpointInfo> infos,
                                 List<Integer> runningIds, HashMap<String, String> filenames) {
        this.infos = infos;
        this.runningIds = runningIds;
        this.filenames = filenames;

        keyIdMap = new KeyIdMap();

        // Seeded with the ids of the loaded records and sorted, because allocateId looks for the
        // first gap in ascending order.
        final int size = infos.size();
        sortedIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            sortedIds.add(infos.valueAt(i).id);
        }

        Collections.sort(sortedIds);
    }

    /**
     * Locale.ENGLISH keeps the formatted text the same whatever the device locale is.
     */
    public static String format(String pattern, Object... args) {
        return String.format(Locale.ENGLISH, pattern, args);
    }

    @Override
    public BreakpointInfo createInfo(DownloadTask task) {
        final int id = task.getId();
        final BreakpointInfo info = new BreakpointInfo(id, task.getUrl(), task.getParentFile(), task.getFilename());
        synchronized (this) {
            infos.put(id, info);
            // Dropping the pending entry marks that the id now has a record; remove relies on this
            // when deciding whether to touch sortedIds.
            pendingTasks.remove(id);
        }

        return info;
    }

    @Override
    public boolean updateInfo(BreakpointInfo info) {
        final String filename = info.getFilename();
        // A filename is remembered for the URL only when it came from the server response.
        if (info.isFilenameFromResponse() && filename != null) {
            filenames.put(info.getUrl(), filename);
        }

        final BreakpointInfo old = infos.get(info.id);
        // Records are only replaced here, never added; an id without a createInfo record returns
        // false.
        if (old != null) {
            // Passing the stored instance itself changes nothing; any other object with that id
            // replaces the entry with info.copy().
            if (old != info) {
                synchronized (this) {
                    infos.put(info.id, info.copy());
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean isRunning(int id) {
        return runningIds.contains(id);
    }

    @Override
    public synchronized int findId(DownloadTask task) {
        // Lookup order is key map, then records, then pending tasks, so an id that already exists
        // is reused before a new one is made.
        final Integer keyId = keyIdMap.findId(task);
        if (keyId != null) {
            return keyId;
        }

        for (int i = 0, size = infos.size(); i < size; i++) {
            BreakpointInfo info = infos.valueAt(i);
            if (info == null) continue;

            if (info.matches(task)) {
                return info.id;
            }
        }

        for (int i = 0, size = pendingTasks.size(); i < size; i++) {
            final RunningTask runningTask = pendingTasks.valueAt(i);
            if (runningTask == null) continue;

            if (runningTask.matches(task)) {
                return runningTask.getId();
            }
        }

        // New ids come from an MD5 of "url@absolutePath"; computeId falls back to allocateId only
        // when Util.md5 returns null.
        final int id = computeId(
                task.getUrl(), task.getFile().getAbsolutePath());
        // Registering the task as pending and in the key map makes a repeated findId for the same
        // task return this id before createInfo runs.
        pendingTasks.put(id, task.createRunningTask(id));
        keyIdMap.putMapping(task, id);

        return id;
    }

    @Override
    public void onTaskStart(int taskId) {

    }

    @Override
    public String getFilename(String url) {
        return filenames.get(url);
    }


    @Override
    public void updateOffset(BreakpointInfo info, int blockIndex,
                             long increaseBytes) throws IOException {
        final BreakpointInfo existInfo = infos.get(info.id);
        // Only the exact stored instance is accepted; a different object with the same id is
        // rejected with an IOException.
        if (info != existInfo) throw new IOException("Info not on store!");
        existInfo.getBlock(blockIndex).increaseCurrentOffset(increaseBytes);
    }

    @Override
    public BreakpointInfo get(int id) {
        return infos.get(id);
    }

    @Override
    public void onStatusChanged(int id, DownloadResult status,
                                Exception exception) {
        // Only a completed download drops its record; other statuses keep it so the download can
        // resume.
        if (status == DownloadResult.COMPLETED) {
            remove(id);
        }
    }

    @Override
    public boolean addRunning(int id) {
        // The unlocked check skips the lock in the common case, and the second check under the
        // lock stops two threads from adding the same id.
        if (!runningIds.contains(id)) {
            synchronized (runningIds) {
                if (!runningIds.contains(id)) {
                    runningIds.add(id);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean removeRunning(int id) {
        synchronized (runningIds) {
            // The cast picks remove(Object), so id 3 removes the value 3 rather than the element
            // at index 3.
            return runningIds.remove((Integer) id);
        }
    }

    @Override
    public boolean supportsResume() {
        return true;
    }

    @Override
    public BreakpointInfo findInfo(int id) {
        // Do nothing.
        return null;
    }

    @Override
    public BreakpointInfo findOtherInfo(DownloadTask task,
                                        BreakpointInfo excludeInfo) {
        // Iterating a clone made under the lock lets the matching run without holding the lock.
        final SparseArray<BreakpointInfo> infos;
        synchronized (this) {
            infos = this.infos.clone();
        }

        for (int i = 0, size = infos.size(); i < size; i++) {
            BreakpointInfo info = infos.valueAt(i);
            if (info != excludeInfo && info.matches(task)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Finds the smallest positive id missing from sortedIds and inserts it at its sorted position.
     * For [1,2,4] the check at 4 sees lastId 2, so 3 goes in at index 2. For [2,5] the first
     * element is not 1, so 1 goes in at index 0. For [1,2,3] there is no gap and 4 is appended. An
     * empty list gives 1.
     */
    synchronized int allocateId() {
        int id = 0;
        int lastId = 0;
        int index = 0;
        for (int i = 0; i < sortedIds.size(); i++) {
            final Integer currentId = sortedIds.get(i);

            if (currentId == null) {
                id = lastId + 1;
                break;
            }

            if (lastId != 0) {
                if (currentId != lastId + 1) {
                    id = lastId + 1;
                    break;
                }
            } else if (currentId != 1) {
                id = 1;
                break;
            }

            lastId = currentId;
            index++;
        }

        // ids[0, size-1] 都不为空切结果为正整数，此处赋值最后一项的下一个正整数。
        if (id == 0) {
            if (!sortedIds.isEmpty()) {
                id = 1 + sortedIds.get(
                        sortedIds.size() - 1);
                index = this.sortedIds.size();
            } else {
                id = 1;
            }
        }

        this.sortedIds.add(index, id);

        return id;
    }

    public int computeId(String url, String path) {
        // A hash-derived id can be any int, including a negative one, and unlike an allocateId
        // result it is not added to sortedIds.
        final String idMd5 = Util.md5(format("%s@%s", url, path));
        if (idMd5 == null) {
            return allocateId();
        } else {
            return idMd5.hashCode();
        }
    }

    @Override
    public synchronized void remove(int id) {
        infos.remove(id);
        // sortedIds is changed only when no pending task exists for the id; the cast selects
        // remove(Object).
        boolean removed = pendingTasks.get(id) == null;
        if (removed) {
            sortedIds.remove((Integer) id);
        }

        keyIdMap.removeById(id);
    }
}
