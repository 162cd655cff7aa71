/*
 * Maps each emitted page index to a tag id and calls the current select callback only when nothing
 * is selected or the id differs.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class PageSelectCollector(
    private val ids: List<Long>,
    private val currentSelected: State<Long?>,
    private val currentOnSelect: State<(Long?) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val id = tagIdAtPage(ids, value)
        if (currentSelected.value.let { it == null || id != it }) currentOnSelect.value(id)
    }
}
