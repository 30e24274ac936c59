/*
 * Keeps a process-wide registry of background tasks, held in the order they were started. Callers
 * create a task with startTask, move it forward with updateProgress and close it with finishTask.
 * After each change, every listener gets a snapshot of all entries. Map access always goes through
 * one lock, and listeners are notified after that lock is released. Finished entries stay in the
 * map until clearFinished removes them.
 */
package com.jalvezo.studio.core.tasks;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Thread-safe tracker for background operations.
 */
public final class BackgroundTaskTracker {

  public enum TaskState {
    RUNNING,
    SUCCESS,
    FAILED
  }

  public static final class TaskItem {
    private final String id;
    private final String title;
    /**
     * These fields are written by the tracker under its lock but read by listeners and UI code
     * without it, so volatile makes each write visible to those readers.
     */
    private volatile String status;
    private volatile double progress;
    private volatile TaskState state;
    private final Instant startedAt;
    private volatile Instant finishedAt;

    public TaskItem(String id, String title, String status, double progress) {
      this.id = id;
      // A null title becomes "Task" and a null status becomes an empty string, so items never hold
      // null text. Progress is stored as given, and -1 stands for indeterminate.
      this.title = title != null ? title : "Task";
      this.status = status != null ? status : "";
      this.progress = progress;
      this.state = TaskState.RUNNING;
      this.startedAt = Instant.now();
    }

    public String id() {
      return id;
    }

    public String title() {
      return title;
    }

    public String status() {
      return status;
    }

    public double progress() {
      return progress;
    }

    public TaskState state() {
      return state;
    }

    public Instant startedAt() {
      return startedAt;
    }

    public Instant finishedAt() {
      return finishedAt;
    }

    public boolean isRunning() {
      return state == TaskState.RUNNING;
    }
  }

  private static final BackgroundTaskTracker INSTANCE = new BackgroundTaskTracker();

  private final Object lock = new Object();
  /**
   * LinkedHashMap keeps start order for every snapshot and filtered list. It is not thread-safe
   * itself, which is why each access sits inside synchronized (lock).
   */
  private final Map<String, TaskItem> tasks = new LinkedHashMap<>();
  /**
   * A copy-on-write list lets notifyListeners iterate without the lock while other threads add or
   * remove listeners. Each loop sees the list as it was when the loop began.
   */
  private final List<Consumer<List<TaskItem>>> listeners = new CopyOnWriteArrayList<>();

  private BackgroundTaskTracker() {}

  public static BackgroundTaskTracker getInstance() {
    return INSTANCE;
  }

  /**
   * Starts a new background task entry.
   *
   * @return task identifier
   */
  public String startTask(String title, String initialStatus) {
    // -1 starts the task with indeterminate progress.
    return startTask(title, initialStatus, -1);
  }

  /**
   * Starts a new background task entry.
   *
   * @param title task title
   * @param initialStatus initial status text
   * @param initialProgress progress value between 0 and 1, or -1 for indeterminate
   * @return task identifier
   */
  public String startTask(String title, String initialStatus, double initialProgress) {
    // Random UUIDs make an id collision practically impossible, so put does not overwrite an
    // existing task.
    String id = UUID.randomUUID().toString();
    TaskItem item = new TaskItem(id, title, initialStatus, initialProgress);
    synchronized (lock) {
      tasks.put(id, item);
    }
    // Notifying after leaving the synchronized block keeps listener work out of the lock, so other
    // threads are not blocked while listeners run.
    notifyListeners();
    return id;
  }

