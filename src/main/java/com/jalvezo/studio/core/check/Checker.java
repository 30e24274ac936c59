/*
 * Contract for one named environment check that reports a CheckResult.
 */
package com.jalvezo.studio.core.check;

public interface Checker {
    String getName();
    CheckResult run();
}
