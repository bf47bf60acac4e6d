package com.melranor.solsol.Ad

/**
 * Splash holds a reference of this type and calls nothing on it.
 */
class AppOpenAds
