/*
 * Keeps one scroll state per ID for lists and for grids, created on first request and reused
 * after. The saver flattens every state into four longs each, and restore reads them back in
 * groups of four, so both sides must keep that layout.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.saveable.Saver

/** タグページごとに保持する LazyList／LazyGrid のスクロール状態。キーは ID。 */
class TagPageScrollStates {
    private val lists = mutableMapOf<Long, LazyListState>()
    private val grids = mutableMapOf<Long, LazyGridState>()

    /**
     * The same ID returns the same instance, and an unknown ID gets a new state at the top.
     */
    fun list(id: Long): LazyListState = lists.getOrPut(id) { LazyListState() }

    fun grid(id: Long): LazyGridState = grids.getOrPut(id) { LazyGridState() }

    companion object {
        // 1 件につき [種別(0=リスト, 1=グリッド), ID, 先頭表示インデックス, スクロールオフセット] の 4 値で保存する
        val saver = Saver<TagPageScrollStates, List<Long>>(
            save = { states ->
                buildList {
                    states.lists.forEach { (id, listState) ->
                        addAll(listOf(0L, id, listState.firstVisibleItemIndex.toLong(), listState.firstVisibleItemScrollOffset.toLong()))
                    }
                    states.grids.forEach { (id, gridState) ->
                        addAll(listOf(1L, id, gridState.firstVisibleItemIndex.toLong(), gridState.firstVisibleItemScrollOffset.toLong()))
                    }
                }
            },
            restore = { saved ->
                TagPageScrollStates().apply {
                    saved.chunked(4).forEach { chunk ->
                        val kind = chunk[0]; val id = chunk[1]
                        // Index and offset were widened from Int when saved, so narrowing them
                        // back loses nothing.
                        val index = chunk[2].toInt(); val offset = chunk[3].toInt()
                        // Any kind other than 0 is treated as a grid.
                        if (kind == 0L) lists[id] = LazyListState(index, offset) else grids[id] = LazyGridState(index, offset)
                    }
                }
            },
        )
    }
}
