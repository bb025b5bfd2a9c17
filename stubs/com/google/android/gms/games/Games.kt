/*
 * Stand-in for the Play Games sign-in service (com.google.android.gms.games is not served).
 * The player is the signed-in Google account. A player always has a name: the account's display name,
 * else its email or id (a games sign-in asks for no profile), else "Player".
 */
package com.google.android.gms.games

import android.app.Activity
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    @JvmStatic
    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()

    @JvmStatic
    fun getPlayersClient(activity: Activity, account: GoogleSignInAccount) = PlayersClient(account)
}

class GamesClient internal constructor() {
    // There are no Play Games popups to place.
    fun setViewForPopups(view: View): Task<Void> = Tasks.forResult(null)
}

class PlayersClient internal constructor(private val account: GoogleSignInAccount) {
    val currentPlayer: Task<Player>
        get() = Tasks.forResult(Player(account.displayName ?: account.email ?: account.id ?: "Player"))
}

class Player internal constructor(val displayName: String)
