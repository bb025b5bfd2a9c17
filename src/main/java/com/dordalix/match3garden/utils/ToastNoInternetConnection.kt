/*
 * Shows a short toast with the internetError string resource.
 */
package com.dordalix.match3garden.utils

import android.content.Context
import android.widget.Toast
import com.dordalix.match3garden.R

fun toastNoInternetConnection(cxt: Context) {
    Toast.makeText(cxt, cxt.getString(R.string.internetError), Toast.LENGTH_SHORT).show()
}
