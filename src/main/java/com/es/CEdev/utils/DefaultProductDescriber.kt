package com.es.CEdev.utils

// Relies on the default implementations declared in ProductIdResolver.
class DefaultProductDescriber : ProductIdResolver {
}
