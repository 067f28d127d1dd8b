package telretra.content.schema;

import com.networknt.schema.Schema;
import com.networknt.schema.SchemaLocation;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SchemaRegistryConfig;
import com.networknt.schema.SpecificationVersion;
import com.networknt.schema.path.PathType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import telretra.compat.RuntimeCompat;
import telretra.content.ContentProblem;

import tools.jackson.databind.JsonNode;

/**
 * The eleven authored-file schemas plus the shared common schema, compiled into one
 * {@link SchemaRegistry} with Draft 2020-12 as the default dialect.
 *
 * <p>Schemas are loaded from {@code telretra/content/schema/*.schema.json} on the classpath and keyed
 * by fixed {@code $id} URIs under {@link ContentKind#SCHEMA_ID_BASE}.
 */
public final class ContentSchemas {
    /** The shared schema's file name. */
    private static final String COMMON_SCHEMA = "common.schema.json";

    private final Map<ContentKind, Schema> schemas = new EnumMap<>(ContentKind.class);

    /** Raw schema source by {@code $id}. */
    private final Map<String, String> sources;

    private ContentSchemas(Map<String, String> sources, SchemaRegistry registry) {
        this.sources = RuntimeCompat.mapCopyOf(sources);
        for (ContentKind kind : ContentKind.values()) {
            schemas.put(kind, registry.getSchema(SchemaLocation.of(kind.schemaId())));
        }
    }

    /** Loads and compiles every shipped schema. */
    public static ContentSchemas load() {
        Map<String, String> sources = new LinkedHashMap<>();
        sources.put(ContentKind.SCHEMA_ID_BASE + COMMON_SCHEMA,
                readResource(ContentKind.SCHEMA_RESOURCE_BASE + COMMON_SCHEMA));
        for (ContentKind kind : ContentKind.values()) {
            sources.put(kind.schemaId(), readResource(kind.schemaResource()));
        }
        SchemaRegistryConfig config = SchemaRegistryConfig.builder()
                .pathType(PathType.JSON_POINTER)
                .locale(Locale.ENGLISH)
                .build();
        SchemaRegistry registry = SchemaRegistry.withDefaultDialect(
                SpecificationVersion.DRAFT_2020_12,
                builder -> builder.schemaRegistryConfig(config).schemas(sources));
        return new ContentSchemas(sources, registry);
    }

    /** The raw canonical JSON source of {@code kind}'s schema, as shipped. */
    public String source(ContentKind kind) {
        String text = sources.get(kind.schemaId());
        if (text == null) throw new IllegalStateException(String.valueOf(kind));
        return text;
    }

    /** The raw canonical JSON source of the shared common schema, as shipped. */
    public String commonSource() {
        String text = sources.get(ContentKind.SCHEMA_ID_BASE + COMMON_SCHEMA);
        if (text == null) throw new IllegalStateException("No common schema source");
        return text;
    }

    /**
     * Validates {@code document} against {@code kind}'s schema, mapping each keyword violation to a
     * {@link ContentProblem} anchored at the violation's JSON Pointer. Errors only; empty means
     * schema-valid.
     */
    public List<ContentProblem> validate(ContentKind kind, String file, JsonNode document) {
        Schema schema = schemas.get(kind);
        if (schema == null) throw new IllegalStateException(String.valueOf(kind));
        List<ContentProblem> problems = new ArrayList<>();
        for (com.networknt.schema.Error violation : schema.validate(document)) {
            String pointer = violation.getInstanceLocation().toString();
            String message = describe(violation);
            problems.add(ContentProblem.error(file, pointer, message));
        }
        problems.sort(ContentProblem.ORDER);
        return RuntimeCompat.listCopyOf(problems);
    }

    private static String describe(com.networknt.schema.Error violation) {
        String message = violation.getMessage();
        String prefix = violation.getInstanceLocation().toString();
        if (message.startsWith(prefix)) {
            message = message.substring(prefix.length());
        }
        // The validator's message may come with or without its location prefix; either way one
        // separator follows the keyword.
        return violation.getKeyword() + (message.startsWith(":") ? message : ": " + message);
    }

    private static String readResource(String resource) {
        try (InputStream in = ContentSchemas.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException(resource);
            return new String(RuntimeCompat.readAllBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(resource, e);
        }
    }
}
