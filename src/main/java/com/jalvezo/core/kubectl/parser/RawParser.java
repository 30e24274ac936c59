/*
 * Passes the output through unchanged and turns null into an empty string, so it never throws.
 */
package com.jalvezo.core.kubectl.parser;

public class RawParser implements OutputParser<String> {
  @Override
  public String parse(String s) {
    return s == null ? "" : s;
  }
}
