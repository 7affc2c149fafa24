/*
 * Custom view that renders timed lyric rows as a vertical list and scrolls so the active row sits
 * at the centre. Time is kept as a last known position plus the uptime since it was given. This
 * lets the view work out the playback time itself and schedule a callback for the next row's
 * start. Playback updates and the user's drag both go through scrollTo(long, boolean, boolean),
 * and the touching flag keeps playback from moving the list while a finger is down. Rows must be
 * LrcRow objects sorted by time.
 */
package com.calnerel.lyric;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import cache.CacheItem;
import lyric.LrcRow;

/**
 * Scrolling lyric view: draws the LrcRows one under another and keeps the row of the playing
 * position in the middle, in another colour. While resumed it moves on to the next row by itself
 * between position updates. A tap calls the LrcClickListener; a drag then release seeks to the time
 * of the row under the finger.
 */
public class RELyricView extends View {

    public interface LrcClickListener {
        void onLrcClick();
    }

    public interface SeekToListener {
        void onSeekTo(int progress);
    }

    private static final int NORMAL_COLOR = 0xAAFFFFFF;
    private static final int CURRENT_COLOR = 0xFFFFD54F;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator scrollAnimator = ValueAnimator.ofInt(0, 0);
    private final int touchSlop;
    private final float rowHeight;
    private List<CacheItem> rows = new ArrayList<CacheItem>();
    /**
     * Index of the last row whose time has passed, or -1 before the first row or with no rows.
     */
    private int currentRow = -1;
    /**
     * Where moveToRow last aimed, so repeated updates for the same row do not restart the
     * animation.
     */
    private int scrollTarget;
    // The position of the last update (ms) and the uptime it was given at.
    private long position;
    private long positionAt;
    private boolean running;
    /**
     * True from down until up or cancel; meanwhile, playback updates mark rows without scrolling.
     */
    private boolean touching;
    /**
     * Set once a gesture passes the touch slop and kept until the next down, so a drag that comes
     * back never counts as a tap.
     */
    private boolean dragged;
    private float downY;
    private int downScrollY;
    private LrcClickListener clickListener;
    private SeekToListener seekListener;

    /**
     * Fires at the next row's start time. updateLyric moves to that row and schedules the one
     * after, so the chain runs until the last row or until pause or reset removes it.
     */
    private final Runnable nextRow = new Runnable() {
        @Override
        public void run() {
            updateLyric(now());
        }
    };

    public RELyricView(Context context) {
        this(context, null);
    }

    public RELyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // Each row is one line of text plus an equal gap: where 16sp is 32 px, rows are 64 px
        // apart.
        rowHeight = paint.getTextSize() * 2;
        scrollAnimator.setDuration(400);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLrcClickListener(LrcClickListener listener) {
        clickListener = listener;
    }

    public void setOnSeekToListener(SeekToListener listener) {
        seekListener = listener;
    }

    public void setLrcRows(List<CacheItem> rows) {
        this.rows = rows != null ? rows : new ArrayList<CacheItem>();
        // Jumps to the row of the current playback time without animation, so new rows appear at
        // the right place at once.
        scrollTo(now(), false, false);
    }

    /** Follows playback: marks the row of ms and scrolls to it smoothly. */
    public void updateLyric(long ms) {
        scrollTo(ms, true, false);
    }

    /**
     * Marks the row of the position ms. The view scrolls to it unless the user is dragging the
     * lyric and the position does not come from the user.
     */
    public void scrollTo(long ms, boolean smooth, boolean fromUser) {
        position = ms;
        // Restarting the clock here makes now() equal ms, so scheduleNextRow can use position
        // directly.
        positionAt = SystemClock.uptimeMillis();
        currentRow = -1;
        // This linear scan relies on sorted times. With rows at 0, 5000 and 9000 ms and ms 7000,
        // it stops at row 1; ms below the first time leaves -1.
        while (currentRow + 1 < rows.size() && timeOf(currentRow + 1) <= ms) {
            currentRow++;
        }
        if (fromUser || !touching) {
            moveToRow(currentRow, smooth);
        }
        invalidate();
        scheduleNextRow();
    }

    public void reset() {
        removeCallbacks(nextRow);
        rows = new ArrayList<CacheItem>();
        currentRow = -1;
        position = 0;
        positionAt = SystemClock.uptimeMillis();
        touching = false;
        scrollAnimator.cancel();
        // This is View.scrollTo(int, int), jumping to the top, not the lyric overload. running is
        // left as it was, so a running view keeps counting from 0.
        scrollTo(0, 0);
        invalidate();
    }

