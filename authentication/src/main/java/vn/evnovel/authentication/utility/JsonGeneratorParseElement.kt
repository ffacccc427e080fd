/*
 * Turns a Gson tree into the requested type with the shared Gson instance, returning null on null
 * input.
 */
package vn.evnovel.authentication.utility

import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * @suppress
 */
@Suppress("UNCHECKED_CAST")
internal fun parseElement(element: JsonElement?, type: Type): Any? {
    return try {
        return if (element != null)
            JsonGenerator.mGSon.fromJson(element, type)
        else
            null
    } catch (ex: Throwable) {
        // Any failure is printed, then reported as null.
        ex.printStackTrace()
        null
    }
}
