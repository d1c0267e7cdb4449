/*
 * Builds a runnable federated GraphQL service over a fixed in-memory map of three packages, and
 * the SDK tests run their queries against it. The constructor makes one WiringConfigurer for two
 * jobs: it first fills the runtime wiring, then the GraphQL builder. Between those steps it binds
 * the Query fetchers and registers the Package entity lookup and its type mapping. SchemaFactory
 * merges all of these with the parsed SDL into one schema. That schema feeds both the GraphQL
 * engine and the CompatibilityFilter, so it must exist before either is built. Every query goes
 * through execute, which hands it to the CompatibilityFilterExecutor.
 */
package com.jalrenor.onemodel.sdk.graphql.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.onemodel.sdk.graphql.errors.ErrorCode;
import com.jalrenor.onemodel.sdk.graphql.middlewares.compatibility.CompatibilityFilter;
import com.jalrenor.onemodel.sdk.graphql.middlewares.compatibility.CompatibilityFilterExecutor;
import com.jalrenor.onemodel.sdk.graphql.parsers.QueryParser;
import com.jalrenor.onemodel.sdk.graphql.schema.types.PackageType;
import com.jalrenor.onemodel.sdk.graphql.schema.types.PageInfo;
import com.jalrenor.onemodel.sdk.graphql.schema.types.SortOrderDirection;
import com.jalrenor.onemodel.sdk.graphql.server.FederationDataFetcher;
import com.jalrenor.onemodel.sdk.graphql.server.FederationTypeResolver;
import com.jalrenor.onemodel.sdk.graphql.server.SchemaFactory;
import com.jalrenor.onemodel.sdk.graphql.server.WiringConfigurer;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.NaturalEnumValuesProvider;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaParser;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A small federated "packages" service joined from the SDK's classes as a calling service joins
 * them. Run it with a query as its only argument; it prints the result as JSON.
 */
public final class PackagesService {

    public static final String SDL = """
            scalar Date
            scalar BigInt
            scalar PackageType
            scalar Sha256

            directive @owner(team: String!) on OBJECT | FIELD_DEFINITION
            directive @experimental on OBJECT | FIELD_DEFINITION | ENUM | INPUT_OBJECT
            directive @dateFormat(format: DateFormat) on FIELD

            enum DateFormat { ISO8601 ISO8601_DATE_ONLY DD_MMM_YYYY }
            enum SortOrderDirection { ASC DESC }

            type PageInfo {
              hasNextPage: Boolean!
              hasPreviousPage: Boolean!
              startCursor: String
              endCursor: String
            }

            type Package @key(fields: "id") @owner(team: "packages") {
              id: ID!
              name: String!
              type: PackageType!
              size: BigInt!
              created: Date!
              sha256: Sha256!
            }

            type PackageList {
              items: [Package!]!
              pageInfo: PageInfo!
            }

            type Query {
              packages(order: SortOrderDirection = ASC): PackageList!
              package(id: ID!): Package
              newest: Package @experimental
            }
            """;

    /**
     * The stored shape that the fetchers return for Package. Its component names match the Package
     * fields in the SDL, so those fields are answered from the record without their own fetchers.
     */
    public record StoredPackage(String id, String name, PackageType type, long size, OffsetDateTime created, String sha256) {}

    /**
     * Map.of gives no fixed iteration order, so every list here comes out of sorted(). Sorted by
     * created, the order is p3 (2023), p1 (2024), p2 (2025). p1's size is 2^53 + 1, which a double
     * cannot hold exactly. p3 uses a package type string outside the known constants.
     */
    public static final Map<String, StoredPackage> PACKAGES = Map.of(
            "p1", new StoredPackage("p1", "left-pad", PackageType.NPM, 9_007_199_254_740_993L,
                    OffsetDateTime.of(2024, 3, 5, 10, 15, 30, 0, ZoneOffset.UTC), "9f86d081884c7d65"),
            "p2", new StoredPackage("p2", "requests", PackageType.PYPI, 1_024L,
                    OffsetDateTime.of(2025, 11, 20, 8, 0, 0, 0, ZoneOffset.ofHours(2)), "60303ae22b998861"),
            "p3", new StoredPackage("p3", "alamofire", PackageType.of("cocoapods"), 52_000L,
                    OffsetDateTime.of(2023, 1, 9, 23, 59, 59, 0, ZoneOffset.UTC), "fd61a03af4f77d87"));

    /**
     * These three are public so that tests can run their own ExecutionInput through executor and
     * graphQL, and build filters from the schema.
     */
    public final GraphQLSchema schema;
    public final GraphQL graphQL;
    public final CompatibilityFilterExecutor executor;

