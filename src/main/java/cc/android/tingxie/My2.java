/*
 * Shows a web page whose URL comes in the "URL" extra, using a WebView that handles link
 * navigation itself. A missing bundle or an empty URL leaves the page blank.
 */
package cc.android.tingxie;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页画面：显示传入的URL
 */
public class My2 extends ActionBarActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my2);
		mWebView = (WebView) findViewById(R.id.webView1);
		// Without a WebViewClient, tapped links would be handed to an external browser.
		mWebView.setWebViewClient(new WebViewClient()); // 链接在本画面中打开
		String url = "";
		try {
			url = getIntent().getExtras().getString("URL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (url != null && url.length() > 0) {
			mWebView.loadUrl(url);
		}
	}
}
