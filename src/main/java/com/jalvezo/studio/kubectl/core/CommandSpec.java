/*
 * Carries the argument list of one process, program name first.
 */
package com.jalvezo.studio.kubectl.core;

import java.util.List;

public record CommandSpec(List<String> args) {

    public static CommandSpec of(String... args) {
        return new CommandSpec(List.of(args));
    }
}
