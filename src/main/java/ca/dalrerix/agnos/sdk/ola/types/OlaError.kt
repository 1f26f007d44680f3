package ca.dalrerix.agnos.sdk.ola.types

/** Status that the kernel's calls return. */
enum class OlaError private constructor(val value: Int) {
        OLA_OK(0);

        companion object {
            /**
             * Returns null for a null argument or any code that is not listed.
             */
            fun FromInt(integer: Int?): OlaError? {
                return entries.firstOrNull { it.value == integer }
            }
        }
}
