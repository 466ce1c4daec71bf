// Stand-in for the Sunmi printer service's callback interface: only the members that
// SunmiReceiptPrinter implements, written from that caller.
package woyou.aidlservice.jiuiv5;

interface ICallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
    void onRaiseException(int code, String msg);
    void onPrintResult(int code, String msg);
}
