/*
 * Declares an empty utility class that has no fields or methods.
 */
package com.renlelix.taxximodriverv2.utils;

public class UserUtils {
}
