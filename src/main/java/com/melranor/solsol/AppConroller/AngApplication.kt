package com.melranor.solsol.AppConroller

import android.app.Application
import android.content.Context

class AngApplication : Application() {
    companion object {
        /**
         * The application context, set in onCreate, for code that has no context of its own.
         */
        var mContext: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        mContext = applicationContext
    }
}
