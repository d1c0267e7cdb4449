/*
 * Models the GraphQL PackageType scalar as an open set of string tokens: a fixed registry of
 * shared constants plus new wrappers for any other token. Each constant is listed in
 * KNOWN_ORDERED, which feeds CANONICAL_BY_WIRE, so of() hands back the shared constant for a
 * registered token and a fresh instance otherwise. Equality and hashing use only the wrapped
 * token, so a fresh instance equals the constant with the same token. The nested Coercing converts
 * between these objects and GraphQL strings and literals, and GRAPHQL_PACKAGE_TYPE wraps it as the
 * scalar used by runtime wiring; both are initialized after the registry, in declaration order.
 */
package com.jalrenor.onemodel.sdk.graphql.schema.types;

import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.NullValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Open OneModel SDK representation of GraphQL {@code PackageType}.
 * <p>
 * The registry includes the known package-type literals (both deprecated and non-deprecated).
 * </p>
 */
public final class PackageType {

    /**
     * Each constant holds the exact wire token, and lookup in of() is a case-sensitive map get, so
     * "Maven" does not resolve to MAVEN and becomes an unregistered instance instead.
     */
    public static final PackageType AGENT_PACKAGES = new PackageType("agentpackages");

    public static final PackageType AGENT_PLUGINS = new PackageType("agentplugins");

    /**
     * Deprecated constants stay in KNOWN_ORDERED, so their tokens still resolve to the shared
     * constant and count as known.
     */
    @Deprecated
    public static final PackageType AGENT_RESOURCES = new PackageType("agentresources");

    public static final PackageType ALPINE = new PackageType("alpine");

    public static final PackageType AI_EDITOR_EXTENSIONS = new PackageType("aieditorextensions");

    public static final PackageType ANSIBLE = new PackageType("ansible");

    public static final PackageType BAZEL_MODULES = new PackageType("bazelmodules");

    public static final PackageType BOWER = new PackageType("bower");

    public static final PackageType CRAN = new PackageType("cran");

    public static final PackageType CARGO = new PackageType("cargo");

    public static final PackageType CHEF = new PackageType("chef");

    public static final PackageType COMPOSER = new PackageType("composer");

    public static final PackageType CONAN = new PackageType("conan");

    public static final PackageType CONDA = new PackageType("conda");

    /**
     * The constant name and the token need not match; only the token ("deb" here) is used for
     * lookup and output.
     */
    public static final PackageType DEBIAN = new PackageType("deb");

    public static final PackageType DEBIAN_SOURCE = new PackageType("dsc");

    public static final PackageType DOCKER = new PackageType("docker");

    public static final PackageType MACHINE_LEARNING = new PackageType("machinelearning");

    public static final PackageType MACHINE_LEARNING_DATASET = new PackageType("machinelearningdataset");

    public static final PackageType GEMS = new PackageType("gems");

    public static final PackageType GO = new PackageType("go");

    public static final PackageType HELM = new PackageType("helm");

    public static final PackageType HEX = new PackageType("hex");

    public static final PackageType HUGGING_FACE_ML = new PackageType("huggingfaceml");

    public static final PackageType HUGGING_FACE_DATASET = new PackageType("hfdataset");

    public static final PackageType JETBRAINS_PLUGINS = new PackageType("jetbrainsplugins");

    public static final PackageType LUA_ROCKS = new PackageType("luarocks");

    public static final PackageType MAVEN = new PackageType("maven");

    public static final PackageType NPM = new PackageType("npm");

    public static final PackageType NUGET = new PackageType("nuget");

    public static final PackageType NIM_MODEL = new PackageType("nimmodel");

    public static final PackageType NIX = new PackageType("nix");

    public static final PackageType OCI = new PackageType("oci");

    public static final PackageType OPKG = new PackageType("opkg");

    public static final PackageType P2 = new PackageType("p2");

    public static final PackageType PUB = new PackageType("pub");

    public static final PackageType PUPPET = new PackageType("puppet");

    public static final PackageType PYPI = new PackageType("pypi");

    public static final PackageType RPM = new PackageType("rpm");

    public static final PackageType SKILLS = new PackageType("skills");

    public static final PackageType SWIFT = new PackageType("swift");

    @Deprecated
    public static final PackageType TERRAFORM = new PackageType("terraform");

    public static final PackageType TERRAFORM_BACKEND = new PackageType("terraformbackend");

    public static final PackageType TERRAFORM_MODULE = new PackageType("terraformmodule");

    public static final PackageType TERRAFORM_PROVIDER = new PackageType("terraformprovider");

    public static final PackageType VAGRANT = new PackageType("vagrant");

    /**
     * Static fields initialize in declaration order, so this list must follow every constant it
     * names and precede the map built from it. A constant left out of this list is not returned by
     * of() and is not reported as known. Two constants with the same token would make the map
     * collector throw during class initialization.
     */
    private static final List<PackageType> KNOWN_ORDERED = List.of(
            AGENT_PACKAGES,
            AGENT_PLUGINS,
            AGENT_RESOURCES,
            ALPINE,
            AI_EDITOR_EXTENSIONS,
            ANSIBLE,
            BAZEL_MODULES,
            BOWER,
            CRAN,
            CARGO,
            CHEF,
            COMPOSER,
            CONAN,
            CONDA,
            DEBIAN,
            DEBIAN_SOURCE,
            DOCKER,
            MACHINE_LEARNING,
            MACHINE_LEARNING_DATASET,
            GEMS,
            GO,
            HELM,
            HEX,
            HUGGING_FACE_ML,
            HUGGING_FACE_DATASET,
            JETBRAINS_PLUGINS,
            LUA_ROCKS,
            MAVEN,
            NPM,
            NUGET,
            NIM_MODEL,
            NIX,
            OCI,
            OPKG,
            P2,
            PUB,
            PUPPET,
            PYPI,
            RPM,
            SKILLS,
            SWIFT,
            TERRAFORM,
            TERRAFORM_BACKEND,
            TERRAFORM_MODULE,
            TERRAFORM_PROVIDER,
            VAGRANT
    );

