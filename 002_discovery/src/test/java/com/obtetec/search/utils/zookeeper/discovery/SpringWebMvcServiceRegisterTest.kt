/*
 * Runs the register, provider and refresh job against a real in-process ZooKeeper, reached through
 * contexts built by webContext. The register publishes when its context refreshes and is withdrawn
 * when the context closes. Each provider reads what is registered under BASE_PATH. Each test gets
 * its own server and client, which are closed after the test, so no registrations carry over
 * between tests.
 */
package com.obtetec.search.utils.zookeeper.discovery

import com.obtetec.search.utils.zookeeper.CuratorClientFactory
import org.apache.curator.framework.CuratorFramework
import org.apache.curator.test.TestingServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SpringWebMvcServiceRegisterTest {

    private lateinit var server: TestingServer
    private lateinit var zkClient: CuratorFramework

    @BeforeEach
    fun startServer() {
        server = TestingServer()
        zkClient = CuratorClientFactory(server.connectString).createClient()
    }

    @AfterEach
    fun stopServer() {
        zkClient.close()
        server.close()
    }

    @Test
    fun registeredServicesResolveUntilClose() {
        // Refreshing the context runs the register's init method, so the services are already in
        // ZooKeeper before the provider asks.
        val context = webContext(zkClient, 8080)
        SpringWebMvcServiceProvider(zkClient, BASE_PATH).use { provider ->
            assertEquals("http://host:8080/ctx/api/find.json", provider.provideServiceAddress("search:1").get())
            // Name and version given separately, with the version padded by spaces, must resolve
            // to the same address as the joined "search:1".
            assertEquals("http://host:8080/ctx/api/find.json", provider.provideServiceAddress("search", " 1 ").get())
            // Only the versioned "search:1" is registered, so a lookup by the bare name finds
            // nothing.
            assertFalse(provider.provideServiceAddress("search").isPresent)
        }

        // After the context closes, a fresh provider must no longer see the address, so closing
        // has to remove the registrations.
        context.close()
        SpringWebMvcServiceProvider(zkClient, BASE_PATH).use { provider ->
            assertFalse(provider.provideServiceAddress("search:1").isPresent)
        }

        webContext(zkClient, 80).use {
            SpringWebMvcServiceProvider(zkClient, BASE_PATH).use { provider ->
                assertEquals("http://host/ctx/api/find.json", provider.provideServiceAddress("search:1").get())
            }
        }
    }

    @Test
    fun jobReplacesInstancesWithCurrentStatus() {
        webContext(zkClient, 8080).use { context ->
            val register = context.getBean(SpringWebMvcServiceRegister::class.java)
            val oldIds = register.serviceInstances.map { it.id }
            register.statusProvider = object : NodeStatusProvider {
                override fun getStatus() = "{\"fresh\": true}".toByteArray()
            }

            // The job must drop the old instances and register new ones that carry the current
            // status from the swapped provider.
            SpringWebMvcServiceRegisterJob(register).work()

            val registered = register.serviceDiscovery.queryForNames().flatMap { register.serviceDiscovery.queryForInstances(it) }
            // Six is the number of descriptions the scanner finds in the two test controllers.
            assertEquals(6, registered.size)
            assertTrue(registered.all { it.payload == "{\"fresh\": true}" && it.id !in oldIds })
            // The register's own instance list must match what ZooKeeper now holds.
            assertEquals(registered.map { it.id }.toSet(), register.serviceInstances.map { it.id }.toSet())
        }
    }

}
