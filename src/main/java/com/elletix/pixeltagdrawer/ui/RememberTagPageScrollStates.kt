/*
 * Creates one TagPageScrollStates for the composition and keeps it across recreation through its
 * saver.
 */
@file:JvmName("TagPageScrollStatesKt")

package com.elletix.pixeltagdrawer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberTagPageScrollStates(): TagPageScrollStates =
    rememberSaveable(saver = TagPageScrollStates.saver) { TagPageScrollStates() }
