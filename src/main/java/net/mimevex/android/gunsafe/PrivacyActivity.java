/*
 * Shows a screen whose web view loads the address held in the privacy_url string resource when the
 * activity is created.
 */
package net.mimevex.android.gunsafe;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);

		WebView privacy = findViewById(R.id.webContent);
		privacy.loadUrl(getString(R.string.privacy_url));
	}
}
