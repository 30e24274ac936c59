/*
 * Read-only detail view for one volume, made of five text tabs that are registered with the base
 * pane under string keys. The show methods replace a tab's text, and log() appends to the activity
 * tab. The keys "overview", "inspect", "attached", "files" and "activity" passed to selectTab and
 * to the base pane's tab-load calls must match the keys registered here.
 */
package com.jalvezo.studio.view.modules.docker.volumes;

import com.jalvezo.studio.view.modules.docker.common.AbstractDockerDetailsPane;

import javafx.scene.control.TextArea;

import org.kordamp.ikonli.feather.Feather;

/**
 * Docker volume details pane with tabbed sections.
 */
public final class DockerVolumeDetailsPane extends AbstractDockerDetailsPane {

  /**
   * Each area comes from the base class's readonlyArea(); only the show, log and clear methods
   * below change their text.
   */
  private final TextArea overviewArea = readonlyArea();
  private final TextArea inspectArea = readonlyArea();
  private final TextArea attachedArea = readonlyArea();
  private final TextArea filesArea = readonlyArea();
  private final TextArea activityArea = readonlyArea();

  public DockerVolumeDetailsPane() {
    title.setText("Volume");
    registerTab("overview", "Overview", Feather.INFO, overviewArea);
    registerTab("inspect", "Inspect", Feather.FILE_TEXT, inspectArea);
    registerTab("attached", "Attached", Feather.LINK, attachedArea);
    registerTab("files", "Files", Feather.FOLDER, filesArea);
    registerTab("activity", "Activity", Feather.ACTIVITY, activityArea);
    selectTab("overview");
  }

  /**
   * Replaces the whole title, so repeated calls never stack suffixes; clear() restores the bare
   * "Volume".
   */
  public void setVolume(final String value) {
    title.setText("Volume — " + value);
  }

  /**
   * A null result is shown as an empty tab; the same rule holds for the other show methods.
   */
  public void showOverview(final String text) {
    overviewArea.setText(text == null ? "" : text);
  }

  public void showInspect(final String text) {
    inspectArea.setText(text == null ? "" : text);
  }

  public void showAttached(final String text) {
    attachedArea.setText(text == null ? "" : text);
  }

  public void showFiles(final String text) {
    filesArea.setText(text == null ? "" : text);
  }

  /**
   * Appends rather than replaces, adding one line per call with a trailing newline; only clear()
   * empties the log.
   */
  public void log(final String text) {
    activityArea.appendText((text == null ? "" : text) + "\n");
  }

  /**
   * Returns the pane to its constructed state, with the bare title, all five areas empty and
   * Overview selected.
   */
  public void clear() {
    title.setText("Volume");
    overviewArea.clear();
    inspectArea.clear();
    attachedArea.clear();
    filesArea.clear();
    activityArea.clear();
    selectTab("overview");
  }

  public void showFilesTab() {
    selectTab("files");
  }

}
