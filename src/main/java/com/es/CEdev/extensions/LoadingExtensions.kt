package com.es.CEdev.extensions

import com.es.CEdev.controller.EntitlementWaitingPopup

/**
 * Hides the loading popup over the activity it was last shown on.
 */
fun EntitlementWaitingPopup.hideLoading() = hide()
