/*
 * Wraps ImportScreen as a navigation destination; invoke ignores the animation scope and
 * back-stack entry and passes only the controller.
 */
package com.jaldanor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ImportScreenRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = ImportScreen(nav)
}
