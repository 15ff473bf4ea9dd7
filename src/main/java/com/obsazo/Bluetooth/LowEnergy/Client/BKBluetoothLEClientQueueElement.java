package com.obsazo.Bluetooth.LowEnergy.Client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

/**
 * One pending GATT operation: a notification registration, a characteristic write or a descriptor
 * write. Which one is fixed by the constructor used.
 */
public class BKBluetoothLEClientQueueElement { // klasa przechowujaca informacje o transferze

    private BluetoothGatt device; // zdalne urzadzenie
    private BluetoothGattCharacteristic characteristic;  // charakterystyka
    private BluetoothGattDescriptor descriptor; // deskryptor

    private boolean enableNotifications; // czy wlaczyc powiadomienia
    private boolean isNotificationWrite; // czy powiadomienia sa zapisywane
    private boolean isNotify;

    private int writeType; // typ zapisu
    private byte[] value; // zawartosc

    /**
     * -1 means unnumbered, and then the log line omits the number. It is used only for logging.
     */
    private int number = -1; // numer transferu do debugu

    /**
     * Konstruktor tworzacy obiekt typu BKBluetoothLEClientQueueElement do rejestracji charakterystyki
     *
     * @param _device        zdalne urzadzenie
     * @param _characteristic charakterystyka
     * @param _enableNotifications czy wlaczyc powiadomienia
     * @param _isNotify czy powiadamiac
     */
    public BKBluetoothLEClientQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, boolean _enableNotifications, boolean _isNotify) {
        // isNotificationWrite set to true routes WriteElementToDevice to the registration path.
        SetDeviceAndCharacteristic(_device, _characteristic, null);
        enableNotifications = _enableNotifications;
        isNotificationWrite = true;
        isNotify = _isNotify;
    }

    /**
     * Konstruktor tworzacy obiekt typu BKBluetoothLEClientQueueElement do wysylania charakterystyki
     *
     * @param _device        zdalne urzadzenie
     * @param _characteristic charakterystyka
     * @param _value         wartosc
     * @param _writeType     typ zapisu
     * @param _number        numer pakietu
     */
    public BKBluetoothLEClientQueueElement(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, byte[] _value, int _writeType, int _number) {
        SetDeviceAndCharacteristic(_device, _characteristic, null);
        value = _value;
        writeType = _writeType;
        number = _number;
        isNotificationWrite = false;
    }

    /**
     * Konstruktor tworzacy obiekt typu BKBluetoothLEClientQueueElement do wysylania wartosci deskryptora
     *
     * @param _device        zdalne urzadzenie
     * @param _descriptor    deskryptor
     * @param _value         wartosc
     */
    public BKBluetoothLEClientQueueElement(BluetoothGatt _device, BluetoothGattDescriptor _descriptor, byte[] _value) {
        SetDeviceAndCharacteristic(_device, null, _descriptor);
        descriptor = _descriptor;
        value = _value;
        isNotificationWrite = false;
    }

    /**
     * Metoda ustawiajaca zdalne urzadzenie, charakterystyke i/lub deskryptor
     *
     * @param _device        zdalne urzadzenie
     * @param _characteristic charakterystyka
     * @param _descriptor deskryptor
     */
    public void SetDeviceAndCharacteristic(BluetoothGatt _device, BluetoothGattCharacteristic _characteristic, BluetoothGattDescriptor _descriptor) {
        device = _device;
        characteristic = _characteristic;
        descriptor = _descriptor;
    }

    /**
     * Metoda wysylajaca element. Jesli to wysylanie charakterystyki sprawdza jej propercje i wysyla odpowiednie informacje (i/lub rejestruje deskryptor do notyfikacji). W przypadku deskriptora - wysyla wartosc.
     *
     * @return czy udalo sie wyslac element
     * @warn wysylanie charakterystyk/deskryptorow jest tylko w podstawowej formie. Do wysylania z wiekszymi/dluzszymi prametrami napisac metode w klasie
     */
    protected boolean WriteElementToDevice() {
        // With no device or no target there is nothing to send, and the element is reported as
        // sent.
        if ((device == null) || (characteristic == null && descriptor == null))
            return true;

        if (characteristic != null) {
            if (isNotificationWrite) { // czy rejestracja do powiadomien
                // Enables local delivery first. The remote side only starts sending after the
                // configuration descriptor below has been written.
                device.setCharacteristicNotification(characteristic, enableNotifications);

                // This local variable shadows the descriptor field.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

                if (enableNotifications) {
                    // isNotify chooses between notifications and indications.
                    if (!descriptor.setValue(isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                        return false;
                    }
                } else {
                    if (!descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        return false;
                    }
                }

                if (!device.writeDescriptor(descriptor))
                    return false;
            } else {
                // The write type is stored on the characteristic object, so it is set again on
                // every write.
                characteristic.setWriteType(writeType);

                if (!characteristic.setValue(value))
                    return false;

                Log.d("Unity", "Writing: " + (number == -1 ? "" : number + " - ") + BKBluetoothLEUtils.BytesToString(value));

                // The Android API returns true when the request is accepted, and the outcome
                // arrives later in a GATT callback.
                return device.writeCharacteristic(characteristic);
            }
        } else if (descriptor != null) {
            if (!descriptor.setValue(value))
                return false;

            return device.writeDescriptor(descriptor);
        }

        // A registration reaches here once its descriptor write has been accepted.
        return true;
    }


    public boolean IsRegisterNotification() {
        return isNotificationWrite;
    }

    /**
     * Also true for notification registrations, because they hold a characteristic.
     */
    public boolean IsCharacteristicWrite() {
        return characteristic != null;
    }

    /**
     * Based on the characteristic's PROPERTY_WRITE flag, not on writeType. Descriptor writes
     * always return false here.
     */
    public boolean WantResponse() {
        return IsCharacteristicWrite() && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    public BluetoothGattCharacteristic GetCharacteristic() {
        return characteristic;
    }

    public BluetoothGatt GetDevice() {
        return device;
    }

    public String StringValue() {
        return BKBluetoothLEUtils.BytesToString(value);
    }

}
