/*
 * Prints one string on the device printer: the shared Printer instance is re-initialised with the
 * callback and context, cleared, set to font size 20 and then printed.
 */
package com.common;

import android.content.Context;

import com.bw.spdev.PosDevCallBackController;
import com.bw.spdev.Printer;

public class DeviceUtils {

    public static void doPrintString(Context context, PosDevCallBackController callBack, String printStr) {
        Printer printer = Printer.getInstance();
        printer.Init(callBack, context);
        printer.SetStep(1000);
        printer.ClearPrintData();
        printer.SetFontSize(20);
        printer.AddString(printStr);
        printer.Print();
    }

}
