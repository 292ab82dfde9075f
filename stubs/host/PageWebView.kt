package host

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the page's side of the WebView (stubs/): Robolectric's WebView runs no script, so
 * this shadow keeps every script the app evaluates, in order, for the start to print and the
 * tests to read. The last one's callback stays with ShadowWebView.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        @JvmField
        val scripts = mutableListOf<String>()
    }
}
