/*
 * Builds a full-width, vertically scrolling column for a settings page from the caller's
 * arrangement, padding and content. The BoxWithConstraints scope it receives lets the column
 * stretch to at least the visible height when fillViewport is set.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class SettingsPageContent(
    private val contentArrangement: Arrangement.Vertical,
    private val contentPadding: PaddingValues,
    private val fillViewport: Boolean,
    private val content: @Composable ColumnScope.() -> Unit
) {
    @Composable
    operator fun invoke(boxWithConstraints: BoxWithConstraintsScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .then(
                    if (fillViewport) {
                        // A short page is raised to the box height, for example 300dp of rows in a
                        // 700dp box, so the arrangement can spread the rows over the full 700dp.
                        Modifier.heightIn(min = boxWithConstraints.maxHeight)
                    } else {
                        Modifier
                    }
                )
                .padding(contentPadding),
            verticalArrangement = contentArrangement,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
