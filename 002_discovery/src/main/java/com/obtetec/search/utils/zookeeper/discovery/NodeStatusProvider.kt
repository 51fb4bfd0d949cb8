/*
 * Supplies node status bytes, empty unless an implementation overrides getStatus.
 */
package com.obtetec.search.utils.zookeeper.discovery

interface NodeStatusProvider {

    fun getStatus(): ByteArray {
        return ByteArray(0)
    }

}
