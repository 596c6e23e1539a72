package com.cylerio

import android.app.Activity

/** Activity aperta dal tocco su una notifica (il link arriva nell'intent). */
class MainActivity : Activity()
