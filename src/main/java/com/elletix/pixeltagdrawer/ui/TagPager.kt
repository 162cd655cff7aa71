/*
 * Shows a list of tag ids in a horizontal pager that seems endless: it repeats the list
 * TAG_PAGE_CYCLES times, starts near the middle and maps each page back to an id with a floor
 * modulo. rememberTagPagerState builds the pager state, keyed on the list. TagPager keeps the
 * pager and the outside selectedId in step both ways. One effect scrolls to the nearest page for a
 * new selection, and two collectors report page changes and settles through onSelect. Dragging is
 * handled by trackGestures instead of the pager's own scrolling, using flags that a motion event
 * spy writes into small shared arrays.
 */
package com.elletix.pixeltagdrawer.ui

import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.pageLeft
import androidx.compose.ui.semantics.pageRight
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Number of times the tag list is repeated across the pager's pages.
 */
internal const val TAG_PAGE_CYCLES = 1_000

/**
 * Floor modulo keeps negative pages in range, so with 3 ids page -1 maps to index 2. The list must
 * not be empty, since a zero divisor throws.
 */
internal fun tagIdAtPage(ids: List<Long>, page: Int): Long =
    ids[Math.floorMod(page, ids.size)]

/**
 * Returns the page that holds id in the same cycle as currentPage or in a neighbouring cycle,
 * whichever is closest. Candidates outside the page range are dropped.
 */
internal fun nearestTagPage(ids: List<Long>, currentPage: Int, id: Long): Int {
    val current = ids.indexOf(id)
    // An id that is not in the list leaves the pager where it is.
    if (current < 0) return currentPage

    // With 3 ids and currentPage 7, base is 6. For the id at index 2 the candidates are 5, 8 and
    // 11, and 8, the nearest, is chosen.
    val base = currentPage - Math.floorMod(currentPage, ids.size)
    return listOf(base + current - ids.size, base + current, base + current + ids.size)
        .filter { it in 0 until ids.size * TAG_PAGE_CYCLES }
        .minBy { abs(it - currentPage) }
}

/**
 * The result is a whole multiple of count, so the centre always maps to index 0. With 3 ids it is
 * 1500.
 */
internal fun tagPageCenter(count: Int): Int = (TAG_PAGE_CYCLES / 2) * count

@Composable
fun rememberTagPagerState(ids: List<Long>, selectedId: Long?): PagerState = key(ids) {
    val selectedIndex = ids.indexOf(selectedId).coerceAtLeast(0)
    val startPage = if (ids.isEmpty()) 0 else tagPageCenter(ids.size) + selectedIndex
    // The page count is at least 1, so an empty list still gives a usable state.
    rememberPagerState(
        initialPage = startPage,
        pageCount = { (ids.size * TAG_PAGE_CYCLES).coerceAtLeast(1) },
    )
}

