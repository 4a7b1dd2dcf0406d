// Stand-in for AppLovin's video view: it answers its current position and its length.
package com.applovin.impl.adview;

import android.content.Context;
import android.widget.VideoView;

public class ap extends VideoView {
    public ap(Context context) {
        super(context);
    }

    public long g() {
        return getCurrentPosition();
    }

    public long h() {
        return getDuration();
    }
}
