/*
 * Immutable pair of a service name and its URL part.
 */
package com.obtetec.search.utils.zookeeper.discovery

data class SpringWebMvcServiceDescription(
        val name: String,
        val urlPart: String
)
