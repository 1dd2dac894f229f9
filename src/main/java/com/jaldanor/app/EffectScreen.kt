package com.jaldanor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/** 选输出：竖屏 / 横屏 / 都要，写进 AppState.effect 后去分析画面。 */
@Composable
fun EffectScreen(nav: NavHostController) {
    Column(Modifier.fillMaxSize().background(SD.bg).safeDrawingPadding()) {
        TopBar("选择成片样式") { nav.popBackStack() }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(
                Triple("vertical", "竖屏直拍", "9:16"),
                Triple("horizontal", "横屏", "16:9"),
                Triple("both", "竖屏 + 横屏", "两个版本都生成"),
            ).forEach { (value, title, sub) ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                        .border(1.dp, if (AppState.effect == value) SD.accent else SD.line, RoundedCornerShape(14.dp))
                        .clickable { AppState.effect = value; nav.navigate("analyzing") }
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                ) {
                    Text(title, color = SD.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(sub, color = SD.sub, fontSize = 12.5.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
