/*
 * Tests that ExpJsonBounder.boundExp keeps the exp JSON within 512 characters by dropping entries
 * from the end, and gives an empty map when nothing fits.
 */
package ru.rustore.sdk.pushclient.cache

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ExpJsonBounderTest {

    @Test
    fun entriesAreDroppedFromTheEndUntilTheJsonFits512Characters() {
        // {"a":"…"} is 512 characters with 504 in the value.
        val fits = mapOf("a" to "x".repeat(504))
        assertEquals(mapOf("exp" to JSONObject(fits).toString()), ExpJsonBounder.boundExp(fits))
        assertEquals(emptyMap<String, String>(), ExpJsonBounder.boundExp(mapOf("a" to "x".repeat(505))))

        // Three entries make 622 characters and two make 415, so only c is dropped.
        val trimmed = ExpJsonBounder.boundExp(linkedMapOf("a" to "1".repeat(200), "b" to "2".repeat(200), "c" to "3".repeat(200)))
        assertEquals(setOf("a", "b"), JSONObject(trimmed.getValue("exp")).keys().asSequence().toSet())
    }
}
