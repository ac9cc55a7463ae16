// Stand-in for Firebase messaging: a real token needs Google Play services and Google's servers. This one hands
// out a token of this install, made once per process, through play-services-tasks' Tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val installToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
