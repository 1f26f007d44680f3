/*
 * Keeps a tag-to-bytes store with a preset fallback map, a map of per-AID configurations, status
 * bytes and flags, and assembles them into one tag map. Callers fill the store through putTag and
 * the public fields. collectTagData then adds the status bytes and two values read from the
 * terminal object, overlays the preset map, and returns a copy in which three protected tags are
 * replaced by getTagValue's possibly decrypted form. getTagValue serves lookups from the store and
 * falls back to the preset map; for one tag it derives a value from the configuration of the AID
 * held under another tag and caches it with putTag. Most calls to other classes go through
 * reflection, with resolved Method objects cached in MemberCache.members under fixed integer keys,
 * and failures are rethrown unchecked through sneakyThrow. reset clears per-transaction state but
 * keeps the preset map, the configurations and the decryptor.
 */
package com.s.store;

import com.s.model.BytePair;
import com.s.model.Configuration;
import com.s.model.KeyFormatter;
import com.s.model.Session;
import com.s.reflection.MemberCache;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KernelData {
    /**
     * Shared by all instances: getTagValue passes it to the decrypt method as the output array,
     * copies out the returned length and then zero-fills it. The constructor replaces it with a
     * fresh 100-byte array on every construction.
     */
    public static byte[] decryptBuffer;

    /**
     * Created when the class loads, so the constructor runs once here and decryptBuffer is
     * allocated before any caller can reach getTagValue.
     */
    public static KernelData instance = new KernelData();

    /**
     * Read by getFlag; reset sets it to null, so it must be assigned again before getFlag is
     * called after a reset.
     */
    public HashMap<Integer, Boolean> flags;

    public boolean active;

    public long timestamp;

    /**
     * Passed unchanged as the int third argument of the reflective decrypt call in getTagValue;
     * reset leaves it as it is.
     */
    public int decryptMode;

    /**
     * Receiver of the reflective decrypt call in getTagValue; set through setDecryptor and kept
     * across reset.
     */
    public Object decryptor = null;

    public Object delegate = null;

    public Enum state = null;

    /**
     * Source of the two values collectTagData reads through its "Build" and "As" fields; reset
     * sets it to null, so it must be assigned again before the next collectTagData.
     */
    public Object terminal = null;

    public boolean completed = false;

    public boolean processed = false;

    /**
     * Created by the constructor and stored by collectTagData as a two-byte value; reset zeroes
     * both bytes in place instead of replacing the object.
     */
    public BytePair statusBytes = null;

    public Session session = null;

    public Configuration configuration = null;

    public Object result = null;

    /**
     * Fallback values: hasTag and getTagValue consult it when a tag is not in tagData, and
     * collectTagData copies all of it into tagData, overriding equal keys. reset leaves it
     * untouched.
     */
    public LinkedHashMap<Object, byte[]> presetData = null;

    /**
     * Keyed by strings; getTagValue looks up a key built from the AID, and matchesAid compares its
     * keys against a given string.
     */
    public Map<String, Object> aidConfigs = null;

    public Object attachment = null;

    public byte[] primaryData = null;

    public byte[] secondaryData = null;

    public boolean enabled = true;

    /**
     * Main tag store; as a LinkedHashMap it keeps insertion order, so collectTagData's result
     * lists tags in the order they were first put.
     */
    public LinkedHashMap<Object, byte[]> tagData = new LinkedHashMap<>();

    /**
     * Sorted by ascending integer key; cleared by reset and handed out live through getRecords.
     */
    public TreeMap<Integer, List<byte[]>> records = new TreeMap<>();

    /**
     * Changes tagData itself: the status bytes, terminal values and preset data are merged into
     * the store before the copy is made, so a repeated call overwrites the same keys with current
     * values.
     */
    public HashMap<Object, byte[]> collectTagData() {
        try {
            // kernel trace marker
            try {
                // Takes the cached static Connect(String, String) method, resolving and caching it
                // on first use; the same get, resolve and put pattern, each with its own key,
                // guards every reflective method below.
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                // Method.invoke wraps an exception thrown by the target in
                // InvocationTargetException, so the cause is rethrown when present to surface the
                // real failure; a failure without a cause, such as a lookup error, is rethrown as
                // is.
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // data and target both refer to tagData, so the puts below go straight into the store.
            LinkedHashMap<Object, byte[]> data = this.tagData;
            // The tag key is the value of a static field of a resolved class; field lookups are
            // not cached and run on every call.
            Object statusTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("or").get(null);
            BytePair status = this.statusBytes;
            // A fresh two-byte array is stored, so later changes to statusBytes do not alter it; a
            // pair holding 1 and 2 is stored as {1, 2}.
            data.put(statusTag, new byte[] { status.first, status.second });
            LinkedHashMap<Object, byte[]> target = this.tagData;
            Object terminalObject = this.terminal;
            // This trace call, like the others, passes only the fixed label and "start" or "end"
            // and reads nothing from the store.
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // Both terminal values are gathered here first and merged with one putAll, so if
            // either read throws, neither reaches tagData, although the status bytes already have.
            LinkedHashMap terminalValues = new LinkedHashMap<>();
            Object firstTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("Q").get(null);
            // The field is an instance field read from terminal, and a no-argument method on its
            // value gives the stored object; with terminal null, Field.get throws
            // NullPointerException.
            Object firstPart = ((Class<?>) MemberCache.resolveClass(473, (char) 0, 18)).getField("Build")
                    .get(terminalObject);
            Object firstValue;
            try {
                Object getter = MemberCache.members.get(1517739477);
                if (getter == null) {
                    getter = ((Class<?>) MemberCache.resolveClass(249, (char) 2055, 19)).getMethod("Billing");
                    MemberCache.members.put(1517739477, getter);
                }
                firstValue = ((Method) getter).invoke(firstPart);
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            terminalValues.put(firstTag, firstValue);
            Object secondTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("managing")
                    .get(null);
            Object secondPart = ((Class<?>) MemberCache.resolveClass(473, (char) 0, 18)).getField("As")
                    .get(terminalObject);
            Object secondValue;
            try {
                Object getter = MemberCache.members.get(-509402305);
                if (getter == null) {
                    getter = ((Class<?>) MemberCache.resolveClass(284, (char) 24981, 19)).getMethod("As");
                    MemberCache.members.put(-509402305, getter);
                }
                secondValue = ((Method) getter).invoke(secondPart);
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            terminalValues.put(secondTag, secondValue);
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // Terminal values go in before the preset data, so a preset entry under the same tag
            // wins: with a tag set to {1} by the terminal and {2} by the preset map, tagData ends
            // with {2}.
            target.putAll(terminalValues);
            this.tagData.putAll(this.presetData);
            // These three tags are read through getTagValue after the merges into a copy of
            // tagData, so the copy holds the value getTagValue returns, decrypted when the length
            // rule allows, while tagData keeps the encrypted bytes and is never decrypted twice.
            HashMap<Object, byte[]> collected = new LinkedHashMap<>(this.tagData);
            // hasTag also consults presetData, but after the merge every preset key is already in
            // tagData, so getTagValue takes its stored-value branch for all three tags here.
            Object canTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("can").get(null);
            if (this.hasTag(canTag)) {
                collected.put(canTag, this.getTagValue(canTag));
            }
            Object avTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("av").get(null);
            if (this.hasTag(avTag)) {
                collected.put(avTag, this.getTagValue(avTag));
            }
            Object burdenTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("burden")
                    .get(null);
            if (this.hasTag(burdenTag)) {
                collected.put(burdenTag, this.getTagValue(burdenTag));
            }
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // The returned map is a separate copy; changes to it do not reach tagData.
            return collected;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Clears per-transaction state; presetData, aidConfigs, decryptor, delegate, state,
     * decryptMode, enabled, timestamp, attachment and the static buffer are left as they are.
     */
    public void reset() {
        this.tagData.clear();
        this.terminal = null;
        this.result = null;
        this.processed = false;
        this.active = false;
        this.flags = null;
        this.completed = false;
        // The BytePair object itself is kept, so anyone holding it sees the zeroed bytes.
        BytePair status = this.statusBytes;
        status.first = 0;
        status.second = 0;
        this.session = null;
        this.configuration = null;
        this.records.clear();
        this.secondaryData = null;
        this.primaryData = null;
    }

    /**
     * Resolves a tag in three ways: from tagData, decrypting three protected tags; from presetData
     * for other tags absent from tagData; or, for the tag held in field "h", by deriving bytes
     * from the AID configuration and storing them with putTag. Returns null when an ordinary tag
     * is in neither map.
     */
    public byte[] getTagValue(final Object tag) {
        try {
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // Presence is tested with containsKey, so a tag stored with a null value still takes
            // the stored-value branch.
            boolean known = this.tagData.containsKey(tag);
            // Used as the parameter type when looking up the byte-array methods below.
            Class<?> bytesClass = byte[].class;
            if (known) {
                Object canTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("can")
                        .get(null);
                boolean protectedTag;
                try {
                    Object equalsMethod = MemberCache.members.get(-1252103013);
                    if (equalsMethod == null) {
                        equalsMethod = ((Class<?>) MemberCache.resolveClass(508, (char) 12009, 21))
                                .getMethod("equals", Object.class);
                        MemberCache.members.put(-1252103013, equalsMethod);
                    }
                    // The checks run in order can, av, burden and stop at the first match, so a
                    // tag equal to can skips the other two field lookups.
                    protectedTag = (Boolean) ((Method) equalsMethod).invoke(tag, new Object[] { canTag });
                } catch (Throwable t) {
                    Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                }
                if (!protectedTag) {
                    Object avTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("av")
                            .get(null);
                    try {
                        Object equalsMethod = MemberCache.members.get(-1252103013);
                        if (equalsMethod == null) {
                            equalsMethod = ((Class<?>) MemberCache.resolveClass(508, (char) 12009, 21))
                                    .getMethod("equals", Object.class);
                            MemberCache.members.put(-1252103013, equalsMethod);
                        }
                        protectedTag = (Boolean) ((Method) equalsMethod).invoke(tag, new Object[] { avTag });
                    } catch (Throwable t) {
                        Throwable cause = t.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw t;
                    }
                    if (!protectedTag) {
                        Object burdenTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16))
                                .getField("burden").get(null);
                        try {
                            Object equalsMethod = MemberCache.members.get(-1252103013);
                            if (equalsMethod == null) {
                                equalsMethod = ((Class<?>) MemberCache.resolveClass(508, (char) 12009, 21))
                                        .getMethod("equals", Object.class);
                                MemberCache.members.put(-1252103013, equalsMethod);
                            }
                            protectedTag = (Boolean) ((Method) equalsMethod).invoke(tag, new Object[] { burdenTag });
                        } catch (Throwable t) {
                            Throwable cause = t.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw t;
                        }
                    }
                }
                // these tags are decrypted when their length is a multiple of the block size
                if (protectedTag && this.tagData.get(tag).length % 16 == 0) {
                    // A stored 32-byte value passes the rule since 32 % 16 is 0, while a 20-byte
                    // value skips decryption and is returned as stored.
                    Object decryptorObject = this.decryptor;
                    byte[] encrypted = this.tagData.get(tag);
                    byte[] buffer = decryptBuffer;
                    int mode = this.decryptMode;
                    int length;
                    try {
                        Object decrypt = MemberCache.members.get(383620247);
                        if (decrypt == null) {
                            decrypt = ((Class<?>) MemberCache.resolveClass(21, (char) 0, 18))
                                    .getMethod("Dashboard", bytesClass, bytesClass, int.class);
                            MemberCache.members.put(383620247, decrypt);
                        }
                        // The decrypt call writes into the shared 100-byte decryptBuffer and
                        // returns how many bytes it wrote.
                        length = (Integer) ((Method) decrypt).invoke(decryptorObject,
                                new Object[] { encrypted, buffer, mode });
                    } catch (Throwable t) {
                        Throwable cause = t.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw t;
                    }
                    // Only a positive length yields a decrypted copy sized exactly to it, so a
                    // return of 24 gives a 24-byte array; zero or a negative length falls through
                    // to the stored bytes.
                    if (length > 0) {
                        byte[] plain = new byte[length];
                        System.arraycopy(decryptBuffer, 0, plain, 0, length);
                        // Zeroing the shared buffer after the copy leaves the decrypted bytes only
                        // in the returned array.
                        Arrays.fill(decryptBuffer, (byte) 0);
                        return plain;
                    }
                }
                // Unprotected tags, and protected ones that fail the length rule or decrypt to
                // nothing, return the stored array itself, so changes a caller makes to it reach
                // tagData.
                return this.tagData.get(tag);
            }
            // For a tag absent from tagData, only the tag held in field "h" is derived; every
            // other tag falls back to presetData.
            Object aidTag = ((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16)).getField("h").get(null);
            boolean isAidTag;
            try {
                Object equalsMethod = MemberCache.members.get(-1252103013);
                if (equalsMethod == null) {
                    equalsMethod = ((Class<?>) MemberCache.resolveClass(508, (char) 12009, 21))
                            .getMethod("equals", Object.class);
                    MemberCache.members.put(-1252103013, equalsMethod);
                }
                isAidTag = (Boolean) ((Method) equalsMethod).invoke(tag, new Object[] { aidTag });
                if (!isAidTag) {
                    Object trace = MemberCache.members.get(1356539656);
                    if (trace == null) {
                        trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                                .getMethod("Connect", String.class, String.class);
                        MemberCache.members.put(1356539656, trace);
                    }
                    ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
                }
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // A null result here means neither map holds the tag.
            if (!isAidTag) {
                return this.presetData.get(tag);
            }
            // the value is derived from the version of the configuration that belongs to the selected AID
            final byte[] aid = this.getTagValue(((Class<?>) MemberCache.resolveClass(268, (char) 45796, 16))
                    .getField("accessories").get(null));
            // The AID comes from a recursive getTagValue on the tag in field "accessories", so it
            // may be decrypted or come from presetData; it must be 5 to 16 bytes long or an
            // IllegalArgumentException is thrown.
            if (aid == null) {
                throw new IllegalArgumentException("Argument 'aid' cannot be null");
            }
            if (aid.length < 5) {
                throw new IllegalArgumentException("AID length < 5. Length=" + aid.length);
            }
            if (aid.length > 16) {
                throw new IllegalArgumentException("AID length > 16. Length=" + aid.length);
            }
            // The AID is split after its fifth byte: a 7-byte AID gives a 5-byte head and a 2-byte
            // tail, a 16-byte AID gives 5 and 11, and a 5-byte AID gives an empty tail.
            byte[] array = new byte[5];
            System.arraycopy(aid, 0, array, 0, 5);
            int remaining = aid.length - 5;
            final byte[] array2 = new byte[remaining];
            System.arraycopy(aid, 5, array2, 0, remaining);
            Map<String, Object> configs = this.aidConfigs;
            StringBuilder builder = new StringBuilder();
            String firstHex;
            try {
                Object toHex = MemberCache.members.get(1423783247);
                if (toHex == null) {
                    toHex = ((Class<?>) MemberCache.resolveClass(683, (char) 0, 21)).getMethod("Dashboard", bytesClass);
                    MemberCache.members.put(1423783247, toHex);
                }
                firstHex = (String) ((Method) toHex).invoke(null, new Object[] { array });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            StringBuilder key = builder.append(firstHex);
            String secondHex;
            try {
                Object toHex = MemberCache.members.get(1423783247);
                if (toHex == null) {
                    toHex = ((Class<?>) MemberCache.resolveClass(683, (char) 0, 21)).getMethod("Dashboard", bytesClass);
                    MemberCache.members.put(1423783247, toHex);
                }
                secondHex = (String) ((Method) toHex).invoke(null, new Object[] { array2 });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // Both parts are turned into strings by the same static method, joined head first,
            // passed through KeyFormatter.format and used as the aidConfigs key; with no matching
            // entry config is null, and invoking getAppVersionNum on it throws
            // NullPointerException.
            Object config = configs.get(KeyFormatter.format(key.append(secondHex).toString()));
            String version;
            try {
                Object getVersion = MemberCache.members.get(-793610267);
                if (getVersion == null) {
                    getVersion = ((Class<?>) MemberCache.resolveClass(130, (char) 0, 19)).getMethod("getAppVersionNum");
                    MemberCache.members.put(-793610267, getVersion);
                }
                version = (String) ((Method) getVersion).invoke(config);
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // Only the first four characters are used, so a version of "0002xx" yields "0002", and
            // a version shorter than four characters throws StringIndexOutOfBoundsException.
            final String s = version.substring(0, 4);
            byte[] versionBytes;
            try {
                Object toBytes = MemberCache.members.get(-2074581306);
                if (toBytes == null) {
                    toBytes = ((Class<?>) MemberCache.resolveClass(683, (char) 0, 21)).getMethod("Build", String.class);
                    MemberCache.members.put(-2074581306, toBytes);
                }
                versionBytes = (byte[]) ((Method) toBytes).invoke(null, new Object[] { s });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // Storing the result under the derived tag puts it in tagData, so later lookups of
            // this tag take the stored-value branch and no longer consult the configuration.
            this.putTag(aidTag, versionBytes);
            String versionAgain;
            try {
                Object getVersion = MemberCache.members.get(-793610267);
                if (getVersion == null) {
                    getVersion = ((Class<?>) MemberCache.resolveClass(130, (char) 0, 19)).getMethod("getAppVersionNum");
                    MemberCache.members.put(-793610267, getVersion);
                }
                // The version is read and converted a second time, and that second result is what
                // the method returns.
                versionAgain = (String) ((Method) getVersion).invoke(config);
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            String prefix = versionAgain.substring(0, 4);
            try {
                Object toBytes = MemberCache.members.get(-2074581306);
                if (toBytes == null) {
                    toBytes = ((Class<?>) MemberCache.resolveClass(683, (char) 0, 21)).getMethod("Build", String.class);
                    MemberCache.members.put(-2074581306, toBytes);
                }
                return (byte[]) ((Method) toBytes).invoke(null, new Object[] { prefix });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reports whether s matches a configured AID key: an exact match ignoring case returns true,
     * and a key found inside s returns whether that configuration's getAsi() value is 1.
     */
    public boolean matchesAid(final String s) {
        try {
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            Iterator<String> iterator = this.aidConfigs.keySet().iterator();
            while (iterator.hasNext()) {
                final String s2 = iterator.next();
                // Keys that neither equal s ignoring case nor occur inside s, a case-sensitive
                // test, are skipped; with key "A000000003" and s "A0000000031010" the key occurs
                // inside s, so the entry is a partial match.
                if (!s2.equalsIgnoreCase(s) && !s.contains(s2)) {
                    continue;
                }
                Object candidate = this.aidConfigs.get(s2);
                // Entries whose value is not an instance of the resolved configuration class are
                // passed over and the search goes on.
                if (((Class<?>) MemberCache.resolveClass(130, (char) 0, 19)).isInstance(candidate)) {
                    Object config = this.aidConfigs.get(s2);
                    // The first qualifying key in the map's iteration order decides the result; a
                    // HashMap defines no such order, so when several keys qualify the outcome
                    // depends on it.
                    if (s2.equalsIgnoreCase(s)) {
                        return true;
                    }
                    try {
                        Object getAsi = MemberCache.members.get(1748877517);
                        if (getAsi == null) {
                            getAsi = ((Class<?>) MemberCache.resolveClass(130, (char) 0, 19)).getMethod("getAsi");
                            MemberCache.members.put(1748877517, getAsi);
                        }
                        return ((Integer) ((Method) getAsi).invoke(config)).intValue() == 1;
                    } catch (Throwable t) {
                        Throwable cause = t.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw t;
                    }
                }
            }
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
                // Reached only when no key qualified.
                return false;
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Map<String, Object> getAidConfigs() {
        return this.aidConfigs;
    }

    /**
     * True when the tag is a key in tagData or presetData, even with a null value; the values
     * themselves are not read.
     */
    public boolean hasTag(final Object o) {
        try {
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            if (this.tagData.containsKey(o) || this.presetData.containsKey(o)) {
                return true;
            }
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
                return false;
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the live map, so changes made through it affect hasTag, getTagValue and the next
     * collectTagData.
     */
    public LinkedHashMap<Object, byte[]> getPresetData() {
        return this.presetData;
    }

    /**
     * Returns the stored flag for index i, or false when i is absent; flags must be non-null,
     * which does not hold after reset until it is assigned again.
     */
    public boolean getFlag(final int i) {
        try {
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            if (this.flags.containsKey(i)) {
                return this.flags.get(i).booleanValue();
            }
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
                return false;
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Object getResult() {
        return this.result;
    }

    public void setState(final Enum state) {
        this.state = state;
    }

    public Enum getState() {
        return this.state;
    }

    /**
     * Returns the live map; changes made through it stay in the store until reset clears it.
     */
    public TreeMap<Integer, List<byte[]>> getRecords() {
        return this.records;
    }

    public boolean isProcessed() {
        return this.processed;
    }

    /**
     * Replaces any value already stored under the tag; the array is stored as passed, so later
     * changes to it show in tagData.
     */
    public void putTag(final Object o, final byte[] array) {
        try {
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "start" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            this.tagData.put(o, array);
            try {
                Object trace = MemberCache.members.get(1356539656);
                if (trace == null) {
                    trace = ((Class<?>) MemberCache.resolveClass(664, (char) 5516, 19))
                            .getMethod("Connect", String.class, String.class);
                    MemberCache.members.put(1356539656, trace);
                }
                ((Method) trace).invoke(null, new Object[] { "softposkernel", "end" });
            } catch (Throwable t) {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void setDelegate(final Object delegate) {
        this.delegate = delegate;
    }

    public void setDecryptor(final Object decryptor) {
        this.decryptor = decryptor;
    }

    /**
     * statusBytes, presetData and aidConfigs start non-null here so collectTagData, hasTag and
     * getTagValue can use them at once; flags stays null until assigned.
     */
    public KernelData() {
        this.statusBytes = new BytePair();
        this.presetData = new LinkedHashMap<>();
        this.aidConfigs = new HashMap<>();
        decryptBuffer = new byte[100];
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged; at
        // each call site T is inferred as RuntimeException, letting checked exceptions pass
        // without a throws clause. The return type exists only so callers can write throw
        // sneakyThrow(t); the method never returns.
        throw (T) thrown;
    }
}
