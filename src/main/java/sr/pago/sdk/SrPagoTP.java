package sr.pago.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.MutableLiveData;

import com.srpago.connectionmanager.Connection;
import com.srpago.connectionmanager.ConnectionError;
import com.srpago.connectionmanager.ConnectionErrorListener;
import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;
import com.srpago.connectionmanager.ConnectionRequest;
import com.srpago.sdkentities.models.ConnectionToken;
import com.srpago.sdkentities.models.Login;
import com.srpago.sdkentities.models.ProfileData;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;
import com.srpago.sdkentities.services.model.database.AccountInfo;
import com.srpago.sdkentities.services.remote.responses.TokenResponse;
import com.srpago.sdkentities.utils.SingleLiveEvent;
import com.srpago.storagemanager.repository.AccountRepository;
import com.srpago.storagemanager.repository.ReaderRepository;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.TMPaymentInfoListener;
import sr.pago.sdk.interfaces.TerminalListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.dto.ServerTime;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.newland.NewlandME30;
import sr.pago.sdk.readers.pax.PaxD180;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;
import sr.pago.sdk.readers.view.RegisterReaderActivity;
import sr.pago.sdk.services.OperationsServices;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.services.ReaderConnectionService;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.webserver.AndroidWebServer;

/**
 * Single shared facade that holds the current reader, the local terminal server and the payment
 * listeners. The context field is set only by startReader, clearReaderVinculation, isReaderPaired
 * and makeRefund. Methods that read it, such as the device name and id accessors,
 * getPaymentTokenInfo and makePayment, need one of those to have run first.
 */
public class SrPagoTP {
    private BaseReader reader;
    private ReaderListener readerListener;
    private Context context;
    private PaymentListener paymentListener;
    private AndroidWebServer androidWebServer;
    private HashMap<String, Object> additionalData;
    private static SrPagoTP srPago;

    private final static String TAG = "SrPago";

    /**
     * Lazily creates the single instance. All reader, server and listener state lives on it.
     */
    public static SrPagoTP getInstance() {
        if (srPago == null) {
            srPago = new SrPagoTP();
        }
        return srPago;
    }

    @SuppressWarnings("unused")
    public static void setLogEnable(boolean enable) {
        Logger.enableLog(enable);
    }

    public BaseReader getReader(){
        return reader;
    }

    // El tipo de lector que SrPago usara para realizar cobros
    private SrPagoDefinitions.Reader mReaderType = SrPagoDefinitions.Reader.NO_READER;
    /**
     * Takes effect only at the next startReader that finds no reader, meaning after
     * clearReaderVinculation or before the first start.
     */
    public void prepareReaderType(@NotNull SrPagoDefinitions.Reader readerType){
        mReaderType = readerType;
    }
    @NonNull
    public SrPagoDefinitions.Reader requireReaderType(){
        return mReaderType;
    }

    // La MAC del lector bluetooth
    private String mReaderMAC = "";
    /**
     * Kept only in memory until saveReaderInfo or updateReaderInfo copies it into the stored
     * reader info.
     */
    public void setBluetoothAddress(String macAddress){
        mReaderMAC = macAddress;
    }
    @SuppressWarnings("WeakerAccess")
    public String getReaderMAC(Context context){
        // A MAC set in memory takes precedence. An empty value falls back to the stored
        // "bluetooth_address" preference.
        if (mReaderMAC.isEmpty()) {
            return Global.getStringKey(context, "bluetooth_address");
        } else {
            return mReaderMAC;
        }
    }
    @SuppressWarnings("WeakerAccess")
    private void clearBluetoothAddress(){
        mReaderMAC = "";
    }

    public void updateReader(String fileName, String filePath, UpdateReaderListener readerListener){
        // Requires startReader to have created a reader.
        reader.updateReader(fileName, filePath, readerListener);
    }

    /**
     * The same port is used both to build the server and to start it.
     */
    private int port = 5960;

    /**
     * Metodo que se encarga de crear el servidor
     *
     * @param context - Contexto desde donde es llamado
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void createServer(Context context) {
        if (androidWebServer == null) {
            // Created only once. Later calls keep the first server and its application context, and
            // the port cannot change after creation.
            androidWebServer = new AndroidWebServer<>(port, context.getApplicationContext());
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setTerminalListener(TerminalListener terminalListener) {
        // Requires createServer to have run, since the server is not null-checked here.
        androidWebServer.setTerminalListener(terminalListener);
    }

    /**
     * Metodo que se encarga de iniciar el servidor.
     *
     * @param context          - Contexto desde donde es llamado
     * @param terminalListener - Listener del servidor.
     */
    @SuppressWarnings("unused")
    public void startServer(Context context, TerminalListener terminalListener) {
        // Does nothing until createServer has run. The listener is set before starting, so the
        // first requests already reach it.
        if (androidWebServer != null) {
            androidWebServer.setTerminalListener(terminalListener);
            androidWebServer.startServer(port);
        }

    }

