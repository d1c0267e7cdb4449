/*
 * Converts between GraphQL Date strings and OffsetDateTime, with the string layout chosen by a
 * DateFormat held in the request's GraphQLContext. withDateFormat seeds the format on a context
 * builder, and putDateFormat sets it on a context that is already built. The serialize and parse
 * paths read it through formatFrom, which falls back to ISO8601 when nothing is stored. A format
 * applies to a value only if it is in the context before that value is coerced.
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

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * {@code Date} scalar: serializes to {@link String}, uses {@link OffsetDateTime} internally.
 *
 * <p>The output and input wire format is selected per request via {@link DateFormat} carried in the
 * {@link GraphQLContext}, set by {@link
 * com.jalrenor.onemodel.sdk.graphql.schema.directives.DateFormatInstrumentation} when serving fields
 * annotated with {@code @dateFormat(format:)}. The default is {@link DateFormat#ISO8601}.
 */
public final class DateScalar {

    // Kept private on the scalar so it is not part of the public API surface.
    private static final Object CONTEXT_KEY = new Object();

    /**
     * Full timestamp with exactly three fractional-second digits and an offset. XXX prints Z for a
     * zero offset and +hh:mm otherwise, and parsing requires the same shape.
     */
    private static final DateTimeFormatter ISO8601 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
    private static final DateTimeFormatter ISO8601_DATE_ONLY =
            DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Locale.ENGLISH fixes the MMM month abbreviation to English names, independent of the Locale
     * argument passed to the coercing methods.
     */
    private static final DateTimeFormatter DD_MMM_YYYY =
            DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    private DateScalar() {}

    /**
     * Attaches a {@link DateFormat} to a GraphQL request builder. Passing {@code null} leaves the
     * context untouched (callers can rely on the scalar's {@link DateFormat#ISO8601} default).
     */
    public static GraphQLContext.Builder withDateFormat(GraphQLContext.Builder builder, DateFormat format) {
        if (format == null) {
            return builder;
        }
        // Stored under the private identity key, so only DateScalar code can read or replace the
        // value.
        return builder.put(CONTEXT_KEY, format);
    }

    /**
     * Stores a {@link DateFormat} into an already-built {@link GraphQLContext}. Used by the {@link
     * com.jalrenor.onemodel.sdk.graphql.schema.directives.DateFormatInstrumentation} after reading the
     * directive from a field.
     */
    public static void putDateFormat(GraphQLContext context, DateFormat format) {
        if (format == null) {
            return;
        }
        // put replaces any value already stored under the key, so the most recent call decides the
        // format for later coercions that read this context.
        context.put(CONTEXT_KEY, format);
    }

    private static DateFormat formatFrom(GraphQLContext graphQLContext) {
        return graphQLContext.getOrDefault(CONTEXT_KEY, DateFormat.ISO8601);
    }

    public static final Coercing<OffsetDateTime, String> COERCING = new DateCoercing();

    public static final GraphQLScalarType GRAPHQL_DATE =
            GraphQLScalarType.newScalar().name("Date").coercing(COERCING).build();

    private static String typeName(Object input) {
        return input == null ? "null" : input.getClass().getSimpleName();
    }

    /**
     * Date-only formats keep the calendar date in the value's own offset and drop the time and
     * offset, so such output cannot round-trip the time of day.
     */
    private static String formatForSerialize(OffsetDateTime odt, DateFormat format) {
        return switch (format) {
            case ISO8601 -> ISO8601.format(odt);
            case ISO8601_DATE_ONLY -> ISO8601_DATE_ONLY.format(odt.toLocalDate());
            case DD_MMM_YYYY -> DD_MMM_YYYY.format(odt.toLocalDate());
        };
    }

    /**
     * Date-only inputs carry no time or offset, so they are rebuilt as midnight UTC. A mismatched
     * string, such as a date-only value while ISO8601 is active, throws DateTimeParseException,
     * which is rewrapped as a parse-value error.
     */
    private static OffsetDateTime parseDateString(String s, DateFormat format) {
        try {
            return switch (format) {
                case ISO8601 -> OffsetDateTime.parse(s, ISO8601);
                case ISO8601_DATE_ONLY -> {
                    LocalDate d = LocalDate.parse(s, ISO8601_DATE_ONLY);
                    yield OffsetDateTime.of(d, LocalTime.MIDNIGHT, ZoneOffset.UTC);
                }
                case DD_MMM_YYYY -> {
                    LocalDate d = LocalDate.parse(s, DD_MMM_YYYY);
                    yield OffsetDateTime.of(d, LocalTime.MIDNIGHT, ZoneOffset.UTC);
                }
            };
        } catch (DateTimeParseException e) {
            throw new CoercingParseValueException("unmarshal date: " + e.getMessage(), e);
        }
    }

    private static final class DateCoercing implements Coercing<OffsetDateTime, String> {

        @Override
        public String serialize(Object dataFetcherResult, GraphQLContext graphQLContext, Locale locale)
                throws CoercingSerializeException {
            // Null serializes to null; any object that is not an OffsetDateTime, including other
            // java.time types, is rejected below.
            if (dataFetcherResult == null) {
                return null;
            }
            if (dataFetcherResult instanceof OffsetDateTime odt) {
                DateFormat format = formatFrom(graphQLContext);
                return formatForSerialize(odt, format);
            }
            throw new CoercingSerializeException(
                    "Expected type 'OffsetDateTime' but was '"
                            + typeName(dataFetcherResult)
                            + "'.");
        }

        @Override
        public OffsetDateTime parseValue(Object input, GraphQLContext graphQLContext, Locale locale)
                throws CoercingParseValueException {
            // Null input yields null here rather than an error, and any non-string input is
            // rejected.
            if (input == null) {
                return null;
            }
            if (input instanceof String s) {
                DateFormat format = formatFrom(graphQLContext);
                return parseDateString(s, format);
            }
            throw new CoercingParseValueException("unmarshal date: value is not a string");
        }

        @Override
        public OffsetDateTime parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext graphQLContext, Locale locale)
                throws CoercingParseLiteralException {
            // A null literal maps to null. String literals reuse parseValue with the format
            // selected by the context, and its error is rewrapped as the literal exception type.
            // Every other literal kind is rejected.
            if (input instanceof NullValue) {
                return null;
            }
            if (input instanceof StringValue sv) {
                try {
                    return parseValue(sv.getValue(), graphQLContext, locale);
                } catch (CoercingParseValueException e) {
                    throw new CoercingParseLiteralException(e.getMessage(), e);
                }
            }
            throw new CoercingParseLiteralException("unmarshal date: value is not a string");
        }

        @Override
        public Value<?> valueToLiteral(Object input, GraphQLContext graphQLContext, Locale locale) {
            if (input == null) {
                return NullValue.of();
            }
            // Builds the literal through serialize, so it follows the format currently stored in
            // the context rather than always ISO8601.
            if (input instanceof OffsetDateTime) {
                String serialized = serialize(input, graphQLContext, locale);
                return StringValue.newStringValue(serialized).build();
            }
            throw new CoercingSerializeException(
                    "Expected type 'OffsetDateTime' for valueToLiteral but was '"
                            + typeName(input)
                            + "'.");
        }
    }
}
