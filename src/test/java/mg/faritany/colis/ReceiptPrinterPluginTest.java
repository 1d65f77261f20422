/*
 * Exercises ReceiptPrinterPlugin through the same routing the app uses. Each test builds
 * MainActivity under Robolectric, whose onCreate registers the plugin, then sends printPdf calls
 * with JSON options. The tests check the call's result or its exact rejection message, the job
 * that ShadowPrintManager captured, and that the activity's cache directory is left empty. The
 * last test drives the plugin's nested ReceiptPdfAdapter class directly, reached by reflection, to
 * check its layout and write callbacks.
 */
package mg.faritany.colis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterPluginTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh activity and
     * plugin. ShadowPrintManager.printed is static and never cleared, so the tests read only its
     * last entry.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * The options go through org.json's lenient parser, which is why the tests can use unquoted
     * keys and single-quoted strings.
     */
    private PluginCall printPdf(String options) throws Exception {
        PluginCall call = new PluginCall(new JSONObject(options));
        activity.callPlugin("ReceiptPrinter", "printPdf", call);
        return call;
    }

    /**
     * list() returns bare names. The tests expect an empty list after every call, so no temporary
     * file may remain in the cache.
     */
    private List<String> cacheFiles() {
        return Arrays.asList(activity.getCacheDir().list());
    }

    @Test
    public void startedAppRoutesCallsToReceiptPrinter() throws Exception {
        // A rejection with the plugin's own missing-content message shows the call reached
        // ReceiptPrinter, rather than getting the bridge's not-registered or not-implemented
        // rejection.
        assertEquals("Le contenu PDF est manquant.", printPdf("{}").getRejection());
    }

    @Test
    public void printsReceiptWithSafeNameAndPaperSize() throws Exception {
        // The content need not be a valid PDF, because assertArrayEquals below only checks that
        // the printed bytes equal these 20000 '%' bytes.
        byte[] pdf = new byte[20000];
        Arrays.fill(pdf, (byte) '%');
        String base64 = Base64.encodeToString(pdf, Base64.NO_WRAP);
        PluginCall call = printPdf("{base64: '" + base64 + "', fileName: 'reçu 1.PDF', widthMm: 80, heightMm: 200}");

        assertNotNull(call.getResult().getString("jobId"));
        ShadowPrintManager.PrintedJob job = ShadowPrintManager.printed.get(ShadowPrintManager.printed.size() - 1);
        // The expected name shows how fileName is cleaned. 'reçu 1.PDF' loses its extension
        // regardless of case, and both the ç and the space become underscores, giving re_u_1 after
        // the prefix.
        assertEquals("Colis Faritany — re_u_1", job.name());
        // Millimetres become mils: 80 / 25.4 × 1000 = 3149.6, which rounds to 3150, and 200 mm
        // gives 7874.0, which becomes 7874.
        assertEquals(3150, job.attributes().getMediaSize().getWidthMils());
        assertEquals(7874, job.attributes().getMediaSize().getHeightMils());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.attributes().getColorMode());
        assertEquals(300, job.attributes().getResolution().getHorizontalDpi());
        assertEquals(0, job.attributes().getMinMargins().getLeftMils());
        assertArrayEquals(pdf, job.bytes());
        assertEquals(List.of(), cacheFiles());

        // getLabel(null) works because a MediaSize built with a plain string label needs no
        // PackageManager. The expected label is the file name with '.pdf' added, so 'recu' becomes
        // 'recu.pdf'.
        printPdf("{base64: '" + base64 + "', fileName: 'recu', widthMm: 80, heightMm: 200}");
        assertEquals("recu.pdf", ShadowPrintManager.printed.get(ShadowPrintManager.printed.size() - 1)
            .attributes().getMediaSize().getLabel(null));
    }

    @Test
    public void rejectsBadRequestsWithOwnMessageAndNoFileLeft() throws Exception {
        // This is 20 × 1024 × 1024 + 1 = 20,971,521 zero bytes, one past 20 MiB, which encode to
        // 27,962,028 Base64 characters.
        String tooLarge = Base64.encodeToString(new byte[20 * 1024 * 1024 + 1], Base64.NO_WRAP);
        // A missing heightMm and a zero width both count as invalid paper. 'A' is a single Base64
        // character, which carries only 6 bits and so cannot decode to a whole byte.
        String[][] cases = {
            { "{base64: 'JVBE', widthMm: 80}", "Le format papier est invalide." },
            { "{base64: 'JVBE', widthMm: 0, heightMm: 200}", "Le format papier est invalide." },
            { "{base64: 'A', widthMm: 80, heightMm: 200}", "Le contenu PDF n’est pas un Base64 valide." },
            { "{base64: '" + tooLarge + "', widthMm: 80, heightMm: 200}", "La taille du PDF est invalide ou trop importante." },
        };
        for (String[] rejected : cases) {
            assertEquals(rejected[1], printPdf(rejected[0]).getRejection());
            // The cache is checked after each rejection, including the oversized one, so no
            // rejected call may leave a temporary file behind.
            assertEquals(List.of(), cacheFiles());
        }
    }

    @Test
    public void adapterSkipsOtherPagesHonoursCancelAndKeepsUnchangedLayout() throws Exception {
        // The adapter is built directly on a one-byte file written to the cache.
        File pdf = new File(activity.getCacheDir(), "print-test.pdf");
        Files.write(pdf.toPath(), new byte[] { '%' });
        File destination = File.createTempFile("destination", ".pdf");
        // ReflectionHelpers reaches the nested class's File constructor whatever its declared
        // access.
        PrintDocumentAdapter adapter = ReflectionHelpers.callConstructor(
            Class.forName("mg.faritany.colis.ReceiptPrinterPlugin$ReceiptPdfAdapter").asSubclass(PrintDocumentAdapter.class),
            ClassParameter.from(File.class, pdf));
        // Every callback appends to answers, so the final list records both the order and the kind
        // of each response.
        List<String> answers = new ArrayList<>();
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                answers.add("layout changed " + changed);
            }

            @Override
            public void onLayoutCancelled() {
                answers.add("layout cancelled");
            }
        };
        PrintDocumentAdapter.WriteResultCallback write = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                answers.add("wrote pages " + pages.length);
            }

            @Override
            public void onWriteCancelled() {
                answers.add("write cancelled");
            }
        };
        // The first onLayout gets the same attributes as both old and new, so the expected 'layout
        // changed false' means an unchanged layout is reported as unchanged.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A7).build();
        CancellationSignal cancelled = new CancellationSignal();
        // Cancelled before use, so the last two calls must answer through their cancel callbacks
        // instead of doing any work.
        cancelled.cancel();

        try (ParcelFileDescriptor output = ParcelFileDescriptor.open(destination, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            adapter.onLayout(attributes, attributes, new CancellationSignal(), layout, null);
            // PageRange is zero-based, so (1, 1) asks only for the second page. The expected
            // 'wrote pages 0' shows that a one-page document writes nothing for it.
            adapter.onWrite(new PageRange[] { new PageRange(1, 1) }, output, new CancellationSignal(), write);
            adapter.onLayout(null, attributes, cancelled, layout, null);
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, output, cancelled, write);
        }

        assertEquals(List.of("layout changed false", "wrote pages 0", "layout cancelled", "write cancelled"), answers);
        // Neither the off-range write nor the cancelled write copies the source byte into the
        // destination.
        assertEquals(0, destination.length());
    }
}
