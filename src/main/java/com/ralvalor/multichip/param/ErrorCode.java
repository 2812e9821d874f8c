/*
 * Holds one status code constant, RET_NO_POWER, with the value -101.
 */
package com.ralvalor.multichip.param;

public class ErrorCode {
    public static final int RET_NO_POWER = -101;
}
