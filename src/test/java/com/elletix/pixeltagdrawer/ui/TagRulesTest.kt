/*
 * Plain JUnit tests of the pure tag rules: neighbour lookup with wrap-around, the two
 * system-gesture edge bands, and the mapping between pages and ids across repeated cycles. The ids
 * 10, 20 and 30 differ from their indices, so a mix-up between ids and indices would fail.
 */
package com.elletix.pixeltagdrawer.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TagRulesTest {
    private val ids = listOf(10L, 20L, 30L)

    @Test
    fun adjacentTagIdWrapsBothWaysAndRejectsWhatItCannotResolve() {
        assertEquals(20L, adjacentTagId(ids, 10L, 1))
        assertEquals(10L, adjacentTagId(ids, 30L, 1))
        assertEquals(30L, adjacentTagId(ids, 10L, -1))
        // A single tag has no neighbour, and a null or unknown current id gives null.
        assertNull(adjacentTagId(listOf(10L), 10L, 1))
        assertNull(adjacentTagId(ids, null, 1))
        assertNull(adjacentTagId(ids, 99L, 1))
    }

    @Test
    fun startsInSystemGestureEdgeChecksBothBands() {
        assertTrue(startsInSystemGestureEdge(10f, 300f, 20f, 30f))
        // With width 300 and a right band of 30, the right band starts at 270, so x = 280 falls
        // inside it; x = 150 lies in neither band.
        assertTrue(startsInSystemGestureEdge(280f, 300f, 20f, 30f))
        assertFalse(startsInSystemGestureEdge(150f, 300f, 20f, 30f))
    }

    @Test
    fun pageRulesWrapAndPickTheNearestCycle() {
        assertEquals(30L, tagIdAtPage(ids, -1))
        // Page 7 holds index 1 (7 mod 3). Id 30 has index 2, so the nearest page is 8.
        assertEquals(8, nearestTagPage(ids, 7, 30L))
        assertEquals(3, nearestTagPage(ids, 4, 10L))
        // From page 0, id 30 maps to page 2 rather than page -1, which is equally near in the
        // other direction, so the result stays non-negative.
        assertEquals(2, nearestTagPage(ids, 0, 30L))
        // An unknown id or an empty list keeps the current page.
        assertEquals(7, nearestTagPage(ids, 7, 99L))
        assertEquals(7, nearestTagPage(emptyList(), 7, 10L))
    }
}
