/*
 * Runs blocks as coroutines in one shared scope, switching between the IO and Main dispatchers,
 * and returns each job as a CompletableFuture. Every future is a child of the same SupervisorJob,
 * so one failing block does not cancel the others. cleanUp cancels the running children but leaves
 * the scope usable for later calls.
 */
package com.obnomex.munchenmerkur

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext

// Runs blocks in a supervised scope and exposes each job as a CompletableFuture for Java callers.
class CoroutineRunner(scopeName: String) {

    private val runnerScope = CoroutineScope(SupervisorJob() + CoroutineName(scopeName))

    fun cleanUp() = runnerScope.coroutineContext.cancelChildren()

    /**
     * ioBlock runs on IO and its result is passed to mainBlock on Main; if ioBlock throws,
     * mainBlock is skipped and the future completes exceptionally.
     */
    fun <T> run(ioBlock: () -> T, mainBlock: (T) -> Unit): CompletableFuture<Unit> {

        return runnerScope.future {
            withContext(Dispatchers.IO) {
                val data = ioBlock()

                withContext(Dispatchers.Main) {
                    mainBlock(data)
                }
            }
        }
    }

    fun runOnIO(block: () -> Unit): CompletableFuture<Unit> {
        return runnerScope.future {
            withContext(Dispatchers.IO) {
                block()
            }
        }
    }

    fun runOnMain(block: () -> Unit): CompletableFuture<Unit> {
        return runnerScope.future {
            withContext(Dispatchers.Main) {
                block()
            }
        }
    }
}
