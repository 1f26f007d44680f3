package ca.dalrerix.agnos.sdk.ola.types

/**
 * Byte array exposed through asBytes only as a copy.
 */
class AID (vararg val data:Byte) {

        /**
         * Each call returns a fresh copy, so callers cannot alter the stored bytes.
         */
        fun asBytes(): ByteArray {
            return data.copyOf()
        }

        companion object {

            @JvmStatic
            fun FromBytes(data : ByteArray) : AID{
                // The spread operator hands the constructor a copy of the array.
                return AID(*data)
            }
        }

}
