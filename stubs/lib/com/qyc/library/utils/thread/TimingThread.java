// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.thread;

import android.os.Handler;
import android.os.Looper;

/** Calls the listener once every threadDelayMillis on the main thread, from startThread() until stopThread(). */
public class TimingThread {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long threadDelayMillis = 1000;
    private ITimingThreadListener listener;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            if (listener != null) listener.onLoading();
            if (running) handler.postDelayed(this, threadDelayMillis);
        }
    };

    public long getThreadDelayMillis() {
        return threadDelayMillis;
    }

    public void setThreadDelayMillis(long threadDelayMillis) {
        this.threadDelayMillis = threadDelayMillis;
    }

    public void setLoadListener(ITimingThreadListener listener) {
        this.listener = listener;
    }

    public void startThread() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, threadDelayMillis);
    }

    public void stopThread() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public interface ITimingThreadListener {
        void onLoading();
    }
}
