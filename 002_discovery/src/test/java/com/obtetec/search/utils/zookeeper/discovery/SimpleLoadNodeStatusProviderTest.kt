/*
 * Tests that SimpleLoadNodeStatusProvider returns JSON bytes with a numeric sysLoad and two memory
 * objects, and that its getter helper adds nothing when the target lacks the named property.
 */
package com.obtetec.search.utils.zookeeper.discovery

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SimpleLoadNodeStatusProviderTest {

    @Test
    fun statusIsJsonOfLoadAndMemory() {
        val status = ObjectMapper().readTree(SimpleLoadNodeStatusProvider().getStatus())

        assertTrue(status["sysLoad"].isNumber)
        // The field lists are compared in order, so the provider must emit the memory keys in
        // exactly this sequence, not just as this set.
        assertEquals(listOf("max", "total", "used", "free"), status["jvmMemUsage"].fieldNames().asSequence().toList())
        assertEquals(listOf("total", "free", "used"), status["sysMemUsage"].fieldNames().asSequence().toList())
    }

    @Test
    fun missingGetterLeavesInfoUnchanged() {
        val info = mutableMapOf<String, Any>()
        // A bare Any() has no such property, so the helper is expected to leave the map empty
        // rather than fail.
        SimpleLoadNodeStatusProvider.addGetterIfAvaliable(Any(), "totalPhysicalMemorySize", info)
        assertTrue(info.isEmpty())
    }

}
