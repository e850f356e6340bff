/*
 * RGB control plus brightness, without colour temperature.
 */
package com.sollerix.smartlight.controler;

public interface IRgbWLedController extends IRgbLedController,IBrightnessController {
}
