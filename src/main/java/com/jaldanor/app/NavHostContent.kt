/*
 * Hosts the app's navigation graph, starting at "home", and draws a temporary toast on top of it.
 * The invoke composable builds a NavHost over the injected controller and maps each route string
 * to a route object, which it constructs and then invokes with the AnimatedContentScope and the
 * back-stack entry. Forward navigation slides toward Start while fading. Back navigation slides
 * toward End. The toast is driven by the shared AppState.toastMsg and is declared after the
 * NavHost inside the same Box, so it draws above every screen.
 */
package com.jaldanor.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import kotlinx.coroutines.delay

class NavHostContent(private val nav: NavHostController) {

    /**
     * As an operator invoke, a caller composes this with NavHostContent(nav)() like any other
     * composable.
     */
    @Composable operator fun invoke() {
        Box(Modifier.fillMaxSize()) {
            // All four transitions use the same 280 ms tween, so an entering and an exiting screen
            // finish moving together.
            NavHost(nav,
                startDestination = "home",

                // ── Forward navigation (slide + fade) ──
                enterTransition = {
                    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(280)) +
                    fadeIn(tween(280))
                },
                exitTransition = {
                    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(280)) +
                    fadeOut(tween(280))
                },

                // ── Back navigation (slide + fade) ──
                popEnterTransition = {
                    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(280)) +
                    fadeIn(tween(280))
                },
                popExitTransition = {
                    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(280)) +
                    fadeOut(tween(280))
                }
            ) {
                // A new route object is built each time this destination composes, then called
                // with the AnimatedContentScope (this) and the NavBackStackEntry (it).
                composable("home") { HomeScreenRoute(nav)(this, it) }
                // It is called inside the graph builder, so any destinations it registers join
                // this graph alongside the routes listed here.
                settingsDestinations(nav)
                composable("import") { ImportScreenRoute(nav)(this, it) }
                composable("effect") { EffectScreenRoute(nav)(this, it) }
                composable("analyzing") { AnalyzingScreenRoute(nav)(this, it) }
                composable("pick") { PickScreenRoute(nav)(this, it) }
                composable("generating") { GeneratingScreenRoute(nav)(this, it) }
                composable("preview") { PreviewScreenRoute(nav)(this, it) }
            }

            // Toast — 距底部 15% 高度
            AppState.toastMsg?.let { msg ->
                LaunchedEffect(msg) { delay(3000); AppState.toastMsg = null }
                // The effect above is keyed on msg, so a different message restarts the 3000 ms
                // timer. Reassigning the identical string leaves the running timer untouched.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // The bottom padding is 15% of the available height. For example, an 800 dp
                    // tall area places the toast 120 dp above the bottom.
                    Box(Modifier.align(Alignment.BottomCenter).padding(bottom = maxHeight*0.15f)) {
                        // Clipping comes before background so the fill follows the shape. The 999
                        // dp radius is larger than the text's half height, which yields a pill.
                        Text(msg, Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xEB141414)).padding(horizontal=16.dp, vertical=8.dp),
                            color=Color.White, fontSize=11.5.sp)
                    }
                }
            }
        }
    }
}
