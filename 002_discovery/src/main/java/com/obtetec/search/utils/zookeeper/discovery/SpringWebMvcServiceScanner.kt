/*
 * Builds service descriptions from Spring MVC controllers, pairing a service name with a URL path
 * for each handler marked with ServiceRegister. Spring must call setApplicationContext before
 * scanWebMvcService runs, or the lateinit context throws on access. For each marked method, every
 * combination of annotation, suffix, method path and class path yields one description through
 * service(). Marked methods without a request path are logged and skipped.
 */
package com.obtetec.search.utils.zookeeper.discovery

import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.core.annotation.AnnotatedElementUtils
import org.springframework.stereotype.Controller
import org.springframework.util.ClassUtils
import org.springframework.web.bind.annotation.RequestMapping

class SpringWebMvcServiceScanner : ApplicationContextAware {

    private val logger = LoggerFactory.getLogger(javaClass)

    private lateinit var applicationContext: ApplicationContext

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }

    fun scanWebMvcService(): List<SpringWebMvcServiceDescription> {
        val allServices = mutableListOf<SpringWebMvcServiceDescription>()

        // An empty map only logs a warning and the scan returns an empty list.
        val controllerBeansMap = applicationContext.getBeansWithAnnotation(Controller::class.java)
        if (controllerBeansMap.isEmpty()) {
            logger.warn("Cannot find any @Controller bean, please confirm your config!")
        }

        for (bean in controllerBeansMap.values) {
            // Unwraps proxy subclasses so that the annotations on the user's own class are the
            // ones read.
            val controllerClass = ClassUtils.getUserClass(bean)

            // Read directly, not merged, so unlike the method side a composed annotation on the
            // class is not seen.
            val classRequestMapping = controllerClass.getAnnotation(RequestMapping::class.java)
            val classUrlParts = mutableSetOf<String>()
            if (classRequestMapping != null) {
                // value and path are aliases, and the set drops the duplicate when both hold the
                // same path.
                classUrlParts.addAll(classRequestMapping.value)
                classUrlParts.addAll(classRequestMapping.path)
            }

            // Class.methods covers public methods, including inherited ones.
            val serviceRegisterMethods = controllerClass.methods
                    .filter { method ->
                        method.getAnnotationsByType(ServiceRegister::class.java).isNotEmpty()
                    }

            for (method in serviceRegisterMethods) {
                // Merged, so a shortcut such as @GetMapping counts as the @RequestMapping it carries.
                val methodRequestMapping = AnnotatedElementUtils.getMergedAnnotation(method, RequestMapping::class.java)

                val methodUrlParts = mutableSetOf<String>()
                if (methodRequestMapping != null) {
                    methodUrlParts.addAll(methodRequestMapping.value)
                    methodUrlParts.addAll(methodRequestMapping.path)
                }

                // A mapping with no path, or no mapping at all, gives no URL to register.
                if (methodUrlParts.isEmpty()) {
                    logger.warn("No request mapping found for @ServiceRegister method {}", method.toGenericString())
                    continue
                }

                // One description per annotation × suffix × method path × class path; for example,
                // 2 suffixes and 2 class paths give 4.
                for (ann in method.getAnnotationsByType(ServiceRegister::class.java)) {
                    for (suffix in ann.suffix) {
                        val serviceName = ann.name
                        val serviceVersion = ann.version

                        for (methodUrlPart in methodUrlParts) {
                            // Without a class path, the method path is used alone with an empty
                            // class part.
                            if (classUrlParts.isEmpty()) {
                                allServices.add(service(serviceName, serviceVersion, "", methodUrlPart, suffix))
                            } else {
                                for (classUrlPart in classUrlParts) {
                                    allServices.add(service(serviceName, serviceVersion, classUrlPart, methodUrlPart, suffix))
                                }
                            }
                        }
                    }
                }
            }
        }

        return allServices
    }

    private fun service(serviceName: String,
                        serviceVersion: String,
                        classUrlPart: String,
                        methodUrlPart: String,
                        suffix: String): SpringWebMvcServiceDescription {
        // Name "search" with version "1" gives "search:1"; an empty version leaves just "search".
        val serviceRegisterName = serviceName + if (serviceVersion.isEmpty()) "" else ":" + serviceVersion
        // Example: class "api/", method "/users" and suffix ".json" give "/api///users.json".
        var urlPart = "/" + classUrlPart + "/" + methodUrlPart + suffix
        // Collapse repeated slashes
        while (urlPart.contains("//")) {
            urlPart = urlPart.replace("//", "/")
        }

        logger.debug("found service {} : {}", serviceRegisterName, urlPart)

        return SpringWebMvcServiceDescription(serviceRegisterName, urlPart)
    }
}
