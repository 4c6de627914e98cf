/*
 * Handles a thread's uncaught exceptions by building one text report from the stack trace and the
 * device and firmware fields of Build. It then starts ErrorActivity with that report as the
 * "error" extra and ends the process. The Activity given to the constructor is the context used to
 * launch the error screen, and it stays referenced for as long as the handler is installed.
 */
package de.quavatra.eticketinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Used only to start ErrorActivity; it is held for the handler's whole lifetime.
     */
    private final Activity myContext;
    private final String LINE_SEPARATOR = "\n";

    public ExceptionHandler(Activity context) {
        myContext = context;
    }

    /**
     * Runs on the crashing thread, and nothing after System.exit is reached.
     */
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        // Writes the full trace, including any causes, into the string buffer.
        exception.printStackTrace(new PrintWriter(stackTrace));

        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String id = Build.ID;
        String product = Build.PRODUCT;
        String sdk = Build.VERSION.SDK;
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;

        Intent intent = new Intent(myContext, ErrorActivity.class);
        String errorReport = "";
        errorReport += "************ CAUSE OF ERROR ************\n\n";
        errorReport += stackTrace.toString();
        errorReport += "\n************ DEVICE INFORMATION ***********\n";
        errorReport += "Brand: ";
        errorReport += brand;
        errorReport += LINE_SEPARATOR;
        errorReport += "Device: ";
        errorReport += device;
        errorReport += LINE_SEPARATOR;
        errorReport += "Model: ";
        errorReport += model;
        errorReport += LINE_SEPARATOR;
        errorReport += "Id: ";
        errorReport += id;
        errorReport += LINE_SEPARATOR;
        errorReport += "Product: ";
        errorReport += product;
        errorReport += LINE_SEPARATOR;
        errorReport += "\n************ FIRMWARE ************\n";
        errorReport += "SDK: ";
        errorReport += sdk;
        errorReport += LINE_SEPARATOR;
        errorReport += "Release: ";
        errorReport += release;
        errorReport += LINE_SEPARATOR;
        errorReport += "Incremental: ";
        errorReport += incremental;
        errorReport += LINE_SEPARATOR;

        // The report is passed in the intent under the key "error" for ErrorActivity to read.
        intent.putExtra("error", errorReport);
        myContext.startActivity(intent);

        // Ends the process right after the intent is sent; System.exit(10) follows in case the
        // kill has not stopped the thread yet.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
