/*
 * Applies drag events from the channel to the pager inside a single user-input scroll, with the
 * dragLoop call receiving the final End event through its onEnd callback. If that drag ended
 * cancelled, it animates back to the page where the drag started. The finally block closes the
 * channel whether this returns normally, throws or is cancelled.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.channels.Channel

/**
 * pagerState.scroll 内でドラッグイベントを反映する。
 * キャンセルで終わった場合は開始ページへ戻す。
 */
internal suspend fun settleDrag(
    state: PagerState,
    startPage: Int,
    cancelled: BooleanArray,
    events: Channel<PagerDragEvent>,
    flingBehavior: TargetedFlingBehavior,
) {
    try {
        var endEvent: PagerDragEvent.End? = null
        state.scroll(MutatePriority.UserInput) {
            dragLoop(
                onEnd = { endEvent = it },
                events = events,
                flingBehavior = flingBehavior,
                pagerState = state,
            )
        }

        // キャンセル時は開始ページへ戻す
        if (endEvent!!.cancelled) {
            // This runs after the scroll block has returned, so the animation back to the start
            // page is separate from the drag scroll.
            state.animateScrollToPage(startPage)
            // Clears the shared flag once the pager is back on the start page.
            cancelled[0] = false
        }
    } finally {
        // 成否にかかわらず Channel を閉じる
        events.close()
    }
}
