/*
 * An AsyncQueryHandler over the given resolver that adds no behavior.
 */
package com.quasarel.bluetoothscanner

import android.content.AsyncQueryHandler
import android.content.ContentResolver

internal class ContentQueryHandler(resolver: ContentResolver?) : AsyncQueryHandler(resolver)
