/*
 * Base type for background bulk actions over item ids: newInstance picks a concrete task by
 * TaskType, and callers configure it through chained setters before calling execute. The base
 * setters and doInBackground return null, so chaining works only where a subclass overrides them,
 * as FeedActionsTask does.
 */
package com.valrilin.Domain.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public abstract class ActionsTask extends AsyncTask<Long[], Void, Integer> {

    public enum TaskType {FEEDS, REVIEWS}

    /**
     * Factory that returns a specific ActionsTask based on the given type,
     * or null if the type is not supported.
     */
    public static ActionsTask newInstance(TaskType type, Context context) {
        Log.i("ActionsTask", "GetInstance type: " + type);
        ActionsTask task = null;
        switch (type) {
            case FEEDS:
                task = FeedActionsTask.newInstance(context);
                break;
            // REVIEWS lands here, so newInstance returns null for it.
            default:
                break;
        }
        return task;

    }

    public ActionsTask setOpcode(int opcode) {
        return null;
    }

    public ActionsTask setSourceId(long id) {
        return null;
    }

    public ActionsTask setNotify(boolean flag) {
        return null;
    }

    protected Integer doInBackground(Long[]... params) {
        return null;
    }


}
