/*
 * Enumerates two exception categories, IOException and Exception, as plain constants.
 */
package com.solbetra;

public enum ExceptionTypes {
    IOException,
    Exception

}
