/*
 * Selects the tag at each emitted page, then jumps the pager back to the central cycle whenever
 * the page nears either end of the repeated range.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class PagerScrollCollector(
    private val ids: List<Long>,
    private val cancelled: BooleanArray,
    private val state: PagerState,
    private val currentSelected: State<Long?>,
    private val currentOnSelect: State<(Long) -> Unit>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val page = value.second
        val id = tagIdAtPage(ids, page)
        // cancelled[0] is read on every emit, so whoever shares the array can suppress selection
        // at any time.
        if (!cancelled[0] && currentSelected.value.let { it == null || id != it }) {
            currentOnSelect.value(id)
        }
        // For example, with 5 ids every page below 10 jumps to tagPageCenter(5) plus page mod 5,
        // so the same tag stays shown.
        if (page < ids.size * 2 || page >= ids.size * (TAG_PAGE_CYCLES - 2)) {
            state.scrollToPage(tagPageCenter(ids.size) + Math.floorMod(page, ids.size))
        }
    }
}
