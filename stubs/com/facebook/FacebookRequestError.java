// Stand-in for the Facebook SDK's FacebookRequestError: the error of a stand-in Graph request
// (see GraphRequest; no Facebook app exists here).
package com.facebook;

public final class FacebookRequestError {

    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + mErrorCode + ", errorType: " + mErrorType
                + ", errorMessage: " + mErrorMessage + "}";
    }
}
