/*
 * Builds display titles and descriptions for tariffs, putting app-supplied text on the eSIM keys
 * and falling back to the TariffDto's own localized getters for everything else. Both public
 * methods first reduce the tariff to a key through normalizedKey. title then splits off a period
 * suffix, looks up the per-language ESimNames entry in esimNames, and joins the product name with
 * the period label. description instead maps the exact eSIM keys to string resources read through
 * the supplied Context. The object holds no mutable state, so calls can come in any order.
 */
package org.amnezia.awg.util

import android.content.Context
import java.util.Locale
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.TariffDto

// eSIM tariffs get localized titles and descriptions from the app; other tariffs use the server's texts.
object XTeleportTariffUi {
    /**
     * Example: key "esim-b-6m" gives suffix "-6m" and base "esim-b", so in English the result is
     * "eSIM with a number and global Internet · 6 months (−5%)"; a key whose base is not an eSIM
     * key returns the server title before any period is considered.
     */
    fun title(context: Context, tariff: TariffDto, language: String): String {
        val key = normalizedKey(tariff)
        val suffix = when {
            key.endsWith("-6m") -> "-6m"
            key.endsWith("-y") -> "-y"
            else -> ""
        }
        val base = key.removeSuffix("-6m").removeSuffix("-y")
        // Only the part before the first hyphen is used, so "pt-BR" selects "pt"; an unknown
        // language, or a tag split by an underscore such as "zh_CN", falls back to the English
        // entry.
        val names = esimNames[language.lowercase(Locale.ROOT).substringBefore('-')] ?: esimNames.getValue("en")
        val name = when (base) {
            "esim-a" -> names.sms
            "esim-b" -> names.internet
            else -> return tariff.getLocalizedTitle(language)
        }
        val period = when (suffix) {
            "-6m" -> names.sixMonths
            "-y" -> names.year
            else -> return name
        }
        return "$name · $period"
    }

    fun description(context: Context, tariff: TariffDto, language: String): String {
        val key = normalizedKey(tariff)
        // Only the exact keys "esim-a" and "esim-b" get app resources; a period-suffixed key such
        // as "esim-a-y" does not match here and takes the server description.
        return when (key) {
            "esim-a" -> context.getString(R.string.tariff_esim_activation_desc)
            "esim-b" -> context.getString(R.string.tariff_esim_eu_20gb_desc)
            else -> tariff.getLocalizedDescription(language)
        }
    }

    // Prefers the tariff id when it names an eSIM tariff, otherwise falls back to the tariff code.
    private fun normalizedKey(tariff: TariffDto): String {
        // Trimming, Locale.ROOT lowercasing and turning underscores into hyphens make " ESIM_B_Y"
        // and "esim-b-y" give the same key; Locale.ROOT keeps the lowercasing independent of the
        // device language.
        val id = tariff.id.trim().lowercase(Locale.ROOT).replace('_', '-')
        return if (id.startsWith("esim-a") || id.startsWith("esim-b")) {
            id
        } else {
            tariff.code.trim().lowercase(Locale.ROOT).replace('_', '-')
        }
    }

    /**
     * One language's eSIM texts: internet and sms are the product names for base keys "esim-b" and
     * "esim-a", and sixMonths and year are the period labels appended after " · ".
     */
    private data class ESimNames(
        val internet: String,
        val sms: String,
        val sixMonths: String,
        val year: String,
    )

