// Stand-in for an IronSource error.
package com.ironsource.mediationsdk.logger;

/**
 * There are no getters, unlike the SDK's getErrorCode and getErrorMessage.
 */
public class IronSourceError {
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