    /**
     * Metodo que se encarga de detener el servidor.
     */
    @SuppressWarnings("unused")
    public void stopServer() {
        if (androidWebServer != null) {
            androidWebServer.stopServer();
        }

    }

    /**
     * Metodo que valida si el servidor se encuentra iniciado.
     *
     * @return Boleano con el estado del servidor.
     */
    @SuppressWarnings("unused")
    public boolean isServerStarted() {
        if (androidWebServer != null) {
            return androidWebServer.isServerStarted();
        } else {
            return false;
        }
    }

    /**
     * Metodo que se encarga de resetear el lector de pagos.
     */
    @SuppressWarnings("unused")
    public void resetReader() {
        // Requires startReader to have created a reader.
        reader.resetReader();
    }

    /**
     * Metodo que guarda el nombre del dispositivo para mostrarlo al conectarse al servidor.
     *
     * @param deviceName - Nombre del dispositivo.
     */
    @SuppressWarnings("unused")
    public void setDeviceName(String deviceName) {
        Global.setStringKey(context, "key_terminal_name", deviceName);
    }

    /**
     * Metodo para obtener el nombre del dispositivo.
     *
     * @return Nombre del dispositivo.
     */
    @SuppressWarnings("unused")
    public String getDeviceName() {
        String deviceNameSettings = Global.getStringKey(context, "key_terminal_name");
        // Both "pxlNull" and an empty value count as unset. The default name is written back, so
        // later reads return the same name.
        if (deviceNameSettings.equals("pxlNull") || deviceNameSettings.isEmpty()) {
            deviceNameSettings = "terminal_srpago_1";
            setDeviceName(deviceNameSettings);
        }
        return deviceNameSettings;
    }

    /**
     * Metodo que guarda el identificador del dispositivo para ser utilizado por la plataforma en el servidor.
     *
     * @param id - Identificador del dispositivo.
     */
    @SuppressWarnings("unused")
    public void setDeviceId(String id) {
        Global.setStringKey(context, "key_terminal_device_id", id);
    }

    /**
     * Metodo para obtener el identificador del dispositivo.
     *
     * @return Identificador del dispositivo.
     */
    @SuppressWarnings("unused")
    public String getDeviceId() {
        return Global.getStringKey(context, "key_terminal_device_id");
    }

    /**
     * Metodo para obtener la IP del dispositivo.
     *
     * @return IP del dispositivo.
     */
    @SuppressWarnings("unused")
    public String getDeviceIp() {
        if (androidWebServer != null) {
            return androidWebServer.getIp();
        } else {
            return "0.0.0.0";
        }
    }

    /**
     * Metodo para obtener el nombre de la red WiFi a la que se encuentra conectada.
     *
     * @return Nombre de red WiFi a la que se encuentra conectada
     */
    @SuppressWarnings("unused")
    public String getWifiName() {
        // Returns "NA" when no server has been created.
        if (androidWebServer != null) {
            return androidWebServer.getWifiSsid();
        } else {
            return "NA";
        }
    }

    /**
     * Metodo para obtener el estado del cobro del lector de pagos.
     *
     * @return Siempre regresa true.
     */
    @SuppressWarnings("unused")
    public boolean isPaying() {
        // Always returns true, whatever the reader's state.
        return true;
    }


    /**
     * Metodo para actualizar el Listener del servidor en caso de que se hayan perdido las referencias.
     *
     * @param context - Contexto desde donde es llamado.
     * @param terminalListener - Listener del servidor que sirve para realizar diferentes operaciones.
     */
    public void updateTerminalListener(Context context, TerminalListener terminalListener) {
        // Does nothing without a server. The context argument is not used.
        if (androidWebServer != null) {
            androidWebServer.updateTerminalListener(terminalListener);
        }
    }

    private String srPagoTransaction;

    /**
     * Metodo que obtiene la información detallada de la transacción realizada mediante el token generado.
     *
     * @param paymentToken          - Token obtenido al realizar la transacción.
     * @param tmPaymentInfoListener - Listener que sirve para obtener la información de la transacción.
     */
    @SuppressWarnings("unused")
    public void getPaymentTokenInfo(String paymentToken, final TMPaymentInfoListener tmPaymentInfoListener) {
        PaymentService.getTokenInfo(context, paymentToken, new WebServiceListener() {
            @Override
            public void onSuccess(int code, SPResponse response, int webService) {
                // Only the first item of the response is used, so the response must carry at least
                // one item.
                PaymentTokenInfoRS paymentTokenInfoRS = (PaymentTokenInfoRS) response.getItems().get(0);
                tmPaymentInfoListener.onPaymentTokenInfoSuccess(paymentTokenInfoRS);
            }

            @Override
            public void onError(int code, SPResponse response, int webService) {
                Logger.logWarning(TAG, "onError");
                // Every failure is reported as NO_INTERNET, whatever the response code.
                tmPaymentInfoListener.onError("Error al encontrar el pago enviado", SrPagoDefinitions.Error.NO_INTERNET);
            }
        });
    }


