/*
 * Republishes every instance held by the register so that its payload carries the current status,
 * then swaps the register's list for the new instances. Each old instance is replaced by a new
 * dynamic instance with the same address and name, and the old one is unregistered.
 */
package com.obtetec.search.utils.zookeeper.discovery

import com.google.common.collect.Lists
import org.apache.curator.x.discovery.ServiceInstance
import org.apache.curator.x.discovery.ServiceType

class SpringWebMvcServiceRegisterJob(val register: SpringWebMvcServiceRegister) {

    fun work() {
        val serviceInstances: MutableList<ServiceInstance<String>> = Lists.newArrayListWithExpectedSize(register.serviceInstances.size)
        // Replace each registered instance with a fresh one carrying the current status as payload
        for (inst in register.serviceInstances) {
            val serviceInstance = ServiceInstance.builder<String>()
                    .serviceType(ServiceType.DYNAMIC)
                    .address(inst.address).name(inst.name)
                    .payload(String(register.statusProvider.getStatus()))
                    .build()
            // The replacement is registered before the old instance is removed, so the name never
            // drops out of discovery between the two calls.
            register.serviceDiscovery.registerService(serviceInstance)
            register.serviceDiscovery.unregisterService(inst)

            serviceInstances.add(serviceInstance)
        }

        // The list is rebuilt only after the loop, because changing it while the loop iterates
        // over it would disturb the iteration.
        register.serviceInstances.clear()
        register.serviceInstances.addAll(serviceInstances)
    }

}
