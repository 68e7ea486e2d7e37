package com.velsavan.vision.core.tenant

/**
 * Maps tenant slugs to their database names and back.
 */
object TenantContext {
    fun databaseName(slug: String): String = "portal_$slug"
    /**
     * Reverses databaseName; names without the "portal_" prefix give null.
     */
    fun fromDatabaseName(dbName: String): String? =
        if (dbName.startsWith("portal_")) dbName.removePrefix("portal_") else null
}
