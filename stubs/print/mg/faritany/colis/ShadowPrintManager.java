// Stand-in for Android's print spooler and a printer, which Robolectric lacks: a shadow of PrintManager
// that drives each job's adapter as the print framework does and keeps what the job printed.
package mg.faritany.colis;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static final List<PrintedJob> printed = new ArrayList<>();

    @RealObject
    private PrintManager realManager;

    public record PrintedJob(String name, PrintAttributes attributes, byte[] bytes) {}

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes)
        throws IOException {
        File output = File.createTempFile("printed", ".pdf");
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onStart();
            // Here layout and write run synchronously inside print, writing all pages, and a
            // layout that fails or is cancelled ends silently. Android's print framework runs
            // these steps later and asynchronously, driven by its print dialog.
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    PageRange[] pages = { PageRange.ALL_PAGES };
                    adapter.onWrite(pages, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
                }
            }, new Bundle());
        }
        adapter.onFinish();
        printed.add(new PrintedJob(printJobName, attributes, Files.readAllBytes(output.toPath())));
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        return ReflectionHelpers.callConstructor(PrintJob.class,
            ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }
}
