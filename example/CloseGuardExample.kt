package example

import app.leak.CloseGuardFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Uses app.leak as a caller would: one guard opened and closed, another left open. */
@RunWith(RobolectricTestRunner::class)
class CloseGuardExample {

    @Test
    fun run() {
        // Where the system's leak reports go: here, into this list.
        val reports = ArrayList<String?>()
        // Replaces the process-wide reporter, so every leak report in this run lands in reports.
        dalvik.system.CloseGuard.setReporter { _, allocationSite -> reports.add(allocationSite.message) }

        val closed = CloseGuardFactory.createCloseGuard()
        closed.open("release")
        closed.close()
        // A guard closed before warnIfOpen has nothing to report.
        closed.warnIfOpen()
        println(">>> opened and closed, then warnIfOpen: ${reports.size} reports")

        val leaked = CloseGuardFactory.createCloseGuard()
        leaked.open("release")
        leaked.warnIfOpen()
        println(">>> left open, then warnIfOpen: ${reports.size} reports: $reports")
        // Each call must build its own guard, or one caller's close would hide another's leak.
        println(">>> a fresh guard each call: ${closed !== leaked}")
    }
}
