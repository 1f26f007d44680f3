/*
 * Runs a contactless EMV transaction through VACThinClient and returns a TransactionResult.
 * getInstance lazily builds one shared processor, and its constructor starts the thin client.
 * performTransaction stores the CardChannel, builds a Transaction from the current
 * TransactionConfig entries and starts it with a CardReader. That reader sends each command APDU
 * to the channel and records both the command and the response on the static currentResult. After
 * the client returns, the CVM and status strings from the Transaction are mapped through static
 * tables into that result. If building or starting the transaction throws, a fresh ABORTED result
 * is returned instead.
 */
package com.sdk.transaction;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.s.l.CharState;
import com.sdk.loader.DynamicLoader;
import com.visa.vac.tc.VACThinClient;
import com.visa.vac.tc.emvconverter.EmvReader;
import com.visa.vac.tc.emvconverter.Transaction;
import com.visa.vac.tc.emvconverter.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VacTransactionProcessor {
    private static final String TAG = "Billing";
    /**
     * Counters shared by static and instance code, including CardReader through getCurrentResult
     * and getCardChannel. Each update takes a sum modulo 128, so the counters stay within 0..127
     * for non-negative sums.
     */
    private static int branchState = 0;
    private static int branchSeed = 1;
    /**
     * Set once by initCipherKey in the static initializer and passed, together with each
     * character, to the reflective transform inside decode.
     */
    private static int cipherKey;

    /**
     * Maps Transaction.finalStatus strings to TransactionStatus. TERMINATED becomes ABORTED and
     * TRYAGAIN becomes SELECTAGAIN, and any string not listed yields a null status through
     * HashMap.get.
     */
    private static HashMap<String, TransactionStatus> statusByName;
    /**
     * Maps Transaction.cvm strings to CvmMethod. A string not listed yields null, and the getCode
     * call in performTransaction then throws a NullPointerException, which is handled as a failed
     * transaction.
     */
    private static HashMap<String, CvmMethod> cvmByName;
    /**
     * Created and filled by the constructor with one entry, keyed by a Utils.shortToString tag and
     * valued by TerminalInfo.getValue().
     */
    private static HashMap<String, byte[]> terminalTags;
    /**
     * Context from the call that created the instance. It is passed to every startTransaction
     * call, even when later getInstance calls supply another context.
     */
    private static Context appContext;
    private static VacTransactionProcessor instance;
    /**
     * Static so that the CardReader callbacks can reach it through getCurrentResult. Each
     * performTransaction call replaces it.
     */
    private static TransactionResult currentResult;
    /**
     * Set at the start of each performTransaction call. CardReader reads it through
     * getCardChannel, so it must be set before the client starts sending APDUs.
     */
    private CardChannel cardChannel;

    static {
        // Runs before anything else in the class can call decode, so cipherKey is already set for
        // the constructor's decode call.
        initCipherKey();
        statusByName = new HashMap<String, TransactionStatus>() {
            {
                put("COMPLETED", TransactionStatus.COMPLETED);
                put("TERMINATED", TransactionStatus.ABORTED);
                put("DECLINED", TransactionStatus.DECLINED);
                put("TRYAGAIN", TransactionStatus.SELECTAGAIN);
                put("TRYNEXT", TransactionStatus.TRYNEXT);
            }
        };
        appContext = null;
        instance = null;
        currentResult = null;
        cvmByName = new HashMap<String, CvmMethod>() {
            {
                put("CVMNotRequired", CvmMethod.CVM_NOT_REQUIRED);
                put("CVMSignature", CvmMethod.SIGNATURE);
                put("CVMOnlinePIN", CvmMethod.ONLINE_PIN);
                put("CVMDeclined", CvmMethod.CVM_DECLINED);
            }
        };
        // Worked example: branchSeed starts at 1, so step is 38, branchState becomes 38 and the
        // even step skips the throw.
        int step = branchSeed + 37;
        branchState = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    /**
     * Static access to currentResult for CardReader, which records commands and responses through
     * it. The counter updates do not affect the value returned.
     */
    static TransactionResult getCurrentResult() {
        int seed = branchSeed;
        int step = seed + 11;
        branchState = step % 128;
        TransactionResult result = currentResult;
        int next = seed + 101;
        branchState = next % 128;
        return result;
    }

    /**
     * Static access to a processor's cardChannel for CardReader. The field is read before the
     * parity check, and the same reference is returned.
     */
    static CardChannel getCardChannel(VacTransactionProcessor processor) {
        int seed = branchSeed;
        int step = seed + 41;
        branchState = step % 128;
        int parity = step % 2;
        CardChannel channel = processor.cardChannel;
        if (parity != 0) {
            throw null;
        }
        seed += 69;
        branchState = seed % 128;
        return channel;
    }

    /**
     * Private, so the only way to create a processor is getInstance. The thin client must
     * initialise successfully before terminalTags is created.
     */
    private VacTransactionProcessor(Context context) {
        try {
            appContext = context;
            try {
                // If init throws, terminalTags is never assigned, and control passes straight to
                // the catch block below.
                VACThinClient.getInstance().init(context, "", "", null);
                terminalTags = new HashMap<>();
                terminalTags.put(Utils.shortToString((short) -8446), TerminalInfo.getValue());
                return;
            } catch (Exception e) {
                try {
                    int offset = 266 - TextUtils.getCapsMode("", 0, 0);
                    int length = (ViewConfiguration.getJumpTapTimeout() >> 16) + 15;
                    int rotation = 3 - TextUtils.indexOf("", "", 0, 0);
                    Object[] decoded = new Object[1];
                    // Produces the name of the Throwable method that is invoked on the caught
                    // exception on the next line.
                    decode(true, "", offset, length, rotation, decoded);
                    // calls the decoded no-argument Throwable method on the caught exception
                    Throwable.class.getMethod((String) decoded[0], null).invoke(e, null);
                } catch (Throwable reflectionError) {
                    // Reflection wraps failures from the invoked method, so the cause is rethrown
                    // when present, otherwise the reflection error itself.
                    Throwable cause = reflectionError.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw reflectionError;
                }
                // Thrown on, so getInstance keeps no processor whose client failed to start.
                throw e;
            }
        } catch (Throwable undeclared) {
            // Lets checked exceptions from init and from the reflective call leave the constructor
            // without a throws clause.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Creates the shared processor on the first successful call and stores it in instance. Later
     * calls that return skip construction, ignore their context and return that same object.
     */
    public static VacTransactionProcessor getInstance(Context context) {
        int step = branchState + 15;
        branchSeed = step % 128;
        check: {
            if (step % 2 == 0) {
                VacTransactionProcessor existing = instance;
                int zero = 50 / 0;
                if (existing != null) {
                    break check;
                }
            } else if (instance != null) {
                break check;
            }
            // Assigned only when the constructor returns normally, so instance stays null if the
            // client failed to start and a later call tries again.
            instance = new VacTransactionProcessor(context);
        }
        VacTransactionProcessor processor = instance;
        int next = branchSeed + 35;
        branchState = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        return processor;
    }

    /**
     * Decodes an obfuscated string by shifting each character, rotating and optionally reversing
     * the result; the per-character steps are resolved reflectively.
     */
    private static void decode(boolean reverse, String encoded, int offset, int length, int rotation, Object[] out) {
        try {
            // A null encoded leaves source null. Reading source[state.index] then throws outside
            // the inner try blocks, and the outer catch rethrows that exception.
            char[] source = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
            CharState state = new CharState();
            // The output size comes from the caller's length, not from the length of encoded.
            char[] result = new char[length];
            state.index = 0;
            Throwable error;
            decoding:
            while (true) {
                // Every character has now been shifted and transformed, so the whole array is
                // rotated and optionally reversed.
                if (state.index >= length) {
                    if (rotation > 0) {
                        state.shift = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        // Rotates left by shift: the first shift characters move to the end. For
                        // length 5, shift 2 and "abcde", the copy's "ab" lands at index 3 and
                        // "cde" at index 0, giving "cdeab". A shift larger than length makes
                        // arraycopy throw.
                        System.arraycopy(copy, 0, result, length - state.shift, state.shift);
                        System.arraycopy(copy, state.shift, result, 0, length - state.shift);
                    }
                    if (reverse) {
                        char[] reversed = new char[length];
                        state.index = 0;
                        // The loop itself never increments state.index. It advances only through
                        // the reflective method that receives state, and exits early if that
                        // method throws.
                        while (state.index < length) {
                            // Mirrors the array, so "cdeab" becomes "baedc".
                            reversed[state.index] = result[length - state.index - 1];
                            try {
                                Object[] args = new Object[2];
                                args[1] = state;
                                args[0] = state;
                                // The method is looked up once and cached in
                                // DynamicLoader.methodCache under a fixed key. The main loop reads
                                // and fills the same cache entry.
                                Object advance = DynamicLoader.methodCache.get(450743241);
                                if (advance == null) {
                                    int classId = (android.os.Process.myTid() >> 22) + 31150;
                                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                                    advance = ((Class) DynamicLoader.loadClass(classId,
                                            (char) ((elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)
                                            - 1), (KeyEvent.getMaxKeyCode() >> 16) + 26))
                                            .getMethod("", Object.class, Object.class);
                                    DynamicLoader.methodCache.put(450743241, advance);
                                }
                                ((Method) advance).invoke(null, args);
                            } catch (Throwable e) {
                                // Any failure ends decoding through the labelled break. Its cause,
                                // if present, is rethrown below.
                                error = e;
                                break decoding;
                            }
                        }
                        result = reversed;
                    }
                    // The result is handed back through out[0] because the method returns void.
                    // Callers read decoded[0] after the call.
                    out[0] = new String(result);
                    return;
                }
                state.current = source[state.index];
                // First step for each character: the source char value plus offset, so 'A' (65)
                // with offset 10 becomes 75 ('K'). The transform below then replaces this value.
                result[state.index] = (char) (offset + state.current);
                int position = state.index;
                char c = result[position];
                int key = cipherKey;
                char charValue;
                try {
                    Object[] args = new Object[2];
                    args[1] = key;
                    args[0] = (int) c;
                    Object transform = DynamicLoader.methodCache.get(1278664714);
                    if (transform == null) {
                        float minVolume = AudioTrack.getMinVolume();
                        transform = ((Class) DynamicLoader.loadClass(21277 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                (char) (ImageFormat.getBitsPerPixel(0) + 1), 25 - TextUtils.lastIndexOf("", '0')))
                                .getMethod("", int.class, int.class);
                        DynamicLoader.methodCache.put(1278664714, transform);
                    }
                    // The transform takes the shifted char value and cipherKey. Its result is
                    // unboxed to Character inside the try, so a failure in the cast or the call is
                    // caught as a decode error.
                    charValue = (Character) ((Method) transform).invoke(null, args);
                } catch (Throwable e) {
                    error = e;
                    break;
                }
                result[position] = charValue;
                try {
                    Object[] args = new Object[2];
                    args[1] = state;
                    args[0] = state;
                    Object advance = DynamicLoader.methodCache.get(450743241);
                    if (advance == null) {
                        int classId = 31150 - KeyEvent.getDeadChar(0, 0);
                        char marker = (char) (ViewConfiguration.getLongPressTimeout() >> 16);
                        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                        advance = ((Class) DynamicLoader.loadClass(classId, marker,
                                (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 26))
                                .getMethod("", Object.class, Object.class);
                        DynamicLoader.methodCache.put(450743241, advance);
                    }
                    ((Method) advance).invoke(null, args);
                    // The loop continues only after a successful advance. After a failure, control
                    // falls to the break and then to the error handling.
                    continue;
                } catch (Throwable e) {
                    error = e;
                }
                break;
            }
            // Reached only after one of the breaks recorded an error, so error is non-null here.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Runs one transaction on the calling thread. Results are read from the Transaction fields as
     * soon as startTransaction returns, so the client must have finished its card exchange by
     * then.
     */
    public TransactionResult performTransaction(CardChannel channel, TransactionConfig config) {
        try {
            // Clears client data left by an earlier transaction. It is cleared again before the
            // result is returned, on both the success path and the abort path.
            VACThinClient.getInstance().clearInternalData();
            // Must be assigned before startTransaction, because CardReader.sendAndReceive and
            // isCardPresent reach the channel through this field.
            this.cardChannel = channel;
            HashMap entries = TransactionConfig.current().getEntries();
            // A fresh result for each call. begin runs before CardReader adds any command or
            // response to it.
            currentResult = TransactionResult.create();
            currentResult.begin();
            done: {
                Exception error;
                failed: {
                    Transaction transaction;
                    String cvmTag;
                    byte[] cvmTlv;
                    cvmResolved: {
                        noCvm: {
                            try {
                                transaction = new Transaction();
                                transaction.amount = Utils.getHexString((byte[]) entries.get(Utils.shortToString((short) -24830)));
                                // Returns "Payment", "Refund" or null, depending on the type byte
                                // found in entries.
                                transaction.transactionType = resolveTransactionType(entries);
                                // The byte argument only selects the package-level constructor and
                                // is otherwise ignored.
                                transaction.emvReader = new CardReader((byte) 0);
                                // When this tag is absent, a six-byte default is put into the
                                // entries map. This happens before the map is copied for the
                                // client.
                                if (entries.get(Utils.shortToString((short) -8447)) == null) {
                                    entries.put(Utils.shortToString((short) -8447), new byte[]{-103, -103, -103, -103, -103, -103});
                                }
                                TransactionListener listener = new TransactionListener();
                                // The client takes an ArrayMap, so the entries, including any
                                // default just added, are copied into one.
                                ArrayMap<Object, Object> arrayMap = toArrayMap(entries);
                                VACThinClient.getInstance().startTransaction(appContext, transaction, listener, arrayMap);
                                cvmTag = Utils.shortToString((short) -8445);
                                // With no CVM string, the flow jumps to the noCvm path, and the
                                // CVM tag is stored with a null value.
                                if (transaction.cvm == null) {
                                    break noCvm;
                                }
                                // Wraps the single code byte of the mapped CvmMethod as a TLV
                                // under cvmTag.
                                cvmTlv = Utils.toTlv(cvmTag, new byte[]{cvmByName.get(transaction.cvm).getCode()});
                            } catch (Exception e) {
                                error = e;
                                break failed;
                            }
                            int step = branchState + 117;
                            branchSeed = step % 128;
                            break cvmResolved;
                        }
                        int step = branchState + 87;
                        branchSeed = step % 128;
                        cvmTlv = null;
                    }
                    try {
                        // Both paths reach this point with cvmTag set: cvmTlv holds either the TLV
                        // bytes or null.
                        transaction.resultTlv.put(cvmTag, cvmTlv);
                        String copiedTag = Utils.shortToString((short) -8447);
                        // Copies the tag that may have been defaulted above from a fresh
                        // getEntries() lookup into resultTlv.
                        transaction.resultTlv.put(copiedTag, (byte[]) TransactionConfig.current().getEntries().get(copiedTag));
                        currentResult.setResultTlv(transaction.resultTlv);
                        // A finalStatus missing from statusByName gives the result a null status.
                        currentResult.setStatus(statusByName.get(transaction.finalStatus));
                        break done;
                    } catch (Exception e) {
                        error = e;
                    }
                }
                // A new result replaces the partly filled one, so commands and responses recorded
                // before the failure are not returned.
                currentResult = TransactionResult.create();
                currentResult.setStatus(TransactionStatus.ABORTED);
                try {
                    int offset = TextUtils.indexOf("", '0', 0, 0) + 267;
                    int length = 15 - Color.red(0);
                    int rotation = 3 - (android.os.Process.myPid() >> 22);
                    Object[] decoded = new Object[1];
                    // Decodes the name of the Throwable method that is then invoked on the caught
                    // exception, as in the constructor.
                    decode(true, "", offset, length, rotation, decoded);
                    // calls the decoded no-argument Throwable method on the caught exception
                    Throwable.class.getMethod((String) decoded[0], null).invoke(error, null);
                } catch (Throwable reflectionError) {
                    Throwable cause = reflectionError.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw reflectionError;
                }
            }
            // Reached after success and after the abort handling, unless the reflective call
            // rethrew.
            VACThinClient.getInstance().clearInternalData();
            return currentResult;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reads the transaction type from the first byte: 0 gives "Payment", 32 gives "Refund", and
     * any other byte, an empty value or no entry gives null. For example, the value {0x20} yields
     * "Refund".
     */
    private String resolveTransactionType(HashMap<String, byte[]> map) {
        int step = branchSeed + 1;
        branchState = step % 128;
        int tag = 156;
        byte[] value = map.get(Utils.shortToString((short) 156));
        if (value == null) {
            int next = branchSeed + 73;
            branchState = next % 128;
            // Fallback key: Utils.trimLeadingZero applied to shortToString of 21017 when
            // branchSeed + 73 is odd, otherwise of 156.
            value = map.get(Utils.trimLeadingZero(Utils.shortToString(next % 2 != 0 ? (short) 21017 : (short) tag)));
        }
        if (value != null && value.length > 0) {
            byte b = value[0];
            if (b != 0) {
                return b != 32 ? null : "Refund";
            }
            return "Payment";
        }
        int next = branchSeed + 49;
        branchState = next % 128;
        return null;
    }

    /**
     * EmvReader handed to the thin client. Each APDU it is given is recorded on the current result
     * and exchanged through the owning processor's CardChannel.
     */
    final class CardReader extends EmvReader {
        private static int readerSeed = 1;
        private static int readerState;
        /**
         * The enclosing processor, captured in the constructor and used to reach cardChannel
         * through getCardChannel.
         */
        private VacTransactionProcessor owner;

        private CardReader() {
            owner = VacTransactionProcessor.this;
        }

        @Override
        public final byte[] sendAndReceive(byte[] buffer) throws Exception {
            int step = readerState + 73;
            readerSeed = step % 128;
            if (step % 2 != 0) {
                VacTransactionProcessor.getCurrentResult().addCommand(buffer);
                byte[] responseApdu = VacTransactionProcessor.getCardChannel(owner).transceive(buffer);
                VacTransactionProcessor.getCurrentResult().addResponse(responseApdu);
                int next = readerSeed + 91;
                readerState = next % 128;
                if (next % 2 != 0) {
                    ((CardReader) null).baseHashCode();
                    throw null;
                }
                return responseApdu;
            }
            VacTransactionProcessor.getCurrentResult().addCommand(buffer);
            byte[] responseApdu = VacTransactionProcessor.getCardChannel(owner).transceive(buffer);
            VacTransactionProcessor.getCurrentResult().addResponse(responseApdu);
            ((CardReader) null).baseHashCode();
            throw null;
        }

        @Override
        public final int getInterfaceType() {
            int state = readerState;
            int step = state + 17;
            readerSeed = step % 128;
            int next = state + 59;
            readerSeed = next % 128;
            if (next % 2 == 0) {
                int zero = 32 / 0;
            }
            return 1;
        }

        @Override
        public final boolean start() {
            int state = readerState;
            int step = state + 69;
            readerSeed = step % 128;
            int next = state + 69;
            readerSeed = next % 128;
            if (next % 2 == 0) {
                ((CardReader) null).baseHashCode();
                throw null;
            }
            return true;
        }

        @Override
        public final void updateActivity(Activity activity) {
            int step = readerSeed + 39;
            readerState = step % 128;
            if (step % 2 != 0) {
                ((CardReader) null).baseHashCode();
                throw null;
            }
        }

        @Override
        public final int getActiveInterface() {
            int step = readerState + 13;
            int seed = readerSeed = step % 128;
            int next = seed + 53;
            readerState = next % 128;
            return 1;
        }

        @Override
        public final boolean isCardPresent() {
            int step = readerState + 7;
            readerSeed = step % 128;
            int parity = step % 2;
            CardChannel channel = VacTransactionProcessor.getCardChannel(owner);
            if (parity == 0) {
                channel.isCardPresent();
                throw null;
            }
            boolean cardPresent = channel.isCardPresent();
            int next = readerSeed + 97;
            readerState = next % 128;
            return cardPresent;
        }

        @Override
        public final void sendCancel() {
            int step = readerSeed + 17;
            readerState = step % 128;
            if (step % 2 != 0) {
                ((CardReader) null).baseHashCode();
                throw null;
            }
        }

        @Override
        public final void stop() {
            int step = readerState + 97;
            readerSeed = step % 128;
        }

        /**
         * Constructor used by performTransaction. The byte parameter only sets this signature
         * apart from the private no-argument one.
         */
        CardReader(byte b) {
            this();
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    /**
     * Callback passed to startTransaction. Its methods only update counters, so the outcome
     * reaches performTransaction through the Transaction fields, not through these calls.
     */
    final class TransactionListener implements VACThinClient.TransactionCallback {
        private static int listenerSeed = 1;
        private static int listenerState = 0;

        TransactionListener() {
            this((byte) 0);
        }

        private TransactionListener(byte b) {
        }

        @Override
        public final void onProgress(int code, Transaction transaction) {
            int step = listenerState + 25;
            listenerSeed = step % 128;
            if (step % 2 == 0) {
                ((TransactionListener) null).baseHashCode();
                throw null;
            }
        }

        @Override
        public final void onFailure(int code, Transaction transaction) {
            int step = listenerSeed + 39;
            listenerState = step % 128;
        }

        @Override
        public final void onComplete(int code, Transaction transaction) {
            int step = listenerSeed + 53;
            listenerState = step % 128;
            if (step % 2 != 0) {
                ((TransactionListener) null).baseHashCode();
                throw null;
            }
        }

        @Override
        public final void onCVM(int code, Transaction transaction) {
            int step = listenerSeed + 33;
            listenerState = step % 128;
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    /**
     * Copies every entry into a new ArrayMap with the same keys and the same byte-array
     * references, not copies of the arrays. An empty map gives an empty ArrayMap.
     */
    private ArrayMap<Object, Object> toArrayMap(HashMap<String, byte[]> hashMap) {
        ArrayMap<Object, Object> arrayMap = new ArrayMap<>();
        Iterator<Map.Entry<String, byte[]>> it = hashMap.entrySet().iterator();
        while (it.hasNext()) {
            int step = branchSeed + 47;
            branchState = step % 128;
            Map.Entry<String, byte[]> next = it.next();
            arrayMap.put(next.getKey(), next.getValue());
        }
        int step = branchState + 93;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            ((VacTransactionProcessor) null).baseHashCode();
            throw null;
        }
        return arrayMap;
    }

    /**
     * Sets the fixed value that decode passes with each character to its transform. Called from
     * the static initializer.
     */
    static void initCipherKey() {
        cipherKey = 749053655;
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown without a
     * throws clause. The RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the identity-based hash from Object through super.
     */
    private int baseHashCode() {
        return super.hashCode();
    }
}
