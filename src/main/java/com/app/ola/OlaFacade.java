/*
 * Results come back through SingleObjectHolder arguments that the caller passes in and the kernel
 * fills, while the returned OlaError reports whether the call worked. init, reset and release
 * return nothing, so any failure inside them is not reported through an OlaError.
 */
package com.app.ola;

import ca.dalrerix.agnos.impl.ola.OlaKernel;
import ca.dalrerix.agnos.sdk.ola.types.AID;
import ca.dalrerix.agnos.sdk.ola.types.BCD;
import ca.dalrerix.agnos.sdk.ola.types.OlaError;
import ca.dalrerix.agnos.sdk.ola.types.OlaErrorIndicator;
import ca.dalrerix.agnos.sdk.ola.types.OlaOutcomeParameter;
import ca.dalrerix.agnos.sdk.ola.types.OlaUiRequest;
import ca.dalrerix.agnos.sdk.ola.utils.Holders;

/**
 * Stateless singleton that forwards every call to OlaKernel. Each integer status is mapped through
 * OlaError.FromInt, so callers check the returned error instead of catching exceptions.
 */
public final class OlaFacade {
    
    /**
     * The private constructor leaves INSTANCE as the only object, and with no fields every caller
     * uses the same stateless object.
     */
    public static final OlaFacade INSTANCE = new OlaFacade();
    
    private OlaFacade() {
    }
    
    public final void init() {
        OlaKernel.a1();
    }
    
    /**
     * The int result of OlaKernel.a2 is only a status code; it carries no data of its own.
     */
    public final OlaError submit(AID aid, boolean z, byte b, byte[] data) {
        return OlaError.Companion.FromInt(OlaKernel.a2(aid, z, b, data));
    }
    
    /**
     * Passes all seven arguments to OlaKernel.a3 unchanged and in order; the three BCD values are
     * not checked here.
     */
    public final OlaError configure(byte[] data, BCD bcd, BCD bcd2, BCD bcd3, boolean z, boolean z2, int i) {
        return OlaError.Companion.FromInt(OlaKernel.a3(data, bcd, bcd2, bcd3, z, z2, i));
    }
    
    public final void reset() {
        OlaKernel.a4();
    }
    
    /**
     * readInt, readBytes, readByte and readChars each leave their result in the given holder;
     * check the returned OlaError before reading it.
     */
    public final OlaError readInt(Holders.SingleObjectHolder<Integer> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a5(singleObjectHolder));
    }
    
    public final OlaError readBytes(int i, int i2, Holders.SingleObjectHolder<byte[]> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a6(i, i2, singleObjectHolder));
    }
    
    public final OlaError readByte(int i, Holders.SingleObjectHolder<Byte> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a7(i, singleObjectHolder));
    }
    
    public final OlaError readChars(Holders.SingleObjectHolder<char[]> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a8(singleObjectHolder));
    }
    
    /**
     * lastStatus and pollStatus take no input and call different kernel entries, a9 and a10, each
     * returning only a status.
     */
    public final OlaError lastStatus() {
        return OlaError.Companion.FromInt(OlaKernel.a9());
    }
    
    public final OlaError pollStatus() {
        return OlaError.Companion.FromInt(OlaKernel.a10());
    }
    
    public final void release() {
        OlaKernel.a11();
    }
    
    public final OlaError readOutcomeParameter(Holders.SingleObjectHolder<OlaOutcomeParameter> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a12(singleObjectHolder));
    }
    
    public final OlaError readUiRequest(Holders.SingleObjectHolder<OlaUiRequest> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a13(singleObjectHolder));
    }
    
    /**
     * getUiRequest and readUiRequest share a signature but call different kernel entries, a14 and
     * a13, so they are not interchangeable.
     */
    public final OlaError getUiRequest(Holders.SingleObjectHolder<OlaUiRequest> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a14(singleObjectHolder));
    }
    
    public final OlaError readErrorIndicator(Holders.SingleObjectHolder<OlaErrorIndicator> singleObjectHolder) {
        return OlaError.Companion.FromInt(OlaKernel.a15(singleObjectHolder));
    }
}
