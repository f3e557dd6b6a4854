/*
 * Reader tests: a CardDevice is plugged in at one address and the SDK paired to the same or
 * another, then connection, reader errors, reader info, energy mode, firmware update, stored
 * pairing and the pairing screen are checked.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.srpago.sdkentities.reader.SrPagoDefinitions.EnergyMode;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Reader;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import device.CardDevice;
import sr.pago.sdk.readers.view.RegisterReaderActivity;

public class ReaderTest extends SdkTest {
    /**
     * The plugged and paired addresses are passed separately so a test can mismatch them; the
     * device gets serial SN- plus its address, firmware 1.0 and battery 80.
     */
    private CardDevice start(Reader type, String deviceAddress, String pairedAddress) {
        CardDevice device = CardDevice.plugIn(deviceAddress, "SN-" + deviceAddress, "1.0", "80");
        srPago.prepareReaderType(type);
        srPago.setBluetoothAddress(pairedAddress);
        srPago.startReader(context, events);
        return device;
    }

    @Test
    public void startReaderWithoutATypeIsRefused() {
        srPago.startReader(context, events);
        // Reported at once, as no reader type was set.
        assertEquals("readerError:INVALID_READER", events.last());
        assertFalse(srPago.isReaderConnected());
    }

    @Test
    public void bluetoothReaderConnectsOnlyAtItsAddress() {
        // Plugged in at AA:00 but paired to AA:01, so it does not connect.
        start(Reader.PAX_D180, "AA:00", "AA:01");
        assertEquals("readerError:NO_READER_CONNECTED", events.last());
        assertFalse(srPago.isReaderConnected());
        srPago.clearReaderVinculation(context);
        start(Reader.NEWLAND_ME30, "AA:02", "AA:02");
        assertTrue(srPago.isReaderConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, srPago.getReaderStateLiveData().getValue());
        srPago.stopReader();
        assertFalse(srPago.isReaderConnected());
    }

    @Test
    public void unpluggedAudioReaderIsDisconnectedAndRefusesEnergyModes() {
        // The audio reader, started with an empty paired address, refuses power saving with
        // INVALID_CMD; the QPOS Bluetooth reader in the next test accepts it.
        CardDevice device = start(Reader.BBPOS_AUDIO_READER, "audio", "");
        srPago.setEnergyMode(EnergyMode.POWER_SAVING);
        assertEquals("readerError:INVALID_CMD", events.last());
        device.unplug();
        srPago.registerAudioDisconnection();
        assertFalse(srPago.isReaderConnected());
    }

    @Test
    public void readerInfoEnergyAndFirmware() throws Exception {
        CardDevice device = start(Reader.QPOS_BLUETOOTH_READER, "AA:03", "AA:03");
        srPago.getReaderInfo(events);
        // Checked without waiting, so the callback has run by the time getReaderInfo returns: type
        // is the enum name, mac the device address, extras the serial and firmware given to plugIn
        // as JSON, and battery the plugged 80.
        assertEquals(new ReaderInfo("QPOS_BLUETOOTH_READER", "AA:03", "{\"serial\":\"SN-AA:03\",\"firmware\":\"1.0\"}", "80"), events.readerInfo);
        srPago.setEnergyMode(EnergyMode.POWER_SAVING);
        assertEquals("POWER_SAVING", device.energyMode);
        File firmware = Files.createTempFile("qpos", ".bin").toFile();
        // Takes the file name and its folder; the device records the name, and a file name not in
        // the folder ends in updateError.
        srPago.updateReader(firmware.getName(), firmware.getParent(), events);
        assertEquals(firmware.getName(), device.firmware);
        srPago.updateReader("missing.bin", firmware.getParent(), events);
        assertEquals("updateError", events.last());
    }

    @Test
    public void pairingScreenSavesAPairingAndRefusesAnEmptyAddress() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        srPago.pairReader(host, 7);
        // The screen's intent is the one pairReader started from the host, read from the host's
        // shadow.
        Intent intent = shadowOf(host).getNextStartedActivity();
        RegisterReaderActivity screen = Robolectric.buildActivity(RegisterReaderActivity.class, intent).setup().get();
        Spinner type = screen.findViewById(R.id.reader_type);
        // Index 1 later reads back as QPOS_BLUETOOTH_READER.
        type.setSelection(1);
        screen.findViewById(R.id.register_button).performClick();
        // With the address field empty, register leaves the screen open and pairs nothing.
        assertFalse(screen.isFinishing());
        assertFalse(srPago.isReaderPaired(context));
        ((EditText) screen.findViewById(R.id.bluetooth_address)).setText("AA:04");
        screen.findViewById(R.id.register_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(srPago.isReaderPaired(context));
        assertEquals(Reader.QPOS_BLUETOOTH_READER, srPago.requireReaderType());
        assertEquals("AA:04", srPago.getReaderMAC(context));
    }

    @Test
    public void storedPairingReadsBack() {
        srPago.setBluetoothAddress("AA:05");
        srPago.saveReaderInfo(context, new ReaderInfo("PAX_D180", null, "{}", "50"));
        // The writes are queued in call order, so the read sees NEWLAND_ME30 from the update,
        // extras {}, battery 40 from the last call, and the MAC set by setBluetoothAddress
        // although both infos pass null.
        srPago.updateReaderInfo(context, new ReaderInfo("NEWLAND_ME30", null, "{}", "60"));
        srPago.updateReaderBattery(context, "40");
        AtomicReference<ReaderInfo> stored = new AtomicReference<>();
        srPago.requestReaderInfo(context, stored::set);
        await(() -> stored.get() != null);
        assertEquals(new ReaderInfo("NEWLAND_ME30", "AA:05", "{}", "40"), stored.get());
        srPago.clearReaderVinculation(context);
        // Seeded with the old pairing so the wait below ends only once a null is posted, not on an
        // unset value.
        srPago.requestReaderInfo(context).setValue(stored.get());
        await(() -> srPago.requestReaderInfo(context).getValue() == null);
        assertFalse(srPago.isReaderPaired(context));
    }

    @Test
    public void connectionWatchPostsAChange() {
        CardDevice device = start(Reader.BBPOS_BLUETOOTH_READER, "AA:06", "AA:06");
        AtomicReference<Boolean> connected = new AtomicReference<>();
        // observeForever needs no lifecycle owner, so each change lands in connected.
        srPago.startReaderService(context).observeForever(connected::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, connected.get());
        device.unplug();
        // Advances the main looper's clock one second and runs the tasks due by then, which report
        // the unplug.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, connected.get());
    }
}
