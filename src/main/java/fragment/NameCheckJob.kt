/*
 * Checks on the IO dispatcher whether the given file is absent, returning true when nothing exists
 * there.
 */
package fragment

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NameCheckJob(private val file: File) {
    suspend fun run(): Boolean {
        var result = false
        withContext(Dispatchers.IO) {
            result = !file.exists()
        }
        return result
    }
}
