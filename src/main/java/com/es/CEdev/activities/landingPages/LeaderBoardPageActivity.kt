/*
 * Landing page activity whose string form is "leaderboard".
 */
package com.es.CEdev.activities.landingPages

class LeaderBoardPageActivity : LandingPageActivity() {
    override fun toString() = "leaderboard"
}
