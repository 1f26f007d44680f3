package ca.dalrerix.agnos.sdk.ola.types

/** A kernel result handed back through a holder; the app reads none of its fields. */
class OlaErrorIndicator
