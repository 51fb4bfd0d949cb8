/*
 * Checks that a client built by CuratorClientFactory against an in-process TestingServer can write
 * a node and read the same bytes back.
 */
package com.obtetec.search.utils.zookeeper

import org.apache.curator.test.TestingServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CuratorClientFactoryTest {

    @Test
    fun createdClientReachesTheServer() {
        TestingServer().use { server ->
            CuratorClientFactory(server.connectString).createClient().use { client ->
                client.start()
                client.create().forPath("/node", "data".toByteArray())
                assertEquals("data", String(client.data.forPath("/node")))
            }
        }
    }

}
