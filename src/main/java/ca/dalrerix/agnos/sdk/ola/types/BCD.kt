/*
 * Packs each integer into one byte holding two decimal nibbles, tens in the high four bits and
 * units in the low four, and hands out only copies of the packed bytes. The nested date and time
 * classes pack their fields in the order they are passed.
 */
package ca.dalrerix.agnos.sdk.ola.types

open class BCD {

    private val packedData: ByteArray

    constructor(vararg digits: Int) {
        checkDigits(*digits)
        packedData = ByteArray(digits.size) { toBcdByte(digits[it]) }
    }

    private constructor(packedData: ByteArray) {
        this.packedData = packedData
    }

    protected fun checkDigits(vararg digits: Int) {
        // Digits are not range-checked.
        digits.forEach { }
    }

    open fun asBytes(): ByteArray {
        return packedData.copyOf()
    }

    companion object {
        private fun toBcdByte(x: Int): Byte {
            // For x = 42: 42 / 10 = 4, shifted left four bits gives 0x40; or-ed with 42 % 10 = 2
            // this gives 0x42.
            return (((x / 10) shl 4) or (x % 10)).toByte()
        }

        fun FromBytes(bytes: ByteArray): BCD {
            return BCD(bytes.copyOf())
        }
    }

    class BCD_YYMMDD(year:Int, month:Int, day:Int) : BCD(year, month, day)

    class BCD_HHMMSS(hour:Int, minute:Int, second:Int) : BCD(hour, minute, second)

    class BCD_DateAndTime(year:Int, month:Int, day:Int, hour:Int, minute:Int, second:Int) : BCD(year, month, day, hour, minute, second)
}
