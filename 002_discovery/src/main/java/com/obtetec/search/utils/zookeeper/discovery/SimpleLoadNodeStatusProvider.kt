package com.obtetec.search.utils.zookeeper.discovery

import java.lang.management.ManagementFactory
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class SimpleLoadNodeStatusProvider : NodeStatusProvider {

    override fun getStatus(): ByteArray {
        // Memory fields are JSON objects inserted unquoted. An unsupported load of -1.0 is
        // formatted as -1.
        val status = "{\"sysLoad\": ${df.format(this.getSysLoadRatio())}, \"jvmMemUsage\": ${this.getJvmMemUsage()}, \"sysMemUsage\": ${this.getSysMemUsage()}}"
        return status.toByteArray()
    }

    /**
     * return the system load ratio (It's the moving average of the system load in the last 1 minute)
     * If this feature is not supported, will return a negative value
     * @return the system load ratio
     */
    fun getSysLoadRatio(): Double {
        return ManagementFactory.getOperatingSystemMXBean().systemLoadAverage
    }

    /**
     * return json string (contain the max, total, used and free bytes of jvm)
     */
    fun getJvmMemUsage(): String {
        val runtime = Runtime.getRuntime()
        val free = runtime.freeMemory()
        val max = runtime.maxMemory()
        val total = runtime.totalMemory()
        val used = total - free
        return "{\"max\": $max, \"total\": $total, \"used\": $used, \"free\": $free}"
    }

    /**
     * return json string (contain the total, free bytes, used bytes of the system memory)
     */
    fun getSysMemUsage(): String {
        val os = ManagementFactory.getOperatingSystemMXBean()

        val info = mutableMapOf<String, Any>()

        addGetterIfAvaliable(os, "freePhysicalMemorySize", info)
        addGetterIfAvaliable(os, "totalPhysicalMemorySize",  info)

        // A getter that is absent, failed or returned null leaves its key unset, which maps here
        // to -1.
        val free = (info["freePhysicalMemorySize"] as Long?) ?: -1L
        val total = (info["totalPhysicalMemorySize"] as Long?) ?: -1L

        // If either size is unknown, all three fields are -1, so used is never computed from -1.
        if (total == -1L || free == -1L) {
            return "{\"total\": -1, \"free\": -1, \"used\": -1}"

        } else {
            val used = total - free
            return "{\"total\": $total, \"free\": $free, \"used\": $used}"
        }
    }

    companion object {
        /**
         * Up to two decimals, trailing zeros dropped: 1.237 becomes "1.24" and 0.5 becomes "0.5".
         */
        val df = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ROOT))



        /**
         * Calls the public no-arg method "get" + capitalised name, so "totalPhysicalMemorySize"
         * calls getTotalPhysicalMemorySize. Any exception or null result leaves info unchanged.
         */
        fun addGetterIfAvaliable(obj: Any, getter: String, info: MutableMap<String, Any>) {
            try {
                val n = getter.get(0).toUpperCase() + getter.substring(1)
                val m = obj.javaClass.getMethod("get" + n)
                // The MXBean's runtime class need not be public, so access is forced before
                // invoke.
                m.isAccessible = true
                val value = m.invoke(obj)
                if (value != null) {
                    info[getter] = value
                }
            } catch (e: Exception) {
                // ignore
            }

        }
    }

}
