/*
 * Immutable record holding a build's tag, context path, Dockerfile path and no-cache flag.
 */
package com.jalvezo.studio.docker.modules.builds;

public record ContainerBuildRequest(
        String tag,
        String contextPath,
        String dockerfilePath,
        boolean noCache) {
}