    /**
     * Recomendado para ser llamado desde el OnResume()
     *
     * @param context        Contexto necesario para el manejo de copia de archivos del lector
     * @param readerListener Listener para las notificaciones generales del lector
     */
    public void startReader(@NonNull Context context, @NonNull ReaderListener readerListener) {
        this.context = context.getApplicationContext();
        this.readerListener = readerListener;

        // The reader is built only once. Later calls reuse it even if prepareReaderType has
        // changed since then. Switching reader types needs clearReaderVinculation, which nulls the
        // reader.
        if (reader == null) {
            switch (mReaderType) {
                case QPOS_AUDIO_READER:
                    reader = new QposAudio(context);
                    break;
                case QPOS_BLUETOOTH_READER:
                    reader = new QposBluetooth(context);
                    break;
                case BBPOS_AUDIO_READER:
                    reader = new BbposAudio(context);
                    break;
                case BBPOS_BLUETOOTH_READER:
                    reader = new BbposBluetooth(context);
                    break;
                case PAX_D180:
                    reader = new PaxD180(context);
                    break;
                case NEWLAND_ME30:
                    reader = new NewlandME30(context);
                    break;
                default:
                    // NO_READER, or any type not listed above, reports INVALID_READER and returns.
                    // The reader stays null, so methods that call the reader directly will fail
                    // until a valid type is prepared.
                    this.readerListener.onError(SrPagoDefinitions.Error.INVALID_READER);
                    return;
            }
        }
        // The listener is re-attached on every call, so the most recent caller receives reader
        // events. The reader and the SDK's own calls get the application context, so no Activity
        // is kept.
        reader.setReaderListener(readerListener);
        reader.startReader(context.getApplicationContext());
    }

    /**
     * Recomendado para ser llamado desde el OnPause()
     */
    public void stopReader() {
        if (reader != null) {
            reader.stopReader();
        }
    }

    /**
     * Notificación de que el lector de audio fue desconectado
     */
    public void registerAudioDisconnection() {
        // Only audio readers get a disconnection notice. Any other reader type is ignored.
        if (reader instanceof BbposAudio) {
            ((BbposAudio) reader).onAudioDeviceUnplugged();
        } else if (reader instanceof QposAudio) {
            ((QposAudio) reader).onReaderDisconnected();
        }
    }

    /**
     * Borra la vinculación del lector con el móvil
     *
     * @param context Contexto necesario para borrar datos en memoria
     */
    public void clearReaderVinculation(@NonNull Context context) {
        Logger.logDebug(TAG, "clearReaderVinculation");
        this.context = context.getApplicationContext();
        // The reader is stopped before its reference is dropped, so it is not left running
        // unreferenced. The stored readers, the PAX flag and the MAC are all cleared, so the next
        // startReader reports INVALID_READER until a type is prepared again.
        stopReader();
        mReaderType = SrPagoDefinitions.Reader.NO_READER;
        ReaderRepository.Companion.deleteReaders(context);
        Global.clearPreference(context, "key_pax_configured");
        clearBluetoothAddress();
        reader = null;
    }

    /**
     * Checa el estado del lector
     *
     * @return Boolean con el estado del lector
     */
    public boolean isReaderConnected() {
        Logger.logDebug(TAG, "isReaderConnected");
        if (reader != null) {
            return reader.isReaderConnected();
        }
        return false;
    }

    /**
     * Metodo que sirve para obtener la información del dispositivo de cobros.
     *
     * @param readerListener - Listener que recibe la información del lector.
     */
    public void getReaderInfo(ReaderListener readerListener) {
        if (reader != null) {
            // This replaces the listener given to startReader, so all later reader events go to
            // this listener as well, not only the info response.
            reader.setReaderListener(readerListener);
            reader.getReaderInfo();
        }
    }

    /**
     * Indica si existe un lector vinculado al móvil
     *
     * @param context Contexto actual
     * @return Boolenao con el estado de la vinculación del lector con el móvil
     */
    public boolean isReaderPaired(Context context) {
        this.context = context.getApplicationContext();
        return ReaderRepository.Companion.isReaderInDB(context);
    }

