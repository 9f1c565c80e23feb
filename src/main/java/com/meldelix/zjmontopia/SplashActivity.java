/*
 * Splash activity that takes all its behaviour unchanged from ZJCardSplashActivity.
 */
package com.meldelix.zjmontopia;

public class SplashActivity extends ZJCardSplashActivity {
}
