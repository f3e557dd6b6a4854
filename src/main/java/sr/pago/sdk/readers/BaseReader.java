/*
 * Runs a card payment on a connected device and reports its progress. startReader connects the
 * CardDevice at the subclass's address. prepareTransaction must run before startTransaction so
 * that the payment map exists. startTransaction fills the map and then either charges a given card
 * token at once or waits for a card, whose read may first ask for months; charge posts the map
 * through Repository.makeCardPayment. Status changes go to the PaymentListener. The reading flag
 * is cleared by success, error, cancel and reset, and while it is false, late card reads and month
 * choices are ignored.
 */
package sr.pago.sdk.readers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import device.CardDevice;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

/**
 * A card reader: its connection to the device and the card payment it runs. A reader class gives
 * its type and, where it is not the paired Bluetooth address, the address of its device.
 */
public abstract class BaseReader {
    /**
     * Its enum name becomes the type in getReaderInfo's ReaderInfo.
     */
    private final SrPagoDefinitions.Reader type;
    private Context context;
    /**
     * Null until startReader connects a device, and again after stopReader.
     */
    private CardDevice device;
    private ReaderListener readerListener;
    private PaymentListener paymentListener;
    /**
     * True by default, so band cards are accepted until setBandCardAllowed(false).
     */
    private boolean bandCardAllowed = true;
    private double minMSIAmount = 0;
    private String serverTime;
    /**
     * Set by updateStatus and cancelTransaction; onMonthsSelected charges only while it is
     * ON_SELECT_MONTHS.
     */
    private SrPagoDefinitions.Status lastKnownStatus;
    private HashMap<String, Object> additionalData;
    /**
     * True from startTransaction until the charge succeeds, or the transaction fails, is cancelled
     * or is reset.
     */
    private boolean reading;
    /**
     * Request body for makeCardPayment; null until the first prepareTransaction.
     */
    private HashMap<String, Object> payment;

    protected BaseReader(Context context, SrPagoDefinitions.Reader type) {
        this.context = context;
        this.type = type;
    }

    /**
     * By default the Bluetooth MAC that SrPagoTP returns; the audio readers override it with
     * "audio".
     */
    protected String getAddress(Context context) {
        return SrPagoTP.getInstance().getReaderMAC(context);
    }

    /**
     * Keeps appContext for later Repository calls. If connect returns null the ReaderListener gets
     * NO_READER_CONNECTED, so setReaderListener must have run first.
     */
    public void startReader(Context appContext) {
        context = appContext;
        device = CardDevice.connect(getAddress(appContext));
        if (device != null) {
            // postValue lets this run off the main thread; observers of mReaderStateLiveData see
            // true.
            SrPagoTP.getInstance().mReaderStateLiveData.postValue(true);
        } else {
            readerListener.onError(SrPagoDefinitions.Error.NO_READER_CONNECTED);
        }
    }

    /**
     * Does nothing without a device; otherwise it cancels the device, drops it and posts false to
     * mReaderStateLiveData.
     */
    public void stopReader() {
        if (device != null) {
            device.cancel();
            device = null;
            SrPagoTP.getInstance().mReaderStateLiveData.postValue(false);
        }
    }

    /**
     * The device was unplugged: the reader disconnects and a running transaction fails.
     */
    protected void onUnplugged() {
        // stopReader runs first and nulls the device, so onPaymentError below only tells the
        // listener and does not cancel the device again.
        stopReader();
        if (reading) {
            onPaymentError(SrPagoDefinitions.Error.NO_READER_CONNECTED, "El lector fue desconectado.");
        }
    }

    public boolean isReaderConnected() {
        return device != null && device.isPlugged();
    }

    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Clears reading without telling the PaymentListener, unlike onPaymentError.
     */
    public void resetReader() {
        reading = false;
        if (device != null) {
            device.reset();
        }
    }

    public void getReaderInfo() {
        if (device == null) {
            readerListener.onError(SrPagoDefinitions.Error.NO_READER_CONNECTED);
            return;
        }
        // Serial and firmware travel as one JSON string, e.g. {"serial":"A1","firmware":"2.0"},
        // beside the type name, address and battery.
        JsonObject extras = new JsonObject();
        extras.addProperty("serial", device.serial);
        extras.addProperty("firmware", device.firmware);
        readerListener.onReaderInfo(new ReaderInfo(type.name(), device.address, extras.toString(), device.battery));
    }

