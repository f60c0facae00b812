/*
 * Plain JUnit checks of LookupTableService, with no Android runtime. encode builds table data from
 * an x axis, a y axis (empty for a one-input table) and z values; lookup2D reads it with one input
 * and lookup3D with two. Both return null rather than throw when an input is out of range or the
 * data cannot be read. Z is laid out row by row: for each y, the values across x.
 */
package cn.altevel

import cn.altevel.service.LookupTableService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Table lookups: exact hits, linear and bilinear interpolation, unsorted axes, edges and bad data. */
class LookupTableServiceTest {
    /**
     * One-input table: x = 0, 10, 20 maps to z = 1, 3, 7.
     */
    private val one = LookupTableService.encode(listOf(0.0, 10.0, 20.0), emptyList(), listOf(1.0, 3.0, 7.0))
    /**
     * Two-input table: the y = 0 row holds 1, 2 at x = 0, 10, and the y = 100 row holds 11, 12.
     */
    private val two = LookupTableService.encode(
        listOf(0.0, 10.0), listOf(0.0, 100.0),
        listOf(1.0, 2.0, /* y=100: */ 11.0, 12.0),
    )

    @Test
    fun oneInputHitsAndInterpolates() {
        assertEquals(1.0, LookupTableService.lookup2D(one, 0.0)!!, 1e-12)
        assertEquals(7.0, LookupTableService.lookup2D(one, 20.0)!!, 1e-12)
        // 5 is halfway between 0 and 10, so 1 + 0.5 * (3 - 1) = 2; 17.5 gives 3 + 0.75 * (7 - 3) =
        // 6.
        assertEquals(2.0, LookupTableService.lookup2D(one, 5.0)!!, 1e-12)
        assertEquals(6.0, LookupTableService.lookup2D(one, 17.5)!!, 1e-12)
    }

    @Test
    fun oneInputOutsideOrBadDataIsNull() {
        // Just past either end gives null, so there is no extrapolation.
        assertNull(LookupTableService.lookup2D(one, -0.1))
        assertNull(LookupTableService.lookup2D(one, 20.1))
        assertNull(LookupTableService.lookup2D("", 1.0))
        assertNull(LookupTableService.lookup2D("not json", 1.0))
        // Two x values with one z value is unreadable data and gives null.
        assertNull(LookupTableService.lookup2D("""{"x":[1,2],"z":[1]}""", 1.0))
    }

    @Test
    fun unsortedAxisIsSortedWithItsValues() {
        val data = """{"x":[20,0,10],"z":[7,1,3]}"""
        // Sorted, the pairs become x = 0, 10, 20 with z = 1, 3, 7, so 15 gives 3 + 0.5 * (7 - 3) =
        // 5.
        assertEquals(5.0, LookupTableService.lookup2D(data, 15.0)!!, 1e-12)
    }

    @Test
    fun twoInputsBilinearRowMajor() {
        assertEquals(2.0, LookupTableService.lookup3D(two, 10.0, 0.0)!!, 1e-12)
        assertEquals(11.0, LookupTableService.lookup3D(two, 0.0, 100.0)!!, 1e-12)
        // At x = 5 the y = 0 row gives 1.5 and the y = 100 row gives 11.5; y = 50 is halfway
        // between them, giving 6.5.
        assertEquals(6.5, LookupTableService.lookup3D(two, 5.0, 50.0)!!, 1e-12)
        assertEquals(11.5, LookupTableService.lookup3D(two, 5.0, 100.0)!!, 1e-12)
    }

    @Test
    fun twoInputsOutsideOrWrongSizeIsNull() {
        assertNull(LookupTableService.lookup3D(two, 11.0, 50.0))
        assertNull(LookupTableService.lookup3D(two, 5.0, -1.0))
        // A 2 by 2 grid needs four z values, so three give null.
        assertNull(LookupTableService.lookup3D("""{"x":[0,1],"y":[0,1],"z":[1,2,3]}""", 0.5, 0.5))
        // The one-input table has no y axis, so a two-input lookup on it gives null.
        assertNull(LookupTableService.lookup3D(one, 5.0, 0.0))
    }
}
