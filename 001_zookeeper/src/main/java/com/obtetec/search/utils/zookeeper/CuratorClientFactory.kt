/*
 * Builds new Curator ZooKeeper clients from one connect string, using whatever retry policy and
 * timeouts are set on the factory when createClient is called.
 */
package com.obtetec.search.utils.zookeeper

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.ExponentialBackoffRetry
import org.slf4j.LoggerFactory

/**
 * 客户端连接
 */
class CuratorClientFactory(val connectString: String) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Retries at most 5 times, with sleeps growing from a 1000 ms base.
     */
    var retryPolicy = ExponentialBackoffRetry(1000, 5)

    var connectionTimeoutMs = 3000

    var sessionTimeoutMs = 3000

    init {
        logger.info("zkConnectString: {}", connectString)
    }

    fun createClient(): CuratorFramework {
        // Each call returns a new unstarted client, which the caller must start and close.
        return CuratorFrameworkFactory.builder()
                .connectString(connectString)
                .retryPolicy(retryPolicy)
                .connectionTimeoutMs(connectionTimeoutMs)
                .sessionTimeoutMs(sessionTimeoutMs)
                .build()
    }

}
