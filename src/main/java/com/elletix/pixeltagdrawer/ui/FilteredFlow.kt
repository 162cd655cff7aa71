/*
 * Wraps a source flow of Boolean and page pairs so that each collector receives only the pairs
 * whose Boolean is false.
 */
package com.elletix.pixeltagdrawer.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilteredFlow(
    private val source: Flow<Pair<Boolean, Int>>,
) : Flow<Pair<Boolean, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Int>>) {
        // Each collect call collects the source again, through a fresh filter.
        source.collect(FilterCollector(collector))
    }
}
