/*
 * Immutable description of one table column: title, preferred width, an alignment CSS string, a
 * function that gives each row's observable cell value, and an optional cell factory. Instances
 * come only from text, which leaves the cell factory null, or from custom, which supplies one.
 * Table-building code reads them through the accessors.
 */
package com.jalvezo.studio.view.modules.common;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Pure-data column definition.
 *
 * <p>Two construction styles:
 * <ul>
 *   <li>{@link #text} — property factory only, default text cell.</li>
 *   <li>{@link #custom} — property factory + a fully custom cell factory
 *       (badge, action icons, etc.).</li>
 * </ul>
 */
public final class ColumnSpec<T, V> {
    private final String title;
    private final double prefWidth;
    /**
     * Kept as a CSS string and passed along unchanged. Nothing here parses or checks it.
     */
    private final String alignmentCss;
    /**
     * Called with each row item to give the value that the column's cell observes.
     */
    private final Function<T, ObservableValue<V>> valueFactory;
    /**
     * Null for columns made by text, which tells the table builder to use the default cell.
     */
    private final Callback<TableColumn<T, V>, TableCell<T, V>> cellFactory;

    private ColumnSpec(String title,
                       double prefWidth,
                       String alignmentCss,
                       Function<T, ObservableValue<V>> valueFactory,
                       Callback<TableColumn<T, V>, TableCell<T, V>> cellFactory) {
        this.title = title;
        this.prefWidth = prefWidth;
        this.alignmentCss = alignmentCss;
        this.valueFactory = valueFactory;
        this.cellFactory = cellFactory;
    }

    public static <T, V> ColumnSpec<T, V> text(String title,
                                                double prefWidth,
                                                String alignmentCss,
                                                Function<T, ObservableValue<V>> valueFactory) {
        // No cell factory, so the column renders the value as plain text.
        return new ColumnSpec<>(title, prefWidth, alignmentCss, valueFactory, null);
    }

    public static <T, V> ColumnSpec<T, V> custom(String title,
                                                 double prefWidth,
                                                 String alignmentCss,
                                                 Function<T, ObservableValue<V>> valueFactory,
                                                 Callback<TableColumn<T, V>, TableCell<T, V>> cellFactory) {
        // For string columns, the factory can be one from BadgeCellFactories.badge.
        return new ColumnSpec<>(title, prefWidth, alignmentCss, valueFactory, cellFactory);
    }

    public String title() { return title; }
    public double prefWidth() { return prefWidth; }
    public String alignmentCss() { return alignmentCss; }
    public Function<T, ObservableValue<V>> valueFactory() { return valueFactory; }
    /**
     * May return null, so callers must check it before installing it.
     */
    public Callback<TableColumn<T, V>, TableCell<T, V>> cellFactory() { return cellFactory; }
}
