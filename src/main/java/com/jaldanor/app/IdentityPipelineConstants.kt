package com.jaldanor.app

// Identity runtime V2 — pipeline constants.
internal object IdentityPipelineConstants {
    // Number of frames looked back for the crop-broken fallback
    const val CROP_BROKEN_LOOKBACK = 4
}
