package games.my.mrgs.advertising.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

class PlayableAdsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager brings the shown fragment back by itself.
        if (savedInstanceState != null) return
        // Show the fragment, passing the intent extras on as its arguments.
        val fragment = PlayableAdsFragment.newFragmentInstance()
        // Extras become the fragment's arguments only when both exist. A null fragment means
        // nothing is shown.
        if (intent?.extras != null && fragment != null) {
            fragment.arguments = intent.extras
        }
        fragment?.show(fragmentManager, "PlayableAdsController")
    }

    companion object {
        @JvmStatic
        fun start(context: Context, arguments: Bundle) {
            val intent = Intent(context, PlayableAdsActivity::class.java).apply {
                // Required when starting from a non-activity context, which cannot launch an
                // activity outside a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtras(arguments)
            }
            context.startActivity(intent)
        }
    }
}