    /**
     * Establece el modo de energía del lector de pagos.
     *
     * @param energyMode - Modo de energia.
     */
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        Logger.logDebug(TAG, "setEnergyMode");
        if (reader != null) {
            // Energy mode applies only to the QPOS and BBPOS Bluetooth readers and the PAX D180,
            // and only while connected. Every other case reports INVALID_CMD to the stored
            // listener, or does nothing if no listener is set.
            switch (mReaderType) {
                case QPOS_BLUETOOTH_READER:
                case BBPOS_BLUETOOTH_READER:
                case PAX_D180:
                    if (reader.isReaderConnected()) {
                        reader.setEnergyMode(energyMode);
                    } else {
                        if (readerListener != null) {
                            readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                        }
                    }
                    break;
                default:
                    if (readerListener != null) {
                        readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
                    }
                    break;
            }
        } else {
            if (readerListener != null) {
                readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
            }
        }
    }

    /**
     * Establece el contexto actual de la aplicación.
     *
     * @param context Contexto actual
     */
    public void setContext(@NonNull Context context) {
        // Requires startReader to have created a reader.
        reader.setContext(context);
    }

    /**
     * Guarda en preferencias y en base de datos la información del lector
     *
     * @param context    Contexto actual
     * @param readerInfo objeto con la información a guardar
     */
    public void saveReaderInfo(Context context, @NotNull ReaderInfo readerInfo) {
        Global.setStringKey(context, "deviceInfo", readerInfo.getExtras());
        // valueOf throws IllegalArgumentException when the stored type is not the exact name of a
        // Reader constant. Because it runs before the insert, a bad type persists no reader row,
        // although the deviceInfo preference has already been written. The MAC comes from the
        // in-memory value set by setBluetoothAddress, not from the stored preference, so an empty
        // string is saved if that setter was not called.
        mReaderType = SrPagoDefinitions.Reader.valueOf(readerInfo.getType());
        readerInfo.setMac(mReaderMAC);
        ReaderRepository.Companion.insertReaderInfo(context, readerInfo);
    }

    /**
     * Actualiza la información del lector.
     *
     * @param readerInfo objeto con la información a guardar
     */
    @SuppressWarnings("unused")
    public void updateReaderInfo(@NotNull Context context, @NotNull ReaderInfo readerInfo) {
        Global.setStringKey(context, "deviceInfo", readerInfo.getExtras());
        // Same rules as saveReaderInfo: valueOf can throw on an unknown type, and the MAC comes
        // from the in-memory field.
        mReaderType = SrPagoDefinitions.Reader.valueOf(readerInfo.getType());
        readerInfo.setMac(mReaderMAC);
        ReaderRepository.Companion.updateReaderInfo(context, readerInfo);
    }

    /**
     * Obtiene la información del lector guardada
     *
     * @param context Contexto  actual
     * @return MutableLiveData que se actualiza cuando esta disponible el objeto con los datos
     */
    @SuppressWarnings("unused")
    public MutableLiveData<ReaderInfo> requestReaderInfo(Context context) {
        // Starts an asynchronous query and returns the shared LiveData. The value arrives later,
        // and all callers observe the same object.
        ReaderRepository.Companion.getReaderInfo(context);
        return ReaderRepository.Companion.getGetReaderInfoLiveData();
    }

    /**
     * Obtiene la información del lector guardada
     * Usando un consumer para recibir los valores
     *
     * @param context  Contexto actual
     * @param consumer consumer que recibirá el ReaderInfo que haya sido consultado
     */
    public void requestReaderInfo(Context context, Consumer<ReaderInfo> consumer) {
        ReaderRepository.Companion.getReaderInfo(context, consumer);
    }

    /**
     * Inicia un servicio en background para vigilar la conexion del lector
     *
     * @param context Contexto  actual
     * @return SingleLiveEvent con el estado de la conexion del lector
     */
    @SuppressWarnings("unused")
    public SingleLiveEvent<Boolean> startReaderService(Context context) {
        // The returned event is the shared mReaderConnectionLiveData field, so every call hands
        // back the same object.
        new ReaderConnectionService(context);
        return mReaderConnectionLiveData;
    }

    /**
     * Arranca la activity de conexion con el lector pasando el extra que contiene la bandera
     *
     * @param extraFirstTimeKey key de la bandera
     */
    @SuppressWarnings("unused")
    public void pairReaderInitial(Activity activity, String extraFirstTimeKey) {
        Intent startIntent = new Intent(activity, RegisterReaderActivity.class);
        startIntent.putExtra(extraFirstTimeKey, true);
        activity.startActivity(startIntent);
    }

    /**
     * Arranca la activity de conexion con el lector
     */
    @SuppressWarnings("unused")
    public void pairReader(Activity activity, int requestCode) {
        Intent startIntent = new Intent(activity, RegisterReaderActivity.class);
        activity.startActivityForResult(startIntent, requestCode);
    }

    public SingleLiveEvent<Boolean> mReaderConnectionLiveData = new SingleLiveEvent<>();
    public SingleLiveEvent<Boolean> mReaderStateLiveData = new SingleLiveEvent<>();

    /**
     * Obtiene el livedata con el estado de la conexion del lector
     *
     * @return MutableLiveData<Boolean> con el estado del lector
     */
    @SuppressWarnings("unused")
    public MutableLiveData<Boolean> getReaderStateLiveData() {
        return mReaderStateLiveData;
    }

    /**
     * Actualiza el porcentaje del lector en la base de datos
     * Si se desea consultar este valor, se hara realizando la consulta del Readerinfo
     * y leyendo esta propiedad de la tabla
     *
     * @param context        Contexto actual
     * @param batteryPercent Nivel de porcentaje
     */
    @SuppressWarnings("unused")
    public void updateReaderBattery(@NotNull Context context, @NotNull String batteryPercent) {
        ReaderRepository.Companion.updateReaderBattery(context, batteryPercent);
    }


    /**
     * Delegates with an empty affiliation, no additional data and no card token.
     */
    public void makePayment(final double amount, final double tip, final String reference, @NonNull PaymentListener paymentListener) throws Exception {
        Log.e(TAG, "makePayment");
        makePayment(amount, tip, reference, "", paymentListener, null);
    }

    @SuppressWarnings("unused")
    public void makePayment(final double amount, final double tip, final String reference, @NonNull PaymentListener paymentListener, HashMap<String, Object> connectData) throws Exception {
        makePayment(amount, tip, reference, "", paymentListener, connectData);
    }

    /**
     * Delegates with no card token.
     */
    public void makePayment(final double amount, final double tip, final String reference, String affiliation, @NonNull PaymentListener paymentListener, HashMap<String, Object> additionalData) throws Exception {
        makePayment(amount, tip, reference, affiliation, paymentListener, additionalData, null);
    }

    /**
     * startReader must have run first. Without a reader and a readerListener, this throws
     * InvalidParameterException synchronously. Every other rejection (no connection, busy reader,
     * missing or expired token) is reported through reader.onPaymentError instead. The listener
     * and additional data are stored before any check, so cancelPayment can still notify this
     * listener.
     */
    public void makePayment(final double amount, final double tip, final String reference, String affiliation, @NonNull PaymentListener paymentListener, HashMap<String, Object> additionalData, String cardToken) {
        Logger.logDebug(TAG, "makePayment");
        this.paymentListener = paymentListener;
        this.additionalData = additionalData;
        if (reader != null && readerListener != null) {
            reader.setPaymentListener(paymentListener);
            if (reader.isReaderConnected()) {
                // prepareTransaction is called before the isReading check, so it runs even when
                // the reader then turns out to be busy.
                reader.prepareTransaction();
                if (!reader.isReading()) {
                    Consumer<Pair<String, String>> consumer = new Consumer<Pair<String, String>>() {
                        @Override
                        public void accept(Pair<String, String> tokenInfo) {
                            if (tokenInfo != null) {
                                // The expiration string stored with the account is parsed with the
                                // pattern from Definitions, in the GMT zone and Locale.US. This
                                // makes the result independent of the device's time zone and
                                // language settings.
                                SimpleDateFormat format = new SimpleDateFormat(Definitions.Companion.TIMESTAMP(), Locale.US);
                                format.setTimeZone(TimeZone.getTimeZone(Definitions.Companion.GMT()));

                                try {
                                    final Date expirationDate = format.parse(tokenInfo.getSecond());
                                    final Calendar todayDate = Calendar.getInstance();
                                    final Calendar expirationDateCalendar = Calendar.getInstance();
                                    expirationDateCalendar.setTime(expirationDate);
                                    // Calendar.compareTo gives -1 only when now is strictly before
                                    // the expiration instant, so a token is treated as expired at
                                    // the exact expiry time. For example, with an expiry of
                                    // 12:00:00 GMT, a check at 11:59:59 gives -1 and the
                                    // transaction starts, while a check at 12:00:00 gives 0 and
                                    // TOKEN_EXPIRED is reported.
                                    int isValid = todayDate.compareTo(expirationDateCalendar);
                                    if (isValid == -1) {
                                        // El token aun esta valido
                                        reader.setAdditionalData(additionalData);
                                        reader.startTransaction(amount, tip, reference, affiliation, paymentListener, cardToken);
                                    } else {
                                        // El token ya expiro
                                        reader.onPaymentError(SrPagoDefinitions.Error.TOKEN_EXPIRED, "El token ha expirado.");
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            } else {
                                reader.onPaymentError(SrPagoDefinitions.Error.NO_TOKEN, "No se cuenta con un token válido.");
                            }
                        }
                    };
                    // The token lookup is asynchronous, so the expiry check and startTransaction
                    // run inside the consumer after makePayment has returned. The token and expiry
                    // read here are the ones stored by authenticateUser or authenticateApp.
                    AccountRepository.Companion.getBearerTokenAndExpiration(context, consumer);
                } else {
                    reader.onPaymentError(SrPagoDefinitions.Error.READER_BUSY, context.getString(R.string.reader_busy));
                }
            } else {
                reader.onPaymentError(SrPagoDefinitions.Error.NO_READER_CONNECTED, "Favor de conectar un lector para poder realizar un cobro.");
            }
        } else {
            // The only requirement checked here is that startReader has supplied both a reader and
            // a listener.
            throw new InvalidParameterException("Please make sure you configured a reader and called setSrpagoListener() before calling prepareTransaction()");
        }
    }

    /**
     * Forwards the chosen number of months to the reader. Does nothing when no reader exists.
     */
    public void selectMonths(int months) {
        if (reader != null) {
            reader.onMonthsSelected(months);
        }
    }

    @SuppressWarnings("unused")
    public void cancelPayment() {
        // Unlike cancelPaymentIfExists, this also tells the payment listener
        // ON_TRANSACTION_CANCELED, even when there is no reader.
        if (reader != null) {
            reader.cancelTransaction();
        }
        if (paymentListener != null) {
            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED, null);
        }
    }

    @SuppressWarnings("unused")
    public void cancelPaymentIfExists() {
        if (reader != null) {
            reader.cancelTransaction();
        }
    }

    /**
     * Realiza una peticion al servicio cancel
     *
     * @param context        Contexto actual
     * @param operationId    Cadena con operation id en la plataforma
     * @param requestListener respuesta
     */
    @SuppressWarnings("unused")
    public void makeRefund(Context context, String operationId, CancelOperationListener requestListener) {
        this.context = context.getApplicationContext();
        OperationsServices.cancelOperation(context, requestListener, operationId);
    }

    @SuppressWarnings("unused")
    public SrPagoDefinitions.Status getLastStatus() {
        // Requires startReader to have created a reader.
        return reader.getLastKnownStatus();
    }

    /**
     * Asigna la ultima transaccion exitosa al clavar
     *
     * @param transaction id de la transaccion
     */
    @SuppressWarnings("unused")
    public void setLastTransaction(String transaction) {
        srPagoTransaction = transaction;
    }

    /**
     * Obtiene la ultima transaccion exitosa al clavar
     *
     * @return id de la transaccion
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getLastTransaction() {
        return srPagoTransaction;
    }

    /**
     * Bloquea el uso de tarjetas bandas
     *
     * @param shouldAllowBandCards boolean que nos indica si se permiten las bandas
     */
    @SuppressWarnings("unused")
    public void setBandCardPreference(boolean shouldAllowBandCards) {
        // Requires startReader to have created a reader.
        reader.setBandCardAllowed(shouldAllowBandCards);
    }

    /**
     * Establece un monto mínimo para usar MSI.
     *
     * @param minMSIAmount El monto minimo para permitir MSI
     */
    @SuppressWarnings("unused")
    public void setMinMSIAmount(double minMSIAmount) {
        // Requires startReader to have created a reader.
        reader.setMinMSIAmount(minMSIAmount);
    }

    /**
     * Solicita la fecha y hora del servidor y la guarda en el lector;
     * si no se obtiene, se usa la fecha y hora local
     *
     * @param context Contexto actual
     */
    public void requestServerTime(Context context) {
        String pattern = "yyyyMMddHHmmss";
        // The server time is saved on the reader. When it is missing, the device's local time is
        // used instead, formatted as a 14-digit string: four-digit year, then two digits each for
        // month, day, 24-hour hour, minute and second, with no separators.
        new Repository(context).getServerTime(new RepositoryListener<ServerTime>() {
            @Override
            public void onSuccess(@Nullable ServerTime serverTime) {
                if (reader == null) {
                    if (paymentListener != null) {
                        paymentListener.onPaymentError(SrPagoDefinitions.Error.INVALID_READER, "Error de conexión con el lector, reintente");
                    }
                } else if (serverTime != null && serverTime.getCurrentDate() != null) {
                    reader.saveServerTimeResponse(serverTime.getCurrentDate());
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                    reader.saveServerTimeResponse(simpleDateFormat.format(Calendar.getInstance().getTime()));
                }
            }

            @Override
            public void onError(@NonNull String errorCode, String errorMessage) {
                // Without a reader, the time cannot be stored, so, as on success, the payment
                // listener (if any) is told INVALID_READER.
                if (reader != null) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                    reader.saveServerTimeResponse(simpleDateFormat.format(Calendar.getInstance().getTime()));
                } else if (paymentListener != null) {
                    paymentListener.onPaymentError(SrPagoDefinitions.Error.INVALID_READER, "Error de conexión con el lector, reintente");
                }
            }

            // Card payment errors are not acted on for this request.
            @Override
            public void onError(CardPaymentError error) {

            }
        });
    }

    /**
     * Metodo que autentica al usuario mediante el WS /v1/auth/login-my
     *
     * @param context  Contexto desde donde es llamado.
     * @param username Usuario de la plataforma SrPago.
     * @param password Contraseña del usuario dentro de la plataforma SrPago.
     * @param authListener Listener con el resultado de la autenticación.
     */
    public static void authenticateUser(final Context context, String username, String password, final AuthListener authListener) {

        String DEB_URL_BASE = "https://sandbox-api.payments.example";
        String REL_URL_BASE = "https://api.payments.example";

        String endPoint;
        String headerAuthorizationApp;
        String headerXUserAgent;
        String userAgent;
        Connection connection;
        HashMap<String, String> headers;
        try {
            endPoint = "/v1/auth/login-my";
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The meta-data flag defaults to false, so the sandbox base is used unless the
            // manifest sets release mode. The manifest must declare meta-data, because metaData is
            // null when it declares none.
            final boolean release_mode = ai.metaData.getBoolean("sr_pago_release_mode", false);
            if (release_mode) {
                // The header is the application token and secret joined by one space.
                // String.format writes "null" for an entry missing from meta-data.
                headerAuthorizationApp = String.format("%s %s", ai.metaData.getString("sr_pago_release_application_token"), ai.metaData.getString("sr_pago_release_application_secret"));
                connection = new Connection(context, REL_URL_BASE);
            }else{
                headerAuthorizationApp = String.format("%s %s", ai.metaData.getString("sr_pago_debug_application_token"), ai.metaData.getString("sr_pago_debug_application_secret"));
                connection = new Connection(context, DEB_URL_BASE);
            }
            // labelRes is the numeric resource id of the app label, not the label text, so the
            // agent holds that id, a leading space and "Android/" plus the version name.
            userAgent = " " + ai.labelRes + " " + "Android/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            headerXUserAgent = "{\"agent\":" + "\"" + userAgent + "\"}";
            headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("X-User-Agent", headerXUserAgent);
            headers.put("AuthorizationToken", headerAuthorizationApp);
            Logger.infoDebug(TAG, "Auth WS endpoint: " + endPoint);
            // Only header names are logged here, so the token and secret values do not reach this
            // log line.
            Logger.infoDebug(TAG, "Auth WS headers: " + headers.keySet().toString());

            Login loginRequest = new Login();
            loginRequest.setUsername(username);
            loginRequest.setPassword(password);

            ConnectionRequest connectionRequest = new ConnectionRequest(endPoint, ConnectionMethod.POST, loginRequest);
            // 30000 ms, i.e. a 30-second timeout for the login call.
            connectionRequest.setTimeout(30000);
            connectionRequest.setHeaders(headers);

            ConnectionListener connectionListener = new ConnectionListener() {
                @Override
                public  <R extends Serializable>  void  onSuccessResponse(@NotNull R response) {
                    TokenResponse tokenResponse = (TokenResponse) response;
                    // On success, the token and its expiry are stored for makePayment to read
                    // later. Operator fields are filled only when the response includes operator
                    // data.
                    if (tokenResponse.isSuccess()) {

                        AccountInfo accountInfo = new AccountInfo();
                        final ConnectionToken connectionToken = tokenResponse.getConnection();
                        final ProfileData profileData = tokenResponse.getProfileData();

                        accountInfo.setToken(connectionToken.getToken());
                        accountInfo.setExpirationDate(connectionToken.getExpires());

                        accountInfo.setMail(profileData.getEmail());
                        accountInfo.setPhone(profileData.getPhone());
                        accountInfo.setUsername(profileData.getUserName());

                        if(profileData.getOperatorData() != null){
                            accountInfo.setOperatorName(profileData.getOperatorData().getName());
                            accountInfo.setOperatorMail(profileData.getOperatorData().getEmail());
                            accountInfo.setOperator(profileData.getOperatorData().isOperator());
                        }


                        // The account is stored before the listener is told of success.
                        AccountRepository.Companion.insertAccountInfo(context, accountInfo);

                        authListener.onAuthSuccess();
                    } else {
                        Logger.infoDebug(TAG, tokenResponse.getFailure().getMessage());
                        authListener.onAuthError(tokenResponse.getFailure().getMessage());
                    }
                }
            };

            ConnectionErrorListener connectionErrorListener = new ConnectionErrorListener() {
                @Override
                public void onErrorResponse(@NotNull ConnectionError connectionError) {
                    Logger.logInfo(TAG, connectionError.getReason());
                    authListener.onAuthError(connectionError.getReason());
                }
            };
            connection.makeConnection(connectionRequest, TokenResponse.class, connectionListener, connectionErrorListener);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Metodo que autentica la aplicación mediante el WS /v1/auth/login/application
     *
     * @param context      Contexto desde donde es llamado.
     * @param authListener Listener con el resultado de la autenticación.
     */
    public static void authenticateApp(final Context context, final AuthListener authListener) {

        String DEB_URL_BASE = "https://sandbox-api.payments.example";
        String REL_URL_BASE = "https://api.payments.example";

        String endPoint;
        String headerAuthorizationApp;
        String headerXUserAgent;
        String userAgent;
        Connection connection;
        HashMap<String, String> headers;
        try {
            // Same flow as authenticateUser, but the request identifies the app by its package
            // name instead of user credentials.
            endPoint = "/v1/auth/login/application";
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final boolean release_mode = ai.metaData.getBoolean("sr_pago_release_mode", false);
            if (release_mode) {
                headerAuthorizationApp = String.format("%s %s", ai.metaData.getString("sr_pago_release_application_token"), ai.metaData.getString("sr_pago_release_application_secret"));
                connection = new Connection(context, REL_URL_BASE);
            }else{
                headerAuthorizationApp = String.format("%s %s", ai.metaData.getString("sr_pago_debug_application_token"), ai.metaData.getString("sr_pago_debug_application_secret"));
                connection = new Connection(context, DEB_URL_BASE);
            }
            userAgent = " " + ai.labelRes + " " + "Android/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            headerXUserAgent = "{\"agent\":" + "\"" + userAgent + "\"}";
            headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("X-User-Agent", headerXUserAgent);
            headers.put("AuthorizationToken", headerAuthorizationApp);
            Logger.infoDebug(TAG, "Auth WS endpoint: " + endPoint);
            Logger.infoDebug(TAG, "Auth WS headers: " + headers.keySet().toString());

            Login loginRequest = new Login();
            loginRequest.setApplicationBundle(context.getPackageName());

            ConnectionRequest connectionRequest = new ConnectionRequest(endPoint, ConnectionMethod.POST, loginRequest);
            connectionRequest.setTimeout(30000);
            connectionRequest.setHeaders(headers);

            ConnectionListener connectionListener = new ConnectionListener() {
                @Override
                public  <R extends Serializable>  void  onSuccessResponse(@NotNull R response) {
                    TokenResponse tokenResponse = (TokenResponse) response;
                    if (tokenResponse.isSuccess()) {

                        AccountInfo accountInfo = new AccountInfo();
                        final ConnectionToken connectionToken = tokenResponse.getConnection();
                        final ProfileData profileData = tokenResponse.getProfileData();

                        accountInfo.setToken(connectionToken.getToken());
                        accountInfo.setExpirationDate(connectionToken.getExpires());

                        accountInfo.setMail(profileData.getEmail());
                        accountInfo.setPhone(profileData.getPhone());
                        accountInfo.setUsername(profileData.getUserName());

                        if(profileData.getOperatorData() != null){
                            accountInfo.setOperatorName(profileData.getOperatorData().getName());
                            accountInfo.setOperatorMail(profileData.getOperatorData().getEmail());
                            accountInfo.setOperator(profileData.getOperatorData().isOperator());
                        }


                        AccountRepository.Companion.insertAccountInfo(context, accountInfo);

                        authListener.onAuthSuccess();
                    } else {
                        Logger.infoDebug(TAG, tokenResponse.getFailure().getMessage());
                        authListener.onAuthError(tokenResponse.getFailure().getMessage());
                    }
                }
            };

            ConnectionErrorListener connectionErrorListener = new ConnectionErrorListener() {
                @Override
                public void onErrorResponse(@NotNull ConnectionError connectionError) {
                    Logger.logInfo(TAG, connectionError.getReason());
                    authListener.onAuthError(connectionError.getReason());
                }
            };
            connection.makeConnection(connectionRequest, TokenResponse.class, connectionListener, connectionErrorListener);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setCredentials(@NotNull String sdkKey, @NotNull String sdkSecret){
        Definitions.Companion.setCredentials(sdkKey, sdkSecret);
    }

    public static void clearCredentials(@NotNull Context context){
        Global.clearAll(context);
    }


}
