package com.elletix.pixeltagdrawer.ui

/**
 * 隣接タグ ID を解決する。タグ ID リストを周回する。
 *
 * @param tagIds 横スワイプ順序のタグ ID
 * @param currentId 現在のタグ ID null や不在
 * @param delta  + は次へ − は前へ
 * @return  解決できない時は null
 */
fun adjacentTagId(tagIds: List<Long>, currentId: Long?, delta: Int): Long? {
    // With fewer than two tags, there is no distinct neighbour.
    if (tagIds.size < 2 || currentId == null) return null
    val index = tagIds.indexOf(currentId)
    if (index < 0) return null
    // floorMod wraps both ways. With three tags, index 0 and delta -1 give 2, and index 2 and
    // delta +1 give 0.
    val adjacentIndex = Math.floorMod(index + delta, tagIds.size)
    return tagIds[adjacentIndex]
}

/**
 * 開始 X がシステムジェスチャ帯にあるかを判定する。
 *
 * @param leftInsetPx 左エッジの帯の幅
 * @param rightInsetPx 右エッジの帯の幅
 * @param windowWidthPx ウインドウの全体幅
 * @param startX Pager 座標での開始 X
 */
fun startsInSystemGestureEdge(
    startX: Float,
    windowWidthPx: Float,
    leftInsetPx: Float,
    rightInsetPx: Float,
): Boolean = startX < leftInsetPx || startX > windowWidthPx - rightInsetPx
