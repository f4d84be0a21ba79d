package com.tallevo.ble2;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LockActionResult {
    public final String result;
    public String errorString;

    /**
     * Both annotations use SOURCE retention, so they are only checked while compiling and any
     * string is accepted at runtime.
     */
    LockActionResult(@ResultType String result, @ErrorString String errorString) {
        this.result = result;
        this.errorString = errorString;
    }

    /**
     * SUCCESS_NO_ISSUES logs as "Success". Calibration and failure results log the error string
     * when it is non-empty, otherwise the result code. Any other value logs the result code.
     */
    public String getStringForLogging() {
        switch (result) {
            case ResultType.SUCCESS_NO_ISSUES:
                return "Success";

            case ResultType.SUCCESS_NEEDS_CALIBRATION:
            case ResultType.FAILED:
                if (!TextUtils.isEmpty(errorString)) {
                    return errorString;
                } else {
                    return result;
                }
            default:
                return result;
        }
    }

    @Override
    public String toString() {
        // Replace a null errorString with "", otherwise the text will literally print "null"
        if (errorString == null) {
            // This overwrites the field, so errorString stays "" after the first call.
            // TextUtils.isEmpty treats "" the same as null.
            errorString = "";
        }
        return result + " " + errorString;
    }

    /**
     * Kept in source only, so the constants cannot be read back through reflection.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultType {
        /**
         * Lock method and lock status looked just like you expected.
         */
        String SUCCESS_NO_ISSUES = "SUCCESS_NO_ISSUES";
        /**
         * The action was a success. The lock will need to be calibrated before other commands will work
         */
        String SUCCESS_NEEDS_CALIBRATION = "SUCCESS_NEEDS_CALIBRATION";
        /**
         * One of multiple things could have failed. Lock method was not executed at all, or
         * the method was executed and lock status returned an unexpected result (either it was in
         * a weird state, or jammed)
         */
        String FAILED = "FAILED";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorString {
        /**
         * the command failed to return success in the allotted time
         */
        String TIMEOUT = "TIMEOUT";
        /**
         * the command returned success, but a lock status couldn't be obtained
         */
        String NO_LOCK_STATUS_ERROR = "NO_LOCK_STATUS_ERROR";
        /**
         * the operate command did not finish with a non-error response
         */
        String NO_OPERATE_COMMAND_RESPONSE_ERROR = "NO_OPERATE_COMMAND_RESPONSE_ERROR";
        /**
         * Something not really known
         */
        String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    }


    /**
     * A callback for when the lock action result is returned.
     */
    public interface ResultCallback {
        void onLockActionResult(LockAction action, LockActionResult lockActionResult);
    }
}
