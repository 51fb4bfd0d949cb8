/*
 * Runtime-visible, repeatable function annotation holding a service name, an optional version and
 * suffixes that default to ".json".
 */
package com.obtetec.search.utils.zookeeper.discovery

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Repeatable
annotation class ServiceRegister(val name: String, val version: String = "", val suffix: Array<String> = arrayOf(".json"))
