package com.velsavan.vision.core.util

/** Simple semantic version comparison (major.minor.patch). */
data class SemVer(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
    /**
     * Compares major, then minor, then patch; the first difference decides.
     */
    override fun compareTo(other: SemVer): Int {
        if (major != other.major) return major.compareTo(other.major)
        if (minor != other.minor) return minor.compareTo(other.minor)
        return patch.compareTo(other.patch)
    }

    companion object {
        /** Parses a version string like "1.2.3" or "1.2.3-alpha" into a SemVer. */
        fun parse(version: String): SemVer? {
            // Only the leading digits are read, so "1.2.3-alpha" parses as 1.2.3 and equals
            // "1.2.3". A component beyond Int range throws.
            val match = VERSION_REGEX.find(version) ?: return null
            return SemVer(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt(),
            )
        }

        /** Returns true if [remote] is newer than [current]. */
        fun isNewer(remote: String, current: String): Boolean {
            // Either string failing to parse means not newer.
            val remoteVer = parse(remote) ?: return false
            val currentVer = parse(current) ?: return false
            return remoteVer > currentVer
        }

        private val VERSION_REGEX = Regex("""^(\d+)\.(\d+)\.(\d+)""")
    }
}
