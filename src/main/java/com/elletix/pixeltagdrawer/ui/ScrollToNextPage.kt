/*
 * Animates the pager one page past its current page and suspends until the animation ends.
 */
package com.elletix.pixeltagdrawer.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(state: PagerState) {
    state.animateScrollToPage(state.currentPage + 1)
}
