package files.fileexplorer.filemanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * Starts the app outside a test report: runs Robolectric through JUnitCore from main(), launches the
 * manifest's LAUNCHER activity on a prepared Device, follows it to the screen it hands on to, prints the visible texts of its view tree and writes target/screenshot.png.
 *   mvn -B -q test-compile exec:exec@run-app
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp-xhdpi") // a phone's screen
    class Screen {
        @Test
        fun show() {
            Device.prepare()
            val activity = Device.launch()
            if (activity == null) {
                println("The manifest has no LAUNCHER activity in the build yet (README: Left out of the build).")
                return
            }
            println("== ${activity.javaClass.name} (title: ${activity.title})")
            dump(activity.window.decorView, 0)
            val root = activity.window.decorView
            val out = File("target/screenshot.png")
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${root.width}x${root.height} -> ${out.absolutePath}")
        }

        private fun dump(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) println("  ".repeat(depth) + "${v.javaClass.simpleName}: \"${v.text}\"")
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        }
    }
}
