/*
 * Carries an optional vehicle type and location, both null unless given.
 */
package com.es.CEdev.docksidepickup.model

data class VehicleSpecs(
	val vehicleType: String? = null,
	val vehicleLocation: String? = null
)
