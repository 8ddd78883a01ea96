/*
 * Checks that createCloseGuard returns a different CloseGuard object on every call, never a shared
 * one.
 */
package app.leak

import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloseGuardFactoryTest {

    @Test
    fun eachCallGivesAFreshGuard() {
        assertNotSame(CloseGuardFactory.createCloseGuard(), CloseGuardFactory.createCloseGuard())
    }
}
