/*
 * Stand-in for the POS device SDK's callback base (com.bw.spdev.PosDevCallBackController). No
 * registry serves that SDK. The device reports printer status through onPrinterPrint; the app
 * extends this class and overrides it (PayTimerActivity.PrinterCallCack). Nothing in the build
 * prints through this device, so the stand-in is only the callback base.
 */
package com.bw.spdev;

public class PosDevCallBackController {

    /**
     * Called with the printer's status after a print job (0 = printed). Returns 0 when the status
     * was taken.
     */
    public int onPrinterPrint(int status) {
        return 0;
    }
}
