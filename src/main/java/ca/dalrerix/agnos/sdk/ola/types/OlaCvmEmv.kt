package ca.dalrerix.agnos.sdk.ola.types

enum class OlaCvmEmv private constructor(val value: Int) {
        None(0),             //!< None.
        NoCvm(1),            //!< No CVM.
        Signature(2),        //!< Signature
        OnlinePin(3),        //!< Online PIN
        OnlinePin_Signature(4), //!< Online PIN and signature.
        OfflinePinPlaintext(5), //!< Offline PIN (plaintext).
        OfflinePinPlaintext_Signature(6), //!< Offline PIN (plaintext) and signature.
        OfflinePinCiphered(7),   //!< Offline PIN (ciphered)
        OfflinePinCiphered_Signature(8);  //!< Offline PIN (ciphered) and signature.

        companion object {
            private val valuesByCode = HashMap<Int, OlaCvmEmv>()

            /**
             * Maps each code to its entry once, so FromInt is a single lookup.
             */
            init {
                for (item in OlaCvmEmv.values()) {
                    valuesByCode[item.value] = item
                }
            }

            /**
             * Returns null for a null argument or any unmatched code, such as 9.
             */
            fun FromInt(integer: Int?): OlaCvmEmv? {
                return valuesByCode[integer]
            }
        }
}
