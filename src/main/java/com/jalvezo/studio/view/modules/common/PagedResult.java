/*
 * Immutable pairing of a list of items with an int total; the record does not check total against
 * the list's size.
 */
package com.jalvezo.studio.view.modules.common;

import java.util.List;

public record PagedResult<T>(List<T> items, int total) {
}
