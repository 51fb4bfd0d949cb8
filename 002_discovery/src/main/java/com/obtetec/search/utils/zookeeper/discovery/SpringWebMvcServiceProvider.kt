/*
 * Resolves service names to instance addresses through Curator service discovery under a ZooKeeper
 * base path. The constructor starts the client if it has never been started, then builds and
 * starts a discovery that reads instances with a JSON serializer for String payloads. Each service
 * name gets one provider, built on first request, then cached and reused for later lookups.
 */
package com.obtetec.search.utils.zookeeper.discovery

import com.google.common.base.Optional

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.imps.CuratorFrameworkState
import org.apache.curator.utils.CloseableUtils
import org.apache.curator.x.discovery.ProviderStrategy
import org.apache.curator.x.discovery.ServiceDiscovery
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder
import org.apache.curator.x.discovery.ServiceProvider
import org.apache.curator.x.discovery.details.JsonInstanceSerializer
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy

class SpringWebMvcServiceProvider : AutoCloseable {

    val zkClient: CuratorFramework
    val basePath: String
    private val serviceDiscovery: ServiceDiscovery<String>
    private val providers = mutableMapOf<String, ServiceProvider<String>>()
    /**
     * Read only when a name's provider is first built, so changing it later affects only names not
     * yet requested.
     */
    var providerStrategy: ProviderStrategy<String> = RoundRobinStrategy()

    constructor(zkClient: CuratorFramework, basePath: String) {
        this.zkClient = zkClient
        this.basePath = basePath

        // Only a client that was never started is started here; a client in any other state is
        // left as it is.
        if (this.zkClient.state == CuratorFrameworkState.LATENT) {
            this.zkClient.start()
        }

        this.serviceDiscovery = ServiceDiscoveryBuilder.builder(String::class.java)
                .basePath(this.basePath)
                .client(this.zkClient)
                .serializer(instanceSerializer)
                .build()

        this.serviceDiscovery.start()
    }

    @Synchronized
    fun provideServiceAddress(serviceName: String): Optional<String> {
        var provider = providers[serviceName]
        // Lookup and insert run under the instance lock, so concurrent callers never build two
        // providers for one name.
        if (provider == null) {
            provider = serviceDiscovery.serviceProviderBuilder()
                    .serviceName(serviceName)
                    .providerStrategy(providerStrategy)
                    .build()
            providers[serviceName] = provider

            provider.start()
        }
        // When no instance is available, the null result becomes Optional.absent rather than null.
        return provider.instance?.let { Optional.of(it.address) } ?: Optional.absent()
    }

    @Synchronized
    fun provideServiceAddress(serviceName: String, version: String): Optional<String> {
        // Example: ("search", " 2 ") looks up "search:2", while a blank version looks up "search"
        // alone.
        return provideServiceAddress("$serviceName${if (version.isBlank()) "" else ":${version.trim()}"}")
    }

    /**
     * Closes each cached provider quietly, so one failure does not stop the rest, then the
     * discovery.
     */
    override fun close() {
        for (p in this.providers.values) {
            CloseableUtils.closeQuietly(p)
        }
        CloseableUtils.closeQuietly(serviceDiscovery)
    }

    companion object {
        val instanceSerializer: JsonInstanceSerializer<String> = JsonInstanceSerializer(String::class.java)
    }
}
