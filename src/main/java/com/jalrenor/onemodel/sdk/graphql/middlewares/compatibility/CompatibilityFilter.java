/*
 * Rewrites a parsed GraphQL document by dropping the parts the given schema does not define:
 * fields, arguments, directives, enum literals and input-object fields. apply starts each
 * operation at its root type and each fragment definition at its type condition.
 * filterSelectionSet then recurses field by field, resolving each child's composite type from the
 * schema. Argument literals are checked against their declared input types by
 * normalizeArgumentValue, which recurses through lists and input objects. When nothing was
 * removed, each filter returns the same node or list it was given, so callers compare by reference
 * to decide whether to rebuild a node, and untouched subtrees are reused as they are.
 */
package com.jalrenor.onemodel.sdk.graphql.middlewares.compatibility;

import graphql.introspection.Introspection;
import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.Definition;
import graphql.language.Directive;
import graphql.language.Document;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.NullValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.TypeName;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLCompositeType;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLFieldsContainer;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;
import graphql.schema.GraphQLUnmodifiedType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CompatibilityFilter {
    /**
     * Every type, field, argument and directive name is resolved against this schema; it is only
     * read, never modified, here.
     */
    private final GraphQLSchema schema;

    public CompatibilityFilter(GraphQLSchema schema) {
        this.schema = Objects.requireNonNull(schema, "schema");
    }

    /**
     * Definitions keep their order, and any definition that is neither an operation nor a fragment
     * is copied through untouched. Fragment spreads are not followed, so each fragment body is
     * filtered once, against its own type condition, no matter where it is spread.
     */
    public Document apply(Document document) {
        Objects.requireNonNull(document, "document");
        log.info("Filtering query");
        List<Definition> updatedDefinitions = new ArrayList<>(document.getDefinitions().size());
        for (Definition definition : document.getDefinitions()) {
            if (definition instanceof OperationDefinition operationDefinition) {
                updatedDefinitions.add(filterOperation(operationDefinition));
            } else if (definition instanceof FragmentDefinition fragmentDefinition) {
                // An unknown or non-composite type condition gives null here, so filterField drops
                // every direct field of that fragment body.
                GraphQLCompositeType fragmentType = resolveCompositeType(fragmentDefinition.getTypeCondition().getName());
                updatedDefinitions.add(fragmentDefinition.transform(builder -> builder
                        .selectionSet(filterSelectionSet(fragmentDefinition.getSelectionSet(), fragmentType))
                        .directives(filterDirectives(fragmentDefinition.getDirectives()))));
            } else {
                updatedDefinitions.add(definition);
            }
        }
        return document.transform(builder -> builder.definitions(updatedDefinitions));
    }

    private OperationDefinition filterOperation(OperationDefinition operationDefinition) {
        GraphQLCompositeType rootType = resolveOperationRootType(operationDefinition.getOperation());
        // A schema with no mutation or subscription root returns null for such an operation, which
        // is then kept with an empty selection set rather than removed.
        if (rootType == null) {
            return operationDefinition.transform(
                    builder -> builder.selectionSet(new SelectionSet(Collections.emptyList())));
        }
        SelectionSet filteredSelectionSet =
                filterSelectionSet(operationDefinition.getSelectionSet(), rootType);
        return operationDefinition.transform(builder -> builder.selectionSet(filteredSelectionSet));
    }

    private GraphQLCompositeType resolveOperationRootType(OperationDefinition.Operation operation) {
        // The switch covers every operation kind, so no default branch is needed.
        return switch (operation) {
            case QUERY -> schema.getQueryType();
            case MUTATION -> schema.getMutationType();
            case SUBSCRIPTION -> schema.getSubscriptionType();
        };
    }

    /**
     * A null set stays null so that leaf fields keep having no selection set. Fields and inline
     * fragments may be dropped, but fragment spreads are always kept with only their directives
     * filtered. The result may be empty; each caller decides what an empty result means.
     */
    private SelectionSet filterSelectionSet(SelectionSet selectionSet, GraphQLCompositeType parentType) {
        if (selectionSet == null) {
            return null;
        }
        List<Selection> updatedSelections = new ArrayList<>();
        for (Selection selection : selectionSet.getSelections()) {
            if (selection instanceof Field field) {
                Field filteredField = filterField(field, parentType);
                if (filteredField != null) {
                    updatedSelections.add(filteredField);
                }
            } else if (selection instanceof FragmentSpread fragmentSpread) {
                List<Directive> filteredDirectives = filterDirectives(fragmentSpread.getDirectives());
                updatedSelections.add(filteredDirectives == fragmentSpread.getDirectives()
                        ? fragmentSpread
                        : fragmentSpread.transform(builder -> builder.directives(filteredDirectives)));
            } else if (selection instanceof InlineFragment inlineFragment) {
                InlineFragment filteredInlineFragment = filterInlineFragment(inlineFragment, parentType);
                if (filteredInlineFragment != null) {
                    updatedSelections.add(filteredInlineFragment);
                }
            }
        }
        // Handing back the original instance when every selection came back as the same object
        // lets parent fields also return themselves unchanged, all the way up the tree.
        if (updatedSelections.size() == selectionSet.getSelections().size()
                && selectionsStructurallyUnchanged(selectionSet.getSelections(), updatedSelections)) {
            return selectionSet;
        }
        return selectionSet.transform(builder -> builder.selections(updatedSelections));
    }

    /**
     * Compares by identity, not equals: a filtered node is a new object only when something inside
     * it was dropped or rewritten.
     */
    private boolean selectionsStructurallyUnchanged(
            List<Selection> originalSelections, List<Selection> updatedSelections) {
        if (originalSelections.size() != updatedSelections.size()) {
            return false;
        }
        for (int index = 0; index < originalSelections.size(); index++) {
            if (originalSelections.get(index) != updatedSelections.get(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null to drop the field in three cases: the parent type is unknown, the parent has no
     * field of that name, or the field had sub-selections and none of them survived. Example: in {
     * user { oldName } } where User lacks oldName, oldName is dropped, user is left empty and is
     * dropped too, which can in turn empty its own parent field.
     */
    private Field filterField(Field field, GraphQLCompositeType parentType) {
        if (parentType == null) {
            log.debug("Removing unknown field \"{}\"", field.getName());
            return null;
        }
        GraphQLFieldDefinition fieldDefinition = resolveFieldDefinition(parentType, field.getName());
        if (fieldDefinition == null) {
            log.debug("Removing unknown field \"{}\"", field.getName());
            return null;
        }
        final SelectionSet filteredSelectionSet;
        if (field.getSelectionSet() != null) {
            // List and non-null wrappers are stripped here. A scalar or enum gives null, so every
            // plain sub-field under it is dropped, and the field goes too once nothing remains.
            GraphQLCompositeType childCompositeType =
                    resolveCompositeOutputType(fieldDefinition.getType());
            filteredSelectionSet = filterSelectionSet(field.getSelectionSet(), childCompositeType);
            // The set passed in was non-null, so the filtered set is non-null as well.
            if (filteredSelectionSet.getSelections().isEmpty()) {
                log.debug("Removing field \"{}\" with no known sub-field", field.getName());
                return null;
            }
        } else {
            filteredSelectionSet = null;
        }
        List<Argument> filteredArguments = filterArguments(field.getArguments(), fieldDefinition.getArguments());
        List<Directive> filteredDirectives = filterDirectives(field.getDirectives());
        // These identity checks work because each filter hands back its input set or list when
        // nothing changed.
        boolean unchanged =
                filteredSelectionSet == field.getSelectionSet()
                        && filteredArguments == field.getArguments()
                        && filteredDirectives == field.getDirectives();
        if (unchanged) {
            return field;
        }
        return field.transform(
                builder -> builder
                        .selectionSet(filteredSelectionSet)
                        .arguments(filteredArguments)
                        .directives(filteredDirectives));
    }

    /**
     * Returns null only when the fragment had a selection set and none of it survived. The type
     * condition is kept as written, even when the schema does not know that type.
     */
    private InlineFragment filterInlineFragment(InlineFragment inlineFragment, GraphQLCompositeType parentType) {
        GraphQLCompositeType fragmentType = resolveInlineFragmentScope(inlineFragment, parentType);
        SelectionSet filteredSelectionSet = inlineFragment.getSelectionSet() == null
                ? null
                : filterSelectionSet(inlineFragment.getSelectionSet(), fragmentType);
        if (filteredSelectionSet != null && filteredSelectionSet.getSelections().isEmpty()) {
            return null;
        }
        List<Directive> filteredDirectives = filterDirectives(inlineFragment.getDirectives());
        boolean unchanged =
                filteredSelectionSet == inlineFragment.getSelectionSet()
                        && filteredDirectives == inlineFragment.getDirectives();
        if (unchanged) {
            return inlineFragment;
        }
        return inlineFragment.transform(
                builder -> builder.selectionSet(filteredSelectionSet).directives(filteredDirectives));
    }

    /**
     * With no type condition, or with one that names an unknown or non-composite type, the
     * fragment's fields are checked against the enclosing type instead.
     */
    private GraphQLCompositeType resolveInlineFragmentScope(InlineFragment inlineFragment, GraphQLCompositeType parentType) {
        TypeName typeCondition = inlineFragment.getTypeCondition();
        if (typeCondition == null) {
            return parentType;
        }
        GraphQLCompositeType conditionedType = resolveCompositeType(typeCondition.getName());
        return conditionedType != null ? conditionedType : parentType;
    }

    /**
     * Because && binds tighter than ||, __typename resolves on every composite type, while the
     * library's other introspection system fields resolve only on the query root. All other names
     * are looked up in the object or interface type's own fields.
     */
    private GraphQLFieldDefinition resolveFieldDefinition(GraphQLCompositeType parentType, String fieldName) {
        if (fieldName.equals(Introspection.TypeNameMetaFieldDef.getName())
                || parentType == schema.getQueryType() && Introspection.INTROSPECTION_SYSTEM_FIELDS.contains(fieldName)) {
            return Introspection.getFieldDef(schema, parentType, fieldName);
        }
        if (parentType instanceof GraphQLFieldsContainer fieldsContainer) {
            return fieldsContainer.getFieldDefinition(fieldName);
        }
        // a union has no fields of its own but __typename, resolved above
        return null;
    }

    private GraphQLCompositeType resolveCompositeOutputType(GraphQLType outputType) {
        GraphQLUnmodifiedType unmodifiedType = GraphQLTypeUtil.unwrapAll(outputType);
        return unmodifiedType instanceof GraphQLCompositeType compositeType ? compositeType : null;
    }

    /**
     * Scalar, enum and input type names give null, exactly like names the schema does not contain.
     */
    private GraphQLCompositeType resolveCompositeType(String typeName) {
        GraphQLType type = schema.getType(typeName);
        if (type == null) {
            return null;
        }
        GraphQLUnmodifiedType unmodifiedType = GraphQLTypeUtil.unwrapAll(type);
        return unmodifiedType instanceof GraphQLCompositeType compositeType ? compositeType : null;
    }

    /**
     * Keeps each provided argument that the field or directive declares, with its literal
     * normalized. Undeclared names and literals that normalize to null are dropped. Returns the
     * input list itself when nothing changed, otherwise an unmodifiable new list, which may be
     * empty.
     */
    private List<Argument> filterArguments(
            List<Argument> providedArguments, List<GraphQLArgument> argumentDefinitions) {
        if (providedArguments.isEmpty()) {
            return providedArguments;
        }
        List<Argument> filteredArguments = new ArrayList<>();
        boolean changed = false;
        for (Argument argument : providedArguments) {
            // Linear search by exact name; the first declaration with that name is used.
            GraphQLArgument definition = findArgument(argumentDefinitions, argument.getName());
            if (definition == null) {
                log.debug("Removing unknown argument \"{}\"", argument.getName());
                changed = true;
                continue;
            }
            Value<?> normalizedValue = normalizeArgumentValue(argument.getValue(), definition.getType());
            if (normalizedValue == null) {
                log.debug(
                        "Removing argument \"{}\" due to incompatible or rejected literal value",
                        argument.getName());
                changed = true;
                continue;
            }
            // Identity, not equality, shows whether normalization rebuilt the value, so an
            // unchanged argument is reused as is.
            if (normalizedValue != argument.getValue()) {
                changed = true;
                filteredArguments.add(argument.transform(builder -> builder.value(normalizedValue)));
            } else {
                filteredArguments.add(argument);
            }
        }
        return changed ? Collections.unmodifiableList(filteredArguments) : providedArguments;
    }

    private GraphQLArgument findArgument(
            List<GraphQLArgument> argumentDefinitions, String argumentName) {
        for (GraphQLArgument definition : argumentDefinitions) {
            if (definition.getName().equals(argumentName)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Drops directives the schema does not declare and filters the arguments of the rest. Like
     * filterArguments, it returns the input list itself when nothing changed, which keeps the
     * identity checks in filterField and filterInlineFragment valid.
     */
    private List<Directive> filterDirectives(List<Directive> directives) {
        if (directives.isEmpty()) {
            return directives;
        }
        List<Directive> filteredDirectives = new ArrayList<>();
        boolean changed = false;
        for (Directive directive : directives) {
            GraphQLDirective directiveDefinition = schema.getDirective(directive.getName());
            if (directiveDefinition == null) {
                log.debug("Removing unknown directive \"{}\"", directive.getName());
                changed = true;
                continue;
            }
            List<Argument> filteredArguments =
                    filterArguments(directive.getArguments(), directiveDefinition.getArguments());
            if (filteredArguments != directive.getArguments()) {
                changed = true;
                filteredDirectives.add(
                        directive.transform(builder -> builder.arguments(filteredArguments)));
            } else {
                filteredDirectives.add(directive);
            }
        }
        return changed ? Collections.unmodifiableList(filteredDirectives) : directives;
    }

    /**
     * Returns null to reject the literal, the same value when it fits, or a rebuilt value with the
     * rejected parts removed. Variable references pass untouched. An explicit null is rejected
     * only when the type at this level is non-null. Example: for type [Color!] and literal [RED,
     * PURPLE] where Color lacks PURPLE, each item recurses with Color!, which unwraps to Color;
     * PURPLE returns null and [RED] comes back as a new array.
     */
    private Value<?> normalizeArgumentValue(Value<?> value, GraphQLInputType inputType) {
        if (value instanceof VariableReference || value instanceof NullValue) {
            if (value instanceof NullValue && expectsNonNull(inputType)) {
                return null;
            }
            return value;
        }
        // Non-null is peeled only after the null check above, so a null literal given for a
        // non-null type has already been rejected.
        if (inputType instanceof GraphQLNonNull) {
            return normalizeArgumentValue(value, (GraphQLInputType) ((GraphQLNonNull) inputType).getWrappedType());
        }
        GraphQLInputType unwrappedInputType = unwrapNullable(inputType);
        if (unwrappedInputType instanceof GraphQLList) {
            if (value instanceof ArrayValue arrayValue) {
                GraphQLInputType itemType =
                        (GraphQLInputType) ((GraphQLList) unwrappedInputType).getWrappedType();
                List<Value> filteredValues = new ArrayList<>();
                boolean changed = false;
                for (Value<?> item : arrayValue.getValues()) {
                    Value<?> normalizedItem = normalizeArgumentValue(item, itemType);
                    if (normalizedItem == null) {
                        changed = true;
                        continue;
                    }
                    if (normalizedItem != item) {
                        changed = true;
                    }
                    filteredValues.add(normalizedItem);
                }
                return changed ? arrayValue.transform(builder -> builder.values(filteredValues)) : arrayValue;
            }
            // A non-list literal for a list type is passed through unchanged, with no item check.
            return value;
        }
        if (unwrappedInputType instanceof GraphQLEnumType enumType) {
            if (value instanceof EnumValue enumValue) {
                // Only an enum literal that names a value the enum lacks is rejected; other
                // literal kinds pass through.
                return enumType.getValue(enumValue.getName()) != null ? value : null;
            }
            return value;
        }
        if (unwrappedInputType instanceof GraphQLInputObjectType inputObjectType) {
            if (value instanceof ObjectValue objectValue) {
                return filterInputObjectLiteral(objectValue, inputObjectType);
            }
            return value;
        }
        // Scalar literals are not checked here.
        return value;
    }

    /**
     * Never returns null: unknown keys and rejected values are removed, which may leave an empty
     * object.
     */
    private ObjectValue filterInputObjectLiteral(
            ObjectValue objectValue, GraphQLInputObjectType inputObjectType) {
        List<ObjectField> filteredFields = new ArrayList<>();
        boolean changed = false;
        for (ObjectField field : objectValue.getObjectFields()) {
            GraphQLInputObjectField fieldDefinition = inputObjectType.getField(field.getName());
            if (fieldDefinition == null) {
                log.debug("Removing unknown value child \"{}\"", field.getName());
                changed = true;
                continue;
            }
            Value<?> normalizedValue = normalizeArgumentValue(field.getValue(), fieldDefinition.getType());
            if (normalizedValue == null) {
                log.debug(
                        "Removing value child \"{}\" due to incompatible or rejected literal value",
                        field.getName());
                changed = true;
                continue;
            }
            if (normalizedValue != field.getValue()) {
                changed = true;
                filteredFields.add(field.transform(builder -> builder.value(normalizedValue)));
            } else {
                filteredFields.add(field);
            }
        }
        return changed ? objectValue.transform(builder -> builder.objectFields(filteredFields)) : objectValue;
    }

    private boolean expectsNonNull(GraphQLInputType inputType) {
        return inputType instanceof GraphQLNonNull;
    }

    /**
     * Strips any number of non-null wrappers and leaves lists in place.
     */
    private GraphQLInputType unwrapNullable(GraphQLInputType inputType) {
        GraphQLInputType current = inputType;
        while (current instanceof GraphQLNonNull) {
            current = (GraphQLInputType) ((GraphQLNonNull) current).getWrappedType();
        }
        return current;
    }
}
