/*
 * Fluent builder that gathers context, namespace, resource, name and extra flags, then freezes
 * them into an anonymous KubectlCommand. buildGet and buildDelete each set the verb before
 * building, so those two methods decide the verb. Output tokens always come in this order:
 * kubectl, context flag, verb, resource, escaped name, namespace flag, extra flags.
 */
package com.jalvezo.core.kubectl.command;

import com.jalvezo.core.util.KubectlUtils;

public final class KubectlCommandBuilder {
    private String context;
    private String namespace;
    private String verb = "get";
    private String resource;
    private String name;
    private String extra = "";

    private KubectlCommandBuilder() {}

    public static KubectlCommandBuilder create() { return new KubectlCommandBuilder(); }

    public KubectlCommandBuilder context(String ctx) { this.context = ctx; return this; }
    public KubectlCommandBuilder namespace(String ns) { this.namespace = ns; return this; }
    public KubectlCommandBuilder verb(String v) { this.verb = v; return this; }
    public KubectlCommandBuilder resource(String r) { this.resource = r; return this; }
    public KubectlCommandBuilder name(String n) { this.name = n; return this; }
    /**
     * Null becomes an empty string and surrounding spaces are trimmed, so a blank value adds
     * nothing to the command.
     */
    public KubectlCommandBuilder extra(String e) { this.extra = e == null ? "" : e.trim(); return this; }

    public KubectlCommand buildGet() {
        this.verb = "get";
        return build();
    }

    public KubectlCommand buildDelete() {
        this.verb = "delete";
        return build();
    }

    private KubectlCommand build() {
        // Copying the fields into finals snapshots them, so a built command keeps these values
        // even if the builder is changed or reused afterwards.
        final String ctx = this.context;
        final String ns = this.namespace;
        final String v = this.verb == null ? "get" : this.verb;
        final String r = this.resource;
        final String n = this.name;
        final String ex = (this.extra == null) ? "" : this.extra;

        return new KubectlCommand() {
            @Override
            public String asShellCommand() {
                StringBuilder sb = new StringBuilder();
                sb.append("kubectl");
                String cflag = KubectlUtils.ctxFlag(ctx);
                if (!cflag.isBlank()) sb.append(' ').append(cflag);
                sb.append(' ').append(v);
                if (r != null && !r.isBlank()) sb.append(' ').append(r);
                // Only the name is escaped. Resource and extra text go in unchanged, so extra can
                // carry several flags, such as -o json --show-labels.
                if (n != null && !n.isBlank()) sb.append(' ').append(KubectlUtils.esc(n));
                String nsflag = KubectlUtils.nsFlag(ns);
                if (!nsflag.isBlank()) sb.append(' ').append(nsflag);
                if (!ex.isBlank()) sb.append(' ').append(ex);
                // Collapsing whitespace also normalises spacing inside the extra flags, so "-o
                // json" becomes "-o json".
                return sb.toString().replaceAll("\\s+", " ").trim();
            }
        };
    }
}
