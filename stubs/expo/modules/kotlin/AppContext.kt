// Stand-in for Expo's module runtime (expo.modules.kotlin): what the host hands a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
