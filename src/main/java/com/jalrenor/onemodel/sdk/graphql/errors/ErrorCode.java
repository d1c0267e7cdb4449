/*
 * String codes that sort errors into not-found, invalid-input, access-denied and internal-failure
 * cases.
 */
package com.jalrenor.onemodel.sdk.graphql.errors;

/** Error code constants. */
public final class ErrorCode {
  public static final String NOT_FOUND = "NOT_FOUND";
  public static final String INVALID_INPUT = "INVALID_INPUT";
  public static final String ACCESS_DENIED = "ACCESS_DENIED";
  public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

  private ErrorCode() {}
}