    public void pause() {
        // now() must be read before running turns false; afterwards it would return the old
        // position without the elapsed time.
        position = now();
        running = false;
        removeCallbacks(nextRow);
    }

    public void resume() {
        if (!running) {
            // Restarting the clock keeps the time spent paused out of now().
            positionAt = SystemClock.uptimeMillis();
            running = true;
            scheduleNextRow();
        }
    }

    private long now() {
        // With position 10000 given at uptime 5000, a running view at uptime 5600 reads 10600 ms;
        // a stopped one stays at 10000.
        return running ? position + SystemClock.uptimeMillis() - positionAt : position;
    }

    private long timeOf(int row) {
        // Rows are held as CacheItem, so each must be an LrcRow or this cast throws.
        return ((LrcRow) rows.get(row)).getTime();
    }

    private void scheduleNextRow() {
        removeCallbacks(nextRow);
        if (running && currentRow + 1 < rows.size()) {
            // The delay is measured from position, which every caller has just brought up to date.
            // A next row at 9000 ms with position 7000 waits 2000 ms, and a time already past
            // waits 0.
            postDelayed(nextRow, Math.max(0, timeOf(currentRow + 1) - position));
        }
    }

    private void moveToRow(int row, boolean smooth) {
        // Row -1 maps to scroll 0, the first row; row 3 with 64 px rows scrolls to 192.
        int target = (int) (Math.max(row, 0) * rowHeight);
        // A smooth request toward the place already being animated to is dropped, so frequent
        // updates do not restart the motion.
        if (smooth && scrollAnimator.isRunning() && target == scrollTarget) {
            return;
        }
        scrollAnimator.cancel();
        scrollTarget = target;
        if (!smooth) {
            scrollTo(0, target);
        } else if (target != getScrollY()) {
            scrollAnimator.setIntValues(getScrollY(), target);
            scrollAnimator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Row i is centred at centerY + i * rowHeight; scrolling to row i puts it in the middle.
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        // Offset from a line's centre to its baseline, so the text is centred vertically on its
        // row.
        float baseline = -(paint.descent() + paint.ascent()) / 2;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Only rows within half a view height of the centre are drawn. Height 800, 64 px rows and
        // scrollY 640 give rows 3 to 17, and with no rows the loop never runs.
        int first = Math.max(0, (int) ((getScrollY() - centerY) / rowHeight));
        int last = Math.min(rows.size() - 1, (int) ((getScrollY() + centerY) / rowHeight) + 1);
        for (int i = first; i <= last; i++) {
            paint.setColor(i == currentRow ? CURRENT_COLOR : NORMAL_COLOR);
            // "|" breaks a row into lines in the lyric text; here the row stays on one line.
            String text = ((LrcRow) rows.get(i)).getText().replace("|", " ");
            // The text is shortened to the width inside the padding but drawn centred on the full
            // width.
            CharSequence shown = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), x, centerY + i * rowHeight + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragged = false;
                downY = event.getY();
                downScrollY = getScrollY();
                scrollAnimator.cancel();
                // Returning true on down makes the view receive the moves that follow. Cancelling
                // the animation lets the finger take over.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    dragged = true;
                }
                if (dragged) {
                    // The rows follow the finger, within the first and the last row.
                    int maxScroll = (int) (Math.max(rows.size() - 1, 0) * rowHeight);
                    // Ten rows of 64 px allow scroll 0 to 576, so dragging 100 px up from scroll
                    // 300 gives 400.
                    scrollTo(0, Math.max(0, Math.min(maxScroll, downScrollY - (int) dy)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (!dragged) {
                    performClick();
                } else if (rows.isEmpty()) {
                    moveToRow(currentRow, true);
                } else {
                    // Row under the finger: y 500, scrollY 640, height 800 and 64 px rows give
                    // (500 + 640 − 400) / 64 ≈ 11.6, which rounds to row 12. The row is then
                    // clamped to the existing rows.
                    int row = Math.round((event.getY() + getScrollY() - getHeight() / 2f) / rowHeight);
                    long time = timeOf(Math.max(0, Math.min(rows.size() - 1, row)));
                    // With fromUser true the list moves even though a touch just ended, and the
                    // listener gets the row's time in ms as an int.
                    scrollTo(time, true, true);
                    if (seekListener != null) {
                        seekListener.onSeekTo((int) time);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // A cancelled gesture, for instance one taken by a parent, returns the list to the
                // playing row without seeking.
                moveToRow(currentRow, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // The super call sends the accessibility event and runs any standard click listener; the
        // lyric listener runs after it.
        super.performClick();
        if (clickListener != null) {
            clickListener.onLrcClick();
        }
        return true;
    }
}
