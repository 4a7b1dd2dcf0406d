/*
 * Checks that running two runnables built from an interstitial activity and a video view leaves
 * the activity's videoPosition and videoLength equal to the view's position and duration.
 */
package com.applovin.adview;

import com.applovin.impl.adview.ap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoReportTest {
	@Test
	public void runnablesReportTheVideoPositionAndLength() {
		AppLovinInterstitialActivity activity = new AppLovinInterstitialActivity();
		ap video = new ap(org.robolectric.RuntimeEnvironment.getApplication());
		// A 1500 ms position and a 30000 ms duration give the two distinct values the assertions
		// expect.
		video.seekTo(1500);
		shadowOf(video).setDuration(30000);
		activity.M = video;

		new h(activity, video).run();
		new i(activity, video).run();
		assertEquals(1500, activity.videoPosition);
		assertEquals(30000, activity.videoLength);
	}
}
