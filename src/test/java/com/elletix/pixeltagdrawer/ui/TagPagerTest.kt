/*
 * Robolectric tests that drive TagPager with synthetic touch events sent through the window, then
 * read the outcome from the unmerged Compose semantics tree or from the host's selection. Time
 * only moves when idle advances the paused main looper, so every gesture step and every assertion
 * is preceded by idling. The send, drag and swipe helpers build gestures from the bottom up: one
 * multi-pointer event, then a down, eight moves and an optional end, then a 70%-width horizontal
 * drag. The cases cover selection, wrap-around, edge insets, multi-touch and cancel, recentering
 * near the ends, echo-free outside selection, page actions, per-tag list positions and the saver's
 * list format.
 */
package com.elletix.pixeltagdrawer.ui

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TagPagerTest {
    private val ids = listOf(1L, 2L, 3L)
    /**
     * The page the pager starts on for the first id; the tests expect id 1 at center and id 2 at
     * center + 1.
     */
    private val center = tagPageCenter(ids.size)

    /**
     * Advances the main looper's clock by ms, running any frames and messages that fall due in
     * that span.
     */
    private fun idle(ms: Long = 16) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * One hundred twenty 16 ms steps come to about 1.9 s of virtual time, letting animations that
     * end within that span finish before assertions.
     */
    private fun settle() = repeat(120) { idle() }

    private fun example() = Robolectric.buildActivity(ExampleActivity::class.java).setup()

    /**
     * Hosts any composable in a plain activity, so a test can pass its own TagPager arguments and
     * capture its PagerState.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContentView(ComposeView(it).apply { setContent(content) })
            settle()
        }

    private fun ComponentActivity.nodes(): List<SemanticsNode> {
        // The content frame's first child is the ComposeView set by setContentView, and that
        // view's first child is the compose root, which is cast to RootForTest to reach its
        // semanticsOwner.
        val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val root = (composeView as ViewGroup).getChildAt(0) as RootForTest
        // Passing false reads the unmerged tree, so each BasicText keeps its own Text property.
        return root.semanticsOwner.getAllSemanticsNodes(false)
    }

    private fun ComponentActivity.texts() =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** The page list's scroll position, as its semantics report it (item index and offset). */
    private fun ComponentActivity.listPosition() =
        nodes().firstNotNullOf { it.config.getOrNull(VerticalScrollAxisRange) }.value()

    /** Sends one touch event with a pointer at each of [xs], all at height [y]. */
    private fun ComponentActivity.send(action: Int, downTime: Long, y: Float, vararg xs: Float) {
        // Pointer ids equal their array indices, so the second finger has id 1 and index 1,
        // matching the index bits that the multi-touch test puts into the action.
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; this.y = y } }
        // The arguments after the coordinates are metaState, buttonState, x and y precision,
        // deviceId, edgeFlags, source and flags. Sharing downTime ties every event of one gesture
        // together.
        val event = MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis(), action, xs.size, props, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_CLASS_POINTER, 0,
        )
        window.decorView.dispatchTouchEvent(event)
        event.recycle()
        // Each event moves the clock by 10 ms, so eight moves span about 80 ms, giving gesture
        // detectors real time deltas for velocity.
        idle(10)
    }

    /** Drags from (x, y) by (dx, dy) in eight moves, then ends with [end] unless it is null. */
    private fun ComponentActivity.drag(
        x: Float, y: Float, dx: Float, dy: Float, end: Int? = MotionEvent.ACTION_UP,
    ): Long {
        val downTime = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, downTime, y, x)
        // The moves are evenly spaced; with dx = -224, the fourth move sits 112 px left of the
        // start.
        for (i in 1..8) send(MotionEvent.ACTION_MOVE, downTime, y + dy * i / 8, x + dx * i / 8)
        // Passing null leaves the finger down, so a caller can add pointers or end the gesture
        // itself with the returned downTime.
        if (end != null) send(end, downTime, y + dy, x + dx)
        settle()
        return downTime
    }

    private fun ComponentActivity.swipe(toNext: Boolean) {
        val w = window.decorView.width.toFloat()
        // With a 320 px window, toNext starts at x = 288 and ends at 64, pulling the following
        // page in; the other direction mirrors this from x = 32.
        if (toNext) drag(0.9f * w, 200f, -0.7f * w, 0f) else drag(0.1f * w, 200f, 0.7f * w, 0f)
    }

    @Test
    fun showsTheSelectedTagsPageOrContentNullWithoutAPager() {
        val example = example().get()
        assertTrue("Tag 1" in example.texts())
        // Only the selected page is expected in the semantics tree once the pager has settled.
        assertTrue("Tag 2" !in example.texts())

        lateinit var state: PagerState
        show { state = rememberTagPagerState(ids, 2L) }
        assertEquals(center + 1, state.currentPage)

        // Each case gives no pager: disabled, null selection, or an id missing from ids. Content
        // must then be called only with null, and no PageRight action may exist.
        for ((selected, enabled) in listOf(2L to false, null to true, 9L to true)) {
            val shown = mutableListOf<Long?>()
            val host = show {
                val state = rememberTagPagerState(ids, selected)
                TagPager(ids, selected, enabled, state, {}) { shown += it }
            }
            assertEquals(listOf<Long?>(null), shown.distinct())
            assertTrue(host.nodes().none { SemanticsActions.PageRight in it.config })
        }
    }

    @Test
    fun horizontalSwipesSelectTheNeighbourAndWrap() {
        val example = example().get()
        // Going back from tag 1 wraps to 3, and the next swipe from 3 wraps to 1.
        example.swipe(toNext = false)
        assertEquals(3L, example.selectedId)
        example.swipe(toNext = true)
        assertEquals(1L, example.selectedId)
        example.swipe(toNext = true)
        assertEquals(2L, example.selectedId)
        assertTrue("Tag 2" in example.texts())
    }

    @Test
    fun verticalDragScrollsThePageAndLeavesThePager() {
        val example = example().get()
        // The drag is mostly vertical (dx -120, dy -300), so the list should scroll while the
        // selection stays on tag 1.
        example.drag(200f, 420f, -120f, -300f)
        assertEquals(1L, example.selectedId)
        assertTrue("Tag 1" in example.texts())
        assertTrue(example.listPosition() > 0f)
    }

    @Test
    fun dragFromTheGestureInsetIsLeftToTheSystem() {
        val selected = mutableListOf<Long>()
        lateinit var state: PagerState
        val host = show {
            state = rememberTagPagerState(ids, 1L)
            val insets = WindowInsets(left = 60)
            TagPager(ids, 1L, true, state, { selected += it }, gestureInsets = insets) {
                BasicText("Tag $it")
            }
        }
        // The drag starts at x = 30, inside the 60 px left inset, and moves 250 px right; the page
        // and selection must stay unchanged.
        host.drag(30f, 200f, 250f, 0f)
        assertEquals(center, state.currentPage)
        assertEquals(emptyList<Long>(), selected)
    }

    @Test
    fun secondFingerOrCancelTakesThePagerBack() {
        val example = example().get()
        val w = example.window.decorView.width.toFloat()
        // The finger is not lifted, so the selection must still be tag 1 after the pager has
        // settled.
        val down = example.drag(0.9f * w, 200f, -0.6f * w, 0f, end = null)
        assertEquals(1L, example.selectedId)
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // A second finger lands mid-drag; the pager should snap back to tag 1 rather than reveal
        // tag 2.
        example.send(MotionEvent.ACTION_POINTER_DOWN or second, down, 200f, 0.3f * w, 0.5f * w)
        settle()
        assertEquals(1L, example.selectedId)
        assertTrue("Tag 1" in example.texts() && "Tag 2" !in example.texts())
        // Lifting both fingers ends the gesture, so the next drag starts from a clean down.
        example.send(MotionEvent.ACTION_POINTER_UP or second, down, 200f, 0.3f * w, 0.5f * w)
        example.send(MotionEvent.ACTION_UP, down, 200f, 0.3f * w)

        example.drag(0.9f * w, 200f, -0.6f * w, 0f, end = MotionEvent.ACTION_CANCEL)
        assertEquals(1L, example.selectedId)
        assertTrue("Tag 1" in example.texts() && "Tag 2" !in example.texts())
    }

    @Test
    fun settlingNearAnEndJumpsToTheMiddle() {
        // Start page 1 holds id 2 and must move to center + 1. The second start, 3 *
        // (TAG_PAGE_CYCLES - 2) + 2, lies in the second-to-last cycle and holds id 3 (index 2), so
        // it must move to center + 2.
        for ((start, end) in listOf(1 to center + 1, ids.size * (TAG_PAGE_CYCLES - 2) + 2 to center + 2)) {
            lateinit var state: PagerState
            show {
                // A plain rememberPagerState starts the pager off-center on purpose, which
                // rememberTagPagerState would not do.
                state = rememberPagerState(start) { ids.size * TAG_PAGE_CYCLES }
                TagPager(ids, tagIdAtPage(ids, start), true, state, {}) { BasicText("Tag $it") }
            }
            assertEquals(end, state.currentPage)
        }
    }

    @Test
    fun outsideSelectionJumpsToTheNearestPageWithoutEcho() {
        val selectedId = mutableStateOf(1L)
        val reported = mutableListOf<Long>()
        lateinit var state: PagerState
        show {
            state = rememberTagPagerState(ids, 1L)
            TagPager(ids, selectedId.value, true, state, { reported += it }) {
                BasicText("Tag $it")
            }
        }
        // The selection changes from outside the pager; the pager must follow without calling
        // onSelect back.
        selectedId.value = 3L
        settle()
        assertEquals(nearestTagPage(ids, center, 3L), state.currentPage)
        assertEquals(emptyList<Long>(), reported)
    }

    @Test
    fun pageActionsMoveToTheNeighbours() {
        val example = example().get()
        fun page(right: Boolean) {
            val action = if (right) SemanticsActions.PageRight else SemanticsActions.PageLeft
            // The page action's lambda is invoked directly, the way an accessibility service would
            // trigger it.
            example.nodes().firstNotNullOf { it.config.getOrNull(action) }.action!!()
            settle()
        }
        page(right = true)
        assertEquals(2L, example.selectedId)
        page(right = false)
        page(right = false)
        // From tag 2, two steps left go to 1 and then wrap to 3.
        assertEquals(3L, example.selectedId)
    }

    @Test
    fun eachTagKeepsItsListPositionAcrossSwipesAndRecreation() {
        val controller = example()
        var example = controller.get()
        example.drag(160f, 400f, 0f, -230f)
        val first = example.listPosition()
        example.swipe(toNext = true)
        // Tag 2 is scrolled by a different distance than tag 1, so its saved position must differ.
        example.drag(160f, 400f, 0f, -130f)
        val second = example.listPosition()
        assertNotEquals(first, second)
        example.swipe(toNext = false)
        assertEquals(first, example.listPosition())

        // Recreate rebuilds the activity from saved state. The new instance's selectedId starts at
        // 1L again from its initializer, so the list positions can only come back through the
        // saver.
        example = controller.recreate().get()
        settle()
        assertEquals(first, example.listPosition())
        example.swipe(toNext = true)
        assertEquals(second, example.listPosition())
    }

    @Test
    fun saverRestoresListsAndGrids() {
        // Entries come in groups of four: kind, id, index and offset. Kind 0 marks a list, and
        // kind 1 a grid, as the assertions below show.
        val saved = listOf(0L, 5L, 3L, 7L, 1L, 6L, 4L, 9L)
        val states = TagPageScrollStates.saver.restore(saved)!!
        val list = states.list(5L)
        val grid = states.grid(6L)
        assertEquals(3 to 7, list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset)
        assertEquals(4 to 9, grid.firstVisibleItemIndex to grid.firstVisibleItemScrollOffset)
        // A SaverScope that accepts every value lets save run outside composition, and it must
        // give back the same flat list.
        assertEquals(saved, with(TagPageScrollStates.saver) { SaverScope { true }.save(states) })
    }
}