    /** Wire value → canonical constant. */
    private static final Map<String, PackageType> CANONICAL_BY_WIRE =
            KNOWN_ORDERED.stream().collect(Collectors.toUnmodifiableMap(PackageType::value, pt -> pt));

    /**
     * The token is the whole identity of an instance; equals, hashCode, toString and coercion all
     * read only this field.
     */
    private final String value;

    /**
     * No validation happens here; an empty token is accepted, and coercion later turns it into a
     * GraphQL null.
     */
    private PackageType(String value) {
        this.value = value;
    }

    /**
     * Returns the canonical instance when {@code value} matches a registry constant;
     * otherwise a new {@link PackageType} wrapping the unknown wire token.
     */
    public static PackageType of(String value) {
        // A null token fails at once with a NullPointerException whose message is "value".
        Objects.requireNonNull(value, "value");
        // Example: of("npm") returns NPM itself, so == holds; of("foo") builds a new object on
        // each call, and two such objects are equal but not identical.
        PackageType canonical = CANONICAL_BY_WIRE.get(value);
        if (canonical != null) {
            return canonical;
        }
        return new PackageType(value);
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison; together with the final class this keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PackageType that = (PackageType) o;
        // Token comparison only, so of("foo").equals(of("foo")) is true even though the objects
        // differ.
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so equal instances share a hash and work as map
        // keys.
        return value.hashCode();
    }

    /**
     * {@code true} only when {@link #value()} matches a constant registered on this class.
     */
    public static boolean isKnownPackageType(PackageType val) {
        // Null input is reported as unknown rather than throwing.
        if (val == null) {
            return false;
        }
        // Membership is checked by token, not by identity, so any instance whose token is
        // registered counts as known.
        return CANONICAL_BY_WIRE.containsKey(val.value);
    }

    /** Immutable list of types defined on {@link PackageType}, in registry order. */
    public static List<PackageType> knownPackageTypes() {
        // Returns an unmodifiable copy, so callers cannot alter the registry order or contents.
        return List.copyOf(KNOWN_ORDERED);
    }

    /**
     * Describes the offending input in coercion error messages, with the literal text "null" for a
     * null input.
     */
    private static String typeName(Object input) {
        return input == null ? "null" : input.getClass().getSimpleName();
    }

    /**
     * Serializes to the GraphQL wire string. Any other runtime types fail coercion.
     */
    public static final Coercing<PackageType, String> PACKAGE_TYPE_COERCING = new PackageTypeCoercing();

    /**
     * Stateless, so the single shared instance can serve every scalar conversion.
     */
    private static final class PackageTypeCoercing implements Coercing<PackageType, String> {

        @Override
        public String serialize(Object dataFetcherResult, GraphQLContext graphQLContext, Locale locale)
                throws CoercingSerializeException {
            // A null fetcher result passes through as GraphQL null.
            if (dataFetcherResult == null) {
                return null;
            }
            if (dataFetcherResult instanceof PackageType pt) {
                // An empty token is sent as null rather than as an empty string.
                if (pt.value().isEmpty()) {
                    return null;
                }
                return pt.value();
            }
            // Any other type fails, including a plain String: a data fetcher returning "npm"
            // instead of PackageType.NPM raises this exception.
            throw new CoercingSerializeException("Expected type 'PackageType' but was '" + typeName(dataFetcherResult) + "'.");
        }

        @Override
        public PackageType parseValue(Object input, GraphQLContext graphQLContext, Locale locale)
                throws CoercingParseValueException {
            // Handles variable values; a null variable stays null.
            if (input == null) {
                return null;
            }
            // Every string is accepted without checking the registry; unknown tokens become new
            // instances, and "" becomes an empty-token instance that later serializes back to
            // null.
            if (input instanceof String s) {
                return PackageType.of(s);
            }
            throw new CoercingParseValueException("Expected a String for PackageType but was '" + typeName(input) + "'.");
        }

        @Override
        public PackageType parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext graphQLContext, Locale locale)
                throws CoercingParseLiteralException {
            // An explicit null literal in the query text maps to null.
            if (input instanceof NullValue) {
                return null;
            }
            // Quoted string literals go through the same lookup as variables.
            if (input instanceof StringValue sv) {
                return PackageType.of(sv.getValue());
            }
            // Other literal kinds fail, for example an unquoted npm, which the parser reads as an
            // enum value, or a number.
            throw new CoercingParseLiteralException(
                    "Expected AST type 'StringValue' for PackageType but was '" + typeName(input) + "'.");
        }

        @Override
        public Value<?> valueToLiteral(Object input, GraphQLContext graphQLContext, Locale locale) {
            // Mirrors serialize: null input and an empty token both become a NullValue literal.
            if (input == null) {
                return NullValue.of();
            }
            if (input instanceof PackageType pt) {
                if (pt.value().isEmpty()) {
                    return NullValue.of();
                }
                return StringValue.newStringValue(pt.value()).build();
            }
            // Non-PackageType input raises the serialize exception type, since this direction
            // converts runtime values to literals.
            throw new CoercingSerializeException(
                    "Expected type 'PackageType' for valueToLiteral but was '" + typeName(input) + "'.");
        }
    }

    /** GraphQL custom scalar {@code PackageType}. */
    public static final GraphQLScalarType GRAPHQL_PACKAGE_TYPE = GraphQLScalarType.newScalar()
            .name("PackageType")
            .coercing(PACKAGE_TYPE_COERCING)
            .build();
}
