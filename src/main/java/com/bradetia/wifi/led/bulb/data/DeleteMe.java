/*
 * Empty public class that declares no fields or methods and holds no behavior.
 */
package com.bradetia.wifi.led.bulb.data;

public class DeleteMe {
}
