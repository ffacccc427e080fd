/*
 * Resumes a suspended coroutine with the given value, but only while its continuation is still
 * active.
 */
package vn.evnovel.authentication.ext

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

fun <T> CancellableContinuation<in T>.resumeIfAlive(data: T) {
    if (isActive) {
        resume(data)
    }
}
