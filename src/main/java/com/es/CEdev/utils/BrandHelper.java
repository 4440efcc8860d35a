/*
 * BrandHelper inherits BrandUtils's static brand helpers and adds no members.
 */
package com.es.CEdev.utils;

public class BrandHelper extends BrandUtils{
}
