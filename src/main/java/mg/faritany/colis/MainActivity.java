/*
 * Registers ReceiptPrinterPlugin with the Capacitor bridge before super.onCreate, which is where
 * the registered plugins are loaded.
 */
package mg.faritany.colis;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ReceiptPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
