package com.jaldanor.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BetaGateTest {
    @get:Rule val rule = createComposeRule()

    @Test fun expiredScreenLeavesByButtonAndBack() {
        // the shipped cutoff lies ahead, so this build is not expired today
        assertFalse(isBetaExpired(ApplicationProvider.getApplicationContext()))
        var exits = 0
        rule.setContent { JaldaNorTheme { BetaExpiredScreen { exits++ } } }
        rule.onNodeWithText("内测已结束").assertExists()
        rule.onNodeWithText("退出").performClick()
        Espresso.pressBackUnconditionally()
        assertEquals(2, exits)
    }
}
