/*
 * Bound to the main looper whatever thread builds it, so handleMessage runs on the UI thread. It
 * acts only on SHOW_LINE_CALL_PROMPT and ignores any other what; the task argument is not kept.
 */
package com.peltadex.android.horizoncalllibrary.voicecall;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peltadex.android.horizoncalllibrary.layout.CallActivity;

/**
 * The call's UI-thread handler: shows the line-call prompt when reserving has taken 15 s.
 */
class CallHandler extends Handler {

    static final int SHOW_LINE_CALL_PROMPT = 1000011;

    CallHandler(CallTask task) {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == SHOW_LINE_CALL_PROMPT) {
            CallActivity.showLineCallPrompt();
        }
    }
}
