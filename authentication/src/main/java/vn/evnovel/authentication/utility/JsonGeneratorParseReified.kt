/*
 * Captures T's full generic type through an anonymous TypeToken and delegates to
 * JsonGenerator.parse.
 */
package vn.evnovel.authentication.utility

import com.google.gson.reflect.TypeToken

/**
 * @suppress
 */
internal suspend inline fun <reified T> parseReified(json: String): T? {
    return JsonGenerator.parse(json, object : TypeToken<T>() {}.type)
}
