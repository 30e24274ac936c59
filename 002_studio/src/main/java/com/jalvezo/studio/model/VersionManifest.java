/*
 * Maps a JSON version manifest onto public fields that Jackson fills directly. It covers the app
 * name, the latest version, update notes and links, per-platform release assets and build
 * metadata. Unknown keys are ignored at every nesting level, so extra fields in the manifest do
 * not break parsing.
 */
package com.jalvezo.studio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionManifest {
    public App app;
    public Version version;
    public Update update;
    public Platforms platforms;
    public Meta meta;

    /**
     * Summarises only the name, the latest version and the note count, checking each parent for
     * null first. A manifest with no update section prints notes=0 rather than throwing.
     */
    @Override
    public String toString() {
        return "VersionManifest{" +
                "app=" + (app != null ? app.name : "null") +
                ", latest=" + (version != null ? version.latest : "null") +
                ", notes=" + (update != null && update.notes != null ? update.notes.size() : 0) +
                '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class App {
        public String name;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Version {
        public String latest;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Update {
        public List<String> notes;
        public String downloadUrl;
        public String releasePage;
        /**
         * Boolean and Long are boxed so that an absent key stays null instead of becoming false or
         * 0. Callers can therefore tell a missing value from an explicit one.
         */
        public Boolean force;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Platforms {
        public PlatformRelease linux;
        public PlatformRelease windows;
        public PlatformRelease macos;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlatformRelease {
        public String recommendedAsset;
        public Boolean signed;
        public Boolean notarized;
        public List<ReleaseAsset> assets;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReleaseAsset {
        public String name;
        public String fileName;
        public String url;
        public String packageType;
        public String architecture;
        public String buildId;
        public String sha256;
        public Long sizeBytes;
        public Boolean signed;
        public Boolean notarized;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Meta {
        public String buildId;
        public String tag;
        public String source;
        public String generatedAt;
        public String updatedAt;
    }
}
