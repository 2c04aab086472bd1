/*
 * Holds a latitude and longitude as strings, both empty by default.
 */
package com.jalbetia.laiyiju.vm

data class LocationInfo(var lat: String = "", var lon: String = "")
