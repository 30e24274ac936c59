package com.jalvezo.core.kubectl.command;

import com.jalvezo.core.util.KubectlUtils;

public class ApplyCommand implements KubectlCommand {

    private final String context;
    private final String yamlFilePath;
    private final String inlineYaml;

    public ApplyCommand(String context, String yamlFilePath, String inlineYaml) {
        this.context = context;
        this.yamlFilePath = yamlFilePath;
        this.inlineYaml = inlineYaml;
    }

    @Override
    public String asShellCommand() {
        if (inlineYaml != null && !inlineYaml.isBlank()) {
            String escapedYaml = inlineYaml.replace("'", "'\"'\"'");
            // printf, not echo: the POSIX shell's echo would turn backslash sequences in the YAML
            // (\n inside a quoted string, say) into control characters.
            return String.format("printf '%%s\\n' '%s' | kubectl %s apply -f -",
                    escapedYaml,
                    KubectlUtils.ctxFlag(context));
        } else {
            String cmd = String.format("kubectl %s apply -f %s",
                    KubectlUtils.ctxFlag(context),
                    KubectlUtils.esc(yamlFilePath));
            return cmd.replaceAll("\\s+", " ").trim();
        }
    }
}
