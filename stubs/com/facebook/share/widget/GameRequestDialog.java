// Stand-in for Facebook's game request dialog: a completed request answers its recipients and a
// new request id.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, 0xface + 4, "com.facebook.platform.GAME_REQUEST");
    }

    @Override
    Result resultFor(GameRequestContent content) {
        // The request id is random, and the recipients are only those set on the content, never
        // ones a user picks in the dialog.
        return new Result(newId(), content.getRecipients());
    }
}
