/*
 * Runs the favourites widget through Robolectric's AppWidgetManager shadow and real broadcasts.
 * StandIns provides sign-in, a GraphQL server recording operations and an image server. Tests
 * place the widget and send refresh or unlock intents built by ChirpAppWidgetProvider. They wait
 * until favourites land in the widget_favorites preferences, then read rows and views. rows builds
 * a fresh ChirpWidgetService factory on each call, so it reads whatever data is stored at that
 * moment.
 */
package com.dorritro.access.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorritro.access.MainActivity
import com.dorritro.access.R
import com.dorritro.access.host.HostApplication
import com.dorritro.access.host.StandIns
import com.dorritro.access.host.StandIns.Companion.until
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The favourites widget as the launcher runs it: its broadcasts, its view and its list rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FavoritesWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Created in setUp and closed in tearDown, so each test has its own StandIns.
     */
    private lateinit var standIns: StandIns
    /**
     * The id createWidget returns; shown uses it to find the widget's current views.
     */
    private var widgetId = 0

    @Before
    fun setUp() {
        standIns = StandIns()
    }

    @After
    fun tearDown() = standIns.close()

    /** Places the widget as the launcher does: the first one is enabled, which refreshes. */
    private fun placeWidget() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ChirpAppWidgetProvider::class.java, R.layout.chirp_widget)
    }

    /**
     * Waits until the widget has written anything to widget_favorites, which is how tests know the
     * server's answer was stored.
     */
    private fun favouritesStored() =
        until { app.getSharedPreferences("widget_favorites", Context.MODE_PRIVATE).all.isNotEmpty() }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Broadcast receivers run on the main looper, so idling it lets the provider handle the
        // intent before the next line.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads a view from the layout currently shown for widgetId; the !! fails the test if that id
     * is absent.
     */
    private fun shown(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<View>(id)!!

    /** The list rows as the launcher gets them from ChirpWidgetService: name, sub text, extra text. */
    private fun rows(): List<String> {
        // onDataSetChanged has to run before count and getViewAt return the stored favourites.
        val factory = Robolectric.buildService(ChirpWidgetService::class.java).create().get().onGetViewFactory(Intent())
        factory.onDataSetChanged()
        return (0 until factory.count).map {
            // apply inflates the RemoteViews into a throwaway FrameLayout so their TextViews can
            // be read.
            val row = factory.getViewAt(it).apply(app, FrameLayout(app))
            listOf(R.id.itemText, R.id.subText, R.id.extraText).joinToString(" | ") { id -> row.findViewById<TextView>(id)!!.text }
        }
    }

    @Test
    fun refreshShowsTheFavouritesFromTheServer() {
        // Placed before sign-in, so the explicit refresh broadcast below is what loads the
        // favourites.
        placeWidget()
        standIns.signIn(app)
        broadcast(ChirpAppWidgetProvider.getRefreshIntent(app))
        favouritesStored()

        // Each row joins name, sub text and extra text with " | "; the hours show either as "Open
        // 24 Hours" or as a time range.
        assertEquals(listOf("Front door | Elm Court | Open 24 Hours", "Garage | Elm Court | 6:00 AM - 10:00 PM"), rows())
        // The image server was asked for each favourite's image, in row order.
        assertEquals(listOf("front", "garage"), standIns.images.served)
        val factory = Robolectric.buildService(ChirpWidgetService::class.java).create().get().onGetViewFactory(Intent())
        factory.onDataSetChanged()
        // The first row's image view holds a drawable once its image was fetched.
        assertNotNull((factory.getViewAt(0).apply(app, FrameLayout(app)).findViewById<ImageView>(R.id.accessPointImage))!!.drawable)
        assertEquals(View.INVISIBLE, shown(R.id.loginView).visibility)
    }

    @Test
    fun unlockReachesTheServerAndCountsDown() {
        // Signed in before placing and with no refresh broadcast, so the favourites come from
        // placement alone.
        standIns.signIn(app)
        placeWidget()
        favouritesStored()

        broadcast(ChirpAppWidgetProvider.getUnlockIntent(app).putExtra("ACCESS_POINT_ID", "ap-front"))
        // Waits for both the server's unlock call and the first row's switch to a countdown.
        until { standIns.graphql.unlocks.isNotEmpty() && rows()[0].contains("Locking in") }

        assertEquals("WIDGET_FAVORITES", standIns.graphql.unlocks[0]["unlockMethod"].asString)
        // substringBeforeLast drops the last column, so only the name and countdown text are
        // compared; the countdown starts at 3.
        assertEquals("Front door | Locking in 3", rows()[0].substringBeforeLast(" |"))
        // Advancing the main looper 4 seconds runs the countdown out, and the row returns to its
        // sub text and hours.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals("Front door | Elm Court | Open 24 Hours", rows()[0])
    }

    @Test
    fun aDoorThatNeedsTheAppOpensItsDeepLink() {
        standIns.signIn(app)
        placeWidget()
        favouritesStored()

        // For ap-garage the widget sends no unlock; instead it starts MainActivity with a deep
        // link ending in that access point id.
        broadcast(ChirpAppWidgetProvider.getUnlockIntent(app).putExtra("ACCESS_POINT_ID", "ap-garage"))

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("chirpaccess://favorites/ap-garage", opened.dataString)
        assertTrue(standIns.graphql.unlocks.isEmpty())
    }

    @Test
    fun signedOutShowsTheLoginView() {
        placeWidget()
        broadcast(ChirpAppWidgetProvider.getRefreshIntent(app))
        // With no sign-in, a second of looper time passes, the login view shows and no server
        // operation is made.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        assertEquals(View.VISIBLE, shown(R.id.loginView).visibility)
        assertTrue(standIns.graphql.operations.isEmpty())
    }

    @Test
    fun anUnauthenticatedAnswerLogsOut() {
        // The revoked token draws an unauthenticated answer, after which the login view shows, the
        // list is empty and the widget is no longer authenticated.
        standIns.signIn(app, token = "revoked-token")
        placeWidget()
        until { shown(R.id.loginView).visibility == View.VISIBLE }

        assertEquals(emptyList<String>(), rows())
        assertTrue(!WidgetUtils.isAuthenticated(app))
    }

    @Test
    fun anExpiringSessionIsRenewedBeforeTheCall() {
        // A session ending within a day is renewed before the favourites query. The server sees
        // renewSession with the old token, then currentUser with the renewed one, and the stored
        // expiry moves more than 20 days out.
        standIns.signIn(app, expiresAt = DateTime.now().plusDays(1))
        placeWidget()
        favouritesStored()

        val renewed = WidgetUtils.getChirpAccessToken(app)
        assertEquals(listOf("renewSession token-1", "currentUser $renewed"), standIns.graphql.operations)
        assertTrue(DateTime(WidgetUtils.getChirpTokenExpireDate(app)).isAfter(DateTime.now().plusDays(20)))
    }
}
