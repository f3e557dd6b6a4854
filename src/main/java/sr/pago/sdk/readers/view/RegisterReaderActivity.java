/*
 * Shows a form to pick a reader type and type an address, and stores the choice. When Register is
 * pressed, it checks the address, then saves it both in Global's preferences and on SrPagoTP. It
 * then sets the reader type, saves a ReaderInfo naming that type, and closes with RESULT_OK.
 */
package sr.pago.sdk.readers.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import java.util.Arrays;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.object.Global;

/**
 * Pairs a reader: its type and, for a Bluetooth reader, its address.
 */
public class RegisterReaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_reader);
        SrPagoDefinitions.Reader[] readers = SrPagoDefinitions.Reader.values();
        Spinner readerType = findViewById(R.id.reader_type);
        // copyOfRange from index 1 leaves the first Reader constant out of the spinner.
        readerType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                Arrays.copyOfRange(readers, 1, readers.length)));
        EditText bluetoothAddress = findViewById(R.id.bluetooth_address);
        TextView message = findViewById(R.id.message);
        findViewById(R.id.register_button).setOnClickListener(view -> {
            SrPagoDefinitions.Reader type = (SrPagoDefinitions.Reader) readerType.getSelectedItem();
            String address = bluetoothAddress.getText().toString().trim();
            // Only the two audio types may be registered without an address.
            boolean audio = type == SrPagoDefinitions.Reader.QPOS_AUDIO_READER || type == SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
            // Because of the trim, an address of spaces counts as empty; the message is shown and
            // nothing is saved.
            if (!audio && address.isEmpty()) {
                message.setText(R.string.bluetooth_address_required);
                return;
            }
            // For an audio type the trimmed address, possibly empty, is still stored.
            Global.setStringKey(this, "bluetooth_address", address);
            SrPagoTP srPago = SrPagoTP.getInstance();
            srPago.setBluetoothAddress(address);
            srPago.prepareReaderType(type);
            // The ReaderInfo carries only the type name.
            ReaderInfo readerInfo = new ReaderInfo();
            readerInfo.setType(type.name());
            srPago.saveReaderInfo(this, readerInfo);
            setResult(RESULT_OK);
            finish();
        });
    }
}
