/*
 * Adds edge-and-corner resizing to a stage by filtering the scene's mouse events. Mouse moves pick
 * a resize cursor from how close the pointer is to the scene edges. A press while that cursor is
 * not the default records the pointer's screen position and the stage's bounds. Drags recompute
 * width, height and position from that record, and release ends the gesture. The chosen cursor and
 * the resizing flag are the state the four handlers share, and a maximized stage is left alone.
 */
package com.jalvezo.studio.view.layout;

import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public final class WindowResizeSupport {
    /**
     * Width in pixels of the band along each scene edge that acts as a resize handle.
     */
    private static final int BORDER_MARGIN = 6;
    private final Stage stage;
    private final Scene scene;
    /**
     * Recorded on press; drags measure from here rather than from the previous drag event, so
     * small steps and skipped events never add up to drift.
     */
    private double startScreenX;
    private double startScreenY;
    private double startStageX;
    private double startStageY;
    private double startStageWidth;
    private double startStageHeight;

    /**
     * No reference is kept or returned: the four event filters hold the instance through their
     * method references, and nothing removes them.
     */
    public static void install(Stage stage, Scene scene) {
        new WindowResizeSupport(stage, scene);
    }

    private boolean resizing = false;
    private Cursor resizeCursor = Cursor.DEFAULT;

    private WindowResizeSupport(Stage stage, Scene scene) {
        this.stage = stage;
        this.scene = scene;
        // Filters run before the scene's nodes see the event, which lets the press and drag
        // handlers consume events inside the border band.
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, this::handleMouseMoved);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, this::handleMousePressed);
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::handleMouseDragged);
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, this::handleMouseReleased);
    }

    private void handleMouseMoved(MouseEvent event) {
        // While a drag is in progress, resizeCursor is not recomputed, so the drag handler keeps
        // acting on the edge chosen at press time.
        if (stage.isMaximized() || resizing) return;

        double x = event.getSceneX();
        double y = event.getSceneY();
        double width = scene.getWidth();
        double height = scene.getHeight();

        // Example: with a scene 800 wide, x = 797 sets right (797 >= 794). If y = 3 as well, top
        // is also set and NE_RESIZE wins, because corners are tested before single edges.
        boolean left = x <= BORDER_MARGIN;
        boolean right = x >= width - BORDER_MARGIN;
        boolean top = y <= BORDER_MARGIN;
        boolean bottom = y >= height - BORDER_MARGIN;

        if (left && top) resizeCursor = Cursor.NW_RESIZE;
        else if (left && bottom) resizeCursor = Cursor.SW_RESIZE;
        else if (right && top) resizeCursor = Cursor.NE_RESIZE;
        else if (right && bottom) resizeCursor = Cursor.SE_RESIZE;
        else if (left) resizeCursor = Cursor.W_RESIZE;
        else if (right) resizeCursor = Cursor.E_RESIZE;
        else if (top) resizeCursor = Cursor.N_RESIZE;
        else if (bottom) resizeCursor = Cursor.S_RESIZE;
        else resizeCursor = Cursor.DEFAULT;

        scene.setCursor(resizeCursor);
    }

    private void handleMousePressed(MouseEvent event) {
        if (stage.isMaximized()) {
            resizing = false;
            return;
        }
        // Only a press that starts inside the border band begins a resize; anywhere else the event
        // passes on to the scene's nodes untouched.
        if (resizeCursor != Cursor.DEFAULT) {
            resizing = true;
            startScreenX = event.getScreenX();
            startScreenY = event.getScreenY();
            startStageX = stage.getX();
            startStageY = stage.getY();

            // The floor is 520x480, raised to the stage's own minimum when that is larger: a
            // minimum width of 0 gives 520, and 600 gives 600.
            double minW = Math.max(520, stage.getMinWidth() > 0 ? stage.getMinWidth() : 520);
            double minH = Math.max(480, stage.getMinHeight() > 0 ? stage.getMinHeight() : 480);
            double curW = stage.getWidth();
            double curH = stage.getHeight();
            // An unset or zero stage size falls back to the scene size, then to the minimum, so
            // the drag arithmetic never starts from NaN.
            if (Double.isNaN(curW) || curW <= 0) {
                curW = (scene != null && scene.getWidth() > 0) ? scene.getWidth() : minW;
            }
            if (Double.isNaN(curH) || curH <= 0) {
                curH = (scene != null && scene.getHeight() > 0) ? scene.getHeight() : minH;
            }
            // Raising the start size to the minimum keeps maxDelta in the west and north branches
            // from going negative.
            startStageWidth = Math.max(minW, curW);
            startStageHeight = Math.max(minH, curH);

            event.consume();
        }
    }

    private void handleMouseDragged(MouseEvent event) {
        if (!resizing || stage.isMaximized()) return;

        double deltaX = event.getScreenX() - startScreenX;
        double deltaY = event.getScreenY() - startScreenY;

        double minWidth = Math.max(520, stage.getMinWidth() > 0 ? stage.getMinWidth() : 520);
        double minHeight = Math.max(480, stage.getMinHeight() > 0 ? stage.getMinHeight() : 480);

        // East-side edges keep the left edge in place and change only the width. Example: start
        // 800 with deltaX -400 gives 400, which is raised to 520.
        if (resizeCursor == Cursor.E_RESIZE || resizeCursor == Cursor.NE_RESIZE || resizeCursor == Cursor.SE_RESIZE) {
            double newWidth = Math.max(minWidth, startStageWidth + deltaX);
            if (!Double.isNaN(newWidth) && newWidth >= minWidth) {
                stage.setWidth(newWidth);
            }
        }

        if (resizeCursor == Cursor.S_RESIZE || resizeCursor == Cursor.SW_RESIZE || resizeCursor == Cursor.SE_RESIZE) {
            double newHeight = Math.max(minHeight, startStageHeight + deltaY);
            if (!Double.isNaN(newHeight) && newHeight >= minHeight) {
                stage.setHeight(newHeight);
            }
        }

        // West-side edges move x and width together so the right edge stays fixed. With start
        // width 800 and minimum 520, maxDelta is 280. A deltaX of 400 is cut to 280, giving width
        // 520 with x moved 280 right; a deltaX of -100 gives width 900 with x moved 100 left.
        if (resizeCursor == Cursor.W_RESIZE || resizeCursor == Cursor.NW_RESIZE || resizeCursor == Cursor.SW_RESIZE) {
            double maxDelta = startStageWidth - minWidth;
            double actualDelta = Math.min(deltaX, maxDelta);
            double newWidth = startStageWidth - actualDelta;
            if (!Double.isNaN(newWidth) && newWidth >= minWidth) {
                stage.setX(startStageX + actualDelta);
                stage.setWidth(newWidth);
            }
        }

        // Mirrors the west case on the vertical axis, keeping the bottom edge fixed while y and
        // height change together.
        if (resizeCursor == Cursor.N_RESIZE || resizeCursor == Cursor.NW_RESIZE || resizeCursor == Cursor.NE_RESIZE) {
            double maxDelta = startStageHeight - minHeight;
            double actualDelta = Math.min(deltaY, maxDelta);
            double newHeight = startStageHeight - actualDelta;
            if (!Double.isNaN(newHeight) && newHeight >= minHeight) {
                stage.setY(startStageY + actualDelta);
                stage.setHeight(newHeight);
            }
        }
        event.consume();
    }

    /**
     * resizeCursor keeps its value here; the next mouse move recomputes it along with the scene
     * cursor.
     */
    private void handleMouseReleased(MouseEvent event) {
        if (resizing) {
            resizing = false;
            scene.setCursor(Cursor.DEFAULT);
            event.consume();
        }
    }
}
