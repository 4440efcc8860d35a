/*
 * Null-tolerant checks on the first error of an ErrorResponse, plus readers for two string extras
 * of a Bundle.
 */
package com.es.CEdev.utils;

import android.os.Bundle;

import com.es.CEdev.models.errors.ErrorResponse;

public class BundleUtils {

  /**
   * True only when the response, its error list and its first entry all exist and that entry has a
   * detail; an empty list gives false, and later entries are never examined.
   */
  public static boolean hasErrorMessage(ErrorResponse errorResponse) {
    if (errorResponse == null || errorResponse.errors == null || errorResponse.errors.isEmpty() || errorResponse.errors.get(0) == null || errorResponse.errors.get(0).detail == null) {
      return false;
    }
    return true;
  }
  public static boolean hasErrorCode(ErrorResponse errorResponse) {
    if (errorResponse == null || errorResponse.errors == null || errorResponse.errors.isEmpty() || errorResponse.errors.get(0) == null || errorResponse.errors.get(0).code == null) {
      return false;
    }
    return true;
  }
  /**
   * Gives null when the key is absent, as Bundle.getString does.
   */
  public static String getSentLastName(Bundle extras) {
    return extras.getString("sentLastName");
  }

  public static String getManufacturerKey(Bundle extras) {
    return extras.getString("detailManufacturerKey");
  }
}
