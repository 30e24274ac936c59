/*
 * Shared contract for turning raw command output text into a typed result. Implementations may
 * throw on malformed input.
 */
package com.jalvezo.core.kubectl.parser;

public interface OutputParser<T> {
  T parse(String rawOutput) throws Exception;
}
