package com.jalvezo.core.ai;

import java.util.List;

/** A diagnosis of a failing pod with the commands that inspect or fix it, the fix first when it can be applied at once. */
public record RemediationPlan(String issueType,
                              String rootCauseAnalysis,
                              String plainEnglishExplanation,
                              List<String> suggestedCommands,
                              boolean canAutoRemediate,
                              String automatedActionHint) {
}
