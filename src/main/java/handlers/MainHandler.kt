/*
 * Holds a Handler bound to the main looper, which is created by default at construction.
 */
package handlers

import android.os.Handler
import android.os.Looper

class MainHandler(val handler: Handler = Handler(Looper.getMainLooper()))
