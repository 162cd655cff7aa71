package com.elletix.pixeltagdrawer.ui

/**
 * ページャ内の縦スクロール領域（リスト／グリッド）から上がってくるドラッグイベント。
 */
internal sealed interface PagerDragEvent {
    /** ドラッグ中の移動量。 */
    data class Move(val delta: Float) : PagerDragEvent

    /** ドラッグ終了。[velocity] は終了時の速度。[cancelled] はキャンセルか否か。 */
    data class End(val velocity: Float, val cancelled: Boolean) : PagerDragEvent
}
