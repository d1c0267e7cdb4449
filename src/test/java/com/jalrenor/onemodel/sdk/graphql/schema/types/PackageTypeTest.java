/*
 * Checks PackageType, a package type that keeps unknown wire strings instead of failing on them.
 * Known strings resolve to shared constants, such as "deb" to DEBIAN. Unknown ones, such as
 * "cocoapods", keep their string and report themselves as not known. The scalar serves both kinds
 * as their wire strings, and it refuses Java or literal values of other types.
 */
package com.jalrenor.onemodel.sdk.graphql.schema.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.onemodel.sdk.graphql.example.PackagesService;

import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PackageTypeTest {

    private static final Coercing<PackageType, String> COERCING = PackageType.PACKAGE_TYPE_COERCING;
    private static final GraphQLContext CONTEXT = GraphQLContext.getDefault();

    @Test
    void servesKnownAndUnknownTypesAsTheirWireStrings() {
        Map<String, Map<String, List<Map<String, Object>>>> data =
                new PackagesService().execute("{ packages { items { type } } }").getData();
        // The items come in ascending created order, p3, p1 then p2. The unknown cocoapods type
        // serves as its raw string next to the known npm and pypi.
        assertEquals(List.of(Map.of("type", "cocoapods"), Map.of("type", "npm"), Map.of("type", "pypi")),
                data.get("packages").get("items"));
    }

    @Test
    void knownWireValueGivesCanonicalConstantAndUnknownIsKept() {
        // of returns the very DEBIAN instance for "deb", so the wire string need not match the
        // constant's name.
        assertSame(PackageType.DEBIAN, PackageType.of("deb"));
        assertTrue(PackageType.isKnownPackageType(PackageType.of("deb")));
        PackageType unknown = PackageType.of("cocoapods");
        assertEquals("cocoapods", unknown.value());
        assertFalse(PackageType.isKnownPackageType(unknown));
    }

    @Test
    void scalarParsesValuesAndLiteralsAndRejectsOtherTypes() {
        // A known string parses to the shared constant, checked by identity. An unknown literal is
        // compared only by equality. serialize accepts a PackageType, not the String it would
        // produce.
        assertSame(PackageType.NPM, COERCING.parseValue("npm", CONTEXT, Locale.ENGLISH));
        assertEquals(PackageType.of("cocoapods"), COERCING.parseLiteral(
                new StringValue("cocoapods"), CoercedVariables.emptyVariables(), CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingSerializeException.class, () -> COERCING.serialize("npm", CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingParseValueException.class, () -> COERCING.parseValue(1, CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingParseLiteralException.class, () -> COERCING.parseLiteral(
                new IntValue(BigInteger.ONE), CoercedVariables.emptyVariables(), CONTEXT, Locale.ENGLISH));
    }
}
