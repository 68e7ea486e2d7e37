/*
 * Derives a logger name from a lambda's class or from a given class, trimming generated suffixes
 * so the name points at the enclosing file class or outer class.
 */
package io.github.oshai.kotlinlogging.internal

import java.lang.reflect.Modifier

@Suppress("EmptyCatchBlock")
internal object KLoggerNameResolver {
  internal fun name(func: () -> Unit): String {
    val name = func::class.java.name
    val slicedName =
        when {
          // For a lambda class named "com.x.ServiceKt$main$1" this yields "com.x.Service",
          // dropping the file-class suffix.
          name.contains("Kt$") -> {
            name.substringBefore("Kt$")
          }
          name.contains("$") -> {
            name.substringBefore("$")
          }
          else -> {
            name
          }
        }
    return slicedName
  }

  internal fun <T : Any> name(forClass: Class<T>): String = unwrapCompanionClass(forClass).name

  private fun <T : Any> unwrapCompanionClass(clazz: Class<T>): Class<*> {
    // A nested class held in a static field of its own name and type on its enclosing class, as a
    // companion object is, resolves to the enclosing class.
    clazz.enclosingClass?.let { enclosingClass ->
      try {
        enclosingClass.declaredFields
            .firstOrNull { field ->
              field.name == clazz.simpleName &&
                  Modifier.isStatic(field.modifiers) &&
                  field.type == clazz
            }
            ?.run {
              return enclosingClass
            }
      } catch (_: SecurityException) {
      }
    }

    return clazz
  }
}
