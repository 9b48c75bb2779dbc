package org.amnezia.awg.util

import android.net.Uri
import kotlin.math.roundToLong

private const val RUSSIAN_PAYMENT_PAGE = "https://checkout-portal.example/ru/payment"

fun calculateRubles(euros: Double, rate: Double): Long = (euros * rate).roundToLong()

/** The ruble card payment page for a user's order of product ("esim" or "rdp"). */
fun buildRussianPaymentUrl(user: String, rubles: Long, product: String): String =
    Uri.parse(RUSSIAN_PAYMENT_PAGE).buildUpon()
        .appendQueryParameter("user", user)
        .appendQueryParameter("amount", rubles.toString())
        .appendQueryParameter("product", product)
        .build().toString()
