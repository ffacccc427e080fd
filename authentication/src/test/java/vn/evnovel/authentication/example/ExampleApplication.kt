/*
 * Sets the Facebook SDK's app id and client token, then initialises the SDK, when the application
 * is created.
 */
package vn.evnovel.authentication.example

import android.app.Application
import com.facebook.FacebookSdk

/**
 * The example app initialises the Facebook SDK with its own app id and client token.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.setClientToken("example-client-token")
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }
}