@Composable
fun TagPager(
    ids: List<Long>,
    selectedId: Long?,
    enabled: Boolean,
    state: PagerState,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    gestureInsets: WindowInsets = WindowInsets.systemGestures,
    content: @Composable (Long?) -> Unit,
) {
    // These let the long-running effects below read the latest selection and callback without
    // restarting when either changes.
    val selectedState = rememberUpdatedState(selectedId)
    val onSelectState = rememberUpdatedState(onSelect)
    val currentSelectedId by selectedState
    val currentOnSelect by onSelectState
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val leftInset = gestureInsets.getLeft(density, layoutDirection).toFloat()
    val rightInset = gestureInsets.getRight(density, layoutDirection).toFloat()
    // These hold the pager's window x position and the root's width. They are written on layout
    // and read by trackGestures.
    val pagerOriginX = remember { mutableFloatStateOf(0f) }
    val pagerWidth = remember { mutableIntStateOf(0) }
    // Single-element arrays act as mutable boxes shared by the motion event spy, the gesture code
    // and the settle collector, without causing recomposition. They reset when the state changes.
    val cancelled = remember(state) { BooleanArray(1) }
    val nativeAction = remember(state) { intArrayOf(MotionEvent.ACTION_CANCEL) }
    val flingBehavior = PagerDefaults.flingBehavior(state = state)
    val scope = rememberCoroutineScope()
    // The pager is shown only when it is enabled and the selection is one of the ids. Otherwise
    // the content gets null.
    val valid = enabled && selectedId in ids

    // Jumps without animation to the nearest page holding a new selection, and only when the
    // current page shows a different id. The selectedId in ids check also means the value is
    // non-null.
    LaunchedEffect(state, selectedId, enabled) {
        if (enabled && selectedId in ids) {
            val current = tagIdAtPage(ids, state.currentPage)
            if (current != selectedId) {
                state.scrollToPage(nearestTagPage(ids, state.currentPage, selectedId!!))
            }
        }
    }

    LaunchedEffect(state, ids, valid) {
        if (!valid) return@LaunchedEffect
        snapshotFlow { state.currentPage }
            .distinctUntilChanged()
            .collect { page ->
                val id = tagIdAtPage(ids, page)
                // Reports only real changes, so a selection that came from the effect above is not
                // echoed back. A page passed during a scroll is left to the settle below, so a
                // cancelled drag commits nothing.
                if (currentSelectedId != id && !state.isScrollInProgress) currentOnSelect(id)
            }
    }

    LaunchedEffect(state, ids, valid) {
        if (!valid) return@LaunchedEffect
        // Runs once per settle. It reports the settled tag unless the gesture was cancelled
        // (settleDrag takes a cancelled drag back), and near either end of the range jumps to the
        // same tag near the middle.
        snapshotFlow { state.isScrollInProgress to state.settledPage }
            .filter { (scrolling, _) -> !scrolling }
            .distinctUntilChanged()
            .collect(PagerScrollCollector(ids, cancelled, state, selectedState, onSelectState))
    }

    if (valid) {
        // The accessibility page actions step one page with an animation, since user scrolling is
        // turned off.
        val pagerSemantics = modifier.semantics {
            pageLeft {
                scope.launch { state.animateScrollToPage(state.currentPage - 1) }
                true
            }
            pageRight {
                scope.launch { state.animateScrollToPage(state.currentPage + 1) }
                true
            }
        }
        // userScrollEnabled is false, so drags and flings reach the pager only through
        // trackGestures, which uses the same fling behavior. reverseLayout mirrors the pages in
        // right-to-left layouts.
        HorizontalPager(
            state = state,
            modifier = pagerSemantics
                .onGloballyPositioned { coords ->
                    pagerOriginX.floatValue = coords.positionInWindow().x
                    pagerWidth.intValue = coords.findRootCoordinates().size.width
                }
                .motionEventSpy { event ->
                    // A cancel or a second pointer means the gesture no longer belongs to the pager.
                    nativeAction[0] = event.actionMasked
                    when (event.actionMasked) {
                        // A new touch clears the cancelled flag left by the previous gesture.
                        MotionEvent.ACTION_DOWN -> cancelled[0] = false
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_POINTER_DOWN -> cancelled[0] = true
                    }
                }
                .pointerInput(state, leftInset, rightInset, flingBehavior) {
                    // coroutineScope ties any coroutine started inside to this pointer input
                    // block, which restarts when its keys change.
                    coroutineScope {
                        trackGestures(
                            this@pointerInput, cancelled, state, leftInset, rightInset,
                            nativeAction, pagerOriginX, pagerWidth, flingBehavior,
                        )
                    }
                },
            beyondViewportPageCount = 0,
            flingBehavior = flingBehavior,
            userScrollEnabled = false,
            reverseLayout = layoutDirection == LayoutDirection.Rtl,
        ) { page ->
            content(tagIdAtPage(ids, page))
        }
    } else {
        // This is the fallback when the pager is not valid, so the content renders with null.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            content(null)
        }
    }
}
