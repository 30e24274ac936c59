/*
 * Runs DockerService, DockerClient and DockerBuildsApi against the engine reached through
 * DOCKER_HOST, plus the DockerJsonSupport parsing helpers. A six-character random suffix per test
 * instance keeps names from colliding between runs, and each test removes what it creates. Calls
 * return futures whose join yields an exit code, a list or a text message. The tests check that
 * engine refusals arrive as non-zero codes or readable text.
 */
package com.jalvezo.studio.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRequest;
import com.jalvezo.studio.docker.modules.builds.ContainerBuildRow;
import com.jalvezo.studio.docker.modules.builds.DockerBuildsApi;
import com.jalvezo.studio.docker.modules.common.DockerJsonSupport;
import com.jalvezo.studio.kubectl.core.ShellCommandExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The docker runtime APIs' error and parsing paths, on the Docker engine stand-in (DOCKER_HOST). */
class DockerServiceTest {

    private final ShellCommandExecutor executor = new ShellCommandExecutor();
    private final DockerService docker = new DockerService(executor);
    private final String suffix = UUID.randomUUID().toString().substring(0, 6);

    @Test
    void turnsEngineRefusalsIntoExitCodesAndMessages() {
        // Logs for a missing container return the engine's error text instead of failing the
        // future.
        assertTrue(docker.containers().logs("missing-" + suffix).join().contains("No such container"));
        // Docker repository names must be lower case, so this pull is refused with a non-zero
        // code.
        assertNotEquals(0, docker.images().pull("Upper-" + suffix).join());

        String image = "busy-" + suffix + ":1";
        assertEquals(0, docker.images().pull(image).join());
        // A running container that uses the image and a named volume, so that removing either is
        // then refused while in use.
        assertEquals(0, new DockerClient(executor).exec("run", "-d", "--name", "user-" + suffix, "-v", "vol-" + suffix + ":/data", image)
                .join().exitCode());
        assertNotEquals(0, docker.images().remove(image).join());
        assertNotEquals(0, docker.volumes().remove("vol-" + suffix).join());
        assertNotEquals(0, docker.networks().remove("bridge").join());
        assertNotEquals(0, docker.registry().login("docker.io", "someone", "").join());
        // A blank search term yields an empty list.
        assertEquals(List.of(), docker.registry().search(" ").join());

        // Cleanup order matters: the container goes first, freeing the volume and image it held.
        assertEquals(0, docker.containers().remove("user-" + suffix).join());
        assertEquals(0, docker.volumes().remove("vol-" + suffix).join());
        assertEquals(0, docker.images().remove(image).join());
    }

    @Test
    void logsInWithThePasswordOffTheCommandLine() {
        String password = "secret-" + suffix;
        CompletableFuture<Integer> login = docker.registry().login("docker.io", "someone", password);
        boolean listed = false;
        // Busy-polls this JVM's child processes while login runs and flags any whose argument list
        // contains the password. Processes whose arguments can't be read yield an empty array and
        // do not match.
        while (!login.isDone()) {
            listed |= ProcessHandle.current().descendants()
                    .anyMatch(p -> String.join(" ", p.info().arguments().orElse(new String[0])).contains(password));
        }
        assertEquals(0, login.join());
        assertFalse(listed, "the password is in the docker command line");
        // Logs out so the stored login doesn't carry over to other tests.
        docker.registry().logout("docker.io").join();
    }

    @Test
    void listsTheContainersThatUseAVolumeOrANetwork() {
        String image = "attach-" + suffix + ":1";
        String name = "attached-" + suffix;
        assertEquals(0, docker.images().pull(image).join());
        assertEquals(0, new DockerClient(executor).exec("run", "-d", "--name", name, "-v", "data-" + suffix + ":/data", image)
                .join().exitCode());
        // attachments lists users as "- Name: <container>" lines.
        assertTrue(docker.volumes().attachments("data-" + suffix).join().contains("- Name: " + name));
        assertEquals(0, docker.networks().create("net-" + suffix).join());
        // An unused network returns a fixed message rather than an empty string.
        assertEquals("No containers currently attach to this network.", docker.networks().endpoints("net-" + suffix).join());
        assertEquals(0, docker.networks().connect("net-" + suffix, name).join());
        String endpoints = docker.networks().endpoints("net-" + suffix).join();
        assertTrue(endpoints.contains("- Name: " + name) && endpoints.contains("IPv4: 172."), endpoints);
        assertEquals(0, docker.networks().disconnect("net-" + suffix, name).join());
        assertEquals(0, docker.containers().remove(name).join());
        // Once the container is gone, the volume reports no mounts.
        assertEquals("No containers currently mount this volume.", docker.volumes().attachments("data-" + suffix).join());
        docker.networks().remove("net-" + suffix).join();
        docker.volumes().remove("data-" + suffix).join();
        docker.images().remove(image).join();
    }

    @Test
    void keepsAFailedBuildWithItsLogAndReloadsTheHistory(@TempDir Path context) throws Exception {
        // The Dockerfile copies a file that isn't in the context, so the build must fail.
        Files.writeString(context.resolve("Dockerfile"), "FROM scratch\nCOPY missing.txt /app/\n");
        DockerBuildsApi builds = new DockerBuildsApi(new DockerClient(executor));
        ContainerBuildRow row = builds.build(new ContainerBuildRequest("broken-" + suffix, context.toString(), null, true)).join();
        assertEquals("Failed", row.statusProperty().get());
        assertTrue(builds.logs(row.id()).join().contains("COPY failed"));
        // A rebuild repeats the same failing build and returns exit code 1.
        assertEquals(1, builds.rebuild(row).join());

        // A fresh DockerBuildsApi must find the failed build with its status and no-cache flag, so
        // the history outlives the instance that made it.
        List<ContainerBuildRow> reloaded = new DockerBuildsApi(new DockerClient(executor)).list().join();
        ContainerBuildRow again = reloaded.stream().filter(r -> r.id().equals(row.id())).findFirst().orElseThrow();
        assertEquals("Failed", again.statusProperty().get());
        assertTrue(again.noCache());
    }

    @Test
    void readsJsonLinesAmongTheCliWarnings() {
        ObjectMapper mapper = new ObjectMapper();
        // The warning line and the blank lines are skipped, leaving one JSON node.
        var nodes = DockerJsonSupport.jsonLines("WARNING: legacy output\n{\"ID\":\"0123456789abcdef\",\"Names\":\"\"}\n\n", mapper);
        assertEquals(1, nodes.size());
        // shortId keeps the first twelve characters: "0123456789abcdef" becomes "0123456789ab".
        assertEquals("0123456789ab", DockerJsonSupport.shortId(DockerJsonSupport.text(nodes.get(0), "ID", "--")));
        // An empty Names value falls back to the "--" default.
        assertEquals("--", DockerJsonSupport.text(nodes.get(0), "Names", "--"));
        // Text that isn't JSON is returned unchanged.
        assertEquals("Error: not json", DockerJsonSupport.prettyJson("Error: not json", mapper));
    }
}
