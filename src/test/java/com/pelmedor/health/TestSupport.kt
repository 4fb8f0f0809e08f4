package com.pelmedor.health

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Robolectric
import java.util.UUID
import java.util.concurrent.Executor

/** The app context of the Robolectric host. */
fun appContext(): Context = RuntimeEnvironment.getApplication()

/** Opens [activity] the way Android opens a deep link: a VIEW intent with [link] as its data. */
fun <A : Activity> openLink(activity: Class<A>, link: String): A =
    Robolectric.buildActivity(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

/** A worker of [type] as WorkManager would create it, to run its doWork directly. */
fun <W : ListenableWorker> newWorker(type: Class<W>, input: Data = Data.EMPTY, attempt: Int = 0): W {
    val direct = Executor { it.run() }
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
        direct, WorkManagerTaskExecutor(direct), androidx.work.WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create<Void>().apply { set(null) } },
        { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create<Void>().apply { set(null) } },
    )
    return type.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(appContext(), params)
}

/**
 * WorkManager as androidx.startup would start it, on an in-memory database and running its
 * bookkeeping on the calling thread; Robolectric starts no content provider, so tests call this.
 */
fun useTestWorkManager() {
    val direct = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(appContext(), config, WorkManagerTaskExecutor(direct), true))
}

/** The states of the unique work [name], as WorkManager keeps them. */
fun workStates(name: String): List<WorkInfo.State> =
    WorkManager.getInstance(appContext()).getWorkInfosForUniqueWork(name).get().map { it.state }

/** Runs the main looper until [done] gives a value (work that a background thread posts back), for up to 10 s. */
fun <T : Any> waitFor(what: String, done: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        done()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
