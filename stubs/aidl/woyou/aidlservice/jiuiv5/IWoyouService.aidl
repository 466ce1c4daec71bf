package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import woyou.aidlservice.jiuiv5.ICallback;

// Stand-in for the Sunmi printer service's interface: only the members that SunmiReceiptPrinter
// calls, written from that caller. The device's printer service implements the real one.
interface IWoyouService {
    void printerInit(in ICallback callback);
    void setAlignment(int alignment, in ICallback callback);
    void setFontSize(float fontSize, in ICallback callback);
    void printText(String text, in ICallback callback);
    void printBitmap(in Bitmap bitmap, in ICallback callback);
    void lineWrap(int lines, in ICallback callback);
    void sendRAWData(in byte[] data, in ICallback callback);
}
