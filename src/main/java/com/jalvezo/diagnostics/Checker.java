package com.jalvezo.diagnostics;

/**
 * Interface for all environment checkers.
 */
public interface Checker {
	
  /** Display name for logging/UI. */
	String getName();

  /** Execute the check and return a result. */
	CheckResult run();
}
