/*
 * Stand-in for the card reader devices (QPOS, BBPOS, PAX D180, Newland ME30) and their makers'
 * drivers, which cannot be had here. A test or the example plays the person at the device: it plugs
 * a device in at an address, unplugs it and shows it a card. The SDK's readers play the driver:
 * they connect to an address, read the card shown, cancel, reset, set the energy mode and install
 * firmware.
 */
package device;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class CardDevice {
    private static final Map<String, CardDevice> plugged = new ConcurrentHashMap<>();

    public final String address;
    public final String serial;
    public String firmware;
    public String battery;
    public String energyMode = "NORMAL";
    private Card shownCard;
    private Consumer<Card> reading;

    private CardDevice(String address, String serial, String firmware, String battery) {
        this.address = address;
        this.serial = serial;
        this.firmware = firmware;
        this.battery = battery;
    }

    /** The person plugs a device in (or turns it on) at an address: "audio" for the jack, else a MAC. */
    public static CardDevice plugIn(String address, String serial, String firmware, String battery) {
        CardDevice device = new CardDevice(address, serial, firmware, battery);
        plugged.put(address, device);
        return device;
    }

    public void unplug() {
        plugged.remove(address, this);
    }

    public boolean isPlugged() {
        return plugged.get(address) == this;
    }

    /** The driver connects to the device at an address; null when nothing is there. */
    public static CardDevice connect(String address) {
        return address == null ? null : plugged.get(address);
    }

    /** The person shows the device a card; a running read gets it at once. */
    public synchronized void showCard(Card card) {
        Consumer<Card> reader = reading;
        if (reader == null) {
            shownCard = card;
        } else {
            reading = null;
            reader.accept(card);
        }
    }

    /** The driver reads the card shown, at once or when it is shown. */
    public synchronized void read(Consumer<Card> onCard) {
        if (shownCard == null) {
            reading = onCard;
        } else {
            Card card = shownCard;
            shownCard = null;
            onCard.accept(card);
        }
    }

    public synchronized void cancel() {
        reading = null;
    }

    public synchronized void reset() {
        reading = null;
        shownCard = null;
        energyMode = "NORMAL";
    }

    public void install(File firmwareFile) throws FileNotFoundException {
        if (!firmwareFile.isFile()) {
            throw new FileNotFoundException("No firmware file: " + firmwareFile);
        }
        firmware = firmwareFile.getName();
    }

    /** A card: its number, its expiration as MM/YY, and whether it is read by its band or its chip. */
    public static class Card {
        public final String number;
        public final String expiration;
        public final boolean band;

        public Card(String number, String expiration, boolean band) {
            this.number = number;
            this.expiration = expiration;
            this.band = band;
        }
    }
}
