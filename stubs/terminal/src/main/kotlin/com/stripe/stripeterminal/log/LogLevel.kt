/* Stand-in for the payment terminal SDK (see Terminal): the log level given to initTerminal. */
package com.stripe.stripeterminal.log

enum class LogLevel { ERROR }
