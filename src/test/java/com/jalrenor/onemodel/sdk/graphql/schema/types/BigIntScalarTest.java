/*
 * Checks the BigInt scalar, whose Java side is a Long and whose wire form is a decimal string. A
 * served value keeps every digit, integer inputs serialize as decimal text, and string and int
 * literals parse back to Long. Text that is not a number, and values outside the signed 64-bit
 * range, fail in each direction.
 */
package com.jalrenor.onemodel.sdk.graphql.schema.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BigIntScalarTest {

    private static final Coercing<Long, String> COERCING = BigIntScalar.COERCING;
    private static final GraphQLContext CONTEXT = GraphQLContext.getDefault();
    /**
     * This equals 2^63 (9223372036854775808), one past Long.MAX_VALUE, the smallest value each
     * direction must reject.
     */
    private static final BigInteger OVER_INT64 = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.ONE);

    @Test
    void servesLongAsDecimalString() {
        Map<String, Map<String, Object>> data = new PackagesService().execute("{ package(id: \"p1\") { size } }").getData();
        // p1's size, 9007199254740993 (2^53 + 1), arrives as a string with its last digit intact.
        assertEquals("9007199254740993", data.get("package").get("size"));
    }

    @Test
    void serializesIntegersAndParsesStringsAndIntLiterals() {
        // An Integer and a BigInteger both serialize to plain decimal strings, with the sign kept.
        // Parsing accepts a string value, a string literal, or an int literal up to Long.MAX_VALUE
        // inclusive.
        assertEquals("7", COERCING.serialize(7, CONTEXT, Locale.ENGLISH));
        assertEquals("-12", COERCING.serialize(BigInteger.valueOf(-12), CONTEXT, Locale.ENGLISH));
        assertEquals(42L, COERCING.parseValue("42", CONTEXT, Locale.ENGLISH));
        assertEquals(42L, COERCING.parseLiteral(new StringValue("42"), CoercedVariables.emptyVariables(), CONTEXT, Locale.ENGLISH));
        assertEquals(Long.MAX_VALUE, COERCING.parseLiteral(
                new IntValue(BigInteger.valueOf(Long.MAX_VALUE)), CoercedVariables.emptyVariables(), CONTEXT, Locale.ENGLISH));
    }

    @Test
    void rejectsNonNumbersAndValuesOutsideInt64() {
        // serialize rejects a String even when it holds digits. "4x2" is not a decimal number, and
        // 2^63 fails in serialize, parseValue and parseLiteral alike.
        assertThrows(CoercingSerializeException.class, () -> COERCING.serialize("42", CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingSerializeException.class, () -> COERCING.serialize(OVER_INT64, CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingParseValueException.class, () -> COERCING.parseValue("4x2", CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingParseValueException.class, () -> COERCING.parseValue(OVER_INT64, CONTEXT, Locale.ENGLISH));
        assertThrows(CoercingParseLiteralException.class, () -> COERCING.parseLiteral(
                new IntValue(OVER_INT64), CoercedVariables.emptyVariables(), CONTEXT, Locale.ENGLISH));
    }
}
