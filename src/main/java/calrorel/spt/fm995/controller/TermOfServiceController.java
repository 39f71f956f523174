/*
 * Shows the terms of service from a bundled asset HTML file in a WebView. Choosing the OK menu
 * item records acceptance through PrefManager and closes the screen; leaving any other way records
 * nothing.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import fm995.g95route.R;

import calrorel.spt.fm995.manager.PrefManager;
import calrorel.spt.fm995.utils.ActionBarUtils;

public class TermOfServiceController extends Activity {
    String TAG = "TermOfServiceController";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_controller_term_of_service);
        WebView webView = (WebView) findViewById(R.id.WebView);
        webView.loadUrl("file:///android_asset/terms_of_service.html");
        // Uses the plain action bar setup, and no home case is handled below.
        ActionBarUtils.setupActionBar(TAG, getActionBar());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_terms_of_service, menu);
        // The menu inflated here is what supplies the menu_ok item handled below.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_ok:
                // Acceptance is stored before finish(), so the screen below can read the flag as
                // soon as this one closes.
                PrefManager.setIsAcceptTermsOfService(this, true);
                finish();
                break;
            default :
                ret = super.onOptionsItemSelected(item);break;
        }
        return ret;
    }
}
