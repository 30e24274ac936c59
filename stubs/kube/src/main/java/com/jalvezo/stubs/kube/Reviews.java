package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvezo.stubs.kube.KubeStandIn.ResPath;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.json;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.parse;
import static com.jalvezo.stubs.kube.KubeStandIn.StandInDispatcher.status;

/**
 * Access and identity reviews of the Kubernetes API stand-in (see {@link KubeStandIn}): the stand-in's
 * user ({@code stub-user}, in {@code system:masters}) may do everything, as a kind cluster's admin may.
 * {@code kubectl auth can-i} and {@code kubectl auth whoami} read these.
 */
final class Reviews {

    static final String USER = "stub-user";

    private Reviews() {
    }

    static MockResponse handle(RecordedRequest request, ResPath rp) {
        if (!request.getMethod().equals("POST") || rp.name != null) {
            return status(405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
        }
        JsonNode in = parse(request.getUtf8Body());
        ObjectNode out = in instanceof ObjectNode o ? o : JSON.createObjectNode();
        out.put("apiVersion", rp.groupVersion());
        out.with("metadata").put("creationTimestamp", Controllers.now());
        switch (rp.resource) {
            case "selfsubjectaccessreviews" -> {
                out.put("kind", "SelfSubjectAccessReview");
                // Allowed is true for every spec.resourceAttributes or nonResourceAttributes,
                // where a real server asks its authorizers about the request.
                out.putObject("status").put("allowed", true).put("reason", "the stand-in's user is in system:masters");
            }
            case "selfsubjectrulesreviews" -> {
                out.put("kind", "SelfSubjectRulesReview");
                ObjectNode st = out.putObject("status");
                ObjectNode rule = st.putArray("resourceRules").addObject();
                // One wildcard rule comes back whatever spec.namespace names, unlike a real
                // server, which lists the rules that apply in that namespace.
                rule.putArray("verbs").add("*");
                rule.putArray("apiGroups").add("*");
                rule.putArray("resources").add("*");
                ObjectNode nonResource = st.putArray("nonResourceRules").addObject();
                nonResource.putArray("verbs").add("*");
                nonResource.putArray("nonResourceURLs").add("*");
                st.put("incomplete", false);
            }
            case "selfsubjectreviews" -> {
                out.put("kind", "SelfSubjectReview");
                userInfo(out.putObject("status").putObject("userInfo"));
            }
            default -> {
                return status(404, "NotFound", "the server could not find the requested resource");
            }
        }
        return json(201, out);
    }

    private static void userInfo(ObjectNode u) {
        u.put("username", USER);
        u.putArray("groups").add("system:masters").add("system:authenticated");
    }
}
