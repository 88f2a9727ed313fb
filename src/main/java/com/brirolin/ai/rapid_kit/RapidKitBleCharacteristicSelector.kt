/*
 * Picks which BLE characteristic to write to by scoring each candidate's property bit flags.
 * Candidates are scored by calculateScore, and those that cannot be written to are dropped. A
 * candidate whose UUID is in the preferred list wins over any automatic pick, even one that scores
 * higher. The remaining helpers read the same flags: one decides the write mode and one builds log
 * labels.
 */
package com.brirolin.ai.rapid_kit

object RapidKitBleCharacteristicSelector {
    data class Candidate(
        val uuid: String,
        val properties: Int,
        val serviceUuid: String = "",
        val index: Int = -1
    )

    enum class SelectionReason {
        Preferred,
        Automatic
    }

    data class Selection(
        val candidate: Candidate,
        val score: Int,
        val reason: SelectionReason
    )

    private const val PROPERTY_WRITE = 0x08
    private const val PROPERTY_WRITE_NO_RESPONSE = 0x04
    private const val PROPERTY_NOTIFY = 0x10
    private const val PROPERTY_INDICATE = 0x20
    private const val PROPERTY_READ = 0x02

    /**
     * Preferred UUIDs are compared ignoring case. On a tied score the earlier candidate is kept,
     * because the comparison is strict. An empty list, or one where no candidate can be written
     * to, returns null.
     */
    fun select(
        candidates: List<Candidate>,
        preferredUuids: Collection<String>?
    ): Selection? {
        val preferred = preferredUuids?.map { it.lowercase() }?.toSet() ?: emptySet()
        var preferredSelection: Selection? = null
        var automaticSelection: Selection? = null

        for (candidate in candidates) {
            val score = calculateScore(candidate.properties)
            if (score <= 0) {
                continue
            }

            val normalizedUuid = candidate.uuid.lowercase()
            if (preferred.contains(normalizedUuid) && score > (preferredSelection?.score ?: -1)) {
                preferredSelection = Selection(candidate, score, SelectionReason.Preferred)
            }
            if (score > (automaticSelection?.score ?: -1)) {
                automaticSelection = Selection(candidate, score, SelectionReason.Automatic)
            }
        }

        return preferredSelection ?: automaticSelection
    }

    /**
     * Write support gives a base of 100, and each extra flag adds to it: for example W+N (0x18)
     * scores 150 and W+N+I+R scores 200. A candidate with no write flag scores 0, which select
     * skips.
     */
    fun calculateScore(properties: Int): Int {
        if (!supportsWrite(properties)) {
            return 0
        }

        var score = 100
        if (properties and PROPERTY_NOTIFY > 0) {
            score += 50
        }
        if (properties and PROPERTY_INDICATE > 0) {
            score += 40
        }
        if (properties and PROPERTY_READ > 0) {
            score += 10
        }
        return score
    }

    fun supportsWrite(properties: Int): Boolean {
        return properties and PROPERTY_WRITE > 0 || properties and PROPERTY_WRITE_NO_RESPONSE > 0
    }

    /**
     * True only when write-without-response is set and plain write is not: 0x04 gives true, 0x0C
     * gives false.
     */
    fun prefersWriteNoResponse(properties: Int): Boolean {
        return properties and PROPERTY_WRITE == 0 && properties and PROPERTY_WRITE_NO_RESPONSE > 0
    }

    /**
     * For example 0x18 becomes "W+N", and 0 becomes "-".
     */
    fun formatProperties(properties: Int): String {
        val labels = mutableListOf<String>()
        if (properties and PROPERTY_WRITE > 0) {
            labels.add("W")
        }
        if (properties and PROPERTY_WRITE_NO_RESPONSE > 0) {
            labels.add("WNR")
        }
        if (properties and PROPERTY_NOTIFY > 0) {
            labels.add("N")
        }
        if (properties and PROPERTY_INDICATE > 0) {
            labels.add("I")
        }
        if (properties and PROPERTY_READ > 0) {
            labels.add("R")
        }
        return labels.takeIf { it.isNotEmpty() }?.joinToString("+") ?: "-"
    }
}
