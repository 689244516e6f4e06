/*
 * Screen that only shows an ad: onCreate asks the shared AdConfig instance to show one with this
 * activity as callback and listener, and closing the ad finishes it.
 */
package filemanger.manager.iostudio.manager;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdCallback;
import ads.AdConfig;
import ads.AdShowListener;

public class AdActivity extends AppCompatActivity implements AdCallback, AdShowListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdConfig.getInstance().showAd(this, this);
    }

    @Override
    public void onAdClosed() {
        finish();
    }
}
