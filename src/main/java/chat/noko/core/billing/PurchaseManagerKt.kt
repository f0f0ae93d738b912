/*
 * Holds product identifiers for the monthly Halo subscription and two credit packs, gathering the
 * credit ones into one list.
 */
@file:JvmName("PurchaseManagerKt")

package chat.noko.core.billing

const val HALO_PRODUCT_ID: String = "chat.noko.halo.monthly"

const val CREDIT_PRODUCT_SMALL: String = "chat.noko.credits.small"

const val CREDIT_PRODUCT_LARGE: String = "chat.noko.credits.large"

/**
 * Ordered small pack first, then large.
 */
val CREDIT_PRODUCT_IDS: List<String> =
    listOf(CREDIT_PRODUCT_SMALL, CREDIT_PRODUCT_LARGE)
