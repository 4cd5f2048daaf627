// Stand-in for AppLovin's SDK class (the mediation SDK, not rebuilt here): its version only.
package com.applovin.sdk

object AppLovinSdk {
    const val VERSION = "stand-in"
}
