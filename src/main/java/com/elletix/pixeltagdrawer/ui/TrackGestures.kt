/*
 * Runs trackDrag once for each gesture on the given pointer input and passes the same shared state
 * to every run. Drag jobs are launched in this caller's scope rather than the pointer scope, so a
 * settle can outlive the gesture that started it.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 各ジェスチャで横優位のドラッグだけを Pager に送る
 *
 * - Initial パスで処理し、ドラッグ中は変更を消費する
 * - 縦優位のスワイプは除外
 * - 2本以上の指での操作は対象外
 * - システムジェスチャ帯での開始は除外
 */
internal suspend fun CoroutineScope.trackGestures(
    pointerInput: PointerInputScope,
    cancelled: BooleanArray,
    state: PagerState,
    left: Float,
    right: Float,
    nativeAction: IntArray,
    origin: MutableFloatState,
    width: MutableIntState,
    flingBehavior: TargetedFlingBehavior,
) {
    // ジェスチャをまたいで保持するドラッグの Job
    val dragJob = Ref.ObjectRef<Job?>()
    // awaitEachGesture starts the block again for each new gesture and waits for all pointers to
    // lift between gestures.
    pointerInput.awaitEachGesture {
        // The shared dragJob lets the next gesture cancel a settle that is still running from the
        // previous one.
        trackDrag(
            dragJob = dragJob,
            cancelled = cancelled,
            state = state,
            left = left,
            right = right,
            coroutineScope = this@trackGestures,
            nativeAction = nativeAction,
            origin = origin,
            width = width,
            flingBehavior = flingBehavior,
        )
    }
}