  /**
   * Updates an existing running task.
   *
   * @param taskId task identifier
   * @param progress progress value between 0 and 1, or -1 for indeterminate
   * @param status latest status text
   */
  public void updateProgress(String taskId, double progress, String status) {
    if (taskId == null) {
      return;
    }
    synchronized (lock) {
      TaskItem item = tasks.get(taskId);
      // Unknown ids and already finished tasks are skipped, so a late update cannot change a
      // completed task. Listeners are still notified in that case.
      if (item != null && item.isRunning()) {
        item.progress = progress;
        // A null or blank status keeps the previous text, so progress-only updates can pass null.
        if (status != null && !status.isBlank()) {
          item.status = status;
        }
      }
    }
    notifyListeners();
  }

  /**
   * Marks a task as finished.
   *
   * @param taskId task identifier
   * @param success true for success, false for failure
   * @param message final status message
   */
  public void finishTask(String taskId, boolean success, String message) {
    if (taskId == null) {
      return;
    }
    synchronized (lock) {
      TaskItem item = tasks.get(taskId);
      // There is no running check here, so a second finishTask call on the same id overwrites the
      // state, finishedAt and message.
      if (item != null) {
        item.state = success ? TaskState.SUCCESS : TaskState.FAILED;
        item.finishedAt = Instant.now();
        if (message != null && !message.isBlank()) {
          item.status = message;
        }
        // Only success forces progress to 1.0. For example, a task at 0.4 shows 1.0 after success
        // but keeps 0.4 after failure.
        if (success) {
          item.progress = 1d;
        }
      }
    }
    notifyListeners();
  }

  /** Returns running tasks sorted by insertion order. */
  public List<TaskItem> getRunningTasks() {
    synchronized (lock) {
      List<TaskItem> running = new ArrayList<>();
      for (TaskItem item : tasks.values()) {
        if (item.isRunning()) {
          running.add(item);
        }
      }
      // The wrapper is around a fresh list, but its items are the live TaskItem objects that later
      // updates still change.
      return Collections.unmodifiableList(running);
    }
  }

  /** Returns completed task entries sorted by insertion order. */
  public List<TaskItem> getFinishedTasks() {
    synchronized (lock) {
      List<TaskItem> finished = new ArrayList<>();
      for (TaskItem item : tasks.values()) {
        if (!item.isRunning()) {
          finished.add(item);
        }
      }
      return Collections.unmodifiableList(finished);
    }
  }

  /** Clears all completed task entries. */
  public void clearFinished() {
    synchronized (lock) {
      // Removes SUCCESS and FAILED entries in one pass, and running tasks stay.
      tasks.entrySet().removeIf(entry -> !entry.getValue().isRunning());
    }
    notifyListeners();
  }

  public boolean hasRunningTasks() {
    synchronized (lock) {
      return tasks.values().stream().anyMatch(TaskItem::isRunning);
    }
  }

  public List<TaskItem> getAllTasks() {
    synchronized (lock) {
      return Collections.unmodifiableList(new ArrayList<>(tasks.values()));
    }
  }

  /**
   * Adds a listener for tracker changes. The listener immediately receives the current snapshot
   * on the calling thread; later updates are delivered on the JavaFX application thread with an
   * immutable snapshot of all tasks.
   *
   * @param listener consumer invoked for task state updates
   */
  public void addListener(Consumer<List<TaskItem>> listener) {
    // A listener that is already registered is ignored, so it gets neither a second entry nor
    // another initial snapshot.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
      listener.accept(getAllTasks());
    }
  }

  public void removeListener(Consumer<List<TaskItem>> listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  private void notifyListeners() {
    // The snapshot is taken once, so every listener in one round receives the same list.
    List<TaskItem> snapshot = getAllTasks();
    // On the JavaFX thread, delivery is immediate. From any other thread it is queued with
    // runLater, so worker-thread updates arrive later in the order they were queued.
    if (Platform.isFxApplicationThread()) {
      for (Consumer<List<TaskItem>> listener : listeners) {
        listener.accept(snapshot);
      }
      return;
    }
    Platform.runLater(
        () -> {
          for (Consumer<List<TaskItem>> listener : listeners) {
            listener.accept(snapshot);
          }
        });
  }
}