    /**
     * The order of steps matters. SDK wiring goes in before the Query fetchers, and the schema
     * must be built before the GraphQL builder and the CompatibilityFilter, which both take it.
     */
    public PackagesService() {
        WiringConfigurer configurer = new WiringConfigurer();
        RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring();
        configurer.configureRuntimeWiring(wiring);
        // NaturalEnumValuesProvider maps each enum name to the Java constant. The order argument
        // therefore arrives as a SortOrderDirection that sorted() can compare directly. newest
        // takes the first of the DESC list, which is p2 ("requests").
        wiring.type("SortOrderDirection", type -> type.enumValues(new NaturalEnumValuesProvider<>(SortOrderDirection.class)))
                .type("Query", type -> type
                        .dataFetcher("packages", PackagesService::packages)
                        .dataFetcher("package", PackagesService::packageById)
                        .dataFetcher("newest", env -> sorted(SortOrderDirection.DESC).get(0)));

        // The Package entity lookup is PACKAGES::get, so a representation whose id is not in the
        // map gives null for that entity.
        FederationDataFetcher entities = new FederationDataFetcher();
        entities.register("Package", FederationDataFetcher.singleKeyFetcher(PACKAGES::get));
        // This maps StoredPackage objects back to the Package type, so entity results can report
        // __typename Package.
        FederationTypeResolver types = new FederationTypeResolver();
        types.register(StoredPackage.class, "Package");
        // The schema joins the parsed SDL and the wiring with the federation fetcher and type
        // resolver. Queries such as _service and _entities are answered through it.
        schema = new SchemaFactory(entities, types).create(new SchemaParser().parse(SDL), wiring.build());

        GraphQL.Builder builder = GraphQL.newGraphQL(schema);
        // The same configurer that filled the wiring now configures the engine, after the schema
        // exists and before build().
        configurer.configureGraphQl(builder);
        graphQL = builder.build();
        // With a token limit of 0, the parser accepts the queries used here. A small positive
        // limit, such as 5 in the parser tests, rejects them instead.
        executor = new CompatibilityFilterExecutor(new CompatibilityFilter(schema), new QueryParser(0));
    }

    public ExecutionResult execute(String query) {
        // false leaves the compatibility step enabled. The executor tests pass true to skip it.
        return executor.execute(graphQL, ExecutionInput.newExecutionInput(query).build(), false);
    }

    /**
     * Any order other than DESC, null included, sorts ascending by created. toList returns an
     * unmodifiable list.
     */
    private static List<StoredPackage> sorted(SortOrderDirection order) {
        Comparator<StoredPackage> byCreated = Comparator.comparing(StoredPackage::created);
        return PACKAGES.values().stream()
                .sorted(order == SortOrderDirection.DESC ? byCreated.reversed() : byCreated)
                .toList();
    }

    /**
     * Cursors are the first and last item ids, and both page flags are false because the whole map
     * is returned as one page. For ASC, startCursor is p3 and endCursor is p2. get(0) relies on
     * the map never being empty.
     */
    private static Map<String, Object> packages(DataFetchingEnvironment env) {
        List<StoredPackage> items = sorted(env.getArgument("order"));
        PageInfo pageInfo = new PageInfo(false, false, items.get(0).id(), items.get(items.size() - 1).id());
        return Map.of("items", items, "pageInfo", pageInfo);
    }

    /**
     * An unknown id returns a result with no data and one error. The error carries the path from
     * env and the code NOT_FOUND in its extensions, and the nullable package field then resolves
     * to null. For id p9 the message reads "package p9 not found".
     */
    private static DataFetcherResult<StoredPackage> packageById(DataFetchingEnvironment env) {
        String id = env.getArgument("id");
        StoredPackage found = PACKAGES.get(id);
        if (found != null) {
            return DataFetcherResult.<StoredPackage>newResult().data(found).build();
        }
        return DataFetcherResult.<StoredPackage>newResult()
                .error(GraphqlErrorBuilder.newError(env)
                        .message("package %s not found", id)
                        .extensions(Map.of("code", ErrorCode.NOT_FOUND))
                        .build())
                .build();
    }

    public static void main(String[] args) throws Exception {
        // args[0] must hold the query text. Without an argument, the array access throws before
        // anything runs.
        ExecutionResult result = new PackagesService().execute(args[0]);
        // toSpecification gives the response map of data and errors, which Jackson prints as
        // indented JSON.
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(result.toSpecification()));
    }
}
