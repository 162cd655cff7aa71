/*
 * Passes a pair on to the wrapped collector only when its Boolean is false and silently drops
 * pairs marked true.
 */
package com.elletix.pixeltagdrawer.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(
    private val collector: FlowCollector<Pair<Boolean, Int>>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        if (!value.first) collector.emit(value)
    }
}
