/*
 * Pairs a SIM state string with a numeric transaction time.
 */
package com.prirador.tesseract

data class SimStateEntry(val state: String, val transactionTime: Long)
