/*
 * Checks SrPagoTP's stored settings: the default device name, the fallback to a stored Bluetooth
 * address, and the clearing of credentials.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sr.pago.sdk.object.Global;

public class FacadeTest extends SdkTest {
    @Test
    public void deviceNameDefaultsOnceAndIsWrittenBack() {
        // The tests make this call before reading the device name or id; afterwards the default
        // name is both returned and saved under key_terminal_name.
        srPago.isReaderPaired(context);
        assertEquals("terminal_srpago_1", srPago.getDeviceName());
        assertEquals("terminal_srpago_1", Global.getStringKey(context, "key_terminal_name"));
        // An empty name is ignored and the earlier one kept.
        srPago.setDeviceName("");
        assertEquals("terminal_srpago_1", srPago.getDeviceName());
        srPago.setDeviceName("caja 2");
        assertEquals("caja 2", srPago.getDeviceName());
    }

    @Test
    public void readerMacFallsBackToTheStoredAddress() {
        Global.setStringKey(context, "bluetooth_address", "00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", srPago.getReaderMAC(context));
        srPago.setBluetoothAddress("AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", srPago.getReaderMAC(context));
    }

    @Test
    public void clearCredentialsWipesTheStoredKeys() {
        srPago.isReaderPaired(context);
        srPago.setDeviceId("device-7");
        SrPagoTP.clearCredentials(context);
        // After clearing, getDeviceId gives pxlNull rather than the id set above.
        assertEquals("pxlNull", srPago.getDeviceId());
    }
}
