package com.jalvezo.studio.view.modules.common;

/**
 * Text matcher used for local quick-filtering of the loaded rows.
 *
 * @param <T> row type.
 */
@FunctionalInterface
public interface RowTextFilter<T>
{
  /**
   * @param row row instance to be tested
   * @param lowercaseText lowercase filter text
   * @return true if the row matches the filter text
   */
  boolean matches(T row, String lowercaseText);
}
