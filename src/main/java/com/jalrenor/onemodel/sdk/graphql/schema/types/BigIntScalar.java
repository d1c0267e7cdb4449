/*
 * Converts between GraphQL BigInt values and Java long values, with a decimal string as the output
 * form. COERCING backs the GRAPHQL_BIGINT scalar. Its serialize and parseValue paths widen the
 * Java integral types and route String and BigInteger input through shared helpers that enforce
 * the signed 64-bit range. parseLiteral sends AST literals through the same helpers.
 * valueToLiteral renders through serializeImpl, which applies the same type and range checks as
 * serialize.
 */
package com.jalrenor.onemodel.sdk.graphql.schema.types;

import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.IntValue;
import graphql.language.NullValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.math.BigInteger;
import java.util.Locale;

/**
 * {@code BigInt} custom scalar: serializes to a decimal {@link String}, uses {@link Long} internally.
 * Parsing accepts {@link String}, {@link Long}, {@link Integer}, {@link Short}, {@link Byte} or
 * {@link BigInteger}; {@link BigInteger} values outside the int64 range are rejected.
 */
public final class BigIntScalar {

    /**
     * Signed 64-bit bounds used to range-check BigInteger values before they are narrowed to long
     * or printed; for example 9223372036854775808 is one above INT64_MAX and is rejected.
     */
    private static final BigInteger INT64_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger INT64_MIN = BigInteger.valueOf(Long.MIN_VALUE);

    private BigIntScalar() {}

    public static final Coercing<Long, String> COERCING = new BigIntCoercing();

    public static final GraphQLScalarType GRAPHQL_BIGINT =
            GraphQLScalarType.newScalar().name("BigInt").coercing(COERCING).build();

    private static String typeName(Object input) {
        return input == null ? "null" : input.getClass().getSimpleName();
    }

    /**
     * Long.parseLong accepts an optional sign followed by decimal digits, so "12" gives 12. Input
     * such as "1.5", or digits beyond the long range, raises NumberFormatException, which is
     * rewrapped as a parse-value error carrying the original message.
     */
    private static Long parseString(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new CoercingParseValueException("unmarshal bigint: " + e.getMessage(), e);
        }
    }

    /**
     * The explicit range test comes first so an out-of-range value yields a descriptive coercion
     * error; once it passes, longValueExact cannot overflow.
     */
    private static Long parseBigInteger(BigInteger bi) {
        if (bi.compareTo(INT64_MIN) < 0 || bi.compareTo(INT64_MAX) > 0) {
            throw new CoercingParseValueException("unmarshal bigint: " + bi + " is out of int64 range");
        }
        return bi.longValueExact();
    }

    /**
     * Has no fields and does not consult the GraphQLContext or Locale arguments.
     */
    private static final class BigIntCoercing implements Coercing<Long, String> {

        @Override
        public String serialize(Object dataFetcherResult, GraphQLContext graphQLContext, Locale locale)
                throws CoercingSerializeException {
            // A null fetch result serializes to null, so a nullable BigInt field outputs null
            // instead of failing.
            if (dataFetcherResult == null) {
                return null;
            }
            if (dataFetcherResult instanceof Long l) {
                return Long.toString(l);
            }
            // Covers the remaining integral types, which widen to long, so Integer 5 becomes "5".
            // Each matched case returns, and default leaves the switch, so any other type, such as
            // Double or String, reaches the error below.
            switch (dataFetcherResult) {
                case Integer i -> {
                    return Long.toString(i);
                }
                case Short s -> {
                    return Long.toString(s);
                }
                case Byte b -> {
                    return Long.toString(b);
                }
                // BigInteger is range-checked before printing, so serialized strings stay within
                // the range parseValue accepts back.
                case BigInteger bi -> {
                    if (bi.compareTo(INT64_MIN) < 0 || bi.compareTo(INT64_MAX) > 0) {
                        throw new CoercingSerializeException(
                                "unmarshal bigint: " + bi + " is out of int64 range");
                    }
                    return bi.toString();
                }
                default -> {}
            }
            throw new CoercingSerializeException(
                    "unmarshal bigint: "
                            + typeName(dataFetcherResult)
                            + " is not a valid BigInt input");
        }

        @Override
        public Long parseValue(Object input, GraphQLContext graphQLContext, Locale locale)
                throws CoercingParseValueException {
            // Unlike serialize, null input is rejected with an error rather than mapped to null.
            if (input == null) {
                throw new CoercingParseValueException("unmarshal bigint: value is nil");
            }
            if (input instanceof String s) {
                return parseString(s);
            }
            if (input instanceof Long l) {
                return l;
            }
            switch (input) {
                case Integer i -> {
                    return i.longValue();
                }
                case Short s -> {
                    return s.longValue();
                }
                case Byte b -> {
                    return b.longValue();
                }
                case BigInteger bi -> {
                    return parseBigInteger(bi);
                }
                default -> {}
            }
            throw new CoercingParseValueException(
                    "unmarshal bigint: " + typeName(input) + " is not a valid BigInt input");
        }

        /**
         * String literals reuse parseValue. Integer literals, whose value graphql-java holds as a
         * BigInteger, go straight to the range check. Each CoercingParseValueException is
         * rewrapped, so callers see the literal exception type this method declares.
         */
        @Override
        public Long parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext graphQLContext, Locale locale)
                throws CoercingParseLiteralException {
            if (input instanceof NullValue) {
                throw new CoercingParseLiteralException("unmarshal bigint: value is nil");
            }
            if (input instanceof StringValue sv) {
                try {
                    return parseValue(sv.getValue(), graphQLContext, locale);
                } catch (CoercingParseValueException e) {
                    throw new CoercingParseLiteralException(e.getMessage(), e);
                }
            }
            if (input instanceof IntValue iv) {
                try {
                    return parseBigInteger(iv.getValue());
                } catch (CoercingParseValueException e) {
                    throw new CoercingParseLiteralException(e.getMessage(), e);
                }
            }
            // Any other literal kind, such as a FloatValue or BooleanValue, is rejected.
            throw new CoercingParseLiteralException(
                    "unmarshal bigint: " + input.getClass().getSimpleName() + " is not a valid BigInt input");
        }

        /**
         * A null input becomes an explicit null literal; any other value becomes a string literal,
         * matching the wire form serialize produces.
         */
        @Override
        public Value<?> valueToLiteral(Object input, GraphQLContext graphQLContext, Locale locale) {
            if (input == null) {
                return NullValue.of();
            }
            return StringValue.newStringValue(serializeImpl(input)).build();
        }
    }

    /**
     * Follows the same rules as serialize, so Short 7 yields "7", while an out-of-range BigInteger
     * or an unsupported type raises CoercingSerializeException.
     */
    private static String serializeImpl(Object input) {
        if (input == null) {
            return null;
        }
        if (input instanceof Long l) {
            return Long.toString(l);
        }
        if (input instanceof Integer || input instanceof Short || input instanceof Byte) {
            return Long.toString(((Number) input).longValue());
        }
        if (input instanceof BigInteger bi) {
            if (bi.compareTo(INT64_MIN) < 0 || bi.compareTo(INT64_MAX) > 0) {
                throw new CoercingSerializeException("unmarshal bigint: " + bi + " is out of int64 range");
            }
            return bi.toString();
        }
        throw new CoercingSerializeException(
                "unmarshal bigint: " + typeName(input) + " is not a valid BigInt input");
    }
}
