/*
 * Supplies the back row and the closing marker of the open-source notices screen as lambdas built
 * once in an object, with colors taken from NoticeStyle.
 */
package com.jaldanor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOpenSourceLicenses {

    /**
     * The arrow has a null content description, so accessibility services announce only the Back
     * text, and the 4dp spacer keeps the 21dp arrow apart from that text.
     */
    @Suppress("DetektMagicNumber")
    val backRow: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = NoticeStyle.navigation,
        )
        Spacer(Modifier.width(4.dp))
        Text(text = "Back", color = NoticeStyle.navigation, fontSize = 14.sp)
    }

    /**
     * The LazyItemScope receiver limits this to item content of a lazy list, and the 24dp padding
     * above and below sets it apart from the last notice.
     */
    @Suppress("DetektMagicNumber")
    val endOfNotices: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "End of notices",
            modifier = Modifier.padding(vertical = 24.dp),
            color = NoticeStyle.muted,
            fontSize = 12.sp
        )
    }
}
