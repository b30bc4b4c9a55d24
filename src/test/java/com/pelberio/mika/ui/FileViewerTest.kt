package com.pelberio.mika.ui

import android.content.Intent
import android.net.Uri
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.viewer.FileViewerActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The file viewer shows a shared text file and a markdown file as what they are. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileViewerTest {
    @get:Rule val close = Ui.Close()

    private fun open(name: String, body: String): FileViewerActivity {
        val f = File(Ui.app.cacheDir, name).apply { writeText(body) }
        return Ui.start(FileViewerActivity::class.java, Intent(Ui.app, FileViewerActivity::class.java).setData(Uri.fromFile(f)))
    }

    @Test
    fun textAndMarkdown() {
        open("notes.txt", "first line\nsecond line")
        see("viewer.text")
        see("second line")
        val a = open("readme.md", "# Title\n\nSome *text*")
        see("viewer.markdown")
        see("Title")
        Ui.shot(a, "mika-file-viewer")
    }
}