    /**
     * Keyed by the lowercase language prefix that title derives; the "en" entry must stay, because
     * getValue throws NoSuchElementException when the fallback key is absent.
     */
    private val esimNames = mapOf(
        "en" to ESimNames("eSIM with a number and global Internet", "eSIM with a number for service activations", "6 months (−5%)", "364 days (−15%)"),
        "ru" to ESimNames("eSIM с номером и глобальным Интернетом", "eSIM с номером для активаций сервисов", "6 месяцев (−5%)", "364 дня (−15%)"),
        "es" to ESimNames("eSIM de Internet", "eSIM para activación por SMS", "6 meses (−5%)", "364 días (−15%)"),
        "de" to ESimNames("eSIM mit Rufnummer und weltweitem Internet", "eSIM mit Rufnummer für Dienstaktivierungen", "6 Monate (−5%)", "364 Tage (−15%)"),
        "fr" to ESimNames("eSIM avec numéro et Internet mondial", "eSIM avec numéro pour activer des services", "6 mois (−5%)", "364 jours (−15%)"),
        "it" to ESimNames("eSIM Internet", "eSIM per l’attivazione via SMS", "6 mesi (−5%)", "364 giorni (−15%)"),
        "pt" to ESimNames("eSIM Internet", "eSIM para ativação por SMS", "6 meses (−5%)", "364 dias (−15%)"),
        "nl" to ESimNames("eSIM Internet", "eSIM voor SMS-activering", "6 maanden (−5%)", "364 dagen (−15%)"),
        "pl" to ESimNames("eSIM Internet", "eSIM do aktywacji przez SMS", "6 miesięcy (−5%)", "364 dni (−15%)"),
        "tr" to ESimNames("Numara ve küresel İnternet içeren eSIM", "Servis aktivasyonları için numaralı eSIM", "6 ay (−5%)", "364 gün (−15%)"),
        "cs" to ESimNames("eSIM Internet", "eSIM pro aktivaci přes SMS", "6 měsíců (−5%)", "364 dní (−15%)"),
        "fa" to ESimNames("eSIM با شماره و اینترنت جهانی", "eSIM با شماره برای فعال\u200cسازی سرویس\u200cها", "۶ ماه (۵٪ تخفیف)", "۳۶۴ روز (۱۵٪ تخفیف)"),
        "uk" to ESimNames("eSIM Інтернет", "eSIM для активації через SMS", "6 місяців (−5%)", "364 дні (−15%)"),
        "sv" to ESimNames("eSIM Internet", "eSIM för SMS-aktivering", "6 månader (−5%)", "364 dagar (−15%)"),
        "ko" to ESimNames("eSIM 인터넷", "SMS 인증용 eSIM", "6개월 (−5%)", "364일 (−15%)"),
        "in" to ESimNames("eSIM Internet", "eSIM untuk aktivasi SMS", "6 bulan (−5%)", "364 hari (−15%)"),
        "vi" to ESimNames("eSIM Internet", "eSIM để kích hoạt qua SMS", "6 tháng (−5%)", "364 ngày (−15%)"),
        "ro" to ESimNames("eSIM Internet", "eSIM pentru activare prin SMS", "6 luni (−5%)", "364 de zile (−15%)"),
        "el" to ESimNames("eSIM Internet", "eSIM για ενεργοποίηση μέσω SMS", "6 μήνες (−5%)", "364 ημέρες (−15%)"),
        "hu" to ESimNames("eSIM internet", "eSIM SMS-aktiváláshoz", "6 hónap (−5%)", "364 nap (−15%)"),
        "da" to ESimNames("eSIM Internet", "eSIM til SMS-aktivering", "6 måneder (−5%)", "364 dage (−15%)"),
        "fi" to ESimNames("eSIM-internet", "eSIM tekstiviestiaktivointiin", "6 kuukautta (−5%)", "364 päivää (−15%)"),
        "sk" to ESimNames("eSIM Internet", "eSIM na aktiváciu cez SMS", "6 mesiacov (−5%)", "364 dní (−15%)"),
        "ja" to ESimNames("eSIMインターネット", "SMS認証用eSIM", "6か月（−5%）", "364日（−15%）"),
        "no" to ESimNames("eSIM Internett", "eSIM for SMS-aktivering", "6 måneder (−5%)", "364 dager (−15%)"),
        "sl" to ESimNames("eSIM Internet", "eSIM za aktivacijo prek SMS", "6 mesecev (−5%)", "364 dni (−15%)"),
        "et" to ESimNames("eSIM Internet", "eSIM SMS-aktiveerimiseks", "6 kuud (−5%)", "364 päeva (−15%)"),
        "ar" to ESimNames("eSIM للإنترنت", "eSIM لتفعيل الرسائل القصيرة", "6 أشهر (خصم 5٪)", "364 يومًا (خصم 15٪)"),
        "hi" to ESimNames("इंटरनेट eSIM", "SMS सक्रियण के लिए eSIM", "6 महीने (−5%)", "364 दिन (−15%)"),
        "pa" to ESimNames("ਇੰਟਰਨੈੱਟ eSIM", "SMS ਐਕਟੀਵੇ\u0a38\u0a3cਨ ਲਈ eSIM", "6 ਮਹੀਨੇ (−5%)", "364 ਦਿਨ (−15%)"),
        "si" to ESimNames("eSIM අන්තර්ජාලය", "SMS සක්\u200dරිය කිරීම සඳහා eSIM", "මාස 6 (−5%)", "දින 364 (−15%)"),
        "ca" to ESimNames("eSIM d’Internet", "eSIM per a l’activació per SMS", "6 mesos (−5%)", "364 dies (−15%)"),
        "zh" to ESimNames("带号码和全球互联网的 eSIM", "用于服务激活的带号码 eSIM", "6 个月（−5%）", "364 天（−15%）"),
    )
}
