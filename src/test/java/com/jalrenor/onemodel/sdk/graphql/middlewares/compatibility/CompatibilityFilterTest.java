/*
 * Checks how CompatibilityFilter rewrites a parsed query against a small schema. It removes
 * fields, arguments, directives, enum values and input-object fields the schema lacks, and drops
 * selections left with no sub-fields. Both sides of each comparison are printed compactly by
 * AstPrinter, so only structure counts, not spacing.
 */
package com.jalrenor.onemodel.sdk.graphql.middlewares.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graphql.language.AstPrinter;
import graphql.language.Document;
import graphql.language.OperationDefinition;
import graphql.parser.Parser;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.UnExecutableSchemaGenerator;

import org.junit.jupiter.api.Test;

class CompatibilityFilterTest {

    /**
     * An unexecutable schema is enough because only types are consulted. Where refers to itself
     * through and, so nested input objects are filtered too. Found is a union whose only member is
     * Item.
     */
    private final CompatibilityFilter filter = new CompatibilityFilter(UnExecutableSchemaGenerator.makeUnExecutableSchema(
            new SchemaParser().parse("""
                    type Query { items(kind: Kind, kinds: [Kind!], where: Where, first: Int!): [Named] found: Found }
                    union Found = Item
                    interface Named { name: String }
                    type Item implements Named { name: String tags: [String] }
                    enum Kind { A B }
                    input Where { name: String kind: Kind and: Where }
                    """)));

    private String filtered(String query) {
        return AstPrinter.printAstCompact(filter.apply(Parser.parse(query)));
    }

    private static String compact(String query) {
        return AstPrinter.printAstCompact(Parser.parse(query));
    }

    @Test
    void removesUnknownFieldsArgumentsDirectivesAndValues() {
        // Trace of the input: bogus is dropped, and kind: C is removed entirely because C is not a
        // Kind. kinds [A, C] keeps A. In where, old and kind: C are dropped, along with the nested
        // old. first: null is removed. The bogus argument on @include and the @bogus directive are
        // dropped, as are the legacy and gone fields.
        assertEquals(
                compact("{ items(kinds: [A], where: {name: \"x\", and: {kind: A}}) @include(if: true) { name } }"),
                filtered("{ items(bogus: 1, kind: C, kinds: [A, C], where: {name: \"x\", old: 1, kind: C, and: {kind: A, old: 2}}, first: null)"
                        + " @include(if: true, bogus: 2) @bogus { name legacy } gone }"));
    }

    @Test
    void keepsKnownPartsVariablesAndFragmentSpreads() {
        // A query using only known parts, variables and a fragment spread must print exactly as it
        // was parsed.
        String query = "query Q($k: Kind, $n: Int!) { items(kind: $k, first: $n) { ...F name } } fragment F on Item { tags }";
        assertEquals(compact(query), filtered(query));
    }

    @Test
    void keepsMetaFieldsWhereTheyAreDefined() {
        // __typename survives on the root, on the Named list and on the Found union. __schema and
        // __type survive only at the root, so the __schema under items is dropped. name under
        // found goes too, because a union has no fields of its own.
        assertEquals(
                compact("{ __typename __schema { queryType { name } } __type(name: \"Item\") { name }"
                        + " items { __typename name } found { __typename } }"),
                filtered("{ __typename __schema { queryType { name } } __type(name: \"Item\") { name }"
                        + " items { __typename __schema { queryType { name } } name } found { __typename name } }"));
    }

    @Test
    void filtersNamedFragmentsAndDirectivesOnSpreads() {
        // Directives are stripped both from the spread and from the fragment definition. Inside
        // the fragment, legacy is not an Item field, so it goes with its argument.
        assertEquals(
                compact("{ items { ...F } } fragment F on Item { tags }"),
                filtered("{ items { ...F @bogus } } fragment F on Item @bogus { tags legacy(x: 1) }"));
    }

    @Test
    void dropsFieldsAndInlineFragmentsLeftWithoutSubFields() {
        // Under items, the inline fragment holding only legacy becomes empty and is removed. Under
        // found, legacy and bogus both go, so found is left with no sub-fields and is dropped as
        // well.
        assertEquals(
                compact("{ items { name } }"),
                filtered("{ items { name ... on Item { legacy } } found { legacy ... on Item { bogus } } }"));
    }

    @Test
    void filtersInlineFragmentsAgainstTheirTypeCondition() {
        // An inline fragment with no type condition is checked against the enclosing type Named.
        // There tags, which only Item has, is dropped while name stays.
        assertEquals(
                compact("{ items { ... on Item { tags } ... { name } } }"),
                filtered("{ items { ... on Item { tags bogus } ... { name tags } } }"));
    }

    @Test
    void operationWithoutRootTypeGetsEmptySelection() {
        // The schema has no mutation root, so the mutation operation is kept but with an empty
        // selection set.
        Document document = filter.apply(Parser.parse("mutation { deleteAll }"));
        OperationDefinition operation = document.getFirstDefinitionOfType(OperationDefinition.class).orElseThrow();
        assertTrue(operation.getSelectionSet().getSelections().isEmpty());
    }
}
