/*
 * Singleton bridge to OlaCore that reads and writes byte data for an int argument and reads the
 * CVM value, turning each integer status into an OlaError.
 */
package com.app.ola;

import ca.dalrerix.agnos.impl.ola.OlaCore;
import ca.dalrerix.agnos.sdk.ola.types.OlaCvmEmv;
import ca.dalrerix.agnos.sdk.ola.types.OlaError;
import ca.dalrerix.agnos.sdk.ola.utils.Holders;

public final class OlaDataAccess {
    
    public static final OlaDataAccess INSTANCE = new OlaDataAccess();
    
    private OlaDataAccess() {
    }
    
    public final OlaError readData(int i, Holders.SingleObjectHolder<byte[]> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaCore.a2(i, singleObjectHolder));
    }
    
    public final OlaError writeData(int i, byte[] data) {
        return OlaError.Companion.FromInt(OlaCore.a1(i, data));
    }
    
    public final OlaError readCvmEmv(Holders.SingleObjectHolder<OlaCvmEmv> singleObjectHolder) {
        Holders.SingleObjectHolder<Integer> codeHolder = new Holders.SingleObjectHolder<>(null);
        // The raw value goes into a local holder first; the caller's holder is filled only on
        // OLA_OK, so after any other error it keeps what it held before.
        OlaError error = OlaError.Companion.FromInt(OlaCore.a3(codeHolder));
        if (OlaError.OLA_OK == error) {
            singleObjectHolder.set(OlaCvmEmv.Companion.FromInt(codeHolder.get()));
        }
        return error;
    }
}
