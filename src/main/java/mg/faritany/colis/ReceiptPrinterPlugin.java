/*
 * Takes a Base64 PDF and a paper size in millimetres from the web layer, validates both, writes
 * the bytes to the app cache and sends that file to the Android print framework. The print job is
 * set up with a media size built from the given dimensions, zero margins and monochrome output.
 * The nested adapter streams the cached file to the printer and deletes it in onFinish; failure
 * paths after the file is written delete it directly. The call resolves with the job id as soon as
 * the job exists, not when printing ends.
 */
package mg.faritany.colis;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "ReceiptPrinter")
public class ReceiptPrinterPlugin extends Plugin {
    /**
     * Limit of 20 MiB on the decoded bytes, checked only after the whole string has been decoded.
     */
    private static final int MAX_PDF_BYTES = 20 * 1024 * 1024;

    @PluginMethod
    public void printPdf(PluginCall call) {
        String base64 = call.getString("base64");
        // The name falls back to this default when fileName is absent.
        String requestedName = call.getString("fileName", "recu.pdf");
        Integer widthMm = call.getInt("widthMm");
        Integer heightMm = call.getInt("heightMm");

        if (base64 == null || base64.isEmpty()) {
            call.reject("Le contenu PDF est manquant.");
            return;
        }

        // Both dimensions are required as positive integers in millimetres; a missing or zero
        // value rejects the call.
        if (widthMm == null || heightMm == null || widthMm < 1 || heightMm < 1) {
            call.reject("Le format papier est invalide.");
            return;
        }

        byte[] pdfBytes;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is reported to
            // the caller below.
            pdfBytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("Le contenu PDF n’est pas un Base64 valide.", error);
            return;
        }

        if (pdfBytes.length == 0 || pdfBytes.length > MAX_PDF_BYTES) {
            call.reject("La taille du PDF est invalide ou trop importante.");
            return;
        }

        // Each character that is not a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "reçu 12.PDF" turns into "re_u_12.PDF". The case-insensitive check then
        // keeps its existing extension.
        String normalizedName = requestedName.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!normalizedName.toLowerCase().endsWith(".pdf")) {
            normalizedName += ".pdf";
        }
        // A separate variable is needed because normalizedName is reassigned, and the lambda can
        // only capture an effectively final value.
        String safeName = normalizedName;

        // The millisecond timestamp keeps repeated prints with the same name from overwriting each
        // other in the cache.
        File printFile = new File(getContext().getCacheDir(), "print-" + System.currentTimeMillis() + "-" + safeName);
        try (FileOutputStream output = new FileOutputStream(printFile)) {
            output.write(pdfBytes);
            output.flush();
        } catch (IOException error) {
            call.reject("Impossible de préparer le fichier PDF pour l’impression.", error);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            printFile.delete();
            call.reject("L’activité Android n’est pas disponible.");
            return;
        }

        // Page size in thousandths of an inch
        int pageWidthMils = Math.round((widthMm * 1000f) / 25.4f);
        // Both sides use the same conversion; for example, 80 mm gives 80000 / 25.4 ≈ 3149.6,
        // which rounds to 3150 mils.
        int pageHeightMils = Math.round((heightMm * 1000f) / 25.4f);
        // The trailing .pdf, in any case, is removed only from the label shown for the job.
        String jobName = "Colis Faritany — " + safeName.replaceFirst("(?i)\\.pdf$", "");

        // From here on the work runs on the UI thread, so printPdf returns before the call is
        // settled, and the lambda must resolve or reject it on every path.
        activity.runOnUiThread(() -> {
            try {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    printFile.delete();
                    call.reject("Le service d’impression Android n’est pas disponible.");
                    return;
                }

                // The id is derived from the size in mils, so equal paper sizes produce the same
                // media id; the file name is used as the label.
                PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize(
                    "colis_" + pageWidthMils + "x" + pageHeightMils,
                    safeName,
                    pageWidthMils,
                    pageHeightMils
                );
                // These are only the starting attributes offered to the system print flow.
                PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .setResolution(new PrintAttributes.Resolution("receipt", "Imprimante", 300, 300))
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                    .build();

                // The adapter takes over the cache file from here and deletes it when the
                // framework calls onFinish.
                PrintJob job = printManager.print(jobName, new ReceiptPdfAdapter(printFile), attributes);
                if (job == null) {
                    printFile.delete();
                    call.reject("Android n’a pas pu créer le travail d’impression.");
                    return;
                }

                JSObject result = new JSObject();
                // This id only identifies the job; it says nothing about whether printing
                // succeeded.
                result.put("jobId", job.getId().toString());
                call.resolve(result);
            } catch (Exception printError) {
                printFile.delete();
                call.reject("Impossible d’ouvrir le service d’impression Android.", printError);
            }
        });
    }

    /**
     * Serves an already-rendered PDF byte for byte, so layout only reports metadata and never
     * reflows the content.
     */
    private static final class ReceiptPdfAdapter extends PrintDocumentAdapter {
        private final File pdfFile;

        ReceiptPdfAdapter(File pdfFile) {
            this.pdfFile = pdfFile;
        }

        @Override
        public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata
        ) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfFile.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
            // Layout counts as changed on the first pass or when the attributes differ, which
            // makes the framework ask for a new write. The page count is always declared as 1,
            // whatever the PDF contains.
            callback.onLayoutFinished(info, oldAttributes == null || !newAttributes.equals(oldAttributes));
        }

        @Override
        public void onWrite(
            PageRange[] pages,
            ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback
        ) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            // Page ranges are zero-based, so the file is written only if some range covers page 0.
            boolean firstPageRequested = false;
            if (pages != null) {
                for (PageRange page : pages) {
                    if (page.getStart() <= 0 && page.getEnd() >= 0) {
                        firstPageRequested = true;
                        break;
                    }
                }
            }
            if (!firstPageRequested) {
                // When page 0 is not requested, an empty written range is reported and nothing is
                // copied.
                callback.onWriteFinished(new PageRange[0]);
                return;
            }

            try (
                InputStream input = new FileInputStream(pdfFile);
                OutputStream output = new FileOutputStream(destination.getFileDescriptor())
            ) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    // Cancellation is checked between 8 KB chunks, so a cancelled job can leave a
                    // partly written destination.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
                // The whole file is copied whatever ranges were asked for, so it is reported as
                // all pages.
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (IOException error) {
                // Some IOExceptions carry no message, so a fixed text is used in that case.
                callback.onWriteFailed(error.getMessage() == null ? "Échec de lecture du PDF." : error.getMessage());
            }
        }

        @Override
        public void onFinish() {
            // Runs once the framework has finished with the adapter, which removes the cached PDF.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            super.onFinish();
        }
    }
}
