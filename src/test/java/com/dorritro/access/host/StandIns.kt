package com.dorritro.access.host

import android.content.Context
import com.dorritro.stubs.GraphQLServer
import com.dorritro.stubs.ImageServer
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.robolectric.shadows.ShadowLooper

/**
 * The host's setup for the app's server side: the GraphQL and image stand-ins seeded from a data
 * file under src/test/resources, the app pointed at them, and the session JS would have stored.
 */
class StandIns(file: String = "widgets.json") : AutoCloseable {
    private val data = JsonParser.parseReader(javaClass.getResourceAsStream("/$file")!!.reader()).asJsonObject
    val graphql = GraphQLServer(data.getAsJsonObject("graphql"))
    val images = ImageServer(data.getAsJsonObject("images"))

    init {
        System.setProperty("access.graphqlUrl", graphql.url())
        System.setProperty("access.imageBaseUrl", images.baseUrl())
        System.setProperty("access.pingHost", "127.0.0.1")
        // MainApplication built its GraphQL client at start, before the URL was set
        (org.robolectric.RuntimeEnvironment.getApplication() as? com.dorritro.access.MainApplication)?.resetApolloClient()
    }

    /** The "react-native" preferences JS writes at sign-in. */
    fun signIn(context: Context, token: String = "token-1", expiresAt: DateTime = DateTime.now().plusDays(30)) {
        context.getSharedPreferences("react-native", Context.MODE_PRIVATE).edit()
            .putString("chirpAccessToken", token)
            .putString("augustAccessToken", "august-token-1")
            .putString("chirpRefreshToken", "refresh-1")
            .putString("sessionExpiresAt", expiresAt.toString())
            .putString("chirpUserId", "user-1")
            .putString("augustUserId", "august-1")
            .commit()
    }

    override fun close() {
        graphql.close()
        images.close()
    }

    companion object {
        /** Runs the main looper until the condition holds (answers come on Apollo's threads). */
        fun until(seconds: Long = 20, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met within ${seconds}s")
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            ShadowLooper.idleMainLooper()
        }
    }
}
