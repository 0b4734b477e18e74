package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.HashMap

/** Makes the screen's view models, each from the application and the screen's extras. */
class ViewModelFactory(
    private val application: Application,
    private val extras: HashMap<String, Any>
) : ViewModelProvider.Factory {
    /**
     * Every view model built here must have a public constructor taking exactly (Application,
     * HashMap). If it doesn't, getConstructor throws NoSuchMethodException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Application::class.java, HashMap::class.java).newInstance(application, extras)
}
