package com.es.CEdev.utils

/**
 * The `DefaultUserTypeNavigator` class provides a default implementation of the
 * `LoginLauncher` interface.
 */
class DefaultUserTypeNavigator : LoginLauncher {
    // The launchLogin method is inherited from the default implementation in the
    // LoginLauncher interface.
}
