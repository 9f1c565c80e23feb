package com.meldelix.zjmontopia.view.webkit;

import android.webkit.WebChromeClient;

/**
 * The game web view's chrome client; the default chrome behaviour serves the game's pages.
 */
public class ZJCardWebChromeClient extends WebChromeClient {
}
