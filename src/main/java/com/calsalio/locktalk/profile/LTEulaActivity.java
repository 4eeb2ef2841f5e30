/*
 * Shows the end-user licence page in a WebView, with a loading dialog that stays up until the page
 * finishes. The action bar offers an up button, and any menu item closes the screen.
 */
package com.calsalio.locktalk.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsalio.locktalk.R;

public class LTEulaActivity extends Activity{
	/*
	 * Variables
	 */
	WebView webview;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);

		init(); //Set references to the views
		setVariables();
	}

	public void init() {
		webview =(WebView) findViewById(R.id.signup_eula_webview);
		// The indeterminate dialog appears before loading starts and is dismissed only by
		// onPageFinished below.
		final ProgressDialog pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
		webview.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(final WebView view, final String url) {
            	if(pd.isShowing() && pd!=null)
            		pd.dismiss();
            }
        });
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.loadUrl("https://web.sample-server.example/eula_plain.html");
	}
	
	public void setVariables(){
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.icon_lock);
		getActionBar().setTitle("EULA");
	}
	
	/**
	 * Finishes on every menu item, not only home, since this screen has no other items.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}

}
