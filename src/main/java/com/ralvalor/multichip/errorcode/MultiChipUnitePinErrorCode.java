/*
 * Integer status codes for the unified-PIN and chip operations, plus getErrorInfo, which turns a
 * code into a Chinese message. Most codes sit in two ranges, -20000..-20007 and -3002..-3007. The
 * small XKR values sit beside them, and only XKR_PASSWORD and XKR_KEY_LOCKED have their own
 * messages.
 */
package com.ralvalor.multichip.errorcode;

public class MultiChipUnitePinErrorCode {

  public static final int OK = 0;
  public static final int XKR_INVALID_PARA = -9;
  public static final int XKR_PASSWORD = -10;
  /**
   * -0x10 is -16, distinct from XKR_PASSWORD at -10, so the two switch cases in getErrorInfo don't
   * collide.
   */
  public static final int XKR_KEY_LOCKED = -0x10;
  public static final int ERROR_CONTEXT_NULL = -20000;
  public static final int ERROR_NOT_INIT = -20001;
  public static final int ERROR_INIT_FAIL = -20002;
  public static final int ERROR_PARAM = -20003;//参数错误
  public static final int ERROR_PARAM_OUT_NULL = -20004;//出参为空
  public static final int ERROR_EXCEPTION = -20005;//执行方法时异常
  public static final int ERROR_PIN_NULL = -20006;
  public static final int ERROR_PARAM_LEN = -20007;//参数长度有误
  public static final int ERROR_PARAM_USN_ERROR = -3002;//参数中的usn和统一PIN码中的不一致
  public static final int ERROR_PARAM_DYNAMIC_CODE_ERROR = -3003;//生成动态解锁码失败
  public static final int ERROR_GEN_NOW_PASSWD_FAILED = -3004;//生成动态解锁密码中的密码失败
  public static final int ERROR_GET_STATIC_CODE_FAILED = -3005;//生成静态解锁码失败
  public static final int ERROR_UNLOCK_ACTION_NOT_EQUAL_CURACTION = -3006;//当前的action和反注册的action不一致
  public static final int ERROR_VERIFY_PACKAGE_FAILED = -3007;//验签失败


  /**
   * Matches the code against the constants in a switch. Codes with no case, such as OK,
   * XKR_INVALID_PARA and ERROR_PIN_NULL, fall to the default branch. Every branch assigns a
   * message, so the result is never empty.
   */
  public static final String getErrorInfo(int code) {
    String desErrorInfo = "";
    switch (code) {
      case ERROR_CONTEXT_NULL:
        desErrorInfo = "上下文为空";
        break;
      case ERROR_NOT_INIT:
        desErrorInfo = "统一PIN码未初始化";
        break;
      case ERROR_INIT_FAIL:
        desErrorInfo = "统一PIN码初始化失败";
        break;
      case ERROR_PARAM:
        desErrorInfo = "参数错误";
        break;
      case ERROR_PARAM_OUT_NULL:
        desErrorInfo = "出参为空";
        break;
      case ERROR_EXCEPTION:
        desErrorInfo = "执行方法时异常";
        break;
      case ERROR_PARAM_LEN:
        desErrorInfo = "参数长度有误";
        break;
      case ERROR_PARAM_USN_ERROR:
        desErrorInfo = "参数中的usn和 统一PIN码中的不一致";
        break;
      case ERROR_PARAM_DYNAMIC_CODE_ERROR:
        desErrorInfo = "生成动态解锁码 失败";
        break;
      case ERROR_GEN_NOW_PASSWD_FAILED:
        desErrorInfo = "生成动态解锁码中的密码失败";
        break;
      case ERROR_GET_STATIC_CODE_FAILED:
        desErrorInfo = "生成静态解锁码失败";
        break;
      case ERROR_UNLOCK_ACTION_NOT_EQUAL_CURACTION:
        desErrorInfo = "反注册的action与已注册的action不一致";
        break;
      case ERROR_VERIFY_PACKAGE_FAILED:
        desErrorInfo = "验签失败";
        break;
      case XKR_PASSWORD:
        desErrorInfo = "安全芯片PIN码错误,剩余重试次数为0";
        break;
      case XKR_KEY_LOCKED:
        desErrorInfo = "安全芯片已锁死";
        break;
      default:
        // %08x prints the int as eight hex digits in two's complement, so -9 gives
        // "默认错误[fffffff7]" and 0 gives "默认错误[00000000]".
        desErrorInfo = "默认错误[" + String.format("%08x", code) + "]";
        break;
    }
    return desErrorInfo;
  }
}
