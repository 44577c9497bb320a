/*
 * Stands in for the Weibo SDK's WeiboException: a sign-in the service refused.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
