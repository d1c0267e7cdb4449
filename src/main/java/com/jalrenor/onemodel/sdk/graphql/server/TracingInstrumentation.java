/*
 * Logs GraphQL execution through slf4j and tags log lines with the current field path in the MDC.
 * beginExecution logs the query and its variables, and once the whole execution finishes, the
 * response and its errors. beginExecuteOperation logs the operation name. beginFieldFetching logs
 * root fields, puts a shortened path into the MDC and returns a context that puts back the earlier
 * entry when the field completes. The MDC is thread-local, so the entry is visible to log calls on
 * the thread that began the fetch.
 */
package com.jalrenor.onemodel.sdk.graphql.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQLError;
import graphql.execution.ExecutionContext;
import graphql.execution.ExecutionStepInfo;
import graphql.execution.ResultPath;
import graphql.execution.instrumentation.FieldFetchingInstrumentationContext;
import graphql.execution.instrumentation.Instrumentation;
import graphql.execution.instrumentation.InstrumentationContext;
import graphql.execution.instrumentation.InstrumentationState;
import graphql.execution.instrumentation.SimpleInstrumentationContext;
import graphql.execution.instrumentation.parameters.InstrumentationExecuteOperationParameters;
import graphql.execution.instrumentation.parameters.InstrumentationExecutionParameters;
import graphql.execution.instrumentation.parameters.InstrumentationFieldFetchParameters;
import graphql.schema.GraphQLObjectType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Trace all GraphQL activity using an slf4j logger.
 *
 * <p>
 * level <strong>Trace</strong>:
 * <code><ul><li>Incoming query and its variables</li></ul></code>
 * <code><ul><li>Each GraphQL field fetch begin, dispatch and end (Field Path)</li></ul></code>
 * <code><ul><li>Outgoing response</li></ul></code>
 * </p>
 * <p>
 * level <strong>Debug</strong>:
 * <code><ul><li>Query operation name</li></ul></code>
 * <code><ul><li>Each root field fetch (Object Type)</li></ul></code>
 * </p>
 * <p>
 * level <strong>Info</strong>:
 * <code><ul><li>Response errors</li></ul></code>
 * </p>
 * The current field path is kept in the MDC entry {@code gql-field} while the field is fetched.
 */
public final class TracingInstrumentation implements Instrumentation {

  /**
   * Shared by all instances and only used to write values as JSON for trace output.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final String GQL_FIELD_MDC_NAME = "gql-field";
  /**
   * Every message goes to this logger, and each expensive message is guarded by a level check.
   */
  private final Logger log;

  /**
   * Logs via this class's name.
   */
  public TracingInstrumentation() {
    this(LoggerFactory.getLogger(TracingInstrumentation.class));
  }

  /**
   * Logs via the provided logger.
   *
   * @param log slf4j logger (non-null)
   */
  public TracingInstrumentation(Logger log) {
    // A null logger is rejected here, so no later call needs to check for it.
    this.log = Objects.requireNonNull(log, "log");
  }

  @Override
  public InstrumentationContext<ExecutionResult> beginExecution(
                                                                InstrumentationExecutionParameters parameters,
                                                                InstrumentationState state) {

    ExecutionInput input = parameters.getExecutionInput();

    // The guard avoids JSON-serializing every variable when trace output is off.
    if (log.isTraceEnabled()) {
      log.trace("GraphQL Server: query: {}", input.getQuery());
      Map<String, Object> variables = input.getVariables();
      for (Map.Entry<String, Object> e : variables.entrySet()) {
        log.trace("GraphQL Server: variable {} = {}", e.getKey(), stringify(e.getValue()));
      }
    }

    // The callback runs once when the whole execution completes.
    return SimpleInstrumentationContext.whenCompleted(
                                                      (result, throwable) -> {
                                                        // A failed execution or a null result logs nothing,
                                                        // not even errors.
                                                        if (throwable != null || result == null) {
                                                          return;
                                                        }
                                                        if (log.isTraceEnabled()) {
                                                          log.trace("GraphQL Server: response: {}", stringifyExecutionResult(result));
                                                        }
                                                        // One info line per error; errors without a path,
                                                        // such as validation errors, print an empty
                                                        // location.
                                                        if (log.isInfoEnabled()) {
                                                          for (GraphQLError err : result.getErrors()) {
                                                            log.info("GraphQL Server: response: error: \"{}\" at {}", safeMessage(err), formatErrorPath(err));
                                                          }
                                                        }
                                                      });
  }

