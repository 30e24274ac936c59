/*
 * Maps an update-check JSON document onto public fields that Jackson fills directly. It covers the
 * application name, latest version, update notes and links, per-platform release assets with
 * checksums and sizes, and build metadata. Every class ignores unknown JSON properties, so extra
 * fields never break parsing, while missing ones stay null.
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
     * Boolean and Long are boxed so that an absent JSON field reads as null, letting callers tell
     * "not stated" apart from false or zero.
     */
    public Boolean platformEnabled;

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
        public Boolean force;
        public Boolean updateRequired;
        public String message;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Platforms {
        /**
         * One entry each for linux, windows and macos; any of them, and its assets list, is null
         * when the document omits it.
         */
        public PlatformRelease linux;
        public PlatformRelease windows;
        public PlatformRelease macos;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlatformRelease {
        public String version;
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
        public String version;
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

    @Override
    public String toString() {
        return "VersionManifest{" +
                "app=" + (app != null ? app.name : "null") +
                ", latest=" + (version != null ? version.latest : "null") +
                ", notes=" + (update != null && update.notes != null ? update.notes.size() : 0) +
                '}';
    }
}
