/*
 * Both fields are public and start null, and call() returns T?, so a null result alone does not
 * tell a failure from an empty answer.
 */
package games.my.mrgs.internal.identifier

import java.util.concurrent.Callable

/**
 * A blocking request to the client; the subclass fills the result or the exception.
 */
internal abstract class CallableTask<T>(val client: MRGSOpenUdidClient) : Callable<T?> {
    var result: T? = null
    var exception: Exception? = null
}
