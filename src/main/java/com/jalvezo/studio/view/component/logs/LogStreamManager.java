/*
 * Buffers log text for a JavaFX view and hands new lines to UI callbacks in batches. Producers
 * call append or appendBatch from any thread; under the object's lock each line either joins the
 * pause queue (while PAUSED) or enters the bounded line buffer and the pending-flush list. One
 * flushToUi task is posted per burst of appends; it copies and clears the pending list, refreshes
 * lineCount and calls the append and scroll callbacks. resume drains the pause queue through the
 * same path, and clear empties all three collections and posts the reset callback.
 */
package com.jalvezo.studio.view.component.logs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Log stream manager with a lifecycle model (Idle, Streaming (Live), Paused).
 * Provides observable properties for UI binding,
 * buffers up to maxLines, queues incoming lines when paused,
 * and batches updates on the JavaFX Application Thread.
 */
public class LogStreamManager {

    /** Stream lifecycle states. */
    public enum StreamStatus {
        /**
         * Each constant carries a display label returned by getLabel, so the UI can show a name
         * separate from the enum identifier.
         */
        IDLE("Idle"),
        STREAMING("Live"),
        PAUSED("Paused");

        private final String label;

        StreamStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    // Observable Properties
    private final ObjectProperty<StreamStatus> status = new SimpleObjectProperty<>(StreamStatus.IDLE);
    private final BooleanProperty autoScroll = new SimpleBooleanProperty(true);
    /**
     * Upper bound on lineBuffer size; zero or a negative value turns off eviction entirely in
     * appendInternal.
     */
    private final IntegerProperty maxLines = new SimpleIntegerProperty(1000);
    private final IntegerProperty lineCount = new SimpleIntegerProperty(0);

    // Data buffers
    private final Deque<String> lineBuffer = new ArrayDeque<>();
    /**
     * Holds lines that arrive while PAUSED; they are not in lineBuffer or counted in lineCount
     * until resume replays them.
     */
    private final Deque<String> pauseQueue = new ArrayDeque<>();
    /**
     * Lines added to lineBuffer but not yet handed to onLinesAppended; it can still contain lines
     * already evicted from lineBuffer by the maxLines limit.
     */
    private final List<String> pendingFlush = new ArrayList<>();
    /**
     * True while a flushToUi task is posted but has not yet taken its snapshot, so a burst of
     * appends costs a single FX-thread task.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);

    // UI Callbacks
    private Consumer<List<String>> onLinesAppended;
    private Runnable onBufferReset;
    private Runnable onScrollBottom;

    public LogStreamManager() {
        this(1000);
    }

    public LogStreamManager(int initialMaxLines) {
        this.maxLines.set(initialMaxLines);
    }

    /**
     * Wires the UI callbacks.
     *
     * @param onLinesAppended callback receiving newly appended lines
     * @param onBufferReset callback invoked after the buffer is cleared
     * @param onScrollBottom callback to scroll the view to the bottom
     */
    public void setCallbacks(Consumer<List<String>> onLinesAppended, Runnable onBufferReset, Runnable onScrollBottom) {
        // Any callback may be null; every use checks for null first, so wiring can be partial or
        // done after lines have started arriving.
        this.onLinesAppended = onLinesAppended;
        this.onBufferReset = onBufferReset;
        this.onScrollBottom = onScrollBottom;
    }

    // --- State transitions ---

    /** Transitions execution to STREAMING (Live). */
    public void startStreaming() {
        // Sets the state unconditionally, from IDLE, PAUSED or STREAMING alike.
        status.set(StreamStatus.STREAMING);
    }

    /** Halts streaming and queues incoming lines. */
    public void pause() {
        // Only a live stream can pause; in IDLE this call does nothing, and appends made while
        // IDLE still go straight into the buffer.
        if (status.get() == StreamStatus.STREAMING) {
            status.set(StreamStatus.PAUSED);
        }
    }

    /** Resumes streaming and flushes any queued lines. */
    public void resume() {
        if (status.get() == StreamStatus.PAUSED) {
            // Flush queued lines into buffer and schedule UI update
            synchronized (this) {
                // Replays queued lines oldest first through appendInternal, so the maxLines rule
                // still holds: with maxLines 1000 and 1500 queued lines, the buffer keeps the last
                // 1000 while pendingFlush receives all 1500.
                while (!pauseQueue.isEmpty()) {
                    String line = pauseQueue.pollFirst();
                    appendInternal(line);
                }
                // Goes live under the same lock, so a line appended meanwhile follows the queued
                // ones.
                status.set(StreamStatus.STREAMING);
            }
            // A single flush is scheduled for the whole drained batch instead of one per line.
            scheduleFlush();
        }
    }