    /**
     * Installs filePath/fileName on the device; success is reported as soon as install returns
     * without an IOException.
     */
    public void updateReader(String fileName, String filePath, UpdateReaderListener listener) {
        if (device == null) {
            listener.onUpdateError("No hay un lector conectado.");
            return;
        }
        try {
            device.install(new File(filePath, fileName));
            listener.onUpdateSuccess();
        } catch (IOException e) {
            listener.onUpdateError(e.getMessage());
        }
    }

    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        // The device gets the enum constant's name.
        device.energyMode = energyMode.name();
    }

    /**
     * When false, onCardRead rejects band cards with BAND_CARD_NOT_ALLOWED.
     */
    public void setBandCardAllowed(boolean bandCardAllowed) {
        this.bandCardAllowed = bandCardAllowed;
    }

    /**
     * From this amount on, the customer is asked for months without interest; 0 never asks.
     */
    public void setMinMSIAmount(double minMSIAmount) {
        // Example: with 300, an amount of 299.99 is charged at once and an amount of 300 first
        // shows ON_SELECT_MONTHS.
        this.minMSIAmount = minMSIAmount;
    }

    /**
     * @param serverTime yyyyMMddHHmmss, sent as the payment's date.
     */
    public void saveServerTimeResponse(String serverTime) {
        // If this was never called, the payment's date is null.
        this.serverTime = serverTime;
    }

    public SrPagoDefinitions.Status getLastKnownStatus() {
        return lastKnownStatus;
    }

    public void setPaymentListener(PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
    }

    /**
     * Starts the data of a new transaction, unless one is running.
     */
    public void prepareTransaction() {
        // Skipped while reading, so a second call does not wipe the map of a running transaction.
        if (!reading) {
            payment = new HashMap<>();
        }
    }

    public boolean isReading() {
        return reading;
    }

    public void setAdditionalData(HashMap<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * With a card token the payment is charged at once; else the reader waits for a card.
     */
    public void startTransaction(double amount, double tip, String reference, String affiliation,
                                 PaymentListener paymentListener, @Nullable String cardToken) {
        // Replaces any listener given to setPaymentListener; every later status and error goes
        // here.
        this.paymentListener = paymentListener;
        reading = true;
        // payment must already exist, so prepareTransaction has to run before this.
        payment.put("amount", amount);
        payment.put("tip", tip);
        payment.put("reference", reference);
        payment.put("affiliation", affiliation);
        payment.put("date", serverTime);
        // additionalData was stored by reference in setAdditionalData, so the map as it is now
        // goes into the payment.
        payment.put("additionalData", additionalData);
        if (cardToken != null) {
            payment.put("cardToken", cardToken);
            // A card token is charged with 0 months, without asking for months or reading a card.
            charge(0);
            return;
        }
        updateStatus(SrPagoDefinitions.Status.ON_WAITING_CARD, null);
        // The device calls onCardRead when a card is read; reading is already true, so that read
        // is accepted.
        device.read(this::onCardRead);
    }

    private void onCardRead(CardDevice.Card card) {
        // A read that arrives after a cancel, error or reset is dropped.
        if (!reading) {
            return;
        }
        if (card.band && !bandCardAllowed) {
            onPaymentError(SrPagoDefinitions.Error.BAND_CARD_NOT_ALLOWED, "No se permiten tarjetas de banda.");
            return;
        }
        payment.put("card", card);
        // The cast works because startTransaction stored the amount as a Double. A minimum of 0
        // skips the months question.
        if (minMSIAmount > 0 && (double) payment.get("amount") >= minMSIAmount) {
            updateStatus(SrPagoDefinitions.Status.ON_SELECT_MONTHS, null);
        } else {
            charge(0);
        }
    }

    /**
     * Outside a running transaction that is waiting for months, a selection is ignored.
     */
    public void onMonthsSelected(int months) {
        if (reading && lastKnownStatus == SrPagoDefinitions.Status.ON_SELECT_MONTHS) {
            charge(months);
        }
    }

    /**
     * Each charge uses a new Repository with the latest context; months is 0 unless the customer
     * chose months.
     */
    private void charge(int months) {
        payment.put("months", months);
        new Repository(context).makeCardPayment(payment, new RepositoryListener<PaymentTokenInfoRS>() {
            @Override
            public void onSuccess(@Nullable PaymentTokenInfoRS result) {
                // reading is cleared before the listener hears of the approval, so a late card
                // read is ignored.
                reading = false;
                // The approved payment's token is sent as the status message.
                updateStatus(SrPagoDefinitions.Status.ON_TRANSACTION_APPROVED, result.getToken());
            }

            @Override
            public void onError(@NonNull String errorCode, String errorMessage) {
                // Any failure other than a 402, including code 0, is reported as NO_INTERNET with
                // the server's reason.
                onPaymentError(SrPagoDefinitions.Error.NO_INTERNET, errorMessage);
            }

            @Override
            public void onError(CardPaymentError error) {
                // A 402 from the API arrives here and becomes PAYMENT_DECLINED.
                onPaymentError(SrPagoDefinitions.Error.PAYMENT_DECLINED, error.getMessage());
            }
        });
    }

    /**
     * The PaymentListener is not told: the status is set directly, not through updateStatus.
     */
    public void cancelTransaction() {
        reading = false;
        lastKnownStatus = SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED;
        if (device != null) {
            device.cancel();
        }
    }

    /**
     * Ends the running transaction and tells the payment listener.
     */
    public void onPaymentError(SrPagoDefinitions.Error error, String message) {
        // Clearing reading first makes late card reads and month choices be ignored.
        reading = false;
        if (device != null) {
            device.cancel();
        }
        // The null check lets this run before any listener has been set, e.g. from onUnplugged.
        if (paymentListener != null) {
            paymentListener.onPaymentError(error, message);
        }
    }

    /**
     * The single place that records lastKnownStatus and tells the PaymentListener, so a listener
     * must be set.
     */
    private void updateStatus(SrPagoDefinitions.Status status, String message) {
        lastKnownStatus = status;
        paymentListener.onUpdateMessage(status, message);
    }
}
