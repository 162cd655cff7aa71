/*
 * Moves a pager from a channel of drag events. Move events scroll it until an End event arrives.
 * Unless that End is cancelled, its velocity then starts a fling that settles on a whole page.
 * dragLoop creates the shared Ref that holds the End event, runs the loop, and then passes that
 * event to its callback.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.yield
import kotlin.math.roundToInt
import kotlin.jvm.internal.Ref

private suspend fun ScrollScope.handlePagerDrag(
    end: Ref.ObjectRef<PagerDragEvent.End?>,
    events: Channel<PagerDragEvent>,
    flingBehavior: TargetedFlingBehavior,
    state: PagerState,
) {
    // receive suspends while the channel is empty, so the loop waits for the next event and stops
    // only after an End is stored.
    while (end.element == null) {
        when (val event = events.receive()) {
            is PagerDragEvent.Move -> scrollBy(-event.delta)
            is PagerDragEvent.End -> end.element = event
        }
    }
    // A cancelled drag skips the fling and leaves the pager where the moves left it.
    if (end.element!!.cancelled) return
    yield()
    // The velocity is negated in the same way as the move deltas.
    val velocity = -end.element!!.velocity
    with(flingBehavior) {
        performFling(velocity) { remainingPx ->
            with(state) {
                this@handlePagerDrag.updateTargetPage(
                    targetPage =
                        (state.currentPage +
                                 remainingPx.let { px ->
                                     val pageSizeWithSpacing = state.layoutInfo.pageSize + state.layoutInfo.pageSpacing
                                     // This rounds the remaining distance to whole pages. For
                                     // example, 500 px with 400 px pages and 20 px spacing gives
                                     // 1.19, which rounds to 1. A zero size adds no pages, and the
                                     // sum is clamped to the valid page range.
                                     if (pageSizeWithSpacing == 0) 0 else (px / pageSizeWithSpacing).roundToInt()
                                 })
                                .coerceIn(0, state.pageCount - 1),
                )
            }
        }
    }
}

/**
 * Runs [handlePagerDrag] inside a scroll and hands its End event to [onEnd].
 */
internal suspend fun ScrollScope.dragLoop(
    onEnd: (PagerDragEvent.End) -> Unit,
    events: Channel<PagerDragEvent>,
    flingBehavior: TargetedFlingBehavior,
    pagerState: PagerState,
) {
    val end = Ref.ObjectRef<PagerDragEvent.End?>()
    handlePagerDrag(end, events, flingBehavior, pagerState)
    // The loop returns only after end is set, so this !! holds.
    onEnd(end.element!!)
}
