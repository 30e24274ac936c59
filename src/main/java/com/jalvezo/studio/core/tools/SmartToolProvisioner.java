/*
 * Downloads Kubernetes command-line tools into a per-user bin directory under the home folder, and
 * builds shell commands that install those tools or Docker by hand. provisionTool turns a name
 * into a call to one per-tool provisioner. Each provisioner creates the directory, picks a URL
 * from PlatformOS and PlatformArch, and fetches the binary through downloadFileWithProgress, which
 * writes to a temp file beside the target and then moves it into place. Helm arrives as an
 * archive, so it goes to a temp file first and is unpacked by the zip or tar.gz extractor.
 * setExecutable runs last, and every message flows through log; the command builders only return
 * text and run nothing.
 */
package com.jalvezo.studio.core.tools;

import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Seamlessly manages local binary installations of missing Kubernetes CLI tools
 * within an isolated application binary directory: {@code ~/.jalvezo-studio/bin/}.
 * Features download, archive extraction,
 * cross-platform execution permissions, Linux OS distribution-aware prerequisite command
 * mapping, and offline sideload fallbacks.
 */
public final class SmartToolProvisioner {

    /**
     * Combined with the user.home property by getBinDir. The generated shell commands spell out
     * this same directory in their text, so renaming it here must be mirrored in
     * getSafeAutomatedInstallCommand.
     */
    private static final String BIN_DIR_NAME = ".jalvezo-studio";
    private static final String BIN_SUBDIR = "bin";

    /**
     * The connect timeout bounds opening the connection. The read timeout applies to each blocking
     * read, so a long download that keeps receiving data is not cut off by it.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 25000;

    /**
     * Release tags built into download URLs and install commands. The kubectl tag is only a
     * fallback for when the online stable lookup fails, and it is also pinned in the Windows
     * kubectl command.
     */
    public static final String DEFAULT_KUBECTL_VERSION = "v1.31.2";
    public static final String DEFAULT_HELM_VERSION = "v3.16.2";
    public static final String DEFAULT_MINIKUBE_VERSION = "v1.34.0";
    public static final String DEFAULT_KIND_VERSION = "v0.24.0";
    public static final String DEFAULT_K3D_VERSION = "v5.7.4";

    /**
     * Classifies the JVM's os.name property. The checks run in order and the first match wins;
     * anything unmatched is UNKNOWN, which the provisioners reject.
     */
    public enum PlatformOS {
        LINUX, MACOS, WINDOWS, UNKNOWN;

