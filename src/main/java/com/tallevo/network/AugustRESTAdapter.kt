/*
 * Builds the Retrofit client for AugustRESTApi and the OkHttp stack beneath it. Builder.build sets
 * 90-second timeouts, adds body logging in debug mode, adds the header interceptor, and installs a
 * TLS 1.2 socket factory whose trust manager compares the server's public key with a configured
 * hex string. Every request then passes through AugustHeaderInterceptor, which swaps in a fixed
 * header set, settles accept-version and attaches the access token after checking its expiry.
 * Responses are parsed by the shared Gson instance.
 */
package com.tallevo.network

import android.os.Build
import com.tallevo.August
import com.tallevo.Version
import com.tallevo.model.LoginResponse
import com.tallevo.model.QueryParameterConverterFactory
import com.tallevo.util.TokenExpiredError
import com.tallevo.util.gson.GsonSingleton
import com.tallevo.util.parseAccessTokenToJson
import com.google.gson.Gson
import java.math.BigInteger
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class AugustRESTAdapter {

    companion object {
        /**
         * Each call builds a new Retrofit and OkHttp client. Because validateEagerly is on, every
         * annotated method of AugustRESTApi is checked here, so a bad annotation fails at creation
         * rather than on first use.
         */
        fun createClient(builder: Builder): AugustRESTApi = builder.build().create(AugustRESTApi::class.java)
    }

    class Builder(
        private val apiRoot: String,
        private val apiKey: String,
        private val pubKey: String,
        val version: String,
        private val tokenExpiredCallback: (() -> Unit)?
    ) {
        fun build(): Retrofit {
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)

            // The logging interceptor is added before the header interceptor, so the request it
            // logs does not yet carry the headers added below.
            if (August.debugMode) {
                httpClient.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }
            httpClient.addInterceptor(AugustHeaderInterceptor(apiKey, version, tokenExpiredCallback))

            // If TLSv1.2 is unavailable or init fails, the stack trace is printed and build
            // continues with OkHttp's default socket factory and trust manager.
            try {
                val sslContext = SSLContext.getInstance("TLSv1.2")
                val trustManager = PubKeyManager(pubKey)

                // A null key manager array means no client certificate is offered.
                sslContext.init(null, arrayOf(trustManager), SecureRandom())
                val sslFactory: SSLSocketFactory = sslContext.socketFactory
                // OkHttp needs the trust manager that the factory was built with, so the same
                // PubKeyManager instance is passed again.
                httpClient.sslSocketFactory(sslFactory, trustManager)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            }

            return Retrofit.Builder().apply {
                baseUrl(apiRoot)
                // Retrofit asks converter factories in the order they were added.
                // GsonConverterFactory supplies only body converters, so string conversion for
                // @Query values such as Credential.Type can come from the second factory.
                addConverterFactory(GsonConverterFactory.create(GsonSingleton.gson))
                addConverterFactory(QueryParameterConverterFactory.create())
                validateEagerly(true)
                client(httpClient.build())
            }.build()
        }
    }

    private class AugustHeaderInterceptor(
        apiKey: String,
        acceptVersion: String = Version.version(),
        val tokenExpiredCallback: (() -> Unit)?
    ) : Interceptor {
        companion object {
            private const val HEADER_AUGUST_API_KEY = "x-august-api-key"
            private const val HEADER_PARTNER_VERSION = "x-august-sdk-version"
            private const val HEADER_AUGUST_ACCESS_TOKEN = "x-august-access-token"
            private const val HEADER_USER_AGENT = "User-Agent"
            private const val HEADER_CONTENT_TYPE = "content-type"
            private const val HEADER_ACCEPT_VERSION = "accept-version"
            private const val CONTENT_TYPE_DEFAULT_VALUE = "application/json"
            private const val ACCEPT_VERSION_VALUE = "0.0.1"
            private const val TIME_MILLIS_TO_SECONDS_UNIT = 1000L
        }

        /**
         * Built once per interceptor and reused for every request; userAgent() runs during this
         * initialisation.
         */
        private val headers = Headers.Builder()
            .add(HEADER_AUGUST_API_KEY, apiKey)
            .add(HEADER_USER_AGENT, userAgent())
            .add(HEADER_CONTENT_TYPE, CONTENT_TYPE_DEFAULT_VALUE)
            .add(HEADER_ACCEPT_VERSION, acceptVersion)
            .add(HEADER_PARTNER_VERSION, "null")
            .build()

        private fun userAgent(): String {
            return StringBuilder(60)
                .append("August/SDK-")
                .append("11.9.1")
                .append(" (Android; SDK ")
                .append(Build.VERSION.SDK_INT)
                .append("; ")
                .append(Build.MODEL)
                .append(")")
                .toString()
        }

        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val requestBuilder = original
                .newBuilder()
                .apply {
                    // headers() replaces every header on the request, so accept-version is read
                    // back from the original request. For example, getLockData's @Headers value
                    // 2.0.0 is kept. An endpoint without one gets 0.0.1, and the constructor's
                    // acceptVersion is always overwritten.
                    headers(headers)

                    val acceptVersion = original.header(HEADER_ACCEPT_VERSION)
                    if (acceptVersion == null) {
                        header(HEADER_ACCEPT_VERSION, ACCEPT_VERSION_VALUE)
                    } else {
                        header(HEADER_ACCEPT_VERSION, acceptVersion)
                    }
                }

            // A null or blank token skips both the expiry check and the token header.
            val accessToken = August.accessToken
            if (!accessToken.isNullOrBlank()) {
                val loginResponse = Gson().fromJson(parseAccessTokenToJson(accessToken), LoginResponse::class.java)
                // expTime is compared in whole seconds, and the check is strictly greater-than. At
                // 1,700,000,000,500 ms the current value is 1,700,000,000, so an expTime of
                // 1,699,999,999 fires the callback and throws before the request is sent, while
                // 1,700,000,000 still passes.
                if (System.currentTimeMillis() / TIME_MILLIS_TO_SECONDS_UNIT > loginResponse.expTime.toLong()) {
                    tokenExpiredCallback?.invoke()
                    throw TokenExpiredError.TokenExpiredException()
                }
                requestBuilder.header(HEADER_AUGUST_ACCESS_TOKEN, accessToken)
            }

            val request = requestBuilder.build()
            return chain.proceed(request)
        }
    }

    class PubKeyManager(private val pubKey: String) : X509TrustManager {

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {
            // A null or empty chain raises IllegalArgumentException rather than
            // CertificateException.
            if (chain == null) {
                throw java.lang.IllegalArgumentException("checkServerTrusted: X509Certificate array is null")
            }
            if (chain.isEmpty()) {
                throw java.lang.IllegalArgumentException("checkServerTrusted: X509Certificate is empty")
            }

            // Only the first (leaf) certificate is checked. A key that is not RSA makes this cast
            // throw ClassCastException.
            val serverPubKey = chain[0].publicKey as RSAPublicKey
            // The X.509-encoded key bytes are read as a positive number and printed as lowercase
            // hex without leading zeros. For example, bytes 0x0A 0xFF give "aff". The comparison
            // below ignores case, so the configured key may use either case.
            val encoded = BigInteger(1 /* positive */, serverPubKey.encoded).toString(16)

            if (!pubKey.equals(encoded, true)) {
                throw CertificateException("checkServerTrusted: Expected public key: $pubKey, got public key:$encoded")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate?> {
            return arrayOfNulls(0)
        }
    }
}
