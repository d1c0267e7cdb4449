/*
 * Checks the Date scalar, whose output and input format comes from the request's GraphQLContext as
 * set by DateScalar.withDateFormat. With no format set, the ISO 8601 form is used, with
 * milliseconds and a Z offset. The tests cover serving through the executor, parsing each of the
 * three formats, and rejecting wrong types and text that does not match the chosen format.
 */
package com.jalrenor.onemodel.sdk.graphql.schema.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.onemodel.sdk.graphql.example.PackagesService;

import graphql.ExecutionInput;
import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.IntValue;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.math.BigInteger;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DateScalarTest {

    private static final String QUERY = "{ package(id: \"p1\") { created } }";
    private final PackagesService service = new PackagesService();

    /**
     * Builds a context holding only the chosen format, for calling the coercing directly.
     */
    private static GraphQLContext context(DateFormat format) {
        return DateScalar.withDateFormat(GraphQLContext.newContext(), format).build();
    }

    private Object created(ExecutionInput input) {
        // Runs the caller's input through the executor, so any context the input sets reaches the
        // Date serialization.
        Map<String, Map<String, Object>> data = service.executor.execute(service.graphQL, input, false).getData();
        return data.get("package").get("created");
    }

    @Test
    void servesIso8601ByDefaultAndTheRequestFormatWhenSet() {
        // p1 at 10:15:30 UTC serves as "2024-03-05T10:15:30.000Z" by default. Set as the request's
        // format, DD_MMM_YYYY serves "05 Mar 2024".
        assertEquals("2024-03-05T10:15:30.000Z", created(ExecutionInput.newExecutionInput(QUERY).build()));
        assertEquals("05 Mar 2024", created(ExecutionInput.newExecutionInput(QUERY)
                .graphQLContext(builder -> DateScalar.withDateFormat(builder, DateFormat.DD_MMM_YYYY)).build()));
    }

    @Test
    void parsesEachFormat() {
        // Date-only formats parse to midnight at offset UTC. OffsetDateTime.equals also compares
        // the offset, so the ISO text must end in Z for its result to equal midnight plus 10
        // hours.
        OffsetDateTime midnight = OffsetDateTime.of(2024, 3, 5, 0, 0, 0, 0, ZoneOffset.UTC);
        assertEquals(midnight.plusHours(10),
                DateScalar.COERCING.parseValue("2024-03-05T10:00:00.000Z", context(DateFormat.ISO8601), Locale.ENGLISH));
        assertEquals(midnight,
                DateScalar.COERCING.parseValue("2024-03-05", context(DateFormat.ISO8601_DATE_ONLY), Locale.ENGLISH));
        assertEquals(midnight,
                DateScalar.COERCING.parseValue("05 Mar 2024", context(DateFormat.DD_MMM_YYYY), Locale.ENGLISH));
    }

    @Test
    void wrongTypesAndUnreadableTextFailCoercion() {
        GraphQLContext iso = context(DateFormat.ISO8601);
        // serialize takes only date-time values, not strings. parseValue needs a string in the
        // active format, so date-only text fails under ISO8601, and an int literal is never a
        // date.
        assertThrows(CoercingSerializeException.class, () -> DateScalar.COERCING.serialize("2024-03-05", iso, Locale.ENGLISH));
        assertThrows(CoercingParseValueException.class, () -> DateScalar.COERCING.parseValue(42, iso, Locale.ENGLISH));
        assertThrows(CoercingParseValueException.class, () -> DateScalar.COERCING.parseValue("2024-03-05", iso, Locale.ENGLISH));
        assertThrows(CoercingParseLiteralException.class, () -> DateScalar.COERCING.parseLiteral(
                new IntValue(BigInteger.ONE), CoercedVariables.emptyVariables(), iso, Locale.ENGLISH));
    }
}
