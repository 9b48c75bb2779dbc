package org.amnezia.awg.util

import org.amnezia.awg.backend.api.TariffDto

/**
 * The eSIM plans that can be ordered: the ids EsimPlanCards renders, plans "a" and "b" for 1, 6
 * and 12 months.
 */
enum class EsimOrderPlan(val id: String) {
    A("esim-a"), A_6M("esim-a-6m"), A_YEAR("esim-a-y"),
    B("esim-b"), B_6M("esim-b-6m"), B_YEAR("esim-b-y");

    companion object {
        fun fromTariff(tariff: TariffDto): EsimOrderPlan? = entries.firstOrNull { it.id == tariff.id }
    }
}
