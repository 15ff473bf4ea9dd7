/*
 * Parses a raw advertising payload into a list of length-type-value records once, in the
 * constructor, and keeps that list in records. The getters then scan the list to pick out a device
 * name, the advertised service UUIDs, or the bytes of a record whose type is DATA_TYPE.
 * parseScanRecord is static, so it can also be used on its own on any byte array.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BKBluetoothLEClientAdvData {

    /**
     * One parsed record. length is the raw length byte, which counts the type byte as well, so
     * data holds length - 1 bytes.
     */
    public static class BluetoothAdvRecord { // struktura przechowywujaca informacje z danych advertisingowych

        public BluetoothAdvRecord(int _length, int _type, byte[] _data) {
            length = _length;
            type = _type;
            data = _data;

            try {
                // UTF-8 is a charset every Java platform must support, so the empty-string
                // fallback is not expected to run. Binary data still gets decoded here, into text
                // that may not be readable.
                stringData = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                stringData = "";
            }
        }

        public int length;
        public int type;
        public byte[] data;

        public String stringData = "";
    }

    private final int NON_COMPLETE_NAME_TYPE = 8;
    private final int COMPLETE_NAME_TYPE = 9;
    private final int PARTIAL_UUID16_TYPE = 2;
    private final int UUID16_TYPE = 3;
    private final int PARTIAL_UUID128_TYPE = 6;
    private final int UUID128_TYPE = 7;
    /**
     * The type byte is read as a signed Java byte, so a type byte of 0xFF compares equal to -1
     * here.
     */
    private final int DATA_TYPE = -1;

    List<BluetoothAdvRecord> records;

    /**
     * Przetwarza dane advertisingowe
     *
     * @param record dane advertisingowe
     */
    public BKBluetoothLEClientAdvData(byte[] record) {
        records = parseScanRecord(record);
    }

    public static List<BluetoothAdvRecord> parseScanRecord(byte[] scanRecord) { // metoda przetwarzajaca dane advertisingowe
        List<BluetoothAdvRecord> records = new ArrayList<>();

        int index = 0;
        while (index < scanRecord.length) {
            // Masking with 0xFF keeps the length in the range 0..255, so length bytes above 127 do
            // not turn negative.
            int length = scanRecord[index++] & 0xFF;
            //Zero dlugosc to koniec
            if (length == 0) break;
            //Pole wychodzace poza dane konczy przetwarzanie
            if (length > scanRecord.length - index) break;

            int type = scanRecord[index];
            //Zero oznacza koniec
            if (type == 0) break;

            // For example, the bytes 3, 9, 'A', 'B' give length 3 and type 9, and data is 'A', 'B'
            // taken from index + 1 to index + 3. Then index advances by 3, past the type and the
            // data.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

            records.add(new BluetoothAdvRecord(length, type, data));
            //Przesywamy sie do kolejnego pola
            index += length;
        }

        return records;
    }

    /**
     * Metoda zwracajaca nazwe zdalnego urzadzenia z danych advertisingowych
     *
     * @return zdalne urzadzenie
     */
    public String GetName() {
        for (int i = 0; i < records.size(); i++) {
            // A complete name wins even when a shortened name record comes earlier in the list.
            if (records.get(i).type == COMPLETE_NAME_TYPE)
                return records.get(i).stringData;
        }
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).type == NON_COMPLETE_NAME_TYPE)
                return records.get(i).stringData;
        }

        // Also returned when no records were parsed at all.
        return "";
    }

    /**
     * Metoda zwracajaca liste UUID uslug z danych advertisingowych
     *
     * @return lista uslugowych UUID
     */
    public ArrayList<UUID> GetServiceUUIDs() {
        ArrayList<UUID> builtRecords = new ArrayList<>();

        for (int i = 0; i < records.size(); i++) {
            // Records of UUID128_TYPE or PARTIAL_UUID128_TYPE go to the else branch, and any type
            // that is not a UUID list is skipped.
            if (!(records.get(i).type == UUID128_TYPE || records.get(i).type == PARTIAL_UUID128_TYPE)) {
                if (records.get(i).type == UUID16_TYPE || records.get(i).type == PARTIAL_UUID16_TYPE) {
                    // Integer division drops an odd trailing byte. Each 2-byte pair is passed
                    // through LittleToBigEndian and BytesToString, and GetValidUUID then turns the
                    // text into a full UUID.
                    for (int j = 0; j < records.get(i).data.length / 2; j++) {
                        byte[] array = Arrays.copyOfRange(records.get(i).data, j * 2, (j + 1) * 2);
                        String fixStringUUID = BKBluetoothLEUtils.BytesToString(BKBluetoothLEUtils.LittleToBigEndian(array));
                        UUID uuidBuilt = BKBluetoothLEUtils.GetValidUUID(fixStringUUID);
                        // contains keeps the first occurrence and its order, so a UUID listed in
                        // several records appears once.
                        if (!builtRecords.contains(uuidBuilt))
                            builtRecords.add(uuidBuilt);
                    }
                }
            } else {
                for (int j = 0; j < records.get(i).data.length / 16; j++) {
                    // ByteBuffer reads big-endian by default, so the first 8 bytes of each 16-byte
                    // slot become the most significant bits. No byte reversal is done here, unlike
                    // the 16-bit case, and a remainder shorter than 16 bytes is ignored.
                    ByteBuffer bb = ByteBuffer.wrap(records.get(i).data, j * 16, 16);
                    long high_bits = bb.getLong(); // 8 bajtow
                    long low_bits = bb.getLong(); // 8 bajtow
                    UUID uuidBuilt = new UUID(high_bits, low_bits);
                    if (!builtRecords.contains(uuidBuilt))
                        builtRecords.add(uuidBuilt);
                }
            }
        }
        return builtRecords;
    }

    /**
     * Metoda zwracajaca dane serwisowe (advertisingowe) z danych advertisingowych
     *
     * @return dane advertisingowe
     */
    public String GetData() {
        for (int i = 0; i < records.size(); i++) {
            // Only the first record of this type is used, formatted with BytesToString.
            if (records.get(i).type == DATA_TYPE)
                return (BKBluetoothLEUtils.BytesToString(records.get(i).data));

        }
        return "";
    }
}
