/*
 * An empty class with no fields or methods.
 */
package com.meltara.scsp.data;

public class SCSPData{
}
