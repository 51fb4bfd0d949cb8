/*
 * Runs a complete round trip in one process: an in-process ZooKeeper, a Jetty server hosting a
 * Spring MVC context whose register publishes the annotated endpoints, and a separate client that
 * looks them up and calls them over HTTP. Spring creates the register from DemoConfig, using a
 * client and port that main injects as singletons. Servlet start refreshes the context, so
 * services are registered before the lookups run. Running the refresh job shows the new status
 * payload, and closing the context withdraws the registrations. Shutdown closes the clients before
 * the ZooKeeper server.
 */
package com.obtetec.search.utils.zookeeper.example

import com.obtetec.search.utils.zookeeper.CuratorClientFactory
import com.obtetec.search.utils.zookeeper.discovery.ServiceRegister
import com.obtetec.search.utils.zookeeper.discovery.SpringWebMvcServiceProvider
import com.obtetec.search.utils.zookeeper.discovery.SpringWebMvcServiceRegister
import com.obtetec.search.utils.zookeeper.discovery.SpringWebMvcServiceRegisterJob
import com.obtetec.search.utils.zookeeper.discovery.SpringWebMvcServiceScanner
import java.net.InetSocketAddress
import java.net.URL
import org.apache.curator.framework.CuratorFramework
import org.apache.curator.test.TestingServer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext
import org.springframework.web.servlet.DispatcherServlet
import org.springframework.web.servlet.config.annotation.EnableWebMvc
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

/**
 * Both Jetty's bind address and the host written into registered addresses, so the published URLs
 * reach this server.
 */
const val HOST = "127.0.0.1"
/**
 * The lookup provider must use the same path as the register, or it finds nothing.
 */
const val BASE_PATH = "/services"

@Controller
@RequestMapping("/api/")
class DemoController {

    @ResponseBody
    @ServiceRegister(name = "demo.search", version = "1")
    @RequestMapping("/search")
    fun search() = "search results"

    @ResponseBody
    @ServiceRegister(name = "demo.list")
    @ServiceRegister(name = "demo.all")
    @RequestMapping("/list")
    fun list() = "all items"
}

@Configuration
@EnableWebMvc
open class DemoConfig : WebMvcConfigurer {

    // Spring 5.3 no longer matches "/api/list.json" to "/api/list" unless asked to.
    @Suppress("DEPRECATION")
    override fun configurePathMatch(configurer: PathMatchConfigurer) {
        configurer.setUseSuffixPatternMatch(true)
    }

    @Bean
    open fun demoController() = DemoController()

    @Bean
    open fun scanner() = SpringWebMvcServiceScanner()

    // The client and port are singletons that main puts in the context before it refreshes.
    @Bean(initMethod = "register", destroyMethod = "close")
    open fun register(scanner: SpringWebMvcServiceScanner, zkClient: CuratorFramework, servicePort: Int) =
            SpringWebMvcServiceRegister(scanner, HOST, servicePort, zkClient, BASE_PATH)

    @Bean
    open fun registerJob(register: SpringWebMvcServiceRegister) = SpringWebMvcServiceRegisterJob(register)
}

/**
 * Runs a ZooKeeper in-process, a web app on 127.0.0.1 at the given port that registers its
 * services there, and a client that finds and calls them.
 */
fun main(args: Array<String>) {
    // The port comes from the first argument, and a missing or non-numeric argument stops the run
    // here.
    val port = args[0].toInt()
    val zkServer = TestingServer()
    val clientFactory = CuratorClientFactory(zkServer.connectString)
    val serviceClient = clientFactory.createClient()

    val web = AnnotationConfigWebApplicationContext()
    web.register(DemoConfig::class.java)
    // The post-processor runs before any beans are created, so zkClient and servicePort already
    // exist when register is built.
    web.addBeanFactoryPostProcessor {
        it.registerSingleton("zkClient", serviceClient)
        it.registerSingleton("servicePort", port)
    }
    val jetty = Server(InetSocketAddress(HOST, port))
    jetty.handler = ServletContextHandler().apply {
        contextPath = "/demo"
        // initOrder 1 starts the DispatcherServlet with Jetty, and that start refreshes the web
        // context and runs register. Without it, the servlet would start only on the first
        // request, and the lookups below would find nothing.
        addServlet(ServletHolder(DispatcherServlet(web)).apply { initOrder = 1 }, "/")
    }
    jetty.start()

    // Lookups use their own client, apart from the one the register uses.
    val lookupClient = clientFactory.createClient()
    SpringWebMvcServiceProvider(lookupClient, BASE_PATH).use { provider ->
        for ((name, version) in listOf("demo.search" to "1", "demo.list" to "", "demo.all" to "")) {
            val address = provider.provideServiceAddress(name, version).get()
            // readText makes a real HTTP request, and the ".json" address reaches "/api/..." only
            // because suffix pattern matching is turned on.
            println("name=$name version=$version: $address -> ${URL(address).readText()}")
        }
    }

    // The job replaces the instances so that they carry the current node status.
    web.getBean(SpringWebMvcServiceRegisterJob::class.java).work()
    println("status now registered: ${web.getBean(SpringWebMvcServiceRegister::class.java).serviceInstances.first().payload}")

    // Closing the context calls the register's close, so the lookup below prints an empty
    // Optional.
    web.close()
    SpringWebMvcServiceProvider(lookupClient, BASE_PATH).use { provider ->
        println("demo.all after close: ${provider.provideServiceAddress("demo.all")}")
    }

    // Jetty and the clients stop before the ZooKeeper server, so the clients close while the
    // server can still be reached.
    jetty.stop()
    lookupClient.close()
    serviceClient.close()
    zkServer.close()
}
