/*
 * Supplies the controllers, the shared base path and the context builder used by the scanner and
 * register tests.
 */
package com.obtetec.search.utils.zookeeper.discovery

import org.apache.curator.framework.CuratorFramework
import org.springframework.beans.factory.config.BeanDefinitionCustomizer
import org.springframework.context.support.registerBean
import org.springframework.mock.web.MockServletContext
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.context.support.GenericWebApplicationContext

@Controller
@RequestMapping("/api/")
class ApiController {

    /**
     * Yields the name "search:1" at "/api/find.json": the version is added after a colon and the
     * default ".json" suffix is appended.
     */
    @ServiceRegister(name = "search", version = "1")
    @RequestMapping("/find")
    fun find() = "found"

    /**
     * Two suffixes give two descriptions for one function, and the method path without a leading
     * slash still joins to "/api/suggest".
     */
    @ServiceRegister(name = "suggest", suffix = [".json", ""])
    @RequestMapping(path = ["suggest"])
    fun suggest() = "suggested"

    @ServiceRegister(name = "get")
    @GetMapping("/get")
    fun get() = "got"

    /**
     * With no request mapping this function has no path, so it must be left out of the scan.
     */
    @ServiceRegister(name = "unmapped")
    fun unmapped() = "unmapped"
}

@Controller
@RequestMapping("/shop/")
class ShopController {

    /**
     * The repeated annotation registers one endpoint under two names, one of them versioned.
     */
    @ServiceRegister(name = "shop.list", version = "3")
    @ServiceRegister(name = "shop.all")
    @RequestMapping("/list")
    fun list() = "listed"
}

/**
 * The ZooKeeper parent path under which the register writes and the provider looks up.
 */
const val BASE_PATH = "/services"

/**
 * The controllers, scanner and register joined in a web application context under "/ctx", with
 * register as the register's init method, as a Spring web app wires them.
 */
fun webContext(zkClient: CuratorFramework, port: Int): GenericWebApplicationContext {
    val context = GenericWebApplicationContext(MockServletContext().apply { contextPath = "/ctx" })
    context.registerBean<ApiController>()
    context.registerBean<ShopController>()
    context.registerBean<SpringWebMvcServiceScanner>()
    // Making register the init method means that refresh publishes the services.
    context.registerBean(BeanDefinitionCustomizer { it.initMethodName = "register" }) {
        SpringWebMvcServiceRegister(it.getBean(SpringWebMvcServiceScanner::class.java), "host", port, zkClient, BASE_PATH)
    }
    context.refresh()
    return context
}
