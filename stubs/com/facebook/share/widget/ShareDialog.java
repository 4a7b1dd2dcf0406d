// Stand-in for Facebook's share dialog: a completed share answers a new post id.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, 0xface + 1, "com.facebook.platform.SHARE");
    }

    @Override
    Sharer.Result resultFor(ShareLinkContent content) {
        return new Sharer.Result(newId());
    }
}