    /** Stops streaming and clears the pause queue. */
    public void stop() {
        // Only the pause queue is dropped; buffered lines and any pending flush stay as they are.
        status.set(StreamStatus.IDLE);
        synchronized (this) {
            pauseQueue.clear();
        }
    }

    // --- Data injection (Thread Safe) ---

    /** Appends a single log line (routed based on streaming/pause status). */
    public synchronized void append(String line) {
        if (status.get() == StreamStatus.PAUSED) {
            pauseQueue.addLast(line);
            return;
        }

        // Any state other than PAUSED, IDLE included, writes the line to the buffer.
        appendInternal(line);
        scheduleFlush();
    }

    /** Appends a batch of lines. */
    public synchronized void appendBatch(List<String> lines) {
        if (lines == null || lines.isEmpty()) return;

        for (String line : lines) {
            // The status is read again for every line, but the method holds the lock for the whole
            // loop.
            if (status.get() == StreamStatus.PAUSED) {
                pauseQueue.addLast(line);
            } else {
                appendInternal(line);
            }
        }

        // When paused, the lines stay queued and no flush is needed until resume.
        if (status.get() != StreamStatus.PAUSED) {
            scheduleFlush();
        }
    }

    /** Internal buffer append (respects maxLines limit). */
    private void appendInternal(String line) {
        int max = maxLines.get();
        // Evicts at most one oldest line per append: with max 1000 and 1000 lines buffered, the
        // next append drops the first line and the size stays 1000. If maxLines is lowered below
        // the current size, the buffer keeps its size rather than shrinking.
        if (max > 0 && lineBuffer.size() >= max) {
            lineBuffer.pollFirst();
        }
        lineBuffer.addLast(line);
        pendingFlush.add(line);
    }

    private void scheduleFlush() {
        // Only the caller that flips the flag from false to true posts a task; later appends just
        // add to pendingFlush and are picked up by that task.
        if (flushScheduled.compareAndSet(false, true)) {
            runLaterOrSync(this::flushToUi);
        }
    }

    private void runLaterOrSync(Runnable r) {
        try {
            Platform.runLater(r);
        } catch (IllegalStateException e) {
            r.run(); // fallback if the toolkit is not initialized
        }
    }

    private void flushToUi() {
        List<String> toDeliver;
        synchronized (this) {
            // Snapshots the pending lines under the lock so the callbacks below run without
            // holding it and cannot block producers.
            toDeliver = new ArrayList<>(pendingFlush);
            pendingFlush.clear();
            lineCount.set(lineBuffer.size()); // update count from master buffer
            // The flag is reset inside the same lock as the snapshot, so a line appended right
            // after the copy schedules a fresh flush instead of being left behind.
            flushScheduled.set(false);
        }

        if (!toDeliver.isEmpty() && onLinesAppended != null) {
            onLinesAppended.accept(toDeliver);
        }

        // Scrolling runs on every flush, even one that delivered no lines.
        if (autoScroll.get() && onScrollBottom != null) {
            onScrollBottom.run();
        }
    }

    /** Clears everything and updates UI. */
    public synchronized void clear() {
        lineBuffer.clear();
        pauseQueue.clear();
        pendingFlush.clear();
        lineCount.set(0);
        if (onBufferReset != null) {
            // Posted to the FX thread like a flush; a flush already scheduled may still run
            // afterwards and will skip delivery because pendingFlush is now empty.
            runLaterOrSync(onBufferReset);
        }
    }

    // --- Accessors ---

    public synchronized List<String> getAllLines() {
        // Returns a copy, so callers may iterate it while producers keep appending.
        return new ArrayList<>(lineBuffer);
    }

    public synchronized String getCombinedText() {
        return String.join(System.lineSeparator(), lineBuffer);
    }

    // --- Property accessors ---

    public ObjectProperty<StreamStatus> statusProperty() { return status; }
    public StreamStatus getStatus() { return status.get(); }

    public BooleanProperty autoScrollProperty() { return autoScroll; }
    public boolean isAutoScroll() { return autoScroll.get(); }
    public void setAutoScroll(boolean val) { autoScroll.set(val); }

    public IntegerProperty maxLinesProperty() { return maxLines; }
    public int getMaxLines() { return maxLines.get(); }
    public void setMaxLines(int max) { maxLines.set(max); }

    public ReadOnlyIntegerProperty lineCountProperty() { return lineCount; }
    public int getLineCount() { return lineCount.get(); }

    /**
     * Size of the pause queue, which lineCount does not include.
     */
    public synchronized int getPausedQueueSize() { return pauseQueue.size(); }
}
