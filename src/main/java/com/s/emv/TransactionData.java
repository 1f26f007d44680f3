/*
 * Collects the data of one transaction in a single shared instance: the chosen CVM method, a copy
 * of the raw bytes, their last two bytes, and the keyed entries split into two maps. A caller
 * fills specialKeys, passes an entry map to distribute, and reads the two maps back through
 * getGeneralData and getSpecialData. Before the next transaction it calls reset to empty the maps
 * and drop the stored bytes.
 */
package com.s.emv;

import com.visa.vac.tc.emvconverter.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransactionData {
    private static TransactionData instance;
    private byte[] suffix;
    private byte[] rawData;
    /**
     * Starts as ABORTED, and reset leaves it unchanged, so a value set for one transaction stays
     * until setCvmMethod is called again.
     */
    private CvmMethod cvmMethod = CvmMethod.ABORTED;
    private HashMap<String, byte[]> generalData = null;
    private HashMap<String, byte[]> specialData = null;
    private String currentKey = null;
    private static int flowA = 1;
    private static int flowB;

    static {
        int i = 1 + 113;
        flowB = i % 128;
        if (i % 2 != 0) {
            ((TransactionData) null).hashCode();
            throw null;
        }
    }

    /**
     * Creates the instance on first use and returns the same one afterwards. The constructor does
     * not fill specialKeys, so that list stays empty until a caller adds to it.
     */
    public static TransactionData getInstance() {
        int i2 = flowB + 89;
        flowA = i2 % 128;
        if (i2 % 2 == 0) {
            TransactionData current = instance;
            int i3 = 6 / 0;
            if (current != null) {
                return instance;
            }
        } else if (instance != null) {
            return instance;
        }
        instance = new TransactionData();
        int i3 = flowA + 109;
        flowB = i3 % 128;
        return instance;
    }

    public CvmMethod getCvmMethod() {
        int i2 = flowB;
        int i3 = i2 + 95;
        flowA = i3 % 128;
        CvmMethod method = this.cvmMethod;
        int i5 = i2 + 95;
        flowA = i5 % 128;
        return method;
    }

    public void setCvmMethod(CvmMethod cvmMethod) {
        int i2 = flowB + 3;
        int i3 = flowA = i2 % 128;
        this.cvmMethod = cvmMethod;
        int i5 = i3 + 25;
        flowB = i5 % 128;
        if (i5 % 2 != 0) {
            ((TransactionData) null).hashCode();
            throw null;
        }
    }

    TransactionData() {
        this.generalData = new HashMap<>();
        this.specialData = new HashMap<>();
    }

    public HashMap<String, byte[]> getGeneralData() {
        int i2 = flowA + 79;
        flowB = i2 % 128;
        int i3 = i2 % 2;
        HashMap<String, byte[]> hashMap = this.generalData;
        if (i3 != 0) {
            int i4 = 36 / 0;
        }
        return hashMap;
    }

    // Entries whose key is listed in specialKeys go to specialData, all others to generalData.
    public void distribute(HashMap<String, byte[]> entries) {
        // An entry whose key is already in the target map overwrites the old value, and nothing is
        // removed here, so a second call without reset merges into the first call's results. With
        // specialKeys empty, every entry lands in generalData.
        Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator();
        int i2 = flowB + 77;
        flowA = i2 % 128;
        while (it.hasNext()) {
            int i4 = flowB + 87;
            flowA = i4 % 128;
            Map.Entry<String, byte[]> entry = it.next();
            if (this.specialKeys.contains(entry.getKey())) {
                this.specialData.put(entry.getKey(), entry.getValue());
            } else {
                this.generalData.put(entry.getKey(), entry.getValue());
            }
        }
        int i6 = flowB + 121;
        flowA = i6 % 128;
        if (i6 % 2 == 0) {
            int i7 = 2 / 0;
        }
    }

    public HashMap<String, byte[]> getSpecialData() {
        int i2 = flowA;
        int i3 = i2 + 43;
        flowB = i3 % 128;
        int i4 = i3 % 2;
        HashMap<String, byte[]> hashMap = this.specialData;
        if (i4 != 0) {
            throw null;
        }
        i2 += 13;
        flowB = i2 % 128;
        return hashMap;
    }

    /**
     * Keys are matched with String.equals through contains. The list is package-visible and is
     * read only by distribute.
     */
    ArrayList<String> specialKeys = new ArrayList<>();

    /**
     * Clears the maps in place rather than replacing them, so map references handed out earlier by
     * the getters also become empty.
     */
    public void reset() {
        int i2 = flowA + 23;
        flowB = i2 % 128;
        this.generalData.clear();
        this.specialData.clear();
        this.rawData = null;
        this.suffix = null;
        int i4 = flowA + 63;
        flowB = i4 % 128;
    }

    public void setRawData(byte[] data) {
        int i2 = flowB + 51;
        flowA = i2 % 128;
        if (i2 % 2 == 0) {
            byte[] copy = new byte[data.length];
            this.rawData = copy;
            Utils.arrayCopy(data, (short) 0, copy, (short) 0, (short) data.length);
            return;
        }
        // The data is copied into a fresh array, so later changes to the caller's array do not
        // reach rawData. The length is passed as a short, so it must not exceed 32767.
        byte[] copy = new byte[data.length];
        this.rawData = copy;
        Utils.arrayCopy(data, (short) 0, copy, (short) 0, (short) data.length);
    }

    // Keeps the last two bytes of the data.
    public void setSuffix(byte[] data) {
        // The copy starts at offset 0 unless data has more than two bytes. On the subtraction path
        // a five-byte array gives offset 5 - 2 = 3, so bytes 3 and 4 are copied, while a two-byte
        // array is copied whole from offset 0.
        int i2 = 0;
        if (data.length > 2) {
            int i3 = flowA;
            int i4 = i3 + 103;
            flowB = i4 % 128;
            int i5 = i4 % 2;
            if (i5 != 0) {
                i2 = data.length + 4;
            } else {
                i2 = data.length - 2;
            }
            int i6 = i3 + 35;
            flowB = i6 % 128;
        }
        byte[] copy = new byte[2];
        this.suffix = copy;
        Utils.arrayCopy(data, (short) i2, copy, (short) 0, (short) 2);
    }
}
