/*
 * Stands in for the exchange-rate service that fetchEuroToRubles asks, which can't be reached
 * here: it answers one fixed euro-to-ruble rate.
 */
package org.amnezia.awg.stubs.rates

fun fetchEuroToRubles(): Double = 100.0
