/*
 * Wraps PreviewScreen as a navigation destination and tells it whether the destination's
 * transition has finished.
 */
package com.jaldanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PreviewScreenRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // True only when current and target states match, meaning no enter or exit animation is
        // running.
        val settled = scope.transition.currentState == scope.transition.targetState
        PreviewScreen(nav, settled)
    }
}
