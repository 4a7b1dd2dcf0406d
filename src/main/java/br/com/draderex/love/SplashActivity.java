/*
 * Launcher activity that applies the configured screen orientation, shows splash_layout, and hands
 * its launch intent on to LoveActivity before finishing itself. Its lifecycle methods record
 * timing points for Firebase's app start trace.
 */
package br.com.draderex.love;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.perf.metrics.AppStartTrace;

public class SplashActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle bundle) {
		AppStartTrace.setLauncherActivityOnCreateTime("br.com.draderex.love.SplashActivity");

		final int orientation = getResources().getInteger(R.integer.screen_orientation);
		final int currentOrientation = getRequestedOrientation();
		if (currentOrientation != orientation) setRequestedOrientation(orientation);

		super.onCreate(bundle);
		setContentView(R.layout.splash_layout);

		// Copies the launch intent, so its data and extras, such as a link URL or notification
		// fields, reach LoveActivity.
		Intent intent = new Intent(getIntent());
		intent.setClass(this, LoveActivity.class);
		startActivity(intent);

		// Finishing here takes the splash off the back stack, so Back does not return to it.
		finish();
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("br.com.draderex.love.SplashActivity");
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("br.com.draderex.love.SplashActivity");
		super.onStart();
	}
}