  @Override
  public InstrumentationContext<ExecutionResult> beginExecuteOperation(
                                                                       InstrumentationExecuteOperationParameters parameters,
                                                                       InstrumentationState state) {

    ExecutionContext ec = parameters.getExecutionContext();
    String opName = ec.getExecutionInput().getOperationName();
    // An anonymous operation has a null name and is logged as an empty string.
    log.debug("GraphQL Server: operation \"{}\"", opName != null ? opName : "");
    return SimpleInstrumentationContext.noOp();
  }

  @Override
  public FieldFetchingInstrumentationContext beginFieldFetching(
                                                                InstrumentationFieldFetchParameters parameters,
                                                                InstrumentationState state) {

    ExecutionStepInfo stepInfo = parameters.getExecutionStepInfo();
    ResultPath path = stepInfo.getPath();
    // The path is shortened before use, so both the MDC value and the trace lines carry at most 33
    // characters.
    String pathLabel = keepLast30CharsMax(path.toString());

    // Logs the parent object type name, such as the query root type, rather than the field name.
    if (isRootField(path)) {
      GraphQLObjectType objectType = stepInfo.getObjectType();
      log.debug("GraphQL Server: root field \"{}\"", objectType != null ? objectType.getName() : "?");
    }

    // Saving the outer value lets nested field fetches on this thread put it back when they
    // finish.
    String previousGqlField = MDC.get(GQL_FIELD_MDC_NAME);

    MDC.put(GQL_FIELD_MDC_NAME, pathLabel);

    if (log.isTraceEnabled()) {
      log.trace("GraphQL Server: field begin: {}", pathLabel);
    }

    return new FieldFetchingInstrumentationContext() {

      @Override
      public void onDispatched() {
        if (log.isTraceEnabled()) {
          log.trace("GraphQL Server: field dispatched: {}", pathLabel);
        }
      }

      @Override
      public void onCompleted(@Nullable Object result, @Nullable Throwable t) {
        try {
          if (log.isTraceEnabled()) {
            // With two placeholders filled, slf4j treats the trailing Throwable as the exception
            // and prints its stack trace; a null t adds nothing.
            log.trace("GraphQL Server: field end: {}={}", pathLabel, result, t);
          }
        } finally {
          // The finally block restores the MDC even if the trace call throws.
          restoreMdcGqlField(previousGqlField);
        }
      }
    };
  }

  /**
   * getKeysOnly drops list indexes, so a single remaining key means a top-level field.
   */
  private static boolean isRootField(ResultPath path) {
    List<String> keys = path.getKeysOnly();
    return (keys != null) && (keys.size() == 1);
  }

  /**
   * Removing the key when there was no earlier value keeps a stale path from leaking into later
   * logs on the thread.
   */
  private static void restoreMdcGqlField(String previous) {
    if (previous != null) {
      MDC.put(GQL_FIELD_MDC_NAME, previous);
    } else {
      MDC.remove(GQL_FIELD_MDC_NAME);
    }
  }

  private static String safeMessage(GraphQLError err) {
    String m = err.getMessage();
    return m != null ? m : "";
  }

  private static String formatErrorPath(GraphQLError err) {
    List<Object> path = err.getPath();
    return path != null && !path.isEmpty() ? path.toString() : "";
  }

  /**
   * Truncate too long field paths for the MDC entry.
   * The last 30 symbols of the string are displayed along with prefix "..."
   */
  static String keepLast30CharsMax(String path) {
    // Example: a 40-character path becomes "..." plus its last 30 characters, 33 in all; a path of
    // exactly 30 is returned unchanged.
    if (path.length() <= 30) {
      return path;
    }
    return "..." + path.substring(path.length() - 30);
  }

  private static String stringify(Object value) {
    try {
      // If Jackson cannot write the value, the plain toString form is logged instead of failing
      // the request.
      return OBJECT_MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      return String.valueOf(value);
    }
  }

  private static String stringifyExecutionResult(ExecutionResult result) {
    try {
      // toSpecification gives the spec-shaped map with data, errors and extensions keys, which is
      // what gets written as JSON.
      return OBJECT_MAPPER.writeValueAsString(result.toSpecification());
    } catch (JsonProcessingException e) {
      return String.valueOf(result);
    }
  }
}