        public static PlatformOS current() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) return WINDOWS;
            if (os.contains("mac") || os.contains("darwin")) return MACOS;
            if (os.contains("linux")) return LINUX;
            return UNKNOWN;
        }
    }

    /**
     * Anything that is neither ARM nor x86-64 becomes UNKNOWN. The provisioners treat every value
     * other than ARM64, UNKNOWN included, as amd64.
     */
    public enum PlatformArch {
        AMD64, ARM64, UNKNOWN;

        public static PlatformArch current() {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            if (arch.contains("aarch64") || arch.contains("arm64")) return ARM64;
            if (arch.contains("x86_64") || arch.contains("amd64") || arch.contains("x64")) return AMD64;
            return UNKNOWN;
        }
    }

    public enum LinuxDistro {
        UBUNTU, DEBIAN, FEDORA, RHEL, CENTOS, ARCH, OPENSUSE, ALPINE, UNKNOWN;

        /**
         * Off Linux this returns UNKNOWN without touching the filesystem. On Linux it reads the
         * os-release key/value file and maps its ID, then its ID_LIKE, onto a constant.
         */
        public static LinuxDistro detect() {
            if (PlatformOS.current() != PlatformOS.LINUX) {
                return UNKNOWN;
            }
            // Falls back to the second standard location when the first is absent. When neither
            // file exists, the result is UNKNOWN.
            Path osRelease = Path.of("/etc/os-release");
            if (!Files.exists(osRelease)) {
                osRelease = Path.of("/usr/lib/os-release");
            }
            if (!Files.exists(osRelease)) {
                return UNKNOWN;
            }
            try {
                List<String> lines = Files.readAllLines(osRelease, StandardCharsets.UTF_8);
                Map<String, String> values = new ConcurrentHashMap<>();
                for (String line : lines) {
                    // A line with '=' after at least one character becomes a pair, with double
                    // quotes stripped, so ID="ubuntu" yields ubuntu. Lines with no '=' or a
                    // leading '=' are skipped, and a repeated key keeps its last value.
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        String key = line.substring(0, eq).trim();
                        String val = line.substring(eq + 1).trim().replace("\"", "");
                        values.put(key, val);
                    }
                }
                String id = values.getOrDefault("ID", "").toLowerCase(Locale.ROOT);
                String idLike = values.getOrDefault("ID_LIKE", "").toLowerCase(Locale.ROOT);

                // ID is checked before ID_LIKE, and order within each group matters. ID=rocky maps
                // to RHEL. A derivative with ID=pop and ID_LIKE="ubuntu debian" matches no ID
                // check and becomes DEBIAN here.
                if (id.contains("ubuntu")) return UBUNTU;
                if (id.contains("debian")) return DEBIAN;
                if (id.contains("fedora")) return FEDORA;
                if (id.contains("rhel") || id.contains("rocky") || id.contains("almalinux")) return RHEL;
                if (id.contains("centos")) return CENTOS;
                if (id.contains("arch") || id.contains("manjaro")) return ARCH;
                if (id.contains("suse")) return OPENSUSE;
                if (id.contains("alpine")) return ALPINE;

                // ID_LIKE maps only to family representatives. Anything Debian-like becomes
                // DEBIAN, and anything Fedora- or RHEL-like becomes FEDORA.
                if (idLike.contains("debian") || idLike.contains("ubuntu")) return DEBIAN;
                if (idLike.contains("fedora") || idLike.contains("rhel")) return FEDORA;
                if (idLike.contains("arch")) return ARCH;
                if (idLike.contains("suse")) return OPENSUSE;
            } catch (Exception ignored) {
            }
            // Read or parse failures are swallowed and, like an unrecognised ID, give UNKNOWN.
            return UNKNOWN;
        }
    }

    private SmartToolProvisioner() {
    }

    /**
     * Gets the absolute path of the local binary directory.
     */
    public static Path getBinDir() {
        // A blank home falls back to the working directory, giving a relative .jalvezo-studio/bin
        // path.
        String home = System.getProperty("user.home", "");
        if (home == null || home.isBlank()) {
            home = ".";
        }
        return Path.of(home, BIN_DIR_NAME, BIN_SUBDIR);
    }

    /**
     * Creates the local bin directory if missing.
     */
    public static Path ensureBinDir() throws IOException {
        Path dir = getBinDir();
        // createDirectories also creates missing parents. Repeated calls leave an existing
        // directory untouched.
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }
        return dir;
    }

    /**
     * Resolves the executable name according to target OS convention.
     */
    public static String executableName(String baseName) {
        // Null yields an empty name, so getToolPath(null) resolves to the bin directory itself.
        if (baseName == null) {
            return "";
        }
        // On Windows the suffix is added unless already present in any letter case: kubectl
        // becomes kubectl.exe, while helm.EXE stays unchanged. Other platforms return the name as
        // given.
        if (PlatformOS.current() == PlatformOS.WINDOWS && !baseName.toLowerCase(Locale.ROOT).endsWith(".exe")) {
            return baseName + ".exe";
        }
        return baseName;
    }

    /**
     * Resolves the local file path for a provisioned tool.
     */
    public static Path getToolPath(String toolName) {
        return getBinDir().resolve(executableName(toolName));
    }

    /**
     * Checks if a tool is installed in the local bin directory and is executable.
     */
    public static boolean isToolInstalledLocally(String toolName) {
        Path path = getToolPath(toolName);
        // On Windows, being a regular file is enough. Elsewhere the file must also pass
        // Files.isExecutable, so a downloaded file whose permissions were never set counts as not
        // installed.
        return Files.isRegularFile(path) && (PlatformOS.current() == PlatformOS.WINDOWS || Files.isExecutable(path));
    }

    /**
     * Assigns cross-platform executable permissions to the file.
     */
    public static void setExecutable(Path path) {
        // A null or missing path is ignored. Every failure below is swallowed, so callers get no
        // signal when permissions were not applied.
        if (path == null || !Files.exists(path)) {
            return;
        }
        File file = path.toFile();
        try {
            // ownerOnly=false asks for execute and read permission for all users; the boolean
            // results are ignored.
            file.setExecutable(true, false);
            file.setReadable(true, false);
        } catch (Exception ignored) {
        }

        try {
            // Copies the current set into a mutable HashSet, then adds owner read/execute plus
            // group and others execute, keeping bits already present. For example, rw-r--r--
            // becomes rwxr-xr-x.
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
            perms = new HashSet<>(perms);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(path, perms);
        } catch (UnsupportedOperationException ignored) {
            // Windows or non-POSIX filesystem
        } catch (Exception ignored) {
        }
    }

    /**
     * Provisions kubectl.
     *
     * @param logger       optional log consumer
     * @param progress     optional progress callback (0.0 to 1.0)
     * @return Path to the actual installed kubectl binary
     */
    public static Path provisionKubectl(Consumer<String> logger, Consumer<Double> progress) throws Exception {
        // The bin directory must exist first, because the download creates its temp file inside
        // the target's parent directory.
        ensureBinDir();
        Path target = getToolPath("kubectl");

        PlatformOS os = PlatformOS.current();
        PlatformArch arch = PlatformArch.current();

        log(logger, "Resolving latest stable kubectl version...");
        // Tries the online lookup first; on any failure the pinned default is returned, so the
        // download can still go ahead.
        String version = fetchStableKubectlVersion();
        log(logger, "Target kubectl version: " + version);

        // This OS check runs after the version lookup, so on an unsupported OS the network request
        // is made before the exception is thrown.
        String osKey = switch (os) {
            case LINUX -> "linux";
            case MACOS -> "darwin";
            case WINDOWS -> "windows";
            default -> throw new UnsupportedOperationException("Unsupported OS: " + os);
        };

        // Every architecture except ARM64, including UNKNOWN, downloads the amd64 build.
        String archKey = (arch == PlatformArch.ARM64) ? "arm64" : "amd64";
        String binaryExt = os == PlatformOS.WINDOWS ? "kubectl.exe" : "kubectl";

        // The path segments are version, OS key, architecture key, then file name. The file is a
        // bare binary, so it is downloaded straight onto the target path with no extraction.
        String downloadUrl = String.format(
                "https://dl.k8s.io/release/%s/bin/%s/%s/%s",
                version, osKey, archKey, binaryExt
        );

        log(logger, "Downloading kubectl from: " + downloadUrl);
        downloadFileWithProgress(downloadUrl, target, logger, progress);

        // Runs after the download has replaced the file at target, so the new file is the one that
        // gets the permissions.
        setExecutable(target);
        log(logger, "kubectl successfully installed at: " + target);
        return target;
    }

    /**
     * Provisions Helm.
     */
    public static Path provisionHelm(Consumer<String> logger, Consumer<Double> progress) throws Exception {
        ensureBinDir();
        Path target = getToolPath("helm");

        PlatformOS os = PlatformOS.current();
        PlatformArch arch = PlatformArch.current();

        // Helm always uses the pinned release, unlike kubectl, which asks for the latest stable
        // one.
        String version = DEFAULT_HELM_VERSION;
        String osKey = switch (os) {
            case LINUX -> "linux";
            case MACOS -> "darwin";
            case WINDOWS -> "windows";
            default -> throw new UnsupportedOperationException("Unsupported OS: " + os);
        };
        String archKey = (arch == PlatformArch.ARM64) ? "arm64" : "amd64";

        // The archive is zip on Windows and tar.gz elsewhere. Each is downloaded to a system temp
        // file, unpacked onto target, and the temp file is deleted in finally whether or not
        // extraction succeeds.
        if (os == PlatformOS.WINDOWS) {
            String zipUrl = String.format("https://get.helm.sh/helm-%s-windows-amd64.zip", version);
            log(logger, "Downloading Helm from: " + zipUrl);
            Path tempZip = Files.createTempFile("jalvezo-helm-", ".zip");
            try {
                downloadFileWithProgress(zipUrl, tempZip, logger, progress);
                log(logger, "Extracting helm.exe...");
                try (InputStream in = Files.newInputStream(tempZip)) {
                    // Only the matching entry is written; the archive's other files are never
                    // extracted.
                    extractBinaryFromZip(in, "helm.exe", target);
                }
            } finally {
                Files.deleteIfExists(tempZip);
            }
        } else {
            String tarUrl = String.format("https://get.helm.sh/helm-%s-%s-%s.tar.gz", version, osKey, archKey);
            log(logger, "Downloading Helm from: " + tarUrl);
            Path tempTar = Files.createTempFile("jalvezo-helm-", ".tar.gz");
            try {
                downloadFileWithProgress(tarUrl, tempTar, logger, progress);
                log(logger, "Extracting helm binary...");
                try (InputStream in = Files.newInputStream(tempTar)) {
                    // Nested names such as linux-amd64/helm match, because the extractor accepts
                    // any path ending in /helm.
                    extractBinaryFromTarGz(in, "helm", target);
                }
            } finally {
                Files.deleteIfExists(tempTar);
            }
        }

        setExecutable(target);
        log(logger, "Helm successfully installed at: " + target);
        return target;
    }

    /**
     * Provisions Minikube.
     */
    public static Path provisionMinikube(Consumer<String> logger, Consumer<Double> progress) throws Exception {
        ensureBinDir();
        Path target = getToolPath("minikube");

        PlatformOS os = PlatformOS.current();
        PlatformArch arch = PlatformArch.current();
        String archKey = (arch == PlatformArch.ARM64) ? "arm64" : "amd64";

        // Minikube URLs use the latest-release path rather than a version constant, so the
        // installed version depends on when the download runs.
        String downloadUrl = switch (os) {
            case LINUX -> "https://storage.googleapis.com/minikube/releases/latest/minikube-linux-" + archKey;
            case MACOS -> "https://storage.googleapis.com/minikube/releases/latest/minikube-darwin-" + archKey;
            case WINDOWS -> "https://storage.googleapis.com/minikube/releases/latest/minikube-windows-amd64.exe";
            default -> throw new UnsupportedOperationException("Unsupported OS: " + os);
        };

        log(logger, "Downloading Minikube from: " + downloadUrl);
        downloadFileWithProgress(downloadUrl, target, logger, progress);

        setExecutable(target);
        log(logger, "Minikube successfully installed at: " + target);
        return target;
    }


    /****
     * Provisions Kind.
     */
    public static Path provisionKind(Consumer<String> logger, Consumer<Double> progress) throws Exception {
        ensureBinDir();
        Path target = getToolPath("kind");

        PlatformOS os = PlatformOS.current();
        PlatformArch arch = PlatformArch.current();
        String archKey = (arch == PlatformArch.ARM64) ? "arm64" : "amd64";

        // Kind is pinned to its default tag and, like minikube, fetched as a bare binary with no
        // archive step.
        String downloadUrl = switch (os) {
            case LINUX -> "https://kind.sigs.k8s.io/dl/" + DEFAULT_KIND_VERSION + "/kind-linux-" + archKey;
            case MACOS -> "https://kind.sigs.k8s.io/dl/" + DEFAULT_KIND_VERSION + "/kind-darwin-" + archKey;
            case WINDOWS -> "https://kind.sigs.k8s.io/dl/" + DEFAULT_KIND_VERSION + "/kind-windows-amd64.exe";
            default -> throw new UnsupportedOperationException("Unsupported OS: " + os);
        };

        log(logger, "Downloading kind from: " + downloadUrl);
        downloadFileWithProgress(downloadUrl, target, logger, progress);

        setExecutable(target);
        log(logger, "kind successfully installed at: " + target);
        return target;
    }

    /**
     * Provisions k3d.
     */
    public static Path provisionK3d(Consumer<String> logger, Consumer<Double> progress) throws Exception {
        ensureBinDir();
        Path target = getToolPath("k3d");

        PlatformOS os = PlatformOS.current();
        PlatformArch arch = PlatformArch.current();
        String archKey = (arch == PlatformArch.ARM64) ? "arm64" : "amd64";

        // k3d follows the same pattern: a pinned tag and a bare binary written directly to target.
        String downloadUrl = switch (os) {
            case LINUX -> "https://github.com/k3d-io/k3d/releases/download/" + DEFAULT_K3D_VERSION + "/k3d-linux-" + archKey;
            case MACOS -> "https://github.com/k3d-io/k3d/releases/download/" + DEFAULT_K3D_VERSION + "/k3d-darwin-" + archKey;
            case WINDOWS -> "https://github.com/k3d-io/k3d/releases/download/" + DEFAULT_K3D_VERSION + "/k3d-windows-amd64.exe";
            default -> throw new UnsupportedOperationException("Unsupported OS: " + os);
        };

        log(logger, "Downloading k3d from: " + downloadUrl);
        downloadFileWithProgress(downloadUrl, target, logger, progress);

        setExecutable(target);
        log(logger, "k3d successfully installed at: " + target);
        return target;
    }

    /**
     * Generic auto-provisioner for our supported CLI tools.
     *
     * @param toolName the tool to download and install
     * @return absolute path to the installed tool binary
     */
    public static Path provisionTool(String toolName, Consumer<String> logger, Consumer<Double> progress) throws Exception {
        if (toolName == null) {
            throw new IllegalArgumentException("toolName cannot be null");
        }
        // Names are trimmed and lower-cased, so " Helm " reaches provisionHelm. Any other name,
        // blank included, throws IllegalArgumentException.
        String norm = toolName.trim().toLowerCase(Locale.ROOT);
        return switch (norm) {
            case "kubectl" -> provisionKubectl(logger, progress);
            case "helm" -> provisionHelm(logger, progress);
            case "minikube" -> provisionMinikube(logger, progress);
            case "kind" -> provisionKind(logger, progress);
            case "k3d" -> provisionK3d(logger, progress);
            default -> throw new IllegalArgumentException("Unknown or unsupported tool for auto-provisioning: " + toolName);
        };
    }

    /**
     * Get safe automated CLI installation command for a tool based on the OS.
     */
    public static String getSafeAutomatedInstallCommand(String toolName) {
        // Returns command text only; nothing is executed here. Null, blank or unknown names give
        // an empty string.
        if (toolName == null) {
            return "";
        }
        String tool = toolName.trim().toLowerCase(Locale.ROOT);
        PlatformOS os = PlatformOS.current();

        // On Windows, kubectl gets a PowerShell download pinned to the default version into the
        // bin directory, and the other tools get package-manager commands.
        if (os == PlatformOS.WINDOWS) {
            return switch (tool) {
                case "kubectl" -> "powershell -Command \"New-Item -ItemType Directory -Force -Path $HOME\\.jalvezo-studio\\bin | Out-Null; " +
                        "Invoke-WebRequest -Uri 'https://dl.k8s.io/release/" + DEFAULT_KUBECTL_VERSION + "/bin/windows/amd64/kubectl.exe' " +
                        "-OutFile $HOME\\.jalvezo-studio\\bin\\kubectl.exe\"";
                case "helm" -> "winget install -e --id Helm.Helm --accept-package-agreements --accept-source-agreements";
                case "minikube" -> "winget install -e --id Kubernetes.minikube --accept-package-agreements --accept-source-agreements";
                case "kind" -> "winget install -e --id Kubernetes.kind --accept-package-agreements --accept-source-agreements";
                case "k3d" -> "winget install -e --id k3d.k3d --accept-package-agreements --accept-source-agreements";
                default -> "";
            };
        }

        // Every other OS, UNKNOWN included, gets a shell chain joined by &&, so each step runs
        // only if the previous one succeeded. uname -m values x86_64 and aarch64/arm64 become
        // amd64 and arm64; any other value passes through unchanged.
        return switch (tool) {
            // This text has no placeholder and is not formatted. The inner curl reads the stable
            // version when the command runs, so it can differ from DEFAULT_KUBECTL_VERSION.
            case "kubectl" -> """
                    mkdir -p "$HOME/.jalvezo-studio/bin" &&
                    ARCH="$(uname -m)" &&
                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ] || [ "$ARCH" = "arm64" ]; then ARCH="arm64"; fi &&
                    OS="$(uname -s | tr '[:upper:]' '[:lower:]')" &&
                    curl -fsSL -o "$HOME/.jalvezo-studio/bin/kubectl" "https://dl.k8s.io/release/$(curl -fsSL https://dl.k8s.io/release/stable.txt)/bin/$OS/$ARCH/kubectl" &&
                    chmod +x "$HOME/.jalvezo-studio/bin/kubectl"
                    """.trim();
            // formatted fills the single %s with the pinned Helm tag, and trim drops the text
            // block's trailing newline. The archive unpacks into /tmp/$OS-$ARCH, which is why the
            // binary is moved out of there and that directory is removed afterwards.
            case "helm" -> """
                    mkdir -p "$HOME/.jalvezo-studio/bin" &&
                    ARCH="$(uname -m)" &&
                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ] || [ "$ARCH" = "arm64" ]; then ARCH="arm64"; fi &&
                    OS="$(uname -s | tr '[:upper:]' '[:lower:]')" &&
                    curl -fsSL "https://get.helm.sh/helm-%s-$OS-$ARCH.tar.gz" | tar -xz -C /tmp &&
                    mv "/tmp/$OS-$ARCH/helm" "$HOME/.jalvezo-studio/bin/helm" &&
                    chmod +x "$HOME/.jalvezo-studio/bin/helm" &&
                    rm -rf "/tmp/$OS-$ARCH"
                    """.formatted(DEFAULT_HELM_VERSION).trim();
            case "minikube" -> """
                    mkdir -p "$HOME/.jalvezo-studio/bin" &&
                    ARCH="$(uname -m)" &&
                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ] || [ "$ARCH" = "arm64" ]; then ARCH="arm64"; fi &&
                    OS="$(uname -s | tr '[:upper:]' '[:lower:]')" &&
                    curl -fsSL -o "$HOME/.jalvezo-studio/bin/minikube" "https://storage.googleapis.com/minikube/releases/latest/minikube-$OS-$ARCH" &&
                    chmod +x "$HOME/.jalvezo-studio/bin/minikube"
                    """.trim();
            // The %s is filled with the pinned kind tag; kind and k3d are both fetched as bare
            // binaries and then marked executable.
            case "kind" -> """
                    mkdir -p "$HOME/.jalvezo-studio/bin" &&
                    ARCH="$(uname -m)" &&
                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ] || [ "$ARCH" = "arm64" ]; then ARCH="arm64"; fi &&
                    OS="$(uname -s | tr '[:upper:]' '[:lower:]')" &&
                    curl -fsSL -o "$HOME/.jalvezo-studio/bin/kind" "https://kind.sigs.k8s.io/dl/%s/kind-$OS-$ARCH" &&
                    chmod +x "$HOME/.jalvezo-studio/bin/kind"
                    """.formatted(DEFAULT_KIND_VERSION).trim();
            case "k3d" -> """
                    mkdir -p "$HOME/.jalvezo-studio/bin" &&
                    ARCH="$(uname -m)" &&
                    if [ "$ARCH" = "x86_64" ]; then ARCH="amd64"; elif [ "$ARCH" = "aarch64" ] || [ "$ARCH" = "arm64" ]; then ARCH="arm64"; fi &&
                    OS="$(uname -s | tr '[:upper:]' '[:lower:]')" &&
                    curl -fsSL -o "$HOME/.jalvezo-studio/bin/k3d" "https://github.com/k3d-io/k3d/releases/download/%s/k3d-$OS-$ARCH" &&
                    chmod +x "$HOME/.jalvezo-studio/bin/k3d"
                    """.formatted(DEFAULT_K3D_VERSION).trim();
            default -> "";
        };
    }

    /**
     * Get Safe one-click CLI installation command for Docker based on OS and Distribution.
     */
    public static String getDockerInstallCommand() {
        // macOS and Windows are decided by OS alone. Every other OS goes through
        // LinuxDistro.detect, which returns UNKNOWN off Linux, so such systems also get the apt
        // command.
        PlatformOS os = PlatformOS.current();
        if (os == PlatformOS.MACOS) {
            return "brew install --cask docker";
        }
        if (os == PlatformOS.WINDOWS) {
            return "winget install -e --id Docker.DockerDesktop --accept-package-agreements --accept-source-agreements";
        }
        LinuxDistro distro = LinuxDistro.detect();
        return switch (distro) {
            // The switch lists every LinuxDistro constant, so it needs no default branch. Adding a
            // constant without a case stops this switch expression from compiling.
            case UBUNTU, DEBIAN, UNKNOWN ->
                    "sudo apt update && sudo apt install -y docker.io";
            // The || runs the docker-ce install only when the podman-docker install fails.
            case FEDORA, RHEL, CENTOS ->
                    "sudo dnf install -y podman-docker || sudo dnf install -y docker-ce";
            case ARCH ->
                    "sudo pacman -S --noconfirm docker";
            case OPENSUSE ->
                    "sudo zypper install -y docker";
            case ALPINE ->
                    "sudo apk add docker";
        };
    }

    /**
     * Get Safe one-click docker engine startup command.
     */
    public static String getDockerStartCommand() {
        PlatformOS os = PlatformOS.current();
        if (os == PlatformOS.MACOS) {
            return "open -a Docker";
        }
        if (os == PlatformOS.WINDOWS) {
            return "powershell -Command \"Start-Process 'Docker Desktop'\"";
        }
        // Tries systemctl first and falls back to the service command only if that fails; error
        // output from both is discarded.
        return "sudo systemctl enable --now docker 2>/dev/null || sudo service docker start 2>/dev/null";
    }

    /**
     * Returns the trimmed first line of the stable-release file when the status is 200. A non-200
     * status or blank line quietly gives the default, and an exception also logs a warning first.
     */
    private static String fetchStableKubectlVersion() {
        try {
            URI uri = URI.create("https://dl.k8s.io/release/stable.txt");
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() == 200) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    if (line != null && !line.isBlank()) {
                        return line.trim();
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.warn("[SmartToolProvisioner] Unable to query latest kubectl version: " + e.getMessage() + ". Using " + DEFAULT_KUBECTL_VERSION);
        }
        return DEFAULT_KUBECTL_VERSION;
    }

    /**
     * Downloads through a temp file in target's parent directory, so target is replaced only by a
     * complete download; that parent must already exist.
     */
    private static void downloadFileWithProgress(String downloadUrl, Path target, Consumer<String> logger, Consumer<Double> progress) throws IOException {
        try {
            URI uri = URI.create(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);

            // With automatic following on, a 3xx reaches this branch only when the connection did
            // not follow the redirect itself, such as one changing protocol. The Location is
            // resolved against the current URI, so relative values work, and it is followed only
            // when it is HTTPS.
            int status = conn.getResponseCode();
            if (status >= 300 && status < 400) {
                String redirect = conn.getHeaderField("Location");
                if (redirect != null && !redirect.isBlank()) {
                    URI next = uri.resolve(redirect.trim());
                    if (!"https".equalsIgnoreCase(next.getScheme())) {
                        throw new IOException("Refusing non-HTTPS redirect to " + next + " while downloading " + downloadUrl);
                    }
                    downloadFileWithProgress(next.toString(), target, logger, progress);
                    return;
                }
            }

            // Any other non-200 status is an error, including a 3xx with no Location header.
            if (status != 200) {
                throw new IOException("HTTP error " + status + " while downloading " + downloadUrl);
            }

            // The length is -1 when the server does not send it. In that case no fractional
            // progress is reported, only the final 1.0.
            long contentLength = conn.getContentLengthLong();
            // Creating the temp file beside the target keeps it on the same filesystem, which the
            // atomic move relies on.
            Path tempFile = Files.createTempFile(target.getParent(), "download-", ".tmp");

            try {
                try (InputStream in = conn.getInputStream();
                     OutputStream out = Files.newOutputStream(tempFile)) {
                    byte[] buf = new byte[16384];
                    int read;
                    long totalRead = 0;
                    int lastPercent = 0;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        totalRead += read;
                        if (contentLength > 0 && progress != null) {
                            double fraction = (double) totalRead / contentLength;
                            progress.accept(fraction);
                            int percent = (int) (fraction * 100.0);
                            // Logs only when the percent rises at least 15 points over the last
                            // logged value. With 1,000,000 bytes in full 16384-byte reads, 147,456
                            // bytes is 14% and 163,840 is 16%, so the first line logs at 16% and
                            // the next waits for 31%.
                            if (percent >= lastPercent + 15) {
                                lastPercent = percent;
                                log(logger, String.format("Download progress: %d%% (%d / %d bytes)", percent, totalRead, contentLength));
                            }
                        }
                    }
                }

                // REPLACE_EXISTING overwrites an earlier install, and ATOMIC_MOVE keeps target
                // from ever being seen half-written. After a successful move the finally delete
                // finds nothing; after a failure it removes the partial temp file.
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tempFile);
            }
            // Sent even when the length was unknown, so a listener ends at 1.0 after each
            // successful download.
            if (progress != null) {
                progress.accept(1.0);
            }
        } catch (IOException e) {
            // Each IOException, HTTP errors included, is rewrapped with a hint to place the file
            // by hand in the bin directory; the original exception is kept as the cause.
            String toolName = target.getFileName().toString();
            throw new IOException("Failed downloading " + toolName + ": " + e.getMessage() +
                    ". In an offline or air-gapped environment, please place '" + toolName +
                    "' into " + getBinDir(), e);
        }
    }

    /**
     * Compliant stream-based zip extractor.
     */
    public static void extractBinaryFromZip(InputStream in, String binaryName, Path destination) throws IOException {
        // Scans entries in order and uses the first non-directory whose name equals binaryName or
        // ends with it after a slash or backslash. For example, windows-amd64/helm.exe matches
        // helm.exe.
        try (ZipInputStream zipIn = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String name = entry.getName();
                if (!entry.isDirectory() && (name.endsWith("/" + binaryName) || name.endsWith("\\" + binaryName) || name.equals(binaryName))) {
                    Files.createDirectories(destination.getParent());
                    // Copies only the current entry, because the zip stream reports end of stream
                    // at each entry's end; the destination is overwritten.
                    Files.copy(zipIn, destination, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            }
        }
        // Reached when no entry in the archive matches.
        throw new IOException("Could not locate " + binaryName + " inside archive.");
    }

    /**
     * Dependency-free, stream-compliant pure Java Tar.GZ parser.
     */
    public static void extractBinaryFromTarGz(InputStream in, String binaryName, Path destination) throws IOException {
        // Walks 512-byte tar headers inside the gzip stream. Each header is followed by the
        // entry's data, padded up to a multiple of 512, and only the first matching regular file
        // is written out.
        try (GZIPInputStream gzipIn = new GZIPInputStream(in)) {
            byte[] header = new byte[512];
            while (true) {
                int offset = 0;
                // read may return fewer bytes than asked, so the loop keeps going until the
                // 512-byte header is full. Hitting end of stream before that ends the search with
                // an error.
                while (offset < 512) {
                    int read = gzipIn.read(header, offset, 512 - offset);
                    if (read < 0) {
                        throw new IOException("End of archive reached without finding " + binaryName);
                    }
                    offset += read;
                }

                boolean allZero = true;
                for (byte b : header) {
                    if (b != 0) {
                        allZero = false;
                        break;
                    }
                }
                // An all-zero block marks the end of the archive; breaking out leads to the
                // not-found error below.
                if (allZero) {
                    break;
                }

                // The name field is the header's first 100 bytes. trim drops trailing NUL padding,
                // and any NUL still inside cuts the name at that point.
                String name = new String(header, 0, 100, StandardCharsets.US_ASCII).trim();
                int nullIdx = name.indexOf('\0');
                if (nullIdx >= 0) {
                    name = name.substring(0, nullIdx);
                }

                // The size field is 12 octal bytes at offset 124, so 00000001750 means 1000 bytes.
                // An unparseable field leaves size at 0, and the entry is then treated as empty.
                String sizeStr = new String(header, 124, 12, StandardCharsets.US_ASCII).trim();
                int sizeNull = sizeStr.indexOf('\0');
                if (sizeNull >= 0) {
                    sizeStr = sizeStr.substring(0, sizeNull);
                }
                long size = 0;
                if (!sizeStr.isBlank()) {
                    try {
                        size = Long.parseLong(sizeStr.trim(), 8);
                    } catch (NumberFormatException ignored) {
                    }
                }

                // The type flag sits at offset 156, where '0' and NUL both mean a regular file.
                // Directories, links and other types are skipped even when their names match.
                byte typeFlag = header[156];
                boolean isRegular = (typeFlag == '0' || typeFlag == 0);

                // Matching is the same as in the zip extractor, minus the backslash form.
                if (isRegular && (name.endsWith("/" + binaryName) || name.equals(binaryName))) {
                    Files.createDirectories(destination.getParent());
                    try (OutputStream out = Files.newOutputStream(destination)) {
                        byte[] buf = new byte[8192];
                        long remaining = size;
                        // Copies exactly size bytes so the stream stays aligned for the padding
                        // skip. A stream that ends early throws EOFException.
                        while (remaining > 0) {
                            int toRead = (int) Math.min(buf.length, remaining);
                            int r = gzipIn.read(buf, 0, toRead);
                            if (r < 0) {
                                throw new EOFException("Premature EOF in tar entry");
                            }
                            out.write(buf, 0, r);
                            remaining -= r;
                        }
                    }
                    // Skip remaining tar padding block
                    long padding = (512 - (size % 512)) % 512;
                    skipFully(gzipIn, padding);
                    return;
                }

                // Not the file we are looking for. Skip its contents + padding block
                long padding = (512 - (size % 512)) % 512;
                // For a 1000-byte entry, 1000 % 512 is 488, so padding is 24 and 1024 bytes are
                // skipped to reach the next header. A size that is a multiple of 512, including 0,
                // adds no padding.
                skipFully(gzipIn, size + padding);
            }
        }
        // Reached only after the end-of-archive block.
        throw new IOException("Could not locate " + binaryName + " inside tar.gz archive.");
    }

    /**
     * Reads and discards up to the given number of bytes. An early end of stream stops quietly,
     * leaving the next header read to report it.
     */
    private static void skipFully(InputStream in, long bytes) throws IOException {
        byte[] buf = new byte[4096];
        long remaining = bytes;
        while (remaining > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (r < 0) {
                break;
            }
            remaining -= r;
        }
    }

    /**
     * Each message goes to exactly one place: the caller's consumer when given, otherwise the
     * application logger with a class prefix.
     */
    private static void log(Consumer<String> logger, String message) {
        if (logger != null) {
            logger.accept(message);
        } else {
            LoggerUtil.info("[SmartToolProvisioner] " + message);
        }
    }
}
