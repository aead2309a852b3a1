/*
 * A completable future of any value, with no behaviour of its own added.
 */
package async

import java.util.concurrent.CompletableFuture

class Task : CompletableFuture<Any?>()
