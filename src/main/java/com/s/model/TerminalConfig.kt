package com.s.model

/** A terminal's configuration, which gives the reader data that a test case starts from. */
interface TerminalConfig {
    fun initReaderData(): String

    companion object {
        var provider: Any? = null
    }
}
