/*
 * Text view that counts down whole seconds as HH:MM:SS, with an optional prefix. startCountdown
 * splits the time into hour, minute and second fields and builds a background HandlerThread if
 * needed. That thread runs a self-rescheduling one-second tick, minusOneSecond. Each tick
 * decrements the fields and posts the new text to the main thread. At zero, the tick shows the
 * times-up text and calls the listener instead of rescheduling. stopCountdown only sets a flag, so
 * the chain ends at the next tick. onDetachedFromWindow quits the thread.
 */
package cn.com.sydadex.hlvideocapture.View;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.com.sydadex.hlvideocapture.Utils.HLMainHandler;

import java.util.Locale;

public class HLCountdownTextView extends AppCompatTextView {

    private static final int MSG_ONE_SECOND = 1;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private boolean mStop = false;

    /**
     * These fields are written on the tick thread and read by runnables on the main thread.
     */
    private long mHour = 0;
    private long mMinute = 0;
    private long mSecond = 0;

    private CountdownListener mCountdownListener;
    private String mCountdownTip = "";
    private String mTimesUpTip = "";

    public interface CountdownListener {
        /**
         * 倒计时结束时候执行
         */
        void onTimesUp();
    }

    public HLCountdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountdownListener(CountdownListener listener) {
        mCountdownListener = listener;
    }

    /**
     * 开始倒计时
     * @param time 设定的时间 单位：秒
     */
    public synchronized void startCountdown(long time) {
        // Clearing the flag lets a stopped view be restarted.
        mStop = false;
        // The thread is built by the first countdown, and again after onDetachedFromWindow has
        // quit and cleared it.
        if (mHandlerThread == null) {
            initData();
        }
        setFormatCountdownText(time);
        // The pending tick is removed first, so repeated starts keep a single chain. The first
        // decrement comes one second after the initial time is shown.
        mHandler.removeMessages(MSG_ONE_SECOND);
        mHandler.sendEmptyMessageDelayed(MSG_ONE_SECOND, 1000);
    }

    /**
     * 停止倒计时
     */
    public void stopCountdown() {
        mStop = true;
    }

    /**
     * 设置倒计时文字前提示文字
     * @return this
     */
    public HLCountdownTextView setCountdownTip(String countdownTip) {
        this.mCountdownTip = countdownTip == null ? "" : countdownTip;
        return this;
    }

    /**
     * 设置时间到文字
     * @return this
     */
    public HLCountdownTextView setTimesUpTip(String timesUpTip) {
        this.mTimesUpTip = timesUpTip == null ? "" : timesUpTip;
        return this;
    }

    private void initData() {
        mHandlerThread = new HandlerThread("HLCountdownTextViewHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_ONE_SECOND:
                        minusOneSecond();
                        break;
                }
            }
        };
    }

    /**
     * Non-positive times show 00:00:00. For example, 3725 gives 1 hour, 125/60=2 minutes and 5
     * seconds, shown as 01:02:05. Hours above 99 simply print more digits.
     */
    private void setFormatCountdownText(long time) {
        if (time <= 0) {
            mHour = 0;
            mMinute = 0;
            mSecond = 0;
        } else {
            mHour = time / 3600;
            mMinute = (time % 3600) / 60;
            mSecond = time % 60;
        }

        setFormatText();
    }

    private void setFormatText() {
        // The fields are read when the runnable runs on the main thread, not when it is posted.
        HLMainHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The setters turn null into an empty string, so only the length needs checking
                // here.
                if (mCountdownTip.length() > 0) {
                    setText(mCountdownTip.concat(String.format(Locale.getDefault(), "%02d:%02d:%02d", mHour, mMinute, mSecond)));
                } else {
                    setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", mHour, mMinute, mSecond));
                }
            }
        });
    }

    /**
     * Synchronized with startCountdown, and clears any pending tick before it posts the next, so a
     * restart during a tick still leaves one chain of ticks.
     */
    private synchronized void minusOneSecond() {
        if (!mStop) {
            // Borrowing cascades from seconds to minutes to hours. For example, 01:00:00 becomes
            // 00:59:59.
            if (mSecond <= 0) {
                if (mMinute <= 0) {
                    if (mHour <= 0) {
                        HLMainHandler.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                setText(mTimesUpTip);
                                // The listener is skipped if stopCountdown was called after this
                                // was posted.
                                if (mCountdownListener != null && !mStop) {
                                    mCountdownListener.onTimesUp();
                                }
                            }
                        });
                        // Returning without scheduling ends the chain. The times-up text therefore
                        // appears one second after 00:00:00 is shown.
                        return;
                    } else {
                        mHour--;
                        mMinute = 59;
                        mSecond = 59;
                    }
                } else {
                    mMinute--;
                    mSecond = 59;
                }
            } else {
                mSecond--;
            }

            setFormatText();
            mHandler.removeMessages(MSG_ONE_SECOND);
            mHandler.sendEmptyMessageDelayed(MSG_ONE_SECOND, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandlerThread != null) {
            // Quitting the looper drops pending ticks. Clearing the field makes the next
            // startCountdown build a new thread.
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        super.onDetachedFromWindow();
    }
}
