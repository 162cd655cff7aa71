/*
 * Hosts a TagPager over three fixed ids inside a ComposeView. The selection lives in a Compose
 * state field that onSelect writes, so each change recomposes the pager with the new selectedId.
 * Every page shows a header and a 50-row list. Its scroll state comes from the shared
 * rememberTagPageScrollStates holder, keyed by tag id, so a tag's list position is looked up again
 * each time its page is shown.
 */
package com.elletix.pixeltagdrawer.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp

/**
 * The example: a host activity that pages through three tags, each page a list of rows.
 */
class ExampleActivity : ComponentActivity() {
    val ids = listOf(1L, 2L, 3L)

    /** The host's selection, set by onSelect. */
    var selectedId by mutableStateOf<Long?>(1L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            ComposeView(this).apply {
                setContent {
                    val scrollStates = rememberTagPageScrollStates()
                    TagPager(
                        ids = ids,
                        selectedId = selectedId,
                        enabled = true,
                        state = rememberTagPagerState(ids, selectedId),
                        onSelect = { selectedId = it },
                    ) { id ->
                        Column {
                            BasicText("Tag $id")
                            // A null id falls back to key 0L, so all such content shares one list
                            // state in the holder.
                            LazyColumn(Modifier.fillMaxSize(), scrollStates.list(id ?: 0L)) {
                                // Fifty rows at 40 dp give 2000 dp of content, which the
                                // vertical-drag tests rely on to scroll the list.
                                items(50) { row -> BasicText("Row $row", Modifier.height(40.dp)) }
                            }
                        }
                    }
                }
            },
        )
    }
}
