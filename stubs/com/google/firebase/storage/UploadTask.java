// Stand-in for a Firebase Storage upload: already complete.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
    }

    UploadTask(TaskSnapshot snapshot) {
        super(snapshot, null);
    }
}
