package com.jalvezo.stubs.kube;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.RecordedRequest;
import io.kubernetes.client.proto.Runtime;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static com.jalvezo.stubs.kube.KubeStandIn.JSON;

/**
 * Protobuf request bodies for the Kubernetes API stand-in (see {@link KubeStandIn}). {@code kubectl}
 * sends the built-in objects it makes through typed clients ({@code create namespace},
 * {@code create job --from}, {@code create token}, {@code auth can-i}, {@code auth whoami} …) as
 * {@code application/vnd.kubernetes.protobuf}: {@code k8s\0}, then a {@code runtime.Unknown} holding
 * the apiVersion, the kind and the object's protobuf bytes. The object is read with the API types'
 * generated protobuf classes and written out in Kubernetes' JSON form, and the request goes on as
 * if that JSON had been sent.
 * <p>
 * The wire doesn't tell a field left at its zero value from one set to it: numbers and booleans stay
 * (a {@code replicas: 0} or {@code allowPrivilegeEscalation: false} means something), empty strings,
 * zero times and zero numbers of {@code metadata} (the server's to set) are left out.
 */
final class Protobuf {

    private static final String MEDIA_TYPE = "application/vnd.kubernetes.protobuf";
    private static final byte[] MAGIC = {'k', '8', 's', 0};
    private static final String META = "k8s.io.apimachinery.pkg.apis.meta.v1.";
    /** Structs that Go embeds inline: their fields stand in the object itself. */
    private static final Set<String> INLINE = Set.of("handler", "volumeSource", "persistentVolumeSource",
            "ephemeralContainerCommon", "localObjectReference", "ingressRuleValue");
    /** Fields whose protobuf name isn't their JSON name. */
    private static final Map<String, String> RENAMED = Map.of("uID", "uid", "aPIGroup", "apiGroup");
    private static final DateTimeFormatter MICRO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSX").withZone(ZoneOffset.UTC);

    private Protobuf() {
    }

    /** The request with its protobuf body in JSON; any other request as it is; null if the body can't be read. */
    static RecordedRequest toJson(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        if (contentType == null || !contentType.startsWith(MEDIA_TYPE)) {
            return request;
        }
        try {
            byte[] json = decode(request.getBody().getBytes()).toString().getBytes(StandardCharsets.UTF_8);
            return new RecordedRequest(request.getHttpVersion(), request.method(), request.getPath(),
                    request.getHeaders().newBuilder().set("Content-Type", "application/json").build(), new Buffer(json));
        } catch (Exception e) {
            return null;
        }
    }

    /** A {@code k8s\0}-prefixed {@code runtime.Unknown} as the JSON object it holds. */
    static ObjectNode decode(byte[] body) throws Exception {
        if (body.length < MAGIC.length || !Arrays.equals(body, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IllegalArgumentException("not a Kubernetes protobuf body");
        }
        Runtime.Unknown unknown = Runtime.Unknown.parseFrom(Arrays.copyOfRange(body, MAGIC.length, body.length));
        String apiVersion = unknown.getTypeMeta().getApiVersion();
        String kind = unknown.getTypeMeta().getKind();
        // The classes are named by version and group: V1 (core), V1Batch, V1Policy, V1Authorization …
        int slash = apiVersion.indexOf('/');
        String group = slash < 0 ? "" : apiVersion.substring(0, slash).split("\\.")[0];
        String outer = capitalized(apiVersion.substring(slash + 1)) + capitalized(group);
        FileDescriptor file = (FileDescriptor) Class.forName("io.kubernetes.client.proto." + outer).getMethod("getDescriptor").invoke(null);
        Descriptor type = file.findMessageTypeByName(kind);
        if (type == null) {
            throw new IllegalArgumentException("no protobuf type for " + apiVersion + " " + kind);
        }
        ObjectNode obj = JSON.createObjectNode();
        obj.put("apiVersion", apiVersion).put("kind", kind);
        obj.setAll(object(DynamicMessage.parseFrom(type, unknown.getRaw())));
        return obj;
    }

    private static String capitalized(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static ObjectNode object(Message m) {
        ObjectNode o = JSON.createObjectNode();
        boolean meta = m.getDescriptorForType().getFullName().equals(META + "ObjectMeta");
        m.getAllFields().forEach((field, value) -> {
            String name = RENAMED.getOrDefault(field.getName(), field.getName());
            if (field.isMapField()) {
                ObjectNode map = o.putObject(name);
                for (Object e : (List<?>) value) {
                    Message entry = (Message) e;
                    Descriptor d = entry.getDescriptorForType();
                    FieldDescriptor v = d.findFieldByName("value");
                    map.set(String.valueOf(entry.getField(d.findFieldByName("key"))), value(v, entry.getField(v)));
                }
            } else if (field.isRepeated()) {
                ArrayNode a = o.putArray(name);
                ((List<?>) value).forEach(v -> a.add(value(field, v)));
            } else {
                JsonNode v = value(field, value);
                if (INLINE.contains(name) && v instanceof ObjectNode inline) {
                    o.setAll(inline);
                } else if (!v.isNull() && !(v.isTextual() && v.asText().isEmpty()) && !(meta && v.isNumber() && v.asLong() == 0)) {
                    o.set(name, v);
                }
            }
        });
        return o;
    }

    private static JsonNode value(FieldDescriptor field, Object v) {
        return switch (field.getJavaType()) {
            case MESSAGE -> message((Message) v);
            case BYTE_STRING -> JSON.getNodeFactory().textNode(Base64.getEncoder().encodeToString(((ByteString) v).toByteArray()));
            default -> JSON.valueToTree(v);
        };
    }

    /** The apimachinery types that Kubernetes writes in JSON other than as objects. */
    private static JsonNode message(Message m) {
        Descriptor d = m.getDescriptorForType();
        Function<String, Object> f = name -> m.getField(d.findFieldByName(name));
        switch (d.getFullName()) {
            case META + "Time", META + "MicroTime" -> {
                long seconds = (Long) f.apply("seconds");
                int nanos = (Integer) f.apply("nanos");
                if (seconds == 0 && nanos == 0) {
                    return JSON.nullNode();
                }
                return JSON.getNodeFactory().textNode(d.getName().equals("Time") ? Instant.ofEpochSecond(seconds).toString()
                        : MICRO_TIME.format(Instant.ofEpochSecond(seconds, nanos)));
            }
            case "k8s.io.apimachinery.pkg.api.resource.Quantity" -> {
                return JSON.getNodeFactory().textNode((String) f.apply("string"));
            }
            case "k8s.io.apimachinery.pkg.util.intstr.IntOrString" -> {
                return (Long) f.apply("type") == 1 ? JSON.getNodeFactory().textNode((String) f.apply("strVal")) : JSON.getNodeFactory().numberNode((Integer) f.apply("intVal"));
            }
            case "k8s.io.apimachinery.pkg.runtime.RawExtension", META + "FieldsV1" -> {
                byte[] raw = ((ByteString) f.apply(d.getName().equals("FieldsV1") ? "Raw" : "raw")).toByteArray();
                try {
                    return raw.length == 0 ? JSON.nullNode() : raw[0] == MAGIC[0] ? decode(raw) : JSON.readTree(raw);
                } catch (Exception e) {
                    throw new IllegalArgumentException("unreadable embedded object", e);
                }
            }
            default -> {
                return object(m);
            }
        }
    }
}
