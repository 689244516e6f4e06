package binder

import android.os.Binder
import filemanger.manager.iostudio.manager.operations.FileTask

/** Binder of TaskService: the file tasks (delete, rename) it runs, by task id. */
class TaskStore : Binder() {
    private val tasks = HashMap<String, FileTask>()

    fun tasksMap(): MutableMap<String, FileTask> = tasks
}
