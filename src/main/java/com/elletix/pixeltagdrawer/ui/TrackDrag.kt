/*
 * Follows one gesture from its first down to the lift of every pointer, reading events on the
 * Initial pass. A move counts as a drag once it passes touch slop and is at least twice as wide as
 * it is tall. The first such move launches settleDrag, and later moves and the end are sent to it
 * as events on a channel. The dragJob, cancelled and nativeAction arrays are shared with other
 * gestures, so the previous job is cancelled and the flag reset before anything else is decided.
 */
package com.elletix.pixeltagdrawer.ui

import android.view.MotionEvent
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.Velocity
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * ひとつのジェスチャを追跡し、横優位のドラッグを Pager へ送る。
 */
internal suspend fun AwaitPointerEventScope.trackDrag(
    dragJob: Ref.ObjectRef<Job?>,
    cancelled: BooleanArray,
    state: PagerState,
    left: Float,
    right: Float,
    coroutineScope: CoroutineScope,
    nativeAction: IntArray,
    origin: MutableFloatState,
    width: MutableIntState,
    flingBehavior: TargetedFlingBehavior,
) {
    // With requireUnconsumed false on the Initial pass, the down is seen before children handle
    // it, even if it is already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // 前のドラッグが残っていれば止める
    dragJob.element?.cancel()
    cancelled[0] = false
    // The page settled at touch-down is the page a cancelled drag returns to.
    val startPage = state.settledPage

    // Pager 座標での開始 X
    val pagerTouchX = origin.floatValue + down.position.x
    // For example, with a width of 1080 and both bands at 48, a start at 30 or 1040 is in a band
    // and a start at 500 is not.
    val startInEdge = startsInSystemGestureEdge(
        startX = pagerTouchX,
        windowWidthPx = width.intValue.toFloat(),
        leftInsetPx = left,
        rightInsetPx = right,
    )
    val tracker = VelocityTracker().also { it.addPointerInputChange(down) }
    // An unlimited channel means trySend never fails for capacity, so events queue until
    // settleDrag reads them.
    val events = Channel<PagerDragEvent>(Channel.UNLIMITED)

    // 横ドラッグを確定済
    var dragging = false
    // settleDrag を UNDISPATCHED 起動済
    var settleStarted = false
    // マルチタッチ・エッジ開始・ドラッグ終了済などでこのジェスチャを無視する
    var ignoreGesture = false

    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        // Only the first pointer drives the drag. Other pointers mark the gesture as
        // ignored.
        val change = event.changes.firstOrNull { it.id == down.id }
        // This counts every change in the event, so a second pointer ignores the rest of this
        // gesture even after it lifts.
        if (event.changes.size > 1) {
            ignoreGesture = true
        }
        if (change != null) {
            tracker.addPointerInputChange(change)
            // The offset is measured from the down position, not from the previous event.
            val posDelta = change.position - down.position

            // For example, with a touch slop of 8, a move of dx 20 and dy 9 starts a drag because
            // 20 is at least 18, but dy 11 does not because 20 is less than 22.
            if (!dragging && !ignoreGesture && change.pressed &&
                // タップのブレを無視
                abs(posDelta.x) > viewConfiguration.touchSlop &&
                // 横優位の検出
                abs(posDelta.x) >= abs(posDelta.y) * 2f
            ) {
                // ドラッグ確定
                if (!startInEdge && !ignoreGesture) {
                    // UNDISPATCHED で settleDrag の pagerState.scroll まで進む
                    dragJob.element =
                        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                            settleDrag(
                                state = state,
                                startPage = startPage,
                                cancelled = cancelled,
                                events = events,
                                flingBehavior = flingBehavior,
                            )
                        }
                    // Removes the slop so the pager moves from the point where the drag was
                    // detected, for example dx 20 with a slop of 8 sends 12, and dx -20 sends -12.
                    events.trySend(
                        element = PagerDragEvent.Move(
                            // touchSlop 打ち消し
                            delta = posDelta.x - sign(posDelta.x) * viewConfiguration.touchSlop,
                        ),
                    )
                    dragging = true
                    // This stays true after dragging becomes false, so the channel is not closed
                    // here while settleDrag owns it.
                    settleStarted = true
                } else {
                    // An edge start is not passed to the pager, but its pressed changes are still
                    // consumed below.
                    ignoreGesture = true
                }
            } else if (dragging && change.pressed && !ignoreGesture) {
                // After the first move, each move sends only the x offset since the previous
                // event.
                events.trySend(
                    element = PagerDragEvent.Move(
                        delta = change.position.x - change.previousPosition.x,
                    ),
                )
            }

            // ドラッグ終了を通知
            if (dragging && (ignoreGesture || !change.pressed)) {
                // ACTION_UP / ACTION_POINTER_UP 以外で終わったドラッグはキャンセル扱い
                cancelled[0] = ignoreGesture ||
                    nativeAction[0].let {
                        // For example, ACTION_CANCEL or any other action marks the drag cancelled,
                        // and settleDrag then returns to the start page.
                        it != MotionEvent.ACTION_UP && it != MotionEvent.ACTION_POINTER_UP
                    }
                // The velocity is capped at maximumFlingVelocity on both axes, and only the x part
                // is sent.
                events.trySend(
                    element = PagerDragEvent.End(
                        velocity = tracker.calculateVelocity(
                            Velocity(
                                x = viewConfiguration.maximumFlingVelocity,
                                y = viewConfiguration.maximumFlingVelocity,
                            ),
                        ).x,
                        cancelled = cancelled[0],
                    ),
                )
                dragging = false
                // Setting ignore makes this the only End sent for the gesture and stops any
                // further moves.
                ignoreGesture = true
            }
        }

        if (dragging || ignoreGesture) {
            // Only pressed changes are consumed, so released pointers reach children unconsumed.
            event.changes.filter { it.pressed }.forEach(PointerInputChange::consume)
        }

        // The gesture ends only when every pointer is up.
        if (event.changes.none { it.pressed }) {
            break
        }
        event = awaitPointerEvent(PointerEventPass.Initial)
    }

    // Without a settleDrag call, nothing else would close this channel.
    if (!settleStarted) {
        // settleDrag を起動していなければここで閉じる
        events.close()
    }
}
