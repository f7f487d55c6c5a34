package player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.VideoView
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.activity.BaseActivity

/**
 * Plays the URL given to intentTo in a VideoView, with the title in the toolbar.
 */
class VideoPlayActivity : BaseActivity() {

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"

        fun intentTo(context: Context, url: String, title: String) {
            val intent = Intent(context, VideoPlayActivity::class.java)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TITLE, title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)

        // BaseActivity.setToolbarTitle takes a string resource, so the toolbar is set up here and
        // the title text is set directly.
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.toolbar_title).text = intent.getStringExtra(KEY_TITLE)

        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(KEY_URL)))
        videoView.start()
    }
}
