/*
 * Parses a JSON string into the given type, calling Gson only when mayBeJSON accepts the text.
 */
package vn.evnovel.authentication.utility

import java.lang.reflect.Type

/**
 * @suppress
 */
internal fun parseString(json: String, type: Type): Any? {
    return if (JsonGenerator.mayBeJSON(json)) {
        try {
            @Suppress("UNCHECKED_CAST")
            JsonGenerator.mGSon.fromJson(json, type)
        } catch (ex: Throwable) {
            // Parse errors are printed and become null.
            ex.printStackTrace()
            null
        }
    } else {
        null
    }
}
