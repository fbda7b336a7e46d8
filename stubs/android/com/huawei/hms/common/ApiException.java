// Stand-in for ApiException of the Huawei HMS SDK (com.huawei.hms.common), which Maven Central does not serve: what
// a failed HMS request throws.
package com.huawei.hms.common;

/**
 * No status code, unlike the HMS ApiException with its getStatusCode.
 */
public class ApiException extends Exception {
}
