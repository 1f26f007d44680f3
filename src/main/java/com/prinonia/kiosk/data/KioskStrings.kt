/*
 * Holds every piece of user-facing kiosk text as one immutable table per language and hands out
 * the right table for a KioskLocale. A caller asks forLocale for a table and then reads the field
 * it needs by name, so screens never hold literal strings. Every constructor parameter is required
 * and has no default, so adding a field fails to compile until both the English and Hebrew tables
 * supply a value for it. Some values are fragments, not full sentences: receiptSentBody ends in a
 * trailing space and reads as the start of a sentence that text joined after it completes.
 */
package com.prinonia.kiosk.data

/**
 * Every user-facing line in the kiosk UI, per language.
 *
 * [KioskStrings.forLocale] picks the table that matches the active [KioskLocale].
 */
data class KioskStrings(
    // Amounts
    val oneTime: String,
    val monthly: String,
    val other: String,
    val otherAmount: String,
    val continueLabel: String,

    // Donate buttons
    val donateNow: String,
    val donateNowMonthly: String,
    val donateNowOneTime: String,

    // Offline notices, amount validation and donor info
    val offlineNotice: String,
    val offlineGiftsLimit: String,
    val pleaseEnterValidAmount: String,
    val yourInfo: String,
    val yourInfoSubtitle: String,
    val emailLabel: String,
    val nameLabel: String,
    val pleaseEnterValidEmail: String,
    val pleaseEnterYourName: String,
    val continueToTap: String,

    // ReaderPay
    val preparingPayment: String,
    val tapCardOnReader: String,
    val holdCardHere: String,
    val cancel: String,
    val cancelBack: String,
    val readerUnavailableTitle: String,
    val readerUnavailableBody: String,
    val tryAgain: String,

    // Done
    val thanks: String,
    val giftReceived: String,
    val getYourReceipt: String,
    val receiptPrompt: String,
    val sendMyReceipt: String,
    val maybeLater: String,
    val receiptSentTitle: String,
    val receiptSentBody: String,
    val receiptQueuedTitle: String,
    val receiptQueuedBody: String,

    // Error
    val errorTitle: String,
    val cardDeclined: String,
    val tryDifferentCard: String,
    val tryAnotherCardBack: String,

    // Status
    val offline: String,
    val sending: String,

    // Shabbat lock
    val shabbatLockedText: String,
    val shabbatGreetingShabbat: String,
    val shabbatGreetingYomTov: String,
) {
    /**
     * The tables live in the companion object, so each is built once. Every call for the same
     * locale returns that same instance rather than a fresh copy.
     */
    companion object {
        /** Returns the string table for [locale]. */
        fun forLocale(locale: KioskLocale): KioskStrings = when (locale) {
            // The when has no else branch. A new KioskLocale value therefore stops this from
            // compiling until a branch and a matching table are added here.
            KioskLocale.EN -> English
            // Hebrew reads right to left, and several Hebrew entries point their arrow the other
            // way from the English ones: cancelBack is "← Cancel" in English and ends with "→" in
            // Hebrew, and tryAnotherCardBack does the same. Unlike English, the Hebrew
            // donateNowMonthly and donateNowOneTime carry no arrow at all, and both Hebrew donate
            // labels for now and one-time are the same words.
            KioskLocale.HE -> Hebrew
        }

        /**
         * In offlineGiftsLimit the dollar sign is written as \$360 because an unescaped $ followed
         * by a letter or brace would start a Kotlin string template. The Hebrew table writes 360$
         * without escaping, which works because there the $ is followed by a space, and a $ not
         * followed by an identifier or brace stays a literal character. The 360 figure in both
         * tables is fixed text and is not derived from any value in this class, so changing the
         * amount means editing both strings by hand. receiptSentBody ends with a space after "to",
         * and the Hebrew version likewise ends with a space, so text appended directly follows
         * with proper spacing.
         */
        val English = KioskStrings(
            oneTime = "One-time",
            monthly = "Monthly",
            other = "Other",
            otherAmount = "Other amount",
            continueLabel = "Continue",

            donateNow = "Donate now",
            donateNowMonthly = "Donate now (monthly) →",
            donateNowOneTime = "Donate now →",

            offlineNotice = "Working offline — one-time gifts only.",
            offlineGiftsLimit = "Only one-time gifts up to \$360 can be processed right now.",
            pleaseEnterValidAmount = "Please enter a valid amount.",
            yourInfo = "Your info",
            yourInfoSubtitle = "We'll email your receipt to this address.",
            emailLabel = "Email",
            nameLabel = "Name",
            pleaseEnterValidEmail = "Please enter a valid email.",
            pleaseEnterYourName = "Please enter your name.",
            continueToTap = "Continue → tap card",

            preparingPayment = "One moment…",
            tapCardOnReader = "Tap your card on the reader",
            holdCardHere = "Hold your card here",
            cancel = "Cancel",
            cancelBack = "← Cancel",
            readerUnavailableTitle = "Reader unavailable",
            readerUnavailableBody = "We can't reach the card reader right now. Please try again in a moment.",
            tryAgain = "Try again",

            thanks = "Thank you!",
            giftReceived = "Your gift was received.",
            getYourReceipt = "Get your receipt",
            receiptPrompt = "Enter your email to receive a tax-deductible receipt for your gift.",
            sendMyReceipt = "Send my receipt",
            maybeLater = "Maybe later",
            receiptSentTitle = "Receipt sent",
            receiptSentBody = "We've emailed it to ",
            receiptQueuedTitle = "We've got your email",
            receiptQueuedBody = "Your receipt will be sent as soon as we're back online.",

            errorTitle = "Something went wrong",
            cardDeclined = "Card declined.",
            tryDifferentCard = "Please try a different card.",
            tryAnotherCardBack = "← Try another card",

            offline = "Offline",
            sending = "Sending…",
            shabbatLockedText = "This tablet is keeping Shabbat and the Jewish holidays.",
            shabbatGreetingShabbat = "Shabbat Shalom",
            shabbatGreetingYomTov = "Gut Yom Tov",
        )

        /** Hebrew table. */
        val Hebrew = KioskStrings(
            oneTime = "חד פעמי",
            monthly = "חודשי",
            other = "אחר",
            otherAmount = "סכום אחר",
            continueLabel = "המשך",

            donateNow = "תרום עכשיו",
            donateNowMonthly = "תרום עכשיו (חודשי)",
            donateNowOneTime = "תרום עכשיו",

            offlineNotice = "עובדים במצב לא-מקוון — תרומות חד-פעמיות בלבד.",
            offlineGiftsLimit = "כרגע ניתן לתרום תרומה חד-פעמית עד 360$ בלבד.",
            pleaseEnterValidAmount = "אנא הזן סכום תקין.",
            yourInfo = "הפרטים שלך",
            yourInfoSubtitle = "קבלה תישלח לכתובת הזו",
            emailLabel = "אימייל",
            nameLabel = "שם",
            pleaseEnterValidEmail = "אנא הזן כתובת אימייל תקינה.",
            pleaseEnterYourName = "אנא הזן את שמך.",
            continueToTap = "המשך — העבר כרטיס",

            preparingPayment = "רגע אחד…",
            tapCardOnReader = "העבר את הכרטיס בקורא",
            holdCardHere = "הצמד את הכרטיס כאן",
            cancel = "ביטול",
            cancelBack = "ביטול →",
            readerUnavailableTitle = "השירות אינו זמין",
            readerUnavailableBody = "לא מצליחים להתחבר לקורא הכרטיסים כעת. נסה שוב מאוחר יותר.",
            tryAgain = "נסה שוב",

            thanks = "תודה רבה!",
            giftReceived = "התרומה שלך התקבלה.",
            getYourReceipt = "פרטים עבור קבלה",
            receiptPrompt = "הזן את כתובת האימייל לקבלת קבלה עבור התרומה.",
            sendMyReceipt = "שלח לי קבלה",
            maybeLater = "אולי בפעם אחרת",
            receiptSentTitle = "הקבלה נשלחה",
            receiptSentBody = "שלחנו אותה אל ",
            receiptQueuedTitle = "האימייל שלך נקלט",
            receiptQueuedBody = "הקבלה תישלח אליך מיד עם חזרת החיבור.",

            errorTitle = "אירעה תקלה",
            cardDeclined = "הכרטיס נדחה.",
            tryDifferentCard = "אנא נסה כרטיס אחר.",
            tryAnotherCardBack = "נסה כרטיס אחר →",

            offline = "לא מחובר",
            sending = "שולח…",
            shabbatLockedText = "המכשיר שומר שבת וחגי ישראל.",
            shabbatGreetingShabbat = "שבת שלום",
            shabbatGreetingYomTov = "חג שמח",
        )
    }
}
