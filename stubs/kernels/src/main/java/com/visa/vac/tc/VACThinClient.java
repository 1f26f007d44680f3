package com.visa.vac.tc;

import android.content.Context;
import android.util.ArrayMap;

import com.visa.vac.tc.emvconverter.EmvReader;
import com.visa.vac.tc.emvconverter.Transaction;
import com.visa.vac.tc.emvconverter.Utils;

/**
 * Stand-in for the Visa VAC thin client, whose kernel is not here. A transaction selects the
 * card's payment environment (PPSE), asks for processing options with the amount and type, and
 * takes the cardholder verification from the card's qualifiers (tag 9F6C): online PIN, signature
 * or none. A card that answers a command with anything but 90 00 ends it: TRYNEXT at the selection,
 * DECLINED after it; a missing card gives TERMINATED.
 */
public final class VACThinClient {
    public interface TransactionCallback {
        void onProgress(int code, Transaction transaction);

        void onFailure(int code, Transaction transaction);

        void onComplete(int code, Transaction transaction);

        void onCVM(int code, Transaction transaction);
    }

    private static final VACThinClient INSTANCE = new VACThinClient();
    private static final byte[] SELECT_PPSE = Utils.fromHexString("00A404000E325041592E5359532E444446303100");

    public static VACThinClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String first, String second, Object options) {
    }

    public void clearInternalData() {
    }

    public void startTransaction(Context context, Transaction transaction, TransactionCallback callback,
                                 ArrayMap<Object, Object> terminalData) throws Exception {
        EmvReader reader = transaction.emvReader;
        reader.start();
        try {
            if (!reader.isCardPresent()) {
                fail(transaction, callback, "TERMINATED");
                return;
            }
            if (!succeeded(reader.sendAndReceive(SELECT_PPSE))) {
                fail(transaction, callback, "TRYNEXT");
                return;
            }
            callback.onProgress(1, transaction);
            String type = "Refund".equals(transaction.transactionType) ? "20" : "00";
            byte[] options = reader.sendAndReceive(
                    Utils.fromHexString("80A8000009830712" + transaction.amount + type + "00"));
            if (!succeeded(options)) {
                fail(transaction, callback, "DECLINED");
                return;
            }
            transaction.cvm = cvm(options);
            callback.onCVM(2, transaction);
            transaction.finalStatus = "COMPLETED";
            callback.onComplete(0, transaction);
        } finally {
            reader.stop();
        }
    }

    private static void fail(Transaction transaction, TransactionCallback callback, String status) {
        transaction.finalStatus = status;
        callback.onFailure(1, transaction);
    }

    private static boolean succeeded(byte[] response) {
        int length = response.length;
        return length >= 2 && response[length - 2] == (byte) 0x90 && response[length - 1] == 0;
    }

    private static String cvm(byte[] response) {
        for (int i = 0; i + 3 < response.length; i++) {
            if (response[i] == (byte) 0x9F && response[i + 1] == 0x6C) {
                byte qualifiers = response[i + 3];
                if ((qualifiers & 0x80) != 0) {
                    return "CVMOnlinePIN";
                }
                return (qualifiers & 0x40) != 0 ? "CVMSignature" : "CVMNotRequired";
            }
        }
        return "CVMNotRequired";
    }
}
