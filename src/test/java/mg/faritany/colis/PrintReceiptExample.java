/*
 * Runs one print call end to end under Robolectric, without assertions. It reads a PDF from disk
 * and encodes it as Base64 the way the web layer would send it. It then calls printPdf through the
 * activity's plugin routing and reports whether the call resolved or was rejected. Last, it lists
 * each job ShadowPrintManager captured, with its name, paper size and byte count.
 */
package mg.faritany.colis;

import android.print.PrintAttributes;
import android.util.Base64;

import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app and does the web layer's part for one print call:
// mvn -q test -Dtest=PrintReceiptExample -Dpdf=FILE -DfileName=NAME -DwidthMm=W -DheightMm=H
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptExample {
    @Test
    public void printReceipt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Paths.get throws a NullPointerException when -Dpdf is not set, so that property is the
        // one required argument.
        byte[] pdf = Files.readAllBytes(Paths.get(System.getProperty("pdf")));
        // putOpt drops null values, and Integer.getInteger gives null for an unset or non-numeric
        // property, so a missing fileName, widthMm or heightMm leaves its key out of the options
        // entirely instead of sending null.
        PluginCall call = new PluginCall(new JSONObject()
            .put("base64", Base64.encodeToString(pdf, Base64.NO_WRAP))
            .putOpt("fileName", System.getProperty("fileName"))
            .putOpt("widthMm", Integer.getInteger("widthMm"))
            .putOpt("heightMm", Integer.getInteger("heightMm")));
        activity.callPlugin("ReceiptPrinter", "printPdf", call);
        System.out.println(call.getRejection() != null ? "Rejected: " + call.getRejection() : "Resolved: " + call.getResult());
        // printed is a static list, so it holds every job captured in this JVM, not only the jobs
        // from this call.
        for (ShadowPrintManager.PrintedJob job : ShadowPrintManager.printed) {
            // Sizes are in mils, thousandths of an inch, so an 80 mm width prints as 3150 (80 /
            // 25.4 × 1000 = 3149.6).
            PrintAttributes.MediaSize size = job.attributes().getMediaSize();
            System.out.println("Printed \"" + job.name() + "\" on " + size.getWidthMils() + " x " + size.getHeightMils()
                + " mils: " + job.bytes().length + " bytes");
        }
    }
}
