/*
 * Verifies that the scanner, run over a plain annotation context holding both test controllers,
 * yields one description per registered name and suffix. Class and method paths are joined with no
 * doubled slash, so "/api/" plus "/find" gives "/api/find.json".
 */
package com.obtetec.search.utils.zookeeper.discovery

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

class SpringWebMvcServiceScannerTest {

    @Test
    fun scansEachRegisteredNameAtEachJoinedPath() {
        val context = AnnotationConfigApplicationContext(ApiController::class.java, ShopController::class.java, SpringWebMvcServiceScanner::class.java)

        val services = context.getBean(SpringWebMvcServiceScanner::class.java).scanWebMvcService()

        // ApiController.unmapped has a ServiceRegister but no mapping, so its absence here shows
        // that functions without a mapping are skipped.
        assertEquals(setOf(
                SpringWebMvcServiceDescription("search:1", "/api/find.json"),
                SpringWebMvcServiceDescription("suggest", "/api/suggest.json"),
                SpringWebMvcServiceDescription("suggest", "/api/suggest"),
                // mapped through a shortcut of @RequestMapping
                SpringWebMvcServiceDescription("get", "/api/get.json"),
                // one function carrying two @ServiceRegister
                SpringWebMvcServiceDescription("shop.list:3", "/shop/list.json"),
                SpringWebMvcServiceDescription("shop.all", "/shop/list.json")
        ), services.toSet())
        // Equal sets could hide duplicates, so the count pins the list to exactly six entries.
        assertEquals(6, services.size)
    }

}
