package comm.qf.mayijignbang.xw;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the third-party game-trial page comm.qf.mayijignbang.xw.GamePlayActivity (its library is not
 * served here): a plain screen showing the trial list found at the extra "urlPrefix" in a WebView.
 */
public class GamePlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("urlPrefix");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
