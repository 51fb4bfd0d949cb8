/*
 * Publishes this node's scanned web MVC services as Curator service instances under a ZooKeeper
 * base path. The constructor starts a never-started client and starts a discovery. Spring then
 * injects the application and servlet contexts. The servlet context must be set before register
 * runs, because each URL includes its context path. register records each instance it publishes,
 * and close unregisters the recorded instances before it closes the discovery.
 */
package com.obtetec.search.utils.zookeeper.discovery

import javax.servlet.ServletContext

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.imps.CuratorFrameworkState
import org.apache.curator.x.discovery.ServiceDiscovery
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder
import org.apache.curator.x.discovery.ServiceInstance
import org.apache.curator.x.discovery.ServiceType
import org.apache.curator.x.discovery.details.JsonInstanceSerializer
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.web.context.ServletContextAware

open class SpringWebMvcServiceRegister : ApplicationContextAware, ServletContextAware, AutoCloseable {

    private val logger = LoggerFactory.getLogger(javaClass)
    val springWebMvcServiceScanner: SpringWebMvcServiceScanner
    private lateinit var applicationContext: ApplicationContext
    private lateinit var servletContext: ServletContext
    /**
     * Read once per service during register and decoded as UTF-8 into that instance's payload, so
     * the payload is a snapshot taken at registration time.
     */
    var statusProvider: NodeStatusProvider = SimpleLoadNodeStatusProvider()

    /**
     * Lists the instances this object published, so close knows what to unregister; each register
     * call appends new entries.
     */
    val serviceInstances = mutableListOf<ServiceInstance<String>>()
    val nodeHost: String
    val servicePort: Int
    val zkClient: CuratorFramework
    val basePath: String
    val serviceDiscovery: ServiceDiscovery<String>

    var schema: String = "http"

    constructor(springWebMvcServiceScanner: SpringWebMvcServiceScanner, nodeHost: String, servicePort: Int, zkClient: CuratorFramework, basePath: String) {
        this.springWebMvcServiceScanner = springWebMvcServiceScanner
        this.nodeHost = nodeHost
        this.servicePort = servicePort
        this.zkClient = zkClient
        this.basePath = basePath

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

    companion object {
        val instanceSerializer: JsonInstanceSerializer<String> = JsonInstanceSerializer(String::class.java)
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }

    override fun setServletContext(servletContext: ServletContext) {
        this.servletContext = servletContext
    }

    override fun close() {
        serviceInstances.forEach {
            try {
                serviceDiscovery.unregisterService(it)
            } catch (e: Exception) {
                // A failed unregister is logged and skipped, so the remaining instances are still
                // tried and the discovery is still closed.
                logger.warn("注销服务失败, service-{}", it.name, e)
            }
        }

        this.serviceDiscovery.close()
    }

    @Synchronized
    fun register() {
        logger.debug("instanceAddress: {}:{}", this.nodeHost, this.servicePort)
        val services = springWebMvcServiceScanner.scanWebMvcService()
        services.forEach {

            // Port 80 is left out: host "node1" with port 8080 gives "node1:8080", while port 80
            // gives "node1".
            val address = "${this.nodeHost}${if (servicePort == 80) "" else ":$servicePort"}"
            val url = "${schema}://${address}${servletContext.contextPath}${it.urlPart}"

            val payload = statusProvider.getStatus().toString(Charsets.UTF_8)
            // DYNAMIC instances are stored as ephemeral nodes, so ZooKeeper drops them when the
            // client session ends, even without close.
            val serviceInstance = ServiceInstance.builder<String>()
                    .serviceType(ServiceType.DYNAMIC)
                    .address(url)
                    .name(it.name)
                    .payload(payload)
                    .build()
            this.serviceDiscovery.registerService(serviceInstance)

            // Recorded only after registerService returns, so an instance whose registration threw
            // is never unregistered. Instances registered earlier in the same call stay registered
            // and recorded.
            serviceInstances.add(serviceInstance)
        }
    }
}
