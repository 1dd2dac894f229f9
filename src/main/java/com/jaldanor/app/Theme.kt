/*
 * Sets up a light Material 3 color scheme and provides styled buttons and a centered title bar
 * built on Compose Material components. JaldaNorTheme should wrap the other composables so that
 * anything without explicit colors reads its scheme. The buttons and the title bar set their own
 * colors from SD fields, so they look the same either way. Each composable is stateless: callers
 * pass the text and click lambdas, and every composable except TopBar takes a caller modifier.
 */
package com.jaldanor.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun JaldaNorTheme(content: @Composable () -> Unit) {
    // Background and surface share one value, and so do their on-colors, so Material surfaces and
    // the screen background render the same.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = SD.ink,
            onPrimary = Color.White,
            background = SD.bg,
            onBackground = SD.ink,
            surface = SD.bg,
            onSurface = SD.ink,
        ),
        content = content,
    )
}

@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The compact flag shrinks the corners and vertical padding but enlarges the text. For
    // example, compact=true gives 12dp corners, 10dp vertical padding, 16sp text and a fixed 22sp
    // line height, while false gives 14dp, 14dp, 15sp and an inherited line height.
    val shape = RoundedCornerShape(if (compact) 12.dp else 14.dp)
    // When enabled is false, Material switches to the disabled pair, so the container takes
    // SD.line and the text takes SD.sub.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = SD.ink,
            contentColor = Color.White,
            disabledContainerColor = SD.line,
            disabledContentColor = SD.sub,
        ),
        contentPadding = PaddingValues(vertical = if (compact) 10.dp else 14.dp),
    ) {
        Text(
            text,
            fontSize = if (compact) 16.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = if (compact) 22.sp else TextUnit.Unspecified,
        )
    }
}

@Composable
fun AccentButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The modifier is passed through unchanged, so this button and GhostButton size to their
    // content unless the caller adds a width.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = SD.accent,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = SD.ink,
        ),
        border = BorderStroke(1.dp, SD.line),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null) {
    // A Box overlays the back button and the title, so the title stays centered across the full
    // width whether or not the back button is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A null onBack leaves out the button entirely instead of showing it disabled.
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    tint = SD.ink,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        Text(
            title,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = SD.ink,
        )
    }
}
