package com.jalrenor.onemodel.sdk.graphql.schema.directives;

import com.jalrenor.onemodel.sdk.graphql.schema.types.DateFormat;
import com.jalrenor.onemodel.sdk.graphql.schema.types.DateScalar;

import graphql.execution.instrumentation.Instrumentation;
import graphql.execution.instrumentation.InstrumentationContext;
import graphql.execution.instrumentation.InstrumentationState;
import graphql.execution.instrumentation.SimpleInstrumentationContext;
import graphql.execution.instrumentation.parameters.InstrumentationFieldFetchParameters;
import graphql.language.Argument;
import graphql.language.Directive;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.Value;
import graphql.schema.DataFetchingEnvironment;

import java.util.List;

/**
 * Reads the {@code @dateFormat(format: EnumValue)} directive on a field and makes the resolved
 * {@link DateFormat} readable by {@link DateScalar#COERCING} during serialization.
 *
 * <p>Graphql-java's coercion contract ({@link graphql.schema.Coercing}) does not carry schema
 * metadata, so the directive is read here when the field is fetched, before its value is coerced,
 * and the resolved format is stored in the request's {@link graphql.GraphQLContext}.
 */
public final class DateFormatInstrumentation implements Instrumentation {

    @SuppressWarnings("deprecation")
    @Deprecated(since = "2024-04-18")
    @Override
    public InstrumentationContext<Object> beginFieldFetch(
            InstrumentationFieldFetchParameters parameters, InstrumentationState state) {
        DataFetchingEnvironment env = parameters.getEnvironment();
        Field field = env.getField();
        // Fields without @dateFormat return here, leaving any format already in the context as it
        // is.
        if (!field.hasDirective("dateFormat")) {
            return SimpleInstrumentationContext.noOp();
        }
        List<Directive> directives = field.getDirectives("dateFormat");
        if (directives.isEmpty()) {
            return SimpleInstrumentationContext.noOp();
        }
        // Only the first @dateFormat on the field is used; repeats are ignored.
        DateFormat fmt = resolveFormat(directives.get(0));
        // Stored in the request-wide context, where DateScalar.COERCING reads it when this field's
        // value is serialized.
        DateScalar.putDateFormat(env.getGraphQlContext(), fmt);
        // Nothing needs doing after the fetch, so a no-op context is returned.
        return SimpleInstrumentationContext.noOp();
    }

    /**
     * A missing argument, a null value or a non-enum value such as a string or variable falls back
     * to ISO8601. An enum name that is not a DateFormat makes fromWireValue throw
     * IllegalArgumentException.
     */
    private static DateFormat resolveFormat(Directive directive) {
        Argument arg = directive.getArgument("format");
        if (arg == null) {
            return DateFormat.ISO8601;
        }
        Value<?> value = arg.getValue();
        if (value == null) {
            return DateFormat.ISO8601;
        }
        if (value instanceof EnumValue enumValue) {
            return DateFormat.fromWireValue(enumValue.getName());
        }
        return DateFormat.ISO8601;
    }
}
