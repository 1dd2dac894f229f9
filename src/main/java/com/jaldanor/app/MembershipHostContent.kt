/*
 * Draws the membership screen on top of CommercialStore state. The store's memberPage picks the
 * title and the page body. The caller's MutableState holds the typed licence code, so it lasts
 * across recompositions. The system back gesture and the navigation bar's back action both call
 * store.returnToPreviousMemberPage, so both take the same path.
 */
package com.jaldanor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class MembershipHostContent(private val store: CommercialStore, private val codeState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(), Arrangement.Top, Alignment.Start) {
            BackHandler {
                store.returnToPreviousMemberPage()
            }
            // The purchase page shows the loaded guide's title. It falls back to the default title
            // when loading FAILED or no guide exists yet.
            val membershipTitle = when (store.memberPage) {
                MemberPage.PURCHASE -> if (store.guideState == GuideState.FAILED) "购买授权码" else store.guide?.title ?: "购买授权码"
                else -> "授权码兑换"
            }
            // The second flag is false while an activation is running. The third flag is false
            // only on the SUCCESS page.
            MemberNavigation(
                membershipTitle,
                !store.activating,
                store.memberPage != MemberPage.SUCCESS,
            ) {
                store.returnToPreviousMemberPage()
            }
            when (store.memberPage) {
                MemberPage.PURCHASE -> PurchaseGuidePage()
                // remember keyed on codeState keeps the same setter lambda across recompositions
                // until a different state object is passed in.
                MemberPage.EXCHANGE -> ExchangePage(codeState.value, remember(codeState) {
                    { value: String -> codeState.value = value }
                })
                // Leaving the success page clears the stored code, so the exchange page opens
                // empty next time.
                MemberPage.SUCCESS -> ExchangeSuccess(remember(codeState) {
                    {
                        codeState.value = ""
                    }
                })
                else -> Unit
            }
        }
    }
}
